/*
 * Fetches amounts for a general taxpayer one setting row at a time and collects all resulting
 * detail rows into a single list. For each setting it finds the source table chosen under the
 * inherited suffix, looks up the entity configured for that table, and builds a parameter holder
 * with the inherited save entity, rate, serial number and type. The calculation helper then adds
 * detail rows to the shared list, using the engine model's organization and the inherited invoice
 * usage and repeat maps.
 */
package kd.taxc.tcvat.business.service.engine.task.ybnsr;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.RuleConfigUtils;
import kd.taxc.tcvat.business.service.engine.task.NewRuleSettingTask;
import kd.taxc.tcvat.business.service.engine.task.util.RuleCalcDetailParam;
import kd.taxc.tcvat.business.service.engine.task.util.YbnsrNewRuleSettingUtils;
import kd.taxc.tcvat.common.constant.DraftConstant;

/**
 * 一般纳税人分维度规则取数任务：每行取数设置按记账组织与业务维度分组取数，每组一行明细台账
 */
public class YbnsrNewRuleSettingTask extends NewRuleSettingTask {

    public YbnsrNewRuleSettingTask(Map<String, String> allInvoiceItemIdBeUsedMap, Map<String, Map<String, Object>> repeatInvoiceDataMap, DynamicObject rule,
                                   EngineModel model, DynamicObjectCollection settings, String serialno, String saveEntity, String taxRate, String suffix,
                                   String type, String taxperiod) {
        super(allInvoiceItemIdBeUsedMap, repeatInvoiceDataMap, rule, model, settings, serialno, saveEntity, taxRate, suffix, type, taxperiod);
    }

    @Override
    public Object call() {
        List<DynamicObject> details = new ArrayList<>();
        for (DynamicObject setting : settings) {
            // With an empty suffix the fields read are table and amountfield; with a suffix they
            // get that suffix appended.
            DynamicObject table = setting.getDynamicObject("table" + suffix);
            // Rows without a source table or an amount field add no details and are skipped.
            if (table == null || setting.getDynamicObject("amountfield" + suffix) == null) {
                continue;
            }
            RuleCalcDetailParam detailParam = new RuleCalcDetailParam(RuleConfigUtils.get(table.getLong("id")).get("entity"), saveEntity, taxRate,
                    DraftConstant.YBNSR_ROLLOUT_DETAIL, suffix, null, serialno, type);
            // The model's organization id must be numeric text; details from every setting build
            // up in one list, in settings order.
            YbnsrNewRuleSettingUtils.calAmount(allInvoiceItemIdBeUsedMap, Long.parseLong(model.getOrgId()), setting, new ArrayList<>(), rule, model,
                    repeatInvoiceDataMap, details, detailParam, taxperiod);
        }
        return details;
    }
}
