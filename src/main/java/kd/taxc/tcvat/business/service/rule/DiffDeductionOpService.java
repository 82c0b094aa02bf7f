/*
 * Validates difference-deduction rules so that one tax organization holds only one "bqsjkce"
 * actual-deduction rule for the same taxpayer type, difference type and overlapping rulepurpose.
 * The conflict can come from the organization's own private rules or from share plans.
 * isRuleRepeatOrShared checks a private rule against stored private rules first and then against
 * stored share plans. The public diff* methods compare rule arrays already in memory. Every
 * comparison ends in isRepeat and rulePurposeExists. Each check returns the first conflict message
 * it finds, or null when there is none.
 */
package kd.taxc.tcvat.business.service.rule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcvat.common.dto.SharePlanEntity;

public class DiffDeductionOpService {

    /**
     * Difference-type number that is excluded from the private-rule check in isRuleRepeatOrShared.
     */
    private static final String VAT_CEKCLX_008="VAT_CEKCLX_008";


    /**
     * 校验自用的本期实际扣除额规则是否与已有自用规则或共享方案重复
     *
     * @param rule 规则
     * @return 重复提示，无重复时为null
     */
    public static String isRuleRepeatOrShared(DynamicObject rule){
        // The rule must have a difftype set, since its number is read without a null check.
        String diffType = rule.getDynamicObject("difftype").getString("number");
        String ruleType = rule.getString("ruletype");
        String deductProject = rule.getString("deductproject");
        // Only private "bqsjkce" rules outside the excluded type are checked; every other rule
        // returns null at once.
        if("private".equals(ruleType) && "bqsjkce".equals(deductProject)&& !VAT_CEKCLX_008.equals(diffType)){
            // The private check runs first, so its message wins when both checks would find a
            // conflict.
            String msg = checkRepeatWithDbPrivate(rule);
            if (StringUtil.isNotBlank(msg)) {
                return msg;
            }
            msg = checkRepeatWithDbPublic(rule);
            if (StringUtil.isNotBlank(msg)) {
                return msg;
            }
        }
        return null;
    }

    /**
     * 规则与共享方案校验
     */
    private static String checkRepeatWithDbPublic(DynamicObject rule) {
        // Selects stored share plans that list this rule's org and hold at least one "bqsjkce"
        // rule. Each plan is loaded with all of its rules and orgs.
        QFilter orgFilter = new QFilter("orgentity.org","in", Collections.singletonList(rule.getLong("org.id")));
        QFilter deducproject = new QFilter("ruleentity.rule.deductproject", "=", "bqsjkce");
        List<SharePlanEntity> sharePlanList = querySharePlanByFilters(new QFilter[]{orgFilter, deducproject});
        // The single rule and its org are wrapped as one-element inputs, so the general share-plan
        // comparison can be reused.
        return diffPublicRuleRepeatWithPublic(new DynamicObject[]{rule},
                Collections.singletonList(rule.getDynamicObject("org")),
                sharePlanList);
    }

    /**
     * 判断公用规则
     */
    public static String diffPublicRuleEntryRepeat(DynamicObject[] sourceList,DynamicObject[] targetList) {
        // Compares every pair but skips pairs with equal numbers, so a rule that appears in both
        // arrays does not match itself; the first conflicting pair decides the message.
        for (DynamicObject a : sourceList) {
            for (DynamicObject b : targetList) {
                if (!a.getString("number").equals(b.getString("number")) && isRepeat(a, b)) {
                    return String.format(ResManager.loadKDString("一个共享方案中同一个差额扣除类型的实际扣除额的规则卡片只能存在一条，以下为重复规则：%1$s,%2$s。",
                            "SbxSharePlanFormPlugin_11", "taxc-tcvat"),a.getString("number"), b.getString("number"));
                }
            }
        }
        return null;
    }

    /**
     * 判断公用规则与自用规则
     */
    public static String diffPublicRuleRepeatWithPrivate(DynamicObject[] publicRules, DynamicObject[] privateRules) {
        // No number check is done here, so any private rule that repeats a public rule is
        // reported.
        for (DynamicObject a : publicRules) {
            for (DynamicObject b : privateRules) {
                if (isRepeat(a, b)){
                    return   String.format(ResManager.loadKDString("一个税务组织同一个差额扣除类型的实际扣除额的规则卡片只能存在一条，%1$s已存在一条自用的差额扣除规则卡片：%2$s。",
                            "SbxSharePlanFormPlugin_12","taxc-tcvat"),  b.getString("org.name"), b.getString("number"));
                }
            }
        }
        return null;
    }

    /**
     * 判断公用规则与共享方案
     */
    public static String diffPublicRuleRepeatWithPublic(DynamicObject[] shareRuleList, List<DynamicObject> shareOrgs, List<SharePlanEntity> plans) {
        // A conflict needs two things: the submitted org must appear among a stored plan's org
        // ids, and the submitted rule must repeat one of that plan's rules.
        for (DynamicObject shareRule : shareRuleList) { //当前提交的公用规则
            for (DynamicObject shareOrg : shareOrgs) { //当前提交的共享方案中的税务组织
                for (SharePlanEntity sharedPlan : plans) { //数据库中已共享的方案
                    for (DynamicObject sharedRule : sharedPlan.getRules()) { //遍历数据库已共享方案关联的规则
                        for (Long orgId : sharedPlan.getOrgIds()) {  //遍历数据库已共享方案关联的组织
                            // The primitive id is compared with the Long by value, because the
                            // Long is unboxed for ==.
                            if (shareOrg.getLong("id") == orgId) {  // 判断 已共享的税务组织在当前提交的税务组织中出现? 出现再继续校验规则是否重复
                                if(isRepeat(shareRule, sharedRule)){
                                    return  String.format(ResManager.loadKDString(
                                            "一个税务组织同一个差额扣除类型的实际扣除额的规则卡片只能存在一条，%1$s已在%2$s共享方案中被分配%3$s规则。",
                                            "SbxSharePlanFormPlugin_13", "taxc-tcvat"),shareOrg.getString("name"),sharedPlan.getNumber(), sharedRule.getString("number"));
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * 判断纳税人类型、差额扣除类型、扣除项目、适用行业是否全有重复
     */
    private static boolean isRepeat(DynamicObject source, DynamicObject target) {
        // All four parts must match. taxpayertype and deductproject are compared with equals on
        // the source value, so the source must have both set.
        return source.getString("taxpayertype").equals(target.getString("taxpayertype")) &&
                source.getLong("difftype.id") == target.getLong("difftype.id") &&
                source.getString("deductproject").equals(target.getString("deductproject")) &&
                rulePurposeExists(source.getString("rulepurpose"), target.getString("rulepurpose"));
    }

    /**
     * 与自用规则相同判断
     */
    private static String checkRepeatWithDbPrivate(DynamicObject rule) {
        Long orgId = rule.getLong("org.id");
        String taxpayertype = rule.getString("taxpayertype");
        String rulepurpose = rule.getString("rulepurpose");
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter taxpayertypeFilter = new QFilter("taxpayertype", "=", taxpayertype);
        QFilter difftypeFilter = new QFilter("difftype", "=", rule.getLong("difftype.id"));
        // Only enabled private "bqsjkce" rules of the same org, taxpayer type and difference type
        // are candidates; the rulepurpose overlap is checked in the loop.
        QFilter ruletypeFilter = new QFilter("ruletype", "=", "private"); // 查询自用的
        QFilter enableFilter = new QFilter("enable", "=", "1"); //查询已启用的
        QFilter deductProjectFilter = new QFilter("deductproject", "=", "bqsjkce");
        // Queries the same entity type as the given rule. Every matching row is examined.
        DynamicObjectCollection rules = QueryServiceHelper.query(rule.getDataEntityType().getName(), "number,rulepurpose",
                new QFilter[]{orgFilter, taxpayertypeFilter, difftypeFilter,
                        ruletypeFilter, enableFilter, deductProjectFilter});
        for (DynamicObject dbRule : rules) {
            String dbRulePurpose = dbRule.getString("rulepurpose");
            // Rows with the same number as the rule being checked are skipped, so re-saving an
            // existing rule does not conflict with itself.
            if (!dbRule.getString("number").equals(rule.getString("number")) && rulePurposeExists(dbRulePurpose, rulepurpose)) {
                return String.format(ResManager.loadKDString("此税务组织已存在同一个差额扣除类型的本期实际扣除额规则配置%s，请勿重新配置。",
                        "DiffDeductionSaveOp_1", "taxc-tcvat"), dbRule.getString("number"));
            }
        }
        return null;
    }

    /**
     * 比较适用行业是否重复
     *
     * @param sourceRulePurpose 1001,1006,1007
     * @param targetRulePurpose 1002,1003,1001
     * @return 存在相同的非空适用行业时为true
     */
    public static boolean rulePurposeExists(String sourceRulePurpose, String targetRulePurpose) {
        // Splits on commas without trimming. For example, "1001,1006,1007" and "1002,1003,1001"
        // share "1001", which gives true. Blank pieces, such as the one that ",1001" yields, never
        // count as a match.
        String[] sourcePurposes = sourceRulePurpose.split(",");
        String[] targetPurposes = targetRulePurpose.split(",");
        for (String s : sourcePurposes) {
            if (Arrays.asList(targetPurposes ).contains(s) && StringUtil.isNotBlank(s)) {
                return  true;
            }
        }
        return false;
    }


    /**
     * 查询已共享的方案
     */
    public static List<SharePlanEntity> querySharePlanByFilters ( QFilter[] filters){
        // Loads each plan's number together with its org entries and rule entries, which are the
        // only data the comparisons use.
        DynamicObject[] sharePlans = BusinessDataServiceHelper.load("tcvat_sbx_shareplan", "number,orgentity.org,ruleentity.rule", filters);
        if (sharePlans == null || sharePlans.length == 0) {
            // No plans found gives an empty list, so the nested loops in
            // diffPublicRuleRepeatWithPublic simply find nothing.
            return new ArrayList(0);
        }
        List<SharePlanEntity> plans = new ArrayList(sharePlans.length);

        for (DynamicObject sharePlan : sharePlans) {
            SharePlanEntity plan = new SharePlanEntity();
            plan.setNumber(sharePlan.getString("number"));
            // Each plan is turned into a SharePlanEntity holding its number, its rule objects and
            // its org ids.
            List<DynamicObject> entryRules = sharePlan.getDynamicObjectCollection("ruleentity")
                    .stream()
                    .map(r -> r.getDynamicObject("rule"))
                    .collect(Collectors.toList());
            plan.setRules(entryRules);
            List<Long> entryOrgIds = sharePlan.getDynamicObjectCollection("orgentity")
                    .stream()
                    .map(r -> (Long) r.getLong("org.id"))
                    .collect(Collectors.toList());
            plan.setOrgIds(entryOrgIds);
            plans.add(plan);
        }
        return plans;
    }
}
