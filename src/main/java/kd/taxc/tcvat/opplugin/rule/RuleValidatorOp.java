/*
 * Validates rules of several VAT rule forms before they are added or saved. A record of a unified
 * config form is first resolved through its group to a concrete form id and reloaded from that
 * form by id. The rule is then sent down one path: the director validation, a duplicate
 * filter-condition check for income and output project rules, a prepay check, or the generic
 * ValidateUtils.validate. Every message any path produces is added as a fatal error on the record.
 * queryAllRules supplies the rules of the same organisation that the duplicate checks compare
 * against.
 */
package kd.taxc.tcvat.opplugin.rule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcvat.common.enums.RuleTypeStrategyEnum;
import kd.taxc.tcvat.common.util.ValidateUtils;

import org.apache.commons.compress.utils.Lists;

/**
 * 各个新增Or保存的规则校验
 */
public class RuleValidatorOp extends AbstractOperationServicePlugIn {
    /**
     * Concrete rule forms whose checks go through ValidateUtils.validateByDirector.
     */
    private static final List<String> ruleList = Arrays.asList("tcvat_rule_income", "tcvat_ncp_rule", "tcvat_ncp_product_rule", "tcvat_rule_perpre", "tcvat_rule_refund", "tcvat_rule_mdts");
    /**
     * Income-project and output-project forms, checked for repeated filtercondition against rules
     * of the same organisation.
     */
    private static final List<String> inOutRuleList = Arrays.asList("tcvat_rule_incomeproject", "tcvat_rule_outputproject");

    /**
     * Unified config forms; their records carry a group, which decides the concrete form they are
     * validated as.
     */
    private static final List<String> allRuleList = Arrays.asList("tcvat_sbx_rule_config", "tcvat_incomep_rule_config", "tcvat_prepay_rule_config", "tcvat_tz_rule_config", "tcvat_ncp_rule_config","tcvat_ldts_rule_config");


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject rule = dataEntity.getDataEntity();
                    // name starts as the record's own form id and is replaced by the concrete form
                    // id for unified config records.
                    String name = rule.getDataEntityType().getName();
                    //如果是统一规则系列，先查询对应维护的id,然后后续逻辑不变
                    if(allRuleList.contains(name)){
                        // The group id picks a strategy and its form id; a blank form id skips the
                        // record, so it gets no validation at all.
                        String groupId = rule.getDynamicObject("group").getString("id");//组id
                        RuleTypeStrategyEnum strategyByGroupId = RuleTypeStrategyEnum.getStrategyByGroupId(groupId);
                        String formId = strategyByGroupId.getFormId();//表单标识
                        if(StringUtil.isBlank(formId)){
                            continue;
                        }
                        name = formId;//赋值
                    }
                    // A unified config is checked as the stored record read by the same id from the
                    // concrete form; a rule of a concrete form is checked as handed to the operation.
                    if (!name.equals(rule.getDataEntityType().getName())) {
                        rule = BusinessDataServiceHelper.loadSingle(name, new QFilter[]{new QFilter("id", "=", rule.getLong("id"))});
                    }
                    // This test uses the rule's type name, while the branches below use
                    // name.
                    if (ruleList.contains(rule.getDataEntityType().getName())) {
                        // The data of each result is treated as a list of message strings, and
                        // each string becomes a fatal error.
                        List<BaseResult> baseResults = ValidateUtils.validateByDirector(Collections.singletonList(rule));
                        baseResults.stream().flatMap(result -> ((List<?>) result.getData()).stream()).forEach(message -> addFatalErrorMessage(dataEntity, (String) message));
                    } else if (inOutRuleList.contains(name)) {
                        //如果是进销项目规则校验
                        List<DynamicObject> rules = Lists.newArrayList();
                        // 查询同一组织下的规则，排除自身后校验是否重复
                        queryAllRules(rule, rules, name);
                        if (CollectionUtils.isNotEmpty(rules)) {
                            // A new rule with no id keeps the full list; an existing rule drops
                            // its own stored copy so it is not reported as a duplicate of itself.
                            if (!Objects.isNull(rule.get("id"))) {
                                DynamicObject rule1 = rule;
                                rules = rules.stream().filter(one -> !one.get("id").equals(rule1.get("id"))).collect(Collectors.toList());
                            }
                        }
                        List<Map<String, Object>> msg = Lists.newArrayList();
                        // Compares the rule's filtercondition with the other rules and appends
                        // maps whose msg entry holds the message text.
                        ValidateUtils.judgeRepetation(rule, rules, msg, "filtercondition");
                        msg.forEach(one -> addFatalErrorMessage(dataEntity, (String)one.get("msg")));
                    } else if ("tcvat_rule_prepay".equals(name)) {
                        //预缴项目规则校验
                        List<DynamicObject> rules = new ArrayList<>();
                        queryAllRules(rule, rules, name);
                        validatePrepay(dataEntity, rules, rule);
                        // Runs after validatePrepay, so a prepay rule with no entry rows can get
                        // this message as well as any duplicate or field messages.
                        if (org.apache.commons.collections.CollectionUtils.isEmpty(rule.getDynamicObjectCollection("entryentity"))) {
                            addFatalErrorMessage(dataEntity, ResManager.loadKDString("请至少配置一条销售额取数规则。",
                                    "TaxPrePayRuleSaveOp_1", "taxc-tcvat", new Object[0]));
                        }

                    } else {
                        //增值税规则校验
                        try {
                            List<Map<String, Object>> errorList = ValidateUtils.validate(Collections.singletonList(rule));
                            for (Map<String, Object> map : errorList) {
                                addFatalErrorMessage(dataEntity, (String) map.get("msg"));
                            }
                        }catch (Exception e){
                            throw new KDBizException("rule data error!");
                        }
                    }

                }
            }

            // Reports at most one clash, using findAny: another rule with a different number that
            // points at the same prepayproject id. For example, rule R1 on project P clashes with
            // a stored R2 on P, and the message names P; the messages from ValidateUtils.validate
            // are then added after it.
            private void validatePrepay(ExtendedDataEntity dataEntity, List<DynamicObject> rules, DynamicObject rule) {
                List<Map<String, Object>> errorList = new ArrayList<>(8);
                rules.stream()
                        .filter(r -> !r.getString("number").equals(rule.getString("number")))
                        .filter(r -> r.getDynamicObject("prepayproject").getString("id").equals(rule.getDynamicObject("prepayproject").getString("id")))
                        .findAny()
                        .ifPresent(r -> {
                            Map<String, Object> errorMap = new HashMap<>(1);
                            errorMap.put("msg", String.format(ResManager.loadKDString("%s已配置取数规则，请勿重复配置",
                                    "TaxPrePayRuleSaveOp_0", "taxc-tcvat", new Object[0]), r.getDynamicObject("prepayproject").getString("name")));
                            errorList.add(errorMap);
                        });
                errorList.addAll(ValidateUtils.validate(rule));
                for (Map<String, Object> map : errorList) {
                    addFatalErrorMessage(dataEntity, (String) map.get("msg"));
                }
            }
        });
    }

    /**
     * Always filters by the rule's organisation and fills rules with what RuleUtils returns for
     * the type matching name. For the output project form it also filters by jzjtcp; other names
     * add nothing.
     */
    private void queryAllRules(DynamicObject rule, List<DynamicObject> rules, String name) {
        Map<RuleTypeEnum, List<DynamicObject>> result = new HashMap<>();
        Long orgid = rule.getDynamicObject("org").getLong("id");
        Map<String, List<Long>> rulePublicIdMap = new HashMap<>();
        List<QFilter> filterList = new ArrayList<>();
        filterList.add(new QFilter("org", "=", orgid));
        if (name.equals("tcvat_rule_outputproject")) {
            // A missing jzjtcp is turned into id 0, so output project rules without it are
            // compared only with others filtered on that same id.
            Long jzjtcpid = Objects.isNull(rule.getDynamicObject("jzjtcp")) ? 0L : rule.getDynamicObject("jzjtcp").getLong("id");
            filterList.add(new QFilter("jzjtcp", "=", jzjtcpid));
            RuleUtils.queryRulesByType(RuleTypeEnum.XXXM, Boolean.FALSE, rulePublicIdMap, filterList, result, "");
            rules.addAll(result.get(RuleTypeEnum.XXXM));
        } else if (name.equals("tcvat_rule_incomeproject")) {
            RuleUtils.queryRulesByType(RuleTypeEnum.JXXM, Boolean.FALSE, rulePublicIdMap, filterList, result, "");
            rules.addAll(result.get(RuleTypeEnum.JXXM));
        } else if (name.equals("tcvat_rule_prepay")) {
            RuleUtils.queryRulesByType(RuleTypeEnum.PREPAY, Boolean.TRUE, rulePublicIdMap, filterList, result, "");
            rules.addAll(result.get(RuleTypeEnum.PREPAY));
        }
    }
}
