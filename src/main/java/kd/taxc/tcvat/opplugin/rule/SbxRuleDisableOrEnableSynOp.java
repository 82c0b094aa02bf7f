/*
 * Handles the disable and enable operations on tax declaration item rules. Before the operation, a
 * validator checks each rule. A rule whose group maps to the tcvat_rule_wkpsr form is rejected
 * while the income rule it references is still disabled. A DIFF rule being enabled is rejected
 * when DiffDeductionOpService reports a message for it. After the transaction, the enable value is
 * copied onto the record kept in the form that each rule's group maps to.
 */
package kd.taxc.tcvat.opplugin.rule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcvat.business.service.rule.DiffDeductionOpService;
import kd.taxc.tcvat.common.enums.RuleTypeStrategyEnum;

public class SbxRuleDisableOrEnableSynOp extends AbstractOperationServicePlugIn {


    /**
     * The group picks the rule form and rulename holds the referenced income rule, so both must be
     * loaded for the validator and for the sync after the transaction.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("group");
        e.getFieldKeys().add("rulename");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject rule = dataEntity.getDataEntity();
                    // The group id selects the strategy, and the strategy's form id decides which
                    // of the two checks below apply to this rule.
                    String groupId = rule.getDynamicObject("group").getString("id");
                    RuleTypeStrategyEnum ruleTypeEnum = RuleTypeStrategyEnum.getStrategyByGroupId(groupId);
                    if ("tcvat_rule_wkpsr".equals(ruleTypeEnum.getFormId())) {
                        Long incomeRuleId = null == rule.getDynamicObject("rulename") ? 0L : rule.getDynamicObject("rulename").getLong("id");
                        // An empty reference or id 0 means no income rule is referenced, so there is
                        // nothing to check.
                        if (incomeRuleId == 0L) {
                            continue;
                        }
                        // A record is returned only when the referenced income rule has enable
                        // equal to "0", so a non-null result means that rule is disabled; this
                        // check runs for every operation this plugin serves, not only enable.
                        DynamicObject incomeRule = QueryServiceHelper.queryOne("tcvat_rule_income", "number,name", new QFilter[]{new QFilter("id", "=", incomeRuleId), new QFilter("enable", "=", "0")});
                        if (null != incomeRule) {
                            addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("由于引用的收入项目规则尚未启用，请先前往【申报项规则配置】启用【编码：%1$s,名称：%2$s】收入规则，再对本规则进行启用。",
                                    "SbxRuleDisableOrEnableSynOp_0", "taxc-tcvat", new Object[0]), incomeRule.getString("number"), incomeRule.getString("name")));
                        }
                    }
                    if (ruleTypeEnum == RuleTypeStrategyEnum.DIFF && "enable".equals(this.getOperateType())) {
                        // The rule is reloaded by id from its own form, because the operation
                        // entity carries only the prepared fields.
                        DynamicObject diffRule = BusinessDataServiceHelper.loadSingle(rule.getLong("id"), ruleTypeEnum.getFormId());
                        String ruleExistsMessage = DiffDeductionOpService.isRuleRepeatOrShared(diffRule);
                        // Any non-empty message rejects this rule alone; other rules in the batch
                        // are still checked.
                        if (StringUtil.isNotEmpty(ruleExistsMessage)) {
                            addFatalErrorMessage(dataEntity, ruleExistsMessage);
                        }
                    }

                }
            }

        });
    }


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {

        String operationKey = e.getOperationKey();
        if ("disable".equals(operationKey) || "enable".equals(operationKey)) {
            DynamicObject[] dataEntities = e.getDataEntities();
            // Rules are grouped by group id because each group maps to its own form; for example,
            // two rules in one group and one in another give two loads and two saves.
            Map<String, List<DynamicObject>> groupIdToRuleMap = Stream.of(dataEntities).collect(Collectors.groupingBy(d -> d.getDynamicObject("group").getString("id")));
            for (Map.Entry<String, List<DynamicObject>> entry : groupIdToRuleMap.entrySet()) {
                String formId = RuleTypeStrategyEnum.getStrategyByGroupId(entry.getKey()).getFormId();
                List<Long> ruleIds = entry.getValue().stream().map(dataEntity -> dataEntity.getLong("id")).collect(Collectors.toList());
                DynamicObject[] sbxRuleArray = BusinessDataServiceHelper.load(ruleIds.toArray(),
                        EntityMetadataCache.getDataEntityType(formId));

                List<DynamicObject> updateList = new ArrayList(10);
                for (DynamicObject rule : sbxRuleArray) {
                    // Every record, in every group, takes the enable value of the first entity in
                    // the whole batch.
                    rule.set("enable", e.getDataEntities()[0].getString("enable"));
                    updateList.add(rule);
                }
                SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
            }
        }

    }
}
