/*
 * Runs runs/engine/diff-deduction.json through EngineRun and checks the diff temp rows per deduct
 * project and the tcvat_sjkce_summary rows. Two variants follow: the first rule set to fseandkce
 * with qzkce, and the minimum switch.
 */
package kd.taxc.tcvat.business.service.engine.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import kd.taxc.tcvat.business.service.engine.EngineRun;

public class DiffDeductionEngineTest {

    @Test
    public void diffSummariesByDeductProjectAndTheDeductionSummaries() throws Exception {
        EngineRun run = EngineRun.of("engine/diff-deduction").run();

        String diff = "tcvat_diffdeduct_temp";
        // Rule 521's row carries the deducted amounts of 200, and rule 522's row carries only the
        // current amount of -300.
        assertEquals(Arrays.asList("521", "522"), run.column(diff, "ruleid"));
        assertEquals(Arrays.asList("200", null), run.column(diff, "deductamount"));
        assertEquals(Arrays.asList("200", null), run.column(diff, "jzjtdeductamount"));
        assertEquals(Arrays.asList(null, "-300"), run.column(diff, "currentamount"));
        String deduct = "tcvat_sjkce_summary";
        // There are eight summary rows. The first goes from 100 at the start to -100 at the end,
        // and the second has a prededuction of -300.
        assertEquals(8, run.rows(deduct).size());
        assertEquals("100", run.column(deduct, "beginamount").get(0));
        assertEquals("-100", run.column(deduct, "endamount").get(0));
        assertEquals("106.9911504425", run.column(deduct, "ynse").get(0));
        assertEquals("-300", run.column(deduct, "predeductamount").get(1));
    }

    @Test
    public void withoutABqsjkceRuleThereAreNoDeductionSummaries() throws Exception {
        // With deductproject fseandkce and qzkce on the first rule, no summary rows are built, and
        // that rule's currentamount becomes 0 instead of null.
        EngineRun run = EngineRun.of("engine/diff-deduction").set("tcvat_rule_diff", 0, "deductproject", "fseandkce").set("tcvat_rule_diff", 0, "qzkce", true).run();

        assertTrue(run.rows("tcvat_sjkce_summary").isEmpty());
        assertEquals(Arrays.asList("0", "-300"), run.column("tcvat_diffdeduct_temp", "currentamount"));
    }

    @Test
    public void theMinimumSwitchDeductsTheSmallerOfSalesAndPrededuction() throws Exception {
        EngineRun run = EngineRun.of("engine/diff-deduction").set("tcvat_rule_diff", 0, "minswitch", true).run();

        // With minswitch on, the temp rows carry no deduction, and the summary's first
        // deductamount and jzjtdeductamount are both 100.
        assertEquals(Arrays.asList(null, null), run.column("tcvat_diffdeduct_temp", "deductamount"));
        assertEquals("100", run.column("tcvat_sjkce_summary", "deductamount").get(0));
        assertEquals("100", run.column("tcvat_sjkce_summary", "jzjtdeductamount").get(0));
    }
}
