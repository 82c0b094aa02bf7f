/*
 * Rebuilds the summary tax-calculation records for an org and period from a map of report cell ids
 * to values. calculate first deletes the period's existing records. It then groups cells by the
 * second #-separated segment of their key into one record each, uses the third segment as the
 * field name, and saves all records in one call.
 */
package kd.taxc.tcvat.business.service.zlb;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 汇总申报税额计算表：汇总增值税主表各栏次的一般项目、即征即退项目
 */
public class YbhzTaxCalculateService {

    public static final String ENTITY = "tcvat_ybhz_tax_claculate";

    private static final String ZLB_FORM = "tcvat_zlb_zzsybnsr_ybhz#";

    /**
     * 按主表取数结果重建组织本期的税额计算表：每个栏次一行（projectname 栏次，ybxm、jzjtxm）
     */
    public static void calculate(Map<String, String> dataMap, String orgId, String startdate, String enddate, String templateType) {
        QFilter[] filters = new QFilter[]{new QFilter("org", "=", Long.valueOf(orgId)),
                new QFilter("startdate", "=", DateUtils.stringToDate(startdate)), new QFilter("enddate", "=", DateUtils.stringToDate(enddate))};
        // Existing rows for the exact org and dates are removed first, so a rerun replaces them
        // instead of duplicating them.
        DeleteServiceHelper.delete(ENTITY, filters);
        Map<String, DynamicObject> rows = new LinkedHashMap<>();
        dataMap.forEach((cellId, value) -> {
            // Keys not beginning with the ZLB_FORM prefix are ignored.
            if (!cellId.startsWith(ZLB_FORM)) {
                return;
            }
            // The key layout is prefix#row#field, e.g. tcvat_zlb_zzsybnsr_ybhz#1#ybxm gives row 1
            // and field ybxm, which is set to that cell's value.
            String[] cell = cellId.split("#");
            // LinkedHashMap keeps rows in first-seen order. A row is created once per row code,
            // and later cells only add fields to it.
            DynamicObject row = rows.computeIfAbsent(cell[1], ewblxh -> {
                DynamicObject created = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                created.set("org", Long.valueOf(orgId));
                created.set("startdate", DateUtils.stringToDate(startdate));
                created.set("enddate", DateUtils.stringToDate(enddate));
                created.set("templatetype", templateType);
                created.set("projectname", ewblxh);
                return created;
            });
            // A prefixed key with fewer than three segments throws ArrayIndexOutOfBoundsException
            // here.
            row.set(cell[2], value);
        });
        List<DynamicObject> list = new ArrayList<>(rows.values());
        SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
    }
}
