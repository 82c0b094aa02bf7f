/*
 * Connects roll-out amount edits to the save hooks by passing updateFiled and addRollOutRecord
 * straight to the static methods of DeductionRolloutService. Those methods act only on the draft
 * types they recognize. afterSave keeps the empty default.
 */
package kd.taxc.tcvat.business.service.account;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tcvat.business.service.draft.DeductionRolloutService;

public class RolloutAmountDetailsService implements SaveFetchRuleExtensionService {

    @Override
    public void updateFiled(DynamicObject draftObj, String fieldName, Object adjustsumamount, String updateDraft) {
        DeductionRolloutService.updateFiled(draftObj, fieldName, adjustsumamount, updateDraft);
    }

    @Override
    public void addRollOutRecord(String tzsm0, String tzsm1, Object oldRuleTzsm, Object oldManualTzsm, Map<String, Object> customParams, List<DynamicObject> saveList, Map<String, Object> modelParam) {
        DeductionRolloutService.addRollOutRecord(tzsm0, tzsm1, oldRuleTzsm, oldManualTzsm, customParams, saveList, modelParam);
    }
}
