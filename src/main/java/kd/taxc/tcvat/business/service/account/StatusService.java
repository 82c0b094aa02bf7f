/*
 * Sets a new status on every policy confirmation of an org and purpose whose date range covers the
 * whole given month.
 */
package kd.taxc.tcvat.business.service.account;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 政策确认状态：更新组织在某月所属期间的政策确认单的状态
 */
public class StatusService {

    /**
     * @param taxperiod 月份，yyyy-MM
     */
    public static void updateStatus(String orgId, String taxperiod, String status, String policyConfirmEntity, String draftPurpose) {
        // taxperiod must be yyyy-MM text; it parses to the first day of that month.
        Date monthStart = DateUtils.stringToDate(taxperiod, "yyyy-MM");
        Date monthEnd = DateUtils.trunc(DateUtils.getLastDateOfMonth(monthStart));
        // A confirmation matches when its range covers the full month. For example, a confirmation
        // for months 1 to 3 matches month 2, and a confirmation for month 2 alone matches too.
        DynamicObject[] confirms = BusinessDataServiceHelper.load(policyConfirmEntity, "id,status", new QFilter[]{
                new QFilter("orgid", "=", Long.parseLong(orgId)),
                new QFilter("startdate", "<=", monthStart),
                new QFilter("enddate", ">=", monthEnd),
                new QFilter("draftpurpose", "=", draftPurpose)});
        for (DynamicObject confirm : confirms) {
            confirm.set("status", status);
        }
        // Every matching record is saved in one call; if none match, the array is empty.
        SaveServiceHelper.save(confirms);
    }
}
