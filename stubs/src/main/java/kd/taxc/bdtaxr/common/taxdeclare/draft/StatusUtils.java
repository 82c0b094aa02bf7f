// Tax-base module replacement: the draft of a template, org and period (store entity
// tctb_draft_main: org, templatetype, startdate, enddate; a draft for the sjjt purpose is kept in
// tpo_declare_main_tsd: org, templatetype, skssqq, skssqz).
package kd.taxc.bdtaxr.common.taxdeclare.draft;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class StatusUtils {

    public static final String DRAFT_ENTITY = "tctb_draft_main";

    public static final String SJJT_DRAFT_ENTITY = "tpo_declare_main_tsd";

    /** The draft's id, billno, billstatus, templatetype and accrual plan, or null when there is none. */
    public static DynamicObject queryOne(String templateType, String orgId, String skssqq, String skssqz, String draftPurpose) {
        boolean sjjt = "sjjt".equals(draftPurpose);
        return QueryServiceHelper.queryOne(sjjt ? SJJT_DRAFT_ENTITY : DRAFT_ENTITY, "id,billno,billstatus,templatetype,accrualplan",
                new QFilter[]{new QFilter("org", "=", Long.valueOf(orgId)), new QFilter("templatetype", "=", templateType),
                        new QFilter(sjjt ? "skssqq" : "startdate", "=", DateUtils.stringToDate2(skssqq)),
                        new QFilter(sjjt ? "skssqz" : "enddate", "=", DateUtils.stringToDate2(skssqz))});
    }

    /** The declaration (tcvat_nsrxx) of the template type, org and period, with its billstatus. */
    public static DynamicObject queryDeclareReport(String templateType, String orgId, String skssqq, String skssqz) {
        return QueryServiceHelper.queryOne("tcvat_nsrxx", "id,billstatus", new QFilter[]{
                new QFilter("type", "=", templateType), new QFilter("org", "=", Long.valueOf(orgId)),
                new QFilter("skssqq", "=", DateUtils.stringToDate2(skssqq)), new QFilter("skssqz", "=", DateUtils.stringToDate2(skssqz))});
    }
}
