/*
 * Supplies the roll-out save hooks for the hzsb package by delegating updateFiled and
 * addRollOutRecord unchanged to DeductionRolloutService. Any change there therefore also changes
 * this class, while afterSave stays empty.
 */
package kd.taxc.tcvat.business.service.account.hzsb;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tcvat.business.service.account.SaveFetchRuleExtensionService;
import kd.taxc.tcvat.business.service.draft.DeductionRolloutService;

public class HzRolloutAmountDetailsService implements SaveFetchRuleExtensionService {

    @Override
    public void updateFiled(DynamicObject draftObj, String fieldName, Object adjustsumamount, String updateDraft) {
        DeductionRolloutService.updateFiled(draftObj, fieldName, adjustsumamount, updateDraft);
    }

    @Override
    public void addRollOutRecord(String tzsm0, String tzsm1, Object oldRuleTzsm, Object oldManualTzsm, Map<String, Object> customParams, List<DynamicObject> saveList, Map<String, Object> modelParam) {
        DeductionRolloutService.addRollOutRecord(tzsm0, tzsm1, oldRuleTzsm, oldManualTzsm, customParams, saveList, modelParam);
    }
}
