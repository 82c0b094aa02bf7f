/*
 * Validates diff-deduction rules on save with two independent checks. When the rule's difftype
 * number is one of the two codes in zero_taxamounts, no entry row may use a datatype listed in
 * special_datatype. Every rule then goes through DiffDeductionOpService.isRuleRepeatOrShared on
 * the entity as handed in. Because neither check skips the other, one rule can receive both
 * messages.
 */
package kd.taxc.tcvat.opplugin.rule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.tcvat.business.service.rule.DiffDeductionOpService;

/**
 * 差额扣除维护保存操作插件
 */
public class DiffDeductionSaveOp extends AbstractOperationServicePlugIn {
    private final static String VAT_CEKCLX_007 = "VAT_CEKCLX_007";
    private final static String VAT_CEKCLX_008 = "VAT_CEKCLX_008";
    /**
     * Both lists are filled once in the static block below and only read afterwards, through
     * contains.
     */
    private final static List<String> zero_taxamounts = new ArrayList<>();

    private final static String jsflqs = "jsflqs";
    private final static String cysldsqs = "cysldsqs";
    private final static String sehshsj = "sehshsj";
    private final static String bhsjhshsj = "bhsjhshsj";
    /**
     * Entry datatype values refused for the difftype codes in zero_taxamounts.
     */
    private final static List<String> special_datatype = new ArrayList<>();

    static{
        zero_taxamounts.add(VAT_CEKCLX_007);
        zero_taxamounts.add(VAT_CEKCLX_008);
        special_datatype.add(jsflqs);
        special_datatype.add(cysldsqs);
        special_datatype.add(sehshsj);
        special_datatype.add(bhsjhshsj);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject rule = dataEntity.getDataEntity();
                    // The difftype reference is read by its number, which is compared against the
                    // codes in zero_taxamounts.
                    String diffType = rule.getDynamicObject("difftype").getString("number");
                    if (zero_taxamounts.contains(diffType)) {
                        DynamicObjectCollection entitys = rule.getDynamicObjectCollection("entryentity");
                        // One message for the rule, however many entries match.
                        if(entitys.stream().anyMatch(entity -> special_datatype.contains(entity.getString("datatype")))){
                            addFatalErrorMessage(dataEntity, ResManager.loadKDString("差额扣除类型是免抵退税的项目/免税的项目，取数方式不能选择含税价换算不含税价；税额换算不含税价；税额换算含税价；不含税价换算含税价。",
                                    "DiffDeductionSaveOp_0", "taxc-tcvat", new Object[0]));
                        }
                    }
                    // Runs for every rule, whatever its difftype and whatever the entry check
                    // found.
                    String ruleExistsMessage = DiffDeductionOpService.isRuleRepeatOrShared(rule);
                    if (StringUtil.isNotEmpty(ruleExistsMessage)) {
                        addFatalErrorMessage(dataEntity, ruleExistsMessage);
                    }

                }
            }
        });
    }


}
