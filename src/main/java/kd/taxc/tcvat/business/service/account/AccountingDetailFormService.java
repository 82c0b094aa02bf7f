/*
 * Save-time extension for the input-tax ledger. Only a change to inputtax on either of the two
 * summary entities starts a recalculation. In that case the draft and the adjusted amount go to
 * JzjtJxseEngineService. Any other field or entity is ignored.
 */
package kd.taxc.tcvat.business.service.account;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tcvat.business.service.engine.impl.service.JzjtJxseEngineService;
import kd.taxc.tcvat.common.constant.DraftConstant;

/**
 * 进项明细台账(一般纳税人)保存扩展：调整即征即退进项汇总的进项税额后重算即征即退进项税额
 */
public class AccountingDetailFormService implements SaveFetchRuleExtensionService {

    @Override
    public void updateFiled(DynamicObject draftObj, String fieldName, Object adjustsumamount, String updateDraft) {
        List<String> entitys = Arrays.asList(DraftConstant.YBNSR_JZJT_JXSE_SUMMARY, DraftConstant.YBNSR_JZJT_JXSE_SUMMARY_SJJT);
        if (entitys.contains(updateDraft) && "inputtax".equals(fieldName)) {
            // adjustsumamount must be a BigDecimal, or the cast throws ClassCastException.
            new JzjtJxseEngineService().calcJzjtjxTax(draftObj, (BigDecimal) adjustsumamount);
        }
    }
}
