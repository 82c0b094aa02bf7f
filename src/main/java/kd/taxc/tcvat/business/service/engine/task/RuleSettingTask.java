/*
 * Runs rule-based fetching with an empty settings suffix, a null detail type and two new
 * concurrent maps made per task.
 */
package kd.taxc.tcvat.business.service.engine.task;

import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;

/**
 * 规则取数任务(进项转出、减免税)：取数设置无后缀，不记录发票使用情况
 */
public class RuleSettingTask extends NewRuleSettingTask {

    public RuleSettingTask(DynamicObject rule, TcvatEngineModel model, DynamicObjectCollection settings, String serialno, String saveEntity, String taxRate,
                           String taxperiod) {
        // Each task gets its own maps, so invoice usage and repeats are never shared with other
        // tasks.
        super(new ConcurrentHashMap<>(), new ConcurrentHashMap<>(), rule, model, settings, serialno, saveEntity, taxRate, "", null, taxperiod);
    }
}
