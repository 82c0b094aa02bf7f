/*
 * Runs a fetch-rule adjustment save as a scheduled task. It unpacks customParams, modelParam and
 * formId, has a SaveFetchRuleService for that form run txUpdate and then afterSave, and reports
 * back through feedbackCustomdata.
 */
package kd.taxc.tcvat.business.service.account;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;

/**
 * @Desc 取数规则调整保存任务
 */
public class SaveFetchRuleTask extends AbstractTask {
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        Map<String, Object> customParams = (Map<String, Object>) params.get("customParams");
        Map<String, Object> modelParam = (Map<String, Object>) params.get("modelParam");
        String formId = (String) params.get("formId");
        SaveFetchRuleService saveFetchRuleService = new SaveFetchRuleService(formId);
        saveFetchRuleService.txUpdate(customParams, modelParam);
        saveFetchRuleService.afterSave(customParams);
        HashMap<String, Object> result = new HashMap<>(16);
        result.put("success", "true");
        // putAll runs after success is set, so a params entry named success replaces it. The
        // caller also gets its own inputs echoed back.
        result.putAll(params);
        feedbackCustomdata(result);
    }
}
