// Tax-base module replacement: rules read from the store.
package kd.taxc.bdtaxr.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class RuleUtils {

    /**
     * Puts the rules of the type that pass the filters into result under the type; a rule purpose,
     * when given, keeps the rules whose purposes include it. The public rules named in
     * rulePublicIdMap under the type's name are added when withPublic is true.
     */
    public static void queryRulesByType(RuleTypeEnum type, Boolean withPublic, Map<String, List<Long>> rulePublicIdMap,
                                        List<QFilter> filters, Map<RuleTypeEnum, List<DynamicObject>> result, String rulePurpose) {
        List<QFilter> all = new ArrayList<>(filters);
        if (StringUtil.isNotBlank(rulePurpose)) {
            all.add(new QFilter("rulepurpose", "like", "%" + rulePurpose + "%"));
        }
        List<DynamicObject> rules = new ArrayList<>(Arrays.asList(
                BusinessDataServiceHelper.load(type.getEntity(), "id", all.toArray(new QFilter[0]))));
        List<Long> publicIds = rulePublicIdMap.get(type.name());
        if (Boolean.TRUE.equals(withPublic) && publicIds != null && !publicIds.isEmpty()) {
            rules.addAll(Arrays.asList(BusinessDataServiceHelper.load(type.getEntity(), "id",
                    new QFilter[]{new QFilter("id", "in", publicIds)})));
        }
        result.put(type, rules);
    }

    /**
     * The enabled rules of the type that the org owns or that a share plan (tcvat_sbx_shareplan)
     * shares with it, of the taxpayer type (when given) and for the rule purpose (when given).
     */
    public static Map<RuleTypeEnum, List<DynamicObject>> getSharingAndOrgRules(Long orgId, RuleTypeEnum type, String taxpayerType, String rulePurpose) {
        List<Long> shared = new ArrayList<>();
        for (DynamicObject plan : BusinessDataServiceHelper.load("tcvat_sbx_shareplan", "ruleentity.rule",
                new QFilter[]{new QFilter("orgentity.org", "=", orgId)})) {
            plan.getDynamicObjectCollection("ruleentity").forEach(row -> shared.add(row.getLong("rule.id")));
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("enable", "=", "1"));
        filters.add(new QFilter("org", "=", orgId).or(new QFilter("id", "in", shared)));
        if (StringUtil.isNotBlank(taxpayerType)) {
            filters.add(new QFilter("taxpayertype", "=", taxpayerType));
        }
        Map<RuleTypeEnum, List<DynamicObject>> result = new HashMap<>();
        for (RuleTypeEnum each : type == RuleTypeEnum.ALL ? RuleTypeEnum.values() : new RuleTypeEnum[]{type}) {
            if (each != RuleTypeEnum.ALL) {
                queryRulesByType(each, false, new HashMap<>(), filters, result, rulePurpose);
            }
        }
        return result;
    }

    /** Diff rules by their diff type's number, then by number. */
    public static List<DynamicObject> sortDiffRules(List<DynamicObject> rules) {
        return sort(rules, Comparator.comparing(rule -> String.valueOf(rule.getString("difftype.number"))));
    }

    /** Roll-out rules by their roll-out type's number, then by number. */
    public static List<DynamicObject> sortRolloutRules(List<DynamicObject> rules) {
        return sort(rules, Comparator.comparing(rule -> String.valueOf(rule.getString("rollouttype.number"))));
    }

    /** Income rules by number. */
    public static List<DynamicObject> sortIncomeRules(List<DynamicObject> rules) {
        return sort(rules, Comparator.comparing(rule -> String.valueOf(rule.getString("number"))));
    }

    private static List<DynamicObject> sort(List<DynamicObject> rules, Comparator<DynamicObject> order) {
        List<DynamicObject> sorted = new ArrayList<>(rules == null ? new ArrayList<>() : rules);
        sorted.sort(order.thenComparing(rule -> String.valueOf(rule.getString("number"))));
        return sorted;
    }
}
