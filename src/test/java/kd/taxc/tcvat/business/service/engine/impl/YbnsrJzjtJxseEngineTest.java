/*
 * Runs the general-taxpayer jzjt input-tax engine on its fixture and checks the per-period summary
 * rows and the draft edit tied to them.
 */
package kd.taxc.tcvat.business.service.engine.impl;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import kd.taxc.tcvat.business.service.engine.EngineRun;

public class YbnsrJzjtJxseEngineTest {

    @Test
    public void inputTaxAMonthAndRuleSplitByTheJzjtSalesWithTheEditReapplied() throws Exception {
        EngineRun run = EngineRun.of("engine/ybnsr-jzjt-jxse").run();

        String summary = "tcvat_jzjt_jxse_summary";
        assertEquals(Arrays.asList("160", "140"), run.column(summary, "inputtax"));
        assertEquals(Arrays.asList("0.375", null), run.column(summary, "splitrate"));
        // 160 × 0.375 gives the 60; the second row has no split rate and keeps its whole 140.
        assertEquals(Arrays.asList("60", "140"), run.column(summary, "jzjtjxtax"));
        assertEquals(run.column(summary, "id").subList(0, 1), run.column("tcvat_draft_edit", "draftid"));
    }
}
