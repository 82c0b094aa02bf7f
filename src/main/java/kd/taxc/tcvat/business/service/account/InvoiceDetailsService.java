/*
 * After an income-list save for taxPayerType zzsybnsr, recalculates jzjtrolloutamount on the
 * roll-out details from income totals. It then reruns the jzjt input-tax draft engine, then the
 * add-deduction engine, in that order.
 */
package kd.taxc.tcvat.business.service.account;

import java.util.Map;

import kd.taxc.tcvat.business.service.draft.DeductionRolloutService;

public class InvoiceDetailsService implements SaveFetchRuleExtensionService {

    private DeductionRolloutService deductionRolloutService = new DeductionRolloutService();

    @Override
    public void afterSave(Map<String, Object> customParams) {
        // Both drafttype and taxPayerType must match exactly. Any other save leaves everything
        // unchanged.
        if ("tcvat_income_list".equals(customParams.get("drafttype")) && "zzsybnsr".equals(customParams.get("taxPayerType"))) {
            deductionRolloutService.updateRollOutDate(customParams);
            DeductionRolloutService.updateJzjtJxseDraft(customParams);
            DeductionRolloutService.updateAddDeductionDraft(customParams);
        }
    }
}
