/*
 * Checks the deduction and jzjt helper services, partly through fixture runs and partly by calling
 * their methods directly on hand-built DynamicObject rows.
 */
package kd.taxc.tcvat.business.service.engine.impl.service;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tcvat.business.service.engine.EngineRun;
import kd.taxc.tcvat.common.enums.DiffRuleTypeEnum;

public class EngineServicesTest {

    @Test
    public void taxOnSalesLessTheDeduction() throws Exception {
        // BigDecimal equality is scale-sensitive, so the expected value carries the ten decimal
        // places the result has.
        assertEquals(new BigDecimal("130.0000000000"), EngineRun.of("engine/service/diff-ynse").run().returned());
    }

    @Test
    public void withoutDeductionTheIncomeTaxStandsAndExemptTypesOweNothing() {
        DynamicObject summary = new DynamicObject();
        summary.set("notaxamount", 1230);
        // The summary has no deduction amount set, so the 160 passed in comes back unchanged.
        assertEquals(new BigDecimal("160"), DiffDeductionEngineService.calYnse(new BigDecimal("160"), summary, DiffRuleTypeEnum.TYPE13));
        summary.set("jzjtdeductamount", 100);
        // An exempt rule type yields zero even though a jzjt deduction amount is set.
        assertEquals(BigDecimal.ZERO, DiffDeductionEngineService.calJzjtYnse(BigDecimal.TEN, summary, DiffRuleTypeEnum.TYPE_MS));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void incomeOfThePeriodsWithoutTheExcludedIncome() throws Exception {
        Map<String, Object> amounts = (Map<String, Object>) EngineRun.of("engine/service/jzjt-income-period").run().returned();

        assertEquals(new BigDecimal("300"), amounts.get("jzjtSellAmount"));
        assertEquals(new BigDecimal("800"), amounts.get("totalSellAmount"));
        // 300 / 800 = 0.375, kept at four decimal places.
        assertEquals(new BigDecimal("0.3750"), amounts.get("splitRate"));
    }

    @Test
    public void jzjtInputTaxIsWholeForJzjtRulesAndSplitOtherwise() {
        DynamicObject summary = new DynamicObject();
        summary.set("splitrate", new BigDecimal("0.3333"));
        summary.set("jzjtlx", "wfhf");
        // For a non-jzjt type the tax is split: 1000 × 0.3333 = 333.30, compared at two decimal
        // places.
        assertEquals(new BigDecimal("333.30"), new JzjtJxseEngineService().calcJzjtjxTax(summary, new BigDecimal("1000")));
        summary.set("jzjtlx", "jzjt");
        assertEquals(new BigDecimal("1000"), new JzjtJxseEngineService().calcJzjtjxTax(summary, new BigDecimal("1000")));
        // An empty income collection must give a zero split rate rather than a division by zero.
        assertEquals(BigDecimal.ZERO, new JzjtJxseEngineService().getIncomePeriodAmount(new kd.bos.dataentity.entity.DynamicObjectCollection(), false, 4,
                Collections.emptyList()).get("splitRate"));
    }
}
