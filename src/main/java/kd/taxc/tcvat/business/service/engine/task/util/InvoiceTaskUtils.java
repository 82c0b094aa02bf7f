package kd.taxc.tcvat.business.service.engine.task.util;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 发票取数工具类
 */
public class InvoiceTaskUtils {

    /**
     * 按税率过滤发票明细；差额征税发票不按税率过滤
     */
    public static void setRateFilter(List<QFilter> filterList, String rateField, BigDecimal rate, Boolean differenceInvoice, String entity) {
        if (!Boolean.TRUE.equals(differenceInvoice)) {
            filterList.add(new QFilter(rateField, "=", rate));
        }
    }

    /**
     * 记录发票明细被哪条规则取数；已被其他规则取数的明细记为重复取数
     */
    public static void setInvoicedataMapAndErrorMap(DynamicObject detail, Map<String, String> allInvoiceItemIdBeUsedMap,
                                                    Map<String, Map<String, Object>> repeatInvoiceDataMap, DynamicObject rule, Map<String, String> invoiceTypeIdMap) {
        String itemId = detail.getString("id");
        String ruleId = rule.getString("id");
        String usedBy = allInvoiceItemIdBeUsedMap.putIfAbsent(itemId, ruleId);
        if (usedBy != null && !usedBy.equals(ruleId)) {
            Map<String, Object> repeat = new HashMap<>();
            repeat.put("invoiceno", detail.getString("invoiceno"));
            repeat.put("ruleids", usedBy + "," + ruleId);
            repeatInvoiceDataMap.put(itemId, repeat);
        }
    }
}
