/*
 * Works out differential-deduction tax for a rule type and picks the income records that belong to
 * each type, and the three static methods keep no state. doGetIncomeList filters an income array
 * by business code prefix, tax rate text or tax method. calYnse and calJzjtYnse take a summary
 * record, subtract its deduction from its amount and extract the tax share rate/(1+rate) for the
 * type's rate.
 */
package kd.taxc.tcvat.business.service.engine.impl.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tcvat.common.enums.DiffRuleTypeEnum;

public class DiffDeductionEngineService {

    /**
     * When deductamount is zero, the caller's incomeAmount comes back unchanged and no rate is
     * applied. Otherwise incomeAmount is not used, and the result comes only from the summary's
     * notaxamount and deductamount.
     */
    public static BigDecimal calYnse(BigDecimal incomeAmount, DynamicObject deductSummary, DiffRuleTypeEnum diffType) {
        if (deductSummary.getBigDecimal("deductamount").compareTo(BigDecimal.ZERO) == 0){
            return incomeAmount;
        }
        // The result keeps 10 decimals, rounded half up, with no rounding to cents here. A
        // deduction larger than the amount gives a negative result, and nothing clamps it.
        switch (diffType){

            case TYPE13:
                // Example: notaxamount 1130 and deductamount 130 give 1000 × 0.13 / 1.13 =
                // 115.0442477876.
                return deductSummary.getBigDecimal("notaxamount").subtract(deductSummary.getBigDecimal("deductamount")).multiply(BigDecimal.valueOf(0.13)).divide(BigDecimal.valueOf(1.13),10,RoundingMode.HALF_UP);
            case TYPE9:
                return deductSummary.getBigDecimal("notaxamount").subtract(deductSummary.getBigDecimal("deductamount")).multiply(BigDecimal.valueOf(0.09)).divide(BigDecimal.valueOf(1.09),10,RoundingMode.HALF_UP);
            case TYPE6_NOTCONTAINS:
                return deductSummary.getBigDecimal("notaxamount").subtract(deductSummary.getBigDecimal("deductamount")).multiply(BigDecimal.valueOf(0.06)).divide(BigDecimal.valueOf(1.06),10,RoundingMode.HALF_UP);
            // TYPE6 and TYPE6_NOTCONTAINS use the same 6% formula; they differ only in which
            // income rows doGetIncomeList selects for them.
            case TYPE6:
                return deductSummary.getBigDecimal("notaxamount").subtract(deductSummary.getBigDecimal("deductamount")).multiply(BigDecimal.valueOf(0.06)).divide(BigDecimal.valueOf(1.06),10,RoundingMode.HALF_UP);
            case TYPE5:
                return deductSummary.getBigDecimal("notaxamount").subtract(deductSummary.getBigDecimal("deductamount")).multiply(BigDecimal.valueOf(0.05)).divide(BigDecimal.valueOf(1.05),10,RoundingMode.HALF_UP);
            case TYPE3:
                return deductSummary.getBigDecimal("notaxamount").subtract(deductSummary.getBigDecimal("deductamount")).multiply(BigDecimal.valueOf(0.03)).divide(BigDecimal.valueOf(1.03),10,RoundingMode.HALF_UP);
            // TYPE_MDTS, TYPE_MS and any other type yield zero, but only when the deduction is
            // non-zero, since a zero deduction has already returned incomeAmount.
            case TYPE_MDTS:
                return BigDecimal.ZERO;
            case TYPE_MS:
                return BigDecimal.ZERO;
            default:
                return BigDecimal.ZERO;

        }
    }
    /**
     * Same steps as calYnse, but the zero check and the net amount use jzjtdeductamount and
     * jzjtsumamount. With a zero jzjtdeductamount the given jzjtIncomeAmount is returned as is.
     */
    public static BigDecimal calJzjtYnse(BigDecimal jzjtIncomeAmount, DynamicObject deductSummary, DiffRuleTypeEnum diffType) {
        if (deductSummary.getBigDecimal("jzjtdeductamount").compareTo(BigDecimal.ZERO) == 0){
            return jzjtIncomeAmount;
        }
        switch (diffType){
            case TYPE13:
                return deductSummary.getBigDecimal("jzjtsumamount").subtract(deductSummary.getBigDecimal("jzjtdeductamount")).multiply(BigDecimal.valueOf(0.13)).divide(BigDecimal.valueOf(1.13),10,RoundingMode.HALF_UP);
            case TYPE9:
                return deductSummary.getBigDecimal("jzjtsumamount").subtract(deductSummary.getBigDecimal("jzjtdeductamount")).multiply(BigDecimal.valueOf(0.09)).divide(BigDecimal.valueOf(1.09),10,RoundingMode.HALF_UP);
            case TYPE6_NOTCONTAINS:
                return deductSummary.getBigDecimal("jzjtsumamount").subtract(deductSummary.getBigDecimal("jzjtdeductamount")).multiply(BigDecimal.valueOf(0.06)).divide(BigDecimal.valueOf(1.06),10,RoundingMode.HALF_UP);
            case TYPE6:
                return deductSummary.getBigDecimal("jzjtsumamount").subtract(deductSummary.getBigDecimal("jzjtdeductamount")).multiply(BigDecimal.valueOf(0.06)).divide(BigDecimal.valueOf(1.06),10,RoundingMode.HALF_UP);
            case TYPE5:
                return deductSummary.getBigDecimal("jzjtsumamount").subtract(deductSummary.getBigDecimal("jzjtdeductamount")).multiply(BigDecimal.valueOf(0.05)).divide(BigDecimal.valueOf(1.05),10,RoundingMode.HALF_UP);
            case TYPE3:
                return deductSummary.getBigDecimal("jzjtsumamount").subtract(deductSummary.getBigDecimal("jzjtdeductamount")).multiply(BigDecimal.valueOf(0.03)).divide(BigDecimal.valueOf(1.03),10,RoundingMode.HALF_UP);
            case TYPE_MDTS:
                return BigDecimal.ZERO;
            case TYPE_MS:
                return BigDecimal.ZERO;
            default:
                return BigDecimal.ZERO;

        }
    }

    /**
     * Returns a new list of the matching rows in array order. Most types require a
     * businesstype.mergecode starting with 3, 4 or 5 and compare taxrate as exact text such as
     * "5%", so any other spelling of the same rate does not match.
     */
    public static List<DynamicObject> doGetIncomeList(DynamicObject[] incomeAccountCollection, DiffRuleTypeEnum diffType, boolean needJzjt) {
        Predicate<DynamicObject> predicate = null;
        switch (diffType){
            case TYPE13:
                // TYPE13 accepts the 13%, 16% and 17% rate texts, and TYPE9 the 9%, 10% and 11%
                // texts.
                predicate = i -> (i.getString("businesstype.mergecode").startsWith("3") || i.getString("businesstype.mergecode").startsWith("4") || i.getString("businesstype.mergecode").startsWith("5")) && (i.getString("taxrate").equals("13%") || i.getString("taxrate").equals("16%")|| i.getString("taxrate").equals("17%"));
                break;
            case TYPE9:
                predicate = i -> (i.getString("businesstype.mergecode").startsWith("3") || i.getString("businesstype.mergecode").startsWith("4") || i.getString("businesstype.mergecode").startsWith("5")) && (i.getString("taxrate").equals("9%")|| i.getString("taxrate").equals("10%") || i.getString("taxrate").equals("11%"));
                break;
            case TYPE6_NOTCONTAINS:
                // TYPE6_NOTCONTAINS has no 3, 4 or 5 prefix check: any 6% row whose code does not
                // start with 30604 passes, while TYPE6 takes only the 30604 rows.
                predicate = i -> !i.getString("businesstype.mergecode").startsWith("30604") && i.getString("taxrate").equals("6%");
                break;
            case TYPE6:
                predicate = i ->i.getString("businesstype.mergecode").startsWith("30604") && i.getString("taxrate").equals("6%");
                break;
            case TYPE5:
                predicate = i -> (i.getString("businesstype.mergecode").startsWith("3") || i.getString("businesstype.mergecode").startsWith("4") || i.getString("businesstype.mergecode").startsWith("5")) && i.getString("taxrate").equals("5%");
                break;
            case TYPE3:
                predicate = i -> (i.getString("businesstype.mergecode").startsWith("3") || i.getString("businesstype.mergecode").startsWith("4") || i.getString("businesstype.mergecode").startsWith("5")) && i.getString("taxrate").equals("3%");
                break;
            case TYPE_MDTS:
                // TYPE_MDTS and TYPE_MS ignore taxrate and match on taxmethodtype text instead:
                // "20" for TYPE_MDTS, "3" or "19" for TYPE_MS.
                predicate = i -> (i.getString("businesstype.mergecode").startsWith("3") || i.getString("businesstype.mergecode").startsWith("4") || i.getString("businesstype.mergecode").startsWith("5")) && i.getString("taxmethodtype").equals("20");
                break;
            case TYPE_MS:
                predicate = i -> (i.getString("businesstype.mergecode").startsWith("3") || i.getString("businesstype.mergecode").startsWith("4") || i.getString("businesstype.mergecode").startsWith("5")) && (i.getString("taxmethodtype").equals("3") || i.getString("taxmethodtype").equals("19"));
                break;
            default:
                break;
        }
        // With needJzjt, a row must also have its jzjt flag true on top of the type's own test.
        if (predicate != null && needJzjt){
            predicate = predicate.and(i -> i.getBoolean("jzjt"));
        }
        // A type with no case leaves predicate null, so requireNonNull throws a
        // NullPointerException rather than returning an empty list.
        return Arrays.stream(incomeAccountCollection).filter(Objects.requireNonNull(predicate)).collect(Collectors.toList());
    }
}
