/*
 * Runs the inherited rule fetch for one member organization and stamps that organization on every
 * detail it returns.
 */
package kd.taxc.tcvat.business.service.engine.task.hzsb;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.tcvat.business.service.engine.task.NewRuleSettingTask;

/**
 * 汇总申报规则取数任务：按成员组织取数，明细记录成员组织
 */
public class NewHzRuleSettingTask extends NewRuleSettingTask {

    private final Long suborg;

    public NewHzRuleSettingTask(Map<String, String> allInvoiceItemIdBeUsedMap, Long suborg, Map<String, Map<String, Object>> repeatInvoiceDataMap,
                                DynamicObject rule, EngineModel model, DynamicObjectCollection settings, String serialno, String saveEntity,
                                String taxRate, String suffix, String taxperiod) {
        super(allInvoiceItemIdBeUsedMap, repeatInvoiceDataMap, rule, model, settings, serialno, saveEntity, taxRate, suffix, null, taxperiod);
        this.suborg = suborg;
    }

    /**
     * Base-class calls to getOrgId get the member organization here instead of a value from the
     * engine model.
     */
    @Override
    protected Long getOrgId() {
        return suborg;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object call() {
        // The base result is treated as a list of details; the cast fails if it returns another
        // type.
        List<DynamicObject> details = (List<DynamicObject>) super.call();
        // Each returned detail is stamped with the member organization, so details of different
        // members stay apart.
        details.forEach(detail -> detail.set("suborg", suborg));
        return details;
    }
}
