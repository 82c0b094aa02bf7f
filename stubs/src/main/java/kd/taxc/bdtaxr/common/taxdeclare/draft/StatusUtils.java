// Tax-base module replacement: the draft and the declaration of a template type, org and period.
package kd.taxc.bdtaxr.common.taxdeclare.draft;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class StatusUtils {

    /** The draft (tctb_draft_main) of the template type, org, period (yyyy-MM-dd...) and purpose. */
    public static DynamicObject queryOne(String templateType, String orgId, String startDate, String endDate, String draftPurpose) {
        return BusinessDataServiceHelper.loadSingle("tctb_draft_main", new QFilter[]{
                new QFilter("templatetype", "=", templateType), new QFilter("org", "=", Long.parseLong(orgId)),
                new QFilter("startdate", "=", day(startDate)), new QFilter("enddate", "=", day(endDate)),
                new QFilter("draftpurpose", "=", draftPurpose)});
    }

    /** The declaration (tcvat_nsrxx) of the template type, org and period, with its billstatus. */
    public static DynamicObject queryDeclareReport(String templateType, String orgId, String startDate, String endDate) {
        return QueryServiceHelper.queryOne("tcvat_nsrxx", "id,billstatus", new QFilter[]{
                new QFilter("type", "=", templateType), new QFilter("org", "=", Long.parseLong(orgId)),
                new QFilter("skssqq", "=", day(startDate)), new QFilter("skssqz", "=", day(endDate))});
    }

    private static java.util.Date day(String date) {
        return date == null ? null : DateUtils.stringToDate(date.substring(0, Math.min(10, date.length())));
    }
}
