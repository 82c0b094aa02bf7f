/*
 * Runs the tax-reduction engine on its fixture and checks what it writes: one summary row per tax
 * period, the detail rows and a single grouped sum row, and that a rule of another taxpayer type
 * yields no summary.
 */
package kd.taxc.tcvat.business.service.engine.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import kd.taxc.tcvat.business.service.engine.EngineRun;

public class TaxReductionEngineTest {

    @Test
    public void summariesAMonthAndOneGroupedSumByReductionNature() throws Exception {
        EngineRun run = EngineRun.of("engine/tax-reduction").run();

        assertEquals(Arrays.asList("2024-01", "2024-02", "2024-03"), run.column("tcvat_taxreduce_summary", "taxperiod"));
        assertEquals(Arrays.asList("80", "20", "0"), run.column("tcvat_taxreduce_summary", "amount"));
        assertEquals(3, run.rows("tcvat_taxreduce_detail").size());
        // The sum row's 100 is the monthly amounts added up: 80 + 20 + 0.
        assertEquals(Arrays.asList("100"), run.column("tcvat_taxreduce_sum", "bqfse"));
    }

    @Test
    public void rulesOfAnotherTaxpayerTypeGiveNothing() throws Exception {
        EngineRun run = EngineRun.of("engine/tax-reduction").set("tcvat_rule_deduction", 0, "taxpayertype", "xgmnsr").run();

        assertTrue(run.rows("tcvat_taxreduce_summary").isEmpty());
    }
}
