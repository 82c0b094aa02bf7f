// Tax-base module replacement: declaration services. A declaration (申报表) number is new for each
// call: SBB, the org id and a five-digit serial counted per form and org.
package kd.taxc.bdtaxr.common.declare.helper;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class DeclareServiceHelper {

    private static final Map<String, Integer> SERIALS = new HashMap<>();

    public static synchronized String generateSBBNo(String entityName) {
        return String.format("SBB-%05d", SERIALS.merge(entityName, 1, Integer::sum));
    }

    public static synchronized String generateSBBNo(String entityName, String orgId) {
        int serial = SERIALS.merge(entityName + "#" + orgId, 1, Integer::sum);
        return String.format("SBB-%s-%05d", orgId, serial);
    }

    /**
     * The enabled provision (accrual) plan of one of the orgs whose validity (startdate..enddate,
     * store entity tctb_provision_plan) covers the period and whose draft purpose is the given
     * one, as a row with its first rule's dimensions; null when there is none.
     */
    public static DynamicObject queryOneProvisionPlan(List<Long> orgIds, Date startDate, Date endDate, Long categoryId, Long planType, String draftPurpose) {
        return QueryServiceHelper.queryOne("tctb_provision_plan", "id,ruleentity.rule.provisiondimension,ruleentity.rule.businessdimension.fbasedataid.id",
                new QFilter[]{new QFilter("org", "in", orgIds),
                new QFilter("enable", "=", "1"), new QFilter("startdate", "<=", startDate), new QFilter("enddate", ">=", endDate),
                new QFilter("draftpurpose", "=", draftPurpose)});
    }

    /** Sets the draft's accrual plan (accrualplan): the org's provision plan of the period and purpose, or 0. */
    public static void setAccrualPlanId(String orgId, String skssqq, String skssqz, String draftPurpose, DynamicObject draft) {
        DynamicObject plan = queryOneProvisionPlan(Collections.singletonList(Long.valueOf(orgId)), DateUtils.stringToDate(skssqq),
                DateUtils.stringToDate(skssqz), null, null, draftPurpose);
        draft.set("accrualplan", plan == null ? 0L : plan.getPkValue());
    }
}
