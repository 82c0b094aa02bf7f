/*
 * Builds tax-amount detail rows from sales detail rows and reads fetched amounts, optionally as
 * absolute values.
 */
package kd.taxc.tcvat.business.service.engine.task.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.taxc.tcvat.common.constant.DraftConstant;

/**
 * 规则取数工具类：税额明细、取数金额
 */
public class NewRuleSettingUtils extends RuleSettingUtils {

    /** 金额记在 invoiceamount 的销售额发票明细表 */
    public static final Set<String> INVOICE_DETAIL_ENTITIES = new HashSet<>(Arrays.asList(DraftConstant.YBNSR_INCOME_INVOICE_DETAIL,
            DraftConstant.YBNSR_INCOME_INVOICE_DETAIL_SJJT, DraftConstant.YBHZ_HZ_INVOICE_DETAIL));

    /**
     * 按税率由销售额明细计算税额明细：每行销售额明细一行，类型为给定类型，税额 = 销售额 × 税率
     */
    public static List<DynamicObject> buildTaxDetail(List<DynamicObject> salesList, BigDecimal taxRate, String entity, String type) {
        List<DynamicObject> taxList = new ArrayList<>(salesList.size());
        // The same field is read from the sales row and overwritten on the new tax row.
        String amountField = INVOICE_DETAIL_ENTITIES.contains(entity) ? "invoiceamount" : "amount";
        for (DynamicObject sales : salesList) {
            // Each tax row is a new object of the target entity, not a change to the sales row.
            DynamicObject tax = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
            for (Map.Entry<String, Object> property : sales.getDataStorage().entrySet()) {
                // All stored properties except id are copied, so the tax row does not carry the
                // sales row's id.
                if (!"id".equals(property.getKey())) {
                    tax.set(property.getKey(), property.getValue());
                }
            }
            // With an amount of 100 and a rate of 0.13 the tax is 13.00; the rate is multiplied as
            // given.
            BigDecimal taxAmount = sales.getBigDecimal(amountField).multiply(taxRate);
            tax.set("type", type);
            // The amount field and taxamount both hold the computed tax.
            tax.set(amountField, taxAmount);
            tax.set("taxamount", taxAmount);
            taxList.add(tax);
        }
        return taxList;
    }

    /**
     * 取数字段的金额，勾选取绝对值时取绝对值
     */
    public static BigDecimal getAbsAmount(boolean absolute, String field, DynamicObject data) {
        BigDecimal amount = data.getBigDecimal(field);
        // An amount of -50 gives 50 when absolute is set and -50 otherwise.
        return absolute ? amount.abs() : amount;
    }
}
