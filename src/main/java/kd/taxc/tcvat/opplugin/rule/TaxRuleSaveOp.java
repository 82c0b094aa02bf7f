/*
 * Validates enabled tax rules when they are saved; disabled rules are skipped. Rules whose entity
 * name is in ruleList go through ValidateUtils.validateByDirector, and all others go through
 * ValidateUtils.validate. Every message returned is added as a fatal error on that rule's entity.
 */
package kd.taxc.tcvat.opplugin.rule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.tcvat.common.util.ValidateUtils;

public class TaxRuleSaveOp extends AbstractOperationServicePlugIn {
    /**
     * Entity names sent to the director-based validation; matching is by exact name of the rule's
     * data entity type.
     */
    private static final List<String> ruleList =
            Arrays.asList("tcvat_rule_income",
                            "tcvat_ncp_rule",
                            "tcvat_ncp_product_rule",
                            "tcvat_rule_perpre",
                            "tcvat_rule_refund",
                            "tcvat_rule_mdts",
                            "tcvat_rule_jzjt_jxse",
                            "tcvat_rule_mdts");

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    DynamicObject rule = dataEntity.getDataEntity();
                    //未启用的规则不进行校验
                    if (!rule.getBoolean("enable")) {
                        continue;
                    }

                    if (ruleList.contains(rule.getDataEntityType().getName())) {
                        // Each rule is validated alone. Each result's data is cast to a list of
                        // message strings, and each string becomes its own fatal error.
                        List<BaseResult> baseResults = ValidateUtils.validateByDirector(Collections.singletonList(rule));
                        baseResults.stream().flatMap(e -> ((List<String>) e.getData()).stream()).forEach(e -> addFatalErrorMessage(dataEntity, e));
                    } else {
                        // Each returned map holds its text under the msg key, and one fatal error
                        // is added per map, so an empty list leaves the rule valid.
                        List<Map<String, Object>> errorList = ValidateUtils.validate(Collections.singletonList(rule));
                        for (Map<String, Object> map : errorList) {
                            addFatalErrorMessage(dataEntity, (String) map.get("msg"));
                        }
                    }


                }
            }

        });
    }

}
