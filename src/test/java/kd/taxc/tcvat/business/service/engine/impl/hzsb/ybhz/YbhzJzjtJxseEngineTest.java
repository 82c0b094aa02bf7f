/*
 * Runs the consolidated-filing jzjt input-tax engine and checks one summary row per filing member,
 * first with the fixture's exclusion parameter and then with that parameter removed.
 */
package kd.taxc.tcvat.business.service.engine.impl.hzsb.ybhz;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import kd.taxc.tcvat.business.service.engine.EngineRun;

public class YbhzJzjtJxseEngineTest {

    @Test
    public void inputTaxOfEachFilingMemberWithTheSplitRate() throws Exception {
        EngineRun run = EngineRun.of("engine/ybhz-jzjt-jxse").run();

        String summary = "tcvat_hz_jzjt_jxse_sum";
        assertEquals(Arrays.asList("10", "11"), run.column(summary, "suborg"));
        assertEquals(Arrays.asList("100", "40"), run.column(summary, "inputtax"));
        assertEquals(Arrays.asList("0.375", null), run.column(summary, "splitrate"));
        // 100 × 0.375 = 37.5 for the member with a split rate; the member with none keeps its 40.
        assertEquals(Arrays.asList("37.5", "40"), run.column(summary, "jzjtjxtax"));
        assertEquals(Arrays.asList("2", "1"), run.column(summary, "declaretype"));
    }

    @Test
    public void withoutTheExclusionParameterAllIncomeCounts() throws Exception {
        EngineRun run = EngineRun.of("engine/ybhz-jzjt-jxse").data("bdtaxr_app_param", "[]").run();

        // With the parameter list emptied no income is excluded, so the rate falls to 0.3 and 100
        // × 0.3 = 30.
        assertEquals("0.3", run.column("tcvat_hz_jzjt_jxse_sum", "splitrate").get(0));
        assertEquals("30", run.column("tcvat_hz_jzjt_jxse_sum", "jzjtjxtax").get(0));
    }
}
