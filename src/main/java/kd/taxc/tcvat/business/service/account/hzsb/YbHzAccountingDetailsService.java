/*
 * When the inputtax field of either of two DraftConstant summary drafts is adjusted, recalculates
 * that draft through JzjtJxseEngineService.calcJzjtjxTax using the adjusted amount.
 */
package kd.taxc.tcvat.business.service.account.hzsb;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tcvat.business.service.account.SaveFetchRuleExtensionService;
import kd.taxc.tcvat.business.service.engine.impl.service.JzjtJxseEngineService;
import kd.taxc.tcvat.common.constant.DraftConstant;

public class YbHzAccountingDetailsService implements SaveFetchRuleExtensionService {


    @Override
    public void updateFiled(DynamicObject draftObj, String fieldName, Object adjustsumamount, String updateDraft) {
        List<String> entitys = Arrays.asList(DraftConstant.YBHZ_JZJT_JXSE_SUMMARY, DraftConstant.YBHZ_JZJT_JXSE_SUMMARY_SJJT);
        // Any other draft or field leaves draftObj unchanged.
        if (entitys.contains(updateDraft) && "inputtax".equals(fieldName)) {
            // 按调整后的进项税额重算即征即退进项税额
            JzjtJxseEngineService jzjtJxseEngineService = new JzjtJxseEngineService();
            // adjustsumamount must be a BigDecimal or null here, since the cast rejects other
            // types.
            jzjtJxseEngineService.calcJzjtjxTax(draftObj, (BigDecimal) adjustsumamount);
        }
    }
}
