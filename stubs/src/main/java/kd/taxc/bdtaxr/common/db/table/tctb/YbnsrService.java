// Tax-base module replacement: the declaration of a template, org and period (TemplateUtils), and
// the main record of a multi-table declaration draft, read from the store.
package kd.taxc.bdtaxr.common.db.table.tctb;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class YbnsrService {

    /** The declaration's id and billstatus, or null; the last two arguments select nothing more here. */
    public static DynamicObject queryYbnsr(String orgId, String templateType, String skssqq, String skssqz, int version, String billStatus) {
        return QueryServiceHelper.queryOne(TemplateUtils.DECLARE_ENTITY, "id,billstatus", new QFilter[]{
                new QFilter("org", "=", Long.valueOf(orgId)), new QFilter("type", "=", templateType),
                new QFilter("skssqq", "=", DateUtils.stringToDate2(skssqq)), new QFilter("skssqz", "=", DateUtils.stringToDate2(skssqz))});
    }

    public static DynamicObject queryYbnsr(String orgId, String templateType, String skssqq, String skssqz, Object billStatus) {
        return queryYbnsr(orgId, templateType, skssqq, skssqz, 0, null);
    }

    /** The main record of the org, template type and period (yyyy-MM-dd) that passes the extra filter, or null. */
    public static DynamicObject queryMultiDeclareMain(String entity, long orgId, String templateType, String startDate, String endDate, QFilter extra) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", orgId));
        filters.add(new QFilter("templatetype", "=", templateType));
        filters.add(new QFilter("skssqq", "=", DateUtils.stringToDate(startDate)));
        filters.add(new QFilter("skssqz", "=", DateUtils.stringToDate(endDate)));
        if (extra != null) {
            filters.add(extra);
        }
        DynamicObject[] found = BusinessDataServiceHelper.load(entity, "id", filters.toArray(new QFilter[0]));
        return found.length == 0 ? null : found[0];
    }
}
