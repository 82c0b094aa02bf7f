/*
 * Runs run files under runs/draft with EngineRun and checks shown columns after draft services
 * run. The areas covered are roll-out share recalculation, refetching of jzjt input tax,
 * rebuilding of added deduction, and the edit records written for roll-out drafts. Each variant
 * starts from the same file and changes one row, one argument or one entity before running, so
 * that one change is all it differs by. Amounts are compared as plain text with trailing zeros
 * stripped, and null stands for a row without the field.
 */
package kd.taxc.tcvat.business.service.draft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.taxc.tcvat.business.service.engine.EngineRun;

/** The roll-out refreshes after an income edit and the edit records of roll-out drafts. */
public class DeductionRolloutServiceTest {

    @Test
    public void rollOutDetailsTakeTheImmediateLevyShareOfIncome() throws Exception {
        EngineRun run = EngineRun.of("draft/rollout-recalculate").run();
        // Of three detail rows, the first two get hfbl 0.25 and the third none. The summaries'
        // jzjtrolloutamount reads 250, then 80.
        assertEquals(Arrays.asList("0.25", "0.25", null), run.column("tcvat_accdetail_rollout", "hfbl"));
        assertEquals(Arrays.asList("150", "100", null), run.column("tcvat_accdetail_rollout", "jzjtrolloutamount"));
        assertEquals(Arrays.asList("250", "80"), run.column("tcvat_roll_out_summary", "jzjtrolloutamount"));
    }

    @Test
    public void rollOutWithoutIncomeGetsZeroShare() throws Exception {
        // An empty tcvat_account_summary sets the shares to 0 rather than leaving them null, and
        // the first summary amount becomes 0.
        EngineRun run = EngineRun.of("draft/rollout-recalculate").data("tcvat_account_summary", "[]").run();
        assertEquals(Arrays.asList("0", "0", null), run.column("tcvat_accdetail_rollout", "hfbl"));
        assertEquals("0", run.column("tcvat_roll_out_summary", "jzjtrolloutamount").get(0));
    }

    @Test
    public void noSplitRollOutLeavesEverythingAlone() throws Exception {
        // Setting jzjt to 1 on the first roll-out summary leaves hfbl unset on all three details.
        EngineRun run = EngineRun.of("draft/rollout-recalculate").set("tcvat_roll_out_summary", 0, "jzjt", "1").run();
        assertEquals(Arrays.asList(null, null, null), run.column("tcvat_accdetail_rollout", "hfbl"));
    }

    @Test
    public void jzjtInputTaxIsRefetched() throws Exception {
        EngineRun run = EngineRun.of("draft/jzjt-refresh").run();
        assertEquals(Arrays.asList("160", "140"), run.column("tcvat_jzjt_jxse_summary", "inputtax"));
        // Input tax is refetched as 160 and 140. The jzjtjxtax is 60 for the first row and equals
        // the input tax for the second.
        assertEquals(Arrays.asList("60", "140"), run.column("tcvat_jzjt_jxse_summary", "jzjtjxtax"));
    }

    @Test
    public void jzjtRefreshErrorIsReportedAsItsMessage() throws Exception {
        // conditionjson1 is given unparseable JSON so that the refresh fails. run turns the shown
        // exception into an AssertionError, which the catch checks for the refresh's message. The
        // IllegalStateException is not an AssertionError, so if no error came it escapes the catch
        // and fails the test.
        EngineRun run = EngineRun.of("draft/jzjt-refresh").set("tcvat_rule_jzjt_jxse", 0, "entryentity1",
                JSON.parse("[{'table1': {'id': 9003}, 'amountfield1': {'fieldname': 'taxamount'}, 'conditionjson1': '[{bad'}]"));
        try {
            run.run();
            throw new IllegalStateException("no error");
        } catch (AssertionError e) {
            assertTrue(e.getMessage().contains("联动刷新即征即退进项税额底稿，发生错误"));
        }
    }

    @Test
    public void addDeductionIsRebuiltAtThePolicyRate() throws Exception {
        EngineRun run = EngineRun.of("draft/add-deduction-refresh").run();
        // One temp row is rebuilt, with 1500 input tax, bqjtamount 150 and bqtjamount 15.
        assertEquals(Collections.singletonList("1500"), run.column("tcvat_income_add_temp", "inputtaxamount"));
        assertEquals(Collections.singletonList("150"), run.column("tcvat_income_add_temp", "bqjtamount"));
        assertEquals(Collections.singletonList("15"), run.column("tcvat_income_add_temp", "bqtjamount"));
    }

    @Test
    public void addDeductionOutsideThePolicyOnlyClearsTheOldRows() throws Exception {
        // With bqsfsyjzzc set to 0 on the policy confirm, the old temp rows are gone and no new
        // ones are shown.
        EngineRun run = EngineRun.of("draft/add-deduction-refresh").set("tcvat_policy_confirm", 0, "bqsfsyjzzc", "0").run();
        assertTrue(run.rows("tcvat_income_add_temp").isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void ruleEditOfRollOutIsRecordedOnThePairedField() throws Exception {
        // The records come back under listArgument. One record is expected, for the paired field
        // jzjtrolloutamount, with tzszq 7 and adjusttype 1.
        EngineRun run = EngineRun.of("draft/rollout-edit-record").run();
        List<Map<String, Object>> records = (List<Map<String, Object>>) run.out("listArgument");
        assertEquals(1, records.size());
        assertEquals("jzjtrolloutamount", records.get(0).get("rowcode"));
        assertEquals(7L, ((Number) records.get(0).get("tzszq")).longValue());
        assertEquals("1", records.get(0).get("adjusttype"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void manualEditAndNonRollOutDrafts() throws Exception {
        // Replacing argument 6 with a manual adjustment of 4 beside an unchanged rule amount of 7
        // makes the record's adjusttype 2 and its taxorg --.
        EngineRun run = EngineRun.of("draft/rollout-edit-record")
                .arg(6, JSON.parse("{'oldRuleAdjustAmount': '7', 'cardadjustamount': 7.00, 'oldManualAdjustAmount': '0', 'manualAdjustAmount': 4.00}")).run();
        List<Map<String, Object>> records = (List<Map<String, Object>>) run.out("listArgument");
        assertEquals(Collections.singletonList("2"), Collections.singletonList(records.get(0).get("adjusttype")));
        assertEquals("--", records.get(0).get("taxorg"));
        // A jzjt value of 2 on the summary writes no record at all.
        EngineRun other = EngineRun.of("draft/rollout-edit-record").set("tcvat_roll_out_summary", 0, "jzjt", "2").run();
        assertTrue(((List<?>) other.out("listArgument")).isEmpty());
    }
}
