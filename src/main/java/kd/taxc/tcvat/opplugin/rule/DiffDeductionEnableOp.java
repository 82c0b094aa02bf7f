/*
 * Validates diff-deduction rules for the operation this plugin is bound to. Each rule is reloaded
 * by its id from the form of the DIFF strategy, and the stored record is passed to
 * DiffDeductionOpService.isRuleRepeatOrShared. Any non-empty message it returns becomes a fatal
 * error for that rule.
 */
package kd.taxc.tcvat.opplugin.rule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcvat.business.service.rule.DiffDeductionOpService;
import kd.taxc.tcvat.common.enums.RuleTypeStrategyEnum;

/**
 * 差额扣除启停用插件
 */
public class DiffDeductionEnableOp  extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject rule = dataEntity.getDataEntity();
                    // The check runs on the record read back from the DIFF form by id, not on the
                    // entity object handed to the operation.
                    DynamicObject diffRule = BusinessDataServiceHelper.loadSingle(rule.getLong("id"), RuleTypeStrategyEnum.DIFF.getFormId());
                   //判断重复的（严格校验）
                    String ruleExistsMessage = DiffDeductionOpService.isRuleRepeatOrShared(diffRule);
                    if (StringUtil.isNotEmpty(ruleExistsMessage)) {
                        addFatalErrorMessage(dataEntity, ruleExistsMessage);
                    }
                }
            }
        });
    }
}
