/*
 * For each entry entity the enum lists, sets vatrate to zero on every row whose datatype equals
 * the ZJQS code; other rows keep their rate.
 */
package kd.taxc.tcvat.formplugin.rules;

import java.math.BigDecimal;

import kd.bos.entity.datamodel.IDataModel;
import kd.taxc.bdtaxr.common.enums.DataType;
import kd.taxc.bdtaxr.common.impt.TcvatRuleEntryEntityEnum;

/**
 * 取数方式为直接取数的规则行不做税率换算，保存时清空其税率（高级配置只对其他取数方式开放）
 */
public class VatRateSetHandler {

    public static void doSetVatRateWhileZJQS(IDataModel model, TcvatRuleEntryEntityEnum ruleEntryEntity) {
        for (String entryEntity : ruleEntryEntity.getEntryEntities()) {
            // Example: entryentity2 gives suffix "2", so the fields read are datatype2 and
            // vatrate2.
            String suffix = entryEntity.replace("entryentity", "");
            for (int row = 0; row < model.getEntryRowCount(entryEntity); row++) {
                if (DataType.ZJQS.getCode().equals(model.getValue("datatype" + suffix, row))) {
                    model.setValue("vatrate" + suffix, BigDecimal.ZERO, row);
                }
            }
        }
    }
}
