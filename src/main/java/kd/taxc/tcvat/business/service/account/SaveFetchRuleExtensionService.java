/*
 * Declares three optional save hooks, each a no-op by default, so an implementation overrides only
 * what it needs. The hooks cover mirroring an adjusted field onto a draft, collecting adjustment
 * records into saveList, and work after saving.
 */
package kd.taxc.tcvat.business.service.account;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 保存取数处理扩展类
 */
public interface SaveFetchRuleExtensionService {
    default void addRollOutRecord(String tzsm0, String tzsm1, Object oldRuleTzsm, Object oldManualTzsm, Map<String, Object> customParams, List<DynamicObject> saveList, Map<String, Object> modelParam) {
    }

    default void updateFiled(DynamicObject draftObj, String fieldName, Object adjustsumamount, String updateDraft) {
    }

    /**
     * 保存数据之后处理逻辑
     *
     * @param customParams
     */
    default void afterSave(Map<String, Object> customParams){}
}
