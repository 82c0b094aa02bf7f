/*
 * Runs runs/engine/rollout.json through EngineRun and checks the roll-out summaries, the hfbl of
 * the details, and the draft edits carried over. Two variants follow: jzjt 0 on the second rule,
 * and no rules at all.
 */
package kd.taxc.tcvat.business.service.engine.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import kd.taxc.tcvat.business.service.engine.EngineRun;

public class RollOutEngineTest {

    @Test
    public void detailsSplitByTheJzjtSettingAndTheEditCarriedToTheJzjtAmount() throws Exception {
        EngineRun run = EngineRun.of("engine/rollout").run();

        String summary = "tcvat_roll_out_summary";
        assertEquals(Arrays.asList("1000", "1100"), run.column(summary, "accountingamount"));
        // The first summary's jzjtrolloutamount of 333.3 is its share of 0.3333 times 1000. The
        // second equals its accounting amount of 1100, even though its hfbl is 0.
        assertEquals(Arrays.asList("333.3", "1100"), run.column(summary, "jzjtrolloutamount"));
        assertEquals(Arrays.asList("0.3333", "0"), run.column("tcvat_accdetail_rollout", "hfbl"));
        assertEquals(Arrays.asList("accountingamount", "jzjtrolloutamount"), run.column("tcvat_draft_edit", "rowcode"));
        // Only the second edit is checked to point at the second summary's id.
        assertEquals(run.column(summary, "id").subList(1, 2), run.column("tcvat_draft_edit", "draftid").subList(1, 2));
    }

    @Test
    public void jzjtZeroClearsTheJzjtAmountAndItsEdits() throws Exception {
        // Setting jzjt to 0 on the second rule and making the first edit a jzjtrolloutamount edit
        // sets that summary's amount to 0 and leaves no edits.
        EngineRun run = EngineRun.of("engine/rollout").set("tcvat_rule_rollout", 1, "jzjt", "0")
                .set("tcvat_draft_edit", 0, "rowcode", "jzjtrolloutamount").run();

        assertEquals(Arrays.asList("333.3", "0"), run.column("tcvat_roll_out_summary", "jzjtrolloutamount"));
        assertTrue(run.rows("tcvat_draft_edit").isEmpty());
    }

    @Test
    public void withoutRulesTheOldDraftIsOnlyDeleted() throws Exception {
        // An empty rule list removes the old summary without making a new one.
        EngineRun run = EngineRun.of("engine/rollout").data("tcvat_rule_rollout", "[]").run();

        assertTrue(run.rows("tcvat_roll_out_summary").isEmpty());
    }
}
