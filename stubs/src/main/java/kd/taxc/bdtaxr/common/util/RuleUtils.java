// Tax-base module replacement: rules read from the store.
package kd.taxc.bdtaxr.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class RuleUtils {

    /** The org's enabled rules of the type, of the taxpayer type when given, whose purposes include the purpose. */
    public static Map<RuleTypeEnum, List<DynamicObject>> getSharingAndOrgRules(Long orgId, RuleTypeEnum type, String taxpayerType, String rulePurpose) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", orgId));
        filters.add(new QFilter("enable", "=", "1"));
        if (StringUtil.isNotBlank(taxpayerType)) {
            filters.add(new QFilter("taxpayertype", "=", taxpayerType));
        }
        Map<RuleTypeEnum, List<DynamicObject>> result = new HashMap<>();
        queryRulesByType(type, false, new HashMap<>(), filters, result, rulePurpose);
        return result;
    }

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
}
