/*
 * Computes one project ledger entry's prepay base and prepay amount.
 */
package kd.taxc.tcvat.business.service.prepay.engine.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 项目台账预缴计算：第1行(增值税)以销售额为计税依据，其余各行以第1行的预缴税额为计税依据；
 * 预缴税额 = 计税依据 × 预征率 / 100，保留两位小数
 */
public class AccountEngineService {

    public static void calculateEntryAmount(int seq, BigDecimal prepayRate, String prepayType, String taxPayerType,
                                            DynamicObject draft, DynamicObject entry, BigDecimal seq1PrepayAmount) {
        // seq 1 uses the draft's sales amount; any other seq uses the amount passed in from row 1.
        BigDecimal prepayBase = seq == 1 ? draft.getBigDecimal("salesamount") : seq1PrepayAmount;
        entry.set("prepaybase", prepayBase);
        // Sales of 1,000,000 at rate 2 give 20000.00; row 2 at rate 7 on that gives 1400.00.
        entry.set("prepayamount", prepayBase.multiply(prepayRate).divide(BigDecimal.valueOf(100L), 2, RoundingMode.HALF_UP));
    }
}
