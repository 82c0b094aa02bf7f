/*
 * Splits sales amounts and input tax into a jzjt share and the rest. The two income methods sum
 * taxamount over income rows, drop rows with nrjzjtjs "0" when an exclusion flag is set, and
 * return the jzjt share as a rate. calcJzjtjxTax applies a stored rate to input tax and writes the
 * result back into the summary.
 */
package kd.taxc.tcvat.business.service.engine.impl.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class JzjtJxseEngineService {

    /**
     * Mutates summary, storing the result in its jzjtjxtax field as well as returning it. When
     * jzjtlx is "jzjt" the whole inputTax is kept and splitrate is not read. Otherwise, for
     * example, 1000 × 0.3333 gives 333.30 after rounding to two decimals half up.
     */
    public BigDecimal calcJzjtjxTax(DynamicObject summary, BigDecimal inputTax) {
        //约定进项税额归集集团 且 税率归集方式为拆分比例
        BigDecimal splitRate = summary.getBigDecimal("splitrate");
        String jzjtlx = summary.getString("jzjtlx");
        BigDecimal jzjtjxtax = "jzjt".equals(jzjtlx) ? inputTax : inputTax.multiply(splitRate).setScale(2, RoundingMode.HALF_UP);
        summary.set("jzjtjxtax",jzjtjxtax);
        return jzjtjxtax;
    }


    public Map<String,BigDecimal> getIncomePeriodAmount(DynamicObjectCollection incomeAccountCollection,boolean jzjttsclB, int splitRateScale, List<String> dates) {
        BigDecimal totalSellAmount = BigDecimal.ZERO;
        BigDecimal jzjtSellAmount = BigDecimal.ZERO;
        BigDecimal bnrSellAmount = BigDecimal.ZERO;
        BigDecimal splitRate = BigDecimal.ZERO;
        for (DynamicObject info : incomeAccountCollection) {
            String taxperiod = info.getString("taxperiod");
            // Only the first seven characters of taxperiod are compared with dates, so taxperiod
            // must be at least that long and dates must hold values in the same form.
            taxperiod = taxperiod.substring(0,7);
            if (!dates.contains(taxperiod)) {
                continue;
            }
            BigDecimal taxamount = info.getBigDecimal("taxamount");
            String nrjzjtjs = info.getString("nrjzjtjs");
            // A row with nrjzjtjs "0" leaves the total only when jzjttsclB is set, yet it still
            // counts toward jzjtSellAmount if its jzjt is "1".
            if (jzjttsclB && "0".equals(nrjzjtjs)) {
                // 非核算集团收入
                bnrSellAmount = bnrSellAmount.add(taxamount);
            }
            totalSellAmount = totalSellAmount.add(taxamount);
            if ("1".equals(info.getString("jzjt"))) {
                // 约定核算集团收入
                jzjtSellAmount = jzjtSellAmount.add(taxamount);
            }
        }
        //减去非核算集团的收入
        totalSellAmount = totalSellAmount.subtract(bnrSellAmount);
        Map<String,BigDecimal> resultMap = new HashMap<>();
        if(BigDecimal.ZERO.compareTo(totalSellAmount) != 0){
            // A zero total leaves splitRate at zero instead of dividing. Example: 1000 summed, 200
            // excluded and 300 marked jzjt give 300 / 800 = 0.3750 at scale 4.
            splitRate = jzjtSellAmount.divide(totalSellAmount, splitRateScale, RoundingMode.HALF_UP);
        }
        resultMap.put("jzjtSellAmount", jzjtSellAmount);
        resultMap.put("totalSellAmount", totalSellAmount);
        resultMap.put("splitRate", splitRate);
        return resultMap;
    }



    /**
     * Same totals as getIncomePeriodAmount, but without a period filter, and the exclusion flag is
     * looked up per row by its suborg.
     */
    public Map<String,BigDecimal> getHzIncomePeriodAmount(DynamicObjectCollection incomeAccountCollection, Map<Long, Object> jzjttsclBatch, int splitRateScale) {
        BigDecimal totalSellAmount = BigDecimal.ZERO;
        BigDecimal jzjtSellAmount = BigDecimal.ZERO;
        BigDecimal bnrSellAmount = BigDecimal.ZERO;
        BigDecimal splitRate = BigDecimal.ZERO;
        for (DynamicObject info : incomeAccountCollection) {
            BigDecimal taxamount = info.getBigDecimal("taxamount");
            String nrjzjtjs = info.getString("nrjzjtjs");
            Long suborg = info.getLong("suborg");
            Object jzjttscl = jzjttsclBatch.get(suborg);
            boolean jzjttsclB = false;
            // A suborg absent from the map counts as false, and a present value must be a Boolean
            // for the cast to work.
            if (jzjttscl != null){
                 jzjttsclB  = (boolean)jzjttscl;
            }
            if (jzjttsclB && "0".equals(nrjzjtjs)) {
                // 非核算集团收入
                bnrSellAmount = bnrSellAmount.add(taxamount);
            }
            totalSellAmount = totalSellAmount.add(taxamount);
            if ("1".equals(info.getString("jzjt"))) {
                // 约定核算集团收入
                jzjtSellAmount = jzjtSellAmount.add(taxamount);
            }
        }
        //减去非核算集团的收入
        totalSellAmount = totalSellAmount.subtract(bnrSellAmount);
        Map<String,BigDecimal> resultMap = new HashMap<>();
        if(BigDecimal.ZERO.compareTo(totalSellAmount) != 0){
            splitRate = jzjtSellAmount.divide(totalSellAmount, splitRateScale, RoundingMode.HALF_UP);
        }
        resultMap.put("jzjtSellAmount", jzjtSellAmount);
        resultMap.put("totalSellAmount", totalSellAmount);
        resultMap.put("splitRate", splitRate);
        return resultMap;
    }




}
