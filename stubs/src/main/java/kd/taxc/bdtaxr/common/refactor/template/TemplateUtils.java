// Tax-base module replacement: a template's report of an org and period: the declaration (store
// entity tcvat_nsrxx: org, type = the template, skssqq, skssqz, billstatus) and one row per form
// and row of its cells (the form's entity: sbbid, ewblxh and the columns' values).
package kd.taxc.bdtaxr.common.refactor.template;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.formula.biz.FormulaService;

public class TemplateUtils {

    public static final String DECLARE_ENTITY = "tcvat_nsrxx";

    private static QFilter[] reportFilters(Long orgId, String templateType, Date startDate, Date endDate) {
        return new QFilter[]{new QFilter("org", "=", orgId), new QFilter("type", "=", templateType),
                new QFilter("skssqq", "=", startDate), new QFilter("skssqz", "=", endDate)};
    }

    /** Deletes the report and the rows of the forms that the template's formulas name. */
    public static void deleteReport(Long orgId, String templateType, Date startDate, Date endDate, String billStatus) {
        List<Object> ids = new ArrayList<>();
        QueryServiceHelper.query(DECLARE_ENTITY, "id", reportFilters(orgId, templateType, startDate, endDate)).forEach(row -> ids.add(row.get("id")));
        if (ids.isEmpty()) {
            return;
        }
        QueryServiceHelper.query(FormulaService.ENTITY, "cellid", new QFilter[]{new QFilter("templatetype", "=", templateType)}).stream()
                .map(row -> row.getString("cellid").split("#")[0]).distinct()
                .forEach(form -> DeleteServiceHelper.delete(form, new QFilter[]{new QFilter("sbbid", "in", ids)}));
        DeleteServiceHelper.delete(DECLARE_ENTITY, reportFilters(orgId, templateType, startDate, endDate));
    }

    /** Saves the cell values as the report anew (the old one deleted); returns the declaration. */
    public static DynamicObject saveReport(Long orgId, String templateType, Date startDate, Date endDate, Map<String, String> values) {
        deleteReport(orgId, templateType, startDate, endDate, null);
        DynamicObject declare = BusinessDataServiceHelper.newDynamicObject(DECLARE_ENTITY);
        declare.set("org", orgId);
        declare.set("type", templateType);
        declare.set("skssqq", startDate);
        declare.set("skssqz", endDate);
        declare.set("billstatus", "A");
        SaveServiceHelper.save(new DynamicObject[]{declare});
        Map<String, DynamicObject> rows = new LinkedHashMap<>();
        values.forEach((cellId, value) -> {
            String[] cell = cellId.split("#");
            DynamicObject row = rows.computeIfAbsent(cell[0] + "#" + cell[1], key -> {
                DynamicObject created = BusinessDataServiceHelper.newDynamicObject(cell[0]);
                created.set("sbbid", declare.getPkValue());
                created.set("ewblxh", cell[1]);
                created.set("org", orgId);
                return created;
            });
            row.set(cell[2], value);
        });
        SaveServiceHelper.save(rows.values().toArray(new DynamicObject[0]));
        return declare;
    }
}
