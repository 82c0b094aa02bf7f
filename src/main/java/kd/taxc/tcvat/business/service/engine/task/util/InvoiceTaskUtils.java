/*
 * Static helpers for invoice fetching: an optional rate filter, selection of details by their
 * instant-refund split, and tracking of which rule first used each invoice line.
 */
package kd.taxc.tcvat.business.service.engine.task.util;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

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
        // A null flag counts as not a difference invoice, so the equality filter on the rate field
        // is still added.
        if (!Boolean.TRUE.equals(differenceInvoice)) {
            filterList.add(new QFilter(rateField, "=", rate));
        }
    }

    /**
     * 即征即退策略：规则即征即退(1)只取拆分出即征即退子发票的明细，不即征即退(0)只取未拆分的明细，其余取全部
     */
    public static List<DynamicObject> jzjtStrategy(List<DynamicObject> details, String idField, String subIdField, String jzjt) {
        // Any value other than "1" or "0", null included, leaves the list unfiltered and returns
        // the same list object.
        if (!"1".equals(jzjt) && !"0".equals(jzjt)) {
            return details;
        }
        // A detail has a split child when the sub-id field is non-null and non-zero; with jzjt "1"
        // a detail with sub-id 0 is dropped, and with "0" it is kept.
        return details.stream().filter(detail -> "1".equals(jzjt) == (detail.get(subIdField) != null && detail.getLong(subIdField) != 0L))
                .collect(Collectors.toList());
    }

    /**
     * 记录发票明细被哪条规则取数；已被其他规则取数的明细记为重复取数
     */
    public static void setInvoicedataMapAndErrorMap(DynamicObject detail, Map<String, String> allInvoiceItemIdBeUsedMap,
                                                    Map<String, Map<String, Object>> repeatInvoiceDataMap, DynamicObject rule, Map<String, String> invoiceTypeIdMap) {
        String itemId = detail.getString("id");
        String ruleId = rule.getString("id");
        // putIfAbsent keeps the first rule to claim a line; the same rule reading the line again
        // is not counted as a repeat.
        String usedBy = allInvoiceItemIdBeUsedMap.putIfAbsent(itemId, ruleId);
        if (usedBy != null && !usedBy.equals(ruleId)) {
            Map<String, Object> repeat = new HashMap<>();
            repeat.put("invoiceno", detail.getString("invoiceno"));
            // If rule A claimed the line first and rule B reads it, ruleids is "A,B"; a later
            // third rule overwrites this entry with "A,C".
            repeat.put("ruleids", usedBy + "," + ruleId);
            repeatInvoiceDataMap.put(itemId, repeat);
        }
    }
}
