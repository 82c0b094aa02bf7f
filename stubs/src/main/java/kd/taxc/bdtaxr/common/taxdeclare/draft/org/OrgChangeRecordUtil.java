// Tax-base module replacement: the org's change record (store entity tctb_org_change_record: org,
// startdate, enddate) in force in the period.
package kd.taxc.bdtaxr.common.taxdeclare.draft.org;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrgChangeRecordUtil {

    /** The record that starts by the period's end and ends at its start or later; null when none. */
    public static DynamicObject loadChangeRecord(String orgId, Date startDate, Date endDate) {
        return BusinessDataServiceHelper.loadSingle("tctb_org_change_record", "id", new QFilter[]{
                new QFilter("org", "=", Long.valueOf(orgId)), new QFilter("startdate", "<=", endDate), new QFilter("enddate", ">=", startDate)});
    }
}
