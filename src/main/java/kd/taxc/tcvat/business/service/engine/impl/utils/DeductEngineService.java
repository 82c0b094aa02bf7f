/*
 * Totals income rows into immediate-refund sales and all sales, for use by deduction drafts.
 */
package kd.taxc.tcvat.business.service.engine.impl.utils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 抵扣类底稿的收入金额
 */
public class DeductEngineService {

    /**
     * 收入底稿的即征即退销售额（jzjt 为 1）与全部销售额：invoiceJzjtSum、taxAmountSum
     */
    public Map<String, BigDecimal> incomeJzjtAmount(DynamicObjectCollection incomedata) {
        BigDecimal invoiceJzjtSum = BigDecimal.ZERO;
        BigDecimal taxAmountSum = BigDecimal.ZERO;
        for (DynamicObject income : incomedata) {
            // A row flagged "1" adds to both totals, for example 100 flagged and 300 unflagged
            // give invoiceJzjtSum 100 and taxAmountSum 400. An empty collection gives two zeros.
            if ("1".equals(income.getString("jzjt"))) {
                invoiceJzjtSum = invoiceJzjtSum.add(income.getBigDecimal("taxamount"));
            }
            taxAmountSum = taxAmountSum.add(income.getBigDecimal("taxamount"));
        }
        Map<String, BigDecimal> result = new HashMap<>();
        result.put("invoiceJzjtSum", invoiceJzjtSum);
        result.put("taxAmountSum", taxAmountSum);
        return result;
    }
}
