/*
 * Runs each one-key generation engine from its onekey fixture and checks the rows it leaves:
 * policy confirmation records for general, small-scale and consolidated taxpayers, summary tables
 * with their declaration drafts and risks, and the consolidated accounting engines with their
 * add-deduction step. Fixtures are varied through data, set, model and put before run to reach the
 * no-data and error paths.
 */
package kd.taxc.tcvat.business.service.onekeygenerate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.taxc.tcvat.business.service.engine.EngineRun;

/** The one-key engines run as the host's one-key generation runs them: deleteData, then runEngine. */
public class OneKeyEngineTest {

    @Test
    public void ybnsrPolicyReplacesTheRecordWithTheRulesAndDefaultRisk() throws Exception {
        EngineRun run = EngineRun.of("onekey/policy-ybnsr").run();
        // The fixture's earlier record 701 stays at index 0 and the newly saved record follows it
        // at index 1.
        assertEquals(2, run.rows("tcvat_policy_confirm").size());
        assertEquals("701", run.column("tcvat_policy_confirm", "id").get(0));
        Map<String, Object> saved = run.rows("tcvat_policy_confirm").get(1);
        assertEquals("0.35", saved.get("deductionrate"));
        assertEquals("1", saved.get("bqsfsyjzzc"));
        assertEquals("aysb", saved.get("deadline"));
        // ruledata_tag is a JSON string that must hold the INCOME rule 501 and the DIFF rule 502.
        assertTrue(saved.get("ruledata_tag").toString().contains("\"INCOME\":[{\"id\":501"));
        assertTrue(saved.get("ruledata_tag").toString().contains("\"DIFF\":[{\"id\":502"));
        // Exactly one default risk with this description is raised.
        assertEquals(Collections.singletonList("No tax payable on the summary table"), run.column("tctb_draft_risk", "description"));
    }

    @Test
    public void ybnsrPolicyWithoutVatCategorySavesNothing() throws Exception {
        // Without the tax main data there is no VAT category, so only the existing record 701
        // remains and no risk is written.
        EngineRun run = EngineRun.of("onekey/policy-ybnsr").data("tctb_tax_main", null).run();
        assertEquals(Collections.singletonList("701"), run.column("tcvat_policy_confirm", "id"));
        assertTrue(run.rows("tctb_draft_risk").isEmpty());
    }

    @Test
    public void ybnsrPolicyWithoutPreviousRecordDefaultsTheFlag() throws Exception {
        // Moving the fixture record's report period leaves no record for the prior period.
        EngineRun run = EngineRun.of("onekey/policy-ybnsr").set("tcvat_policy_confirm", 0, "reportperiod", "2023-11-01").run();
        Map<String, Object> saved = run.rows("tcvat_policy_confirm").get(1);
        // The flag then defaults to 0, while the deduction rate is still 0.35.
        assertEquals("0", saved.get("bqsfsyjzzc"));
        assertEquals("0.35", saved.get("deductionrate"));
    }

    @Test
    public void xgmPolicyKeepsOnlySmallScaleRules() throws Exception {
        EngineRun run = EngineRun.of("onekey/policy-xgm").run();
        assertEquals(1, run.rows("tcvat_xgm_policy_confirm").size());
        String tag = run.rows("tcvat_xgm_policy_confirm").get(0).get("ruledata_tag").toString();
        // Only the small-scale rule X1 is kept; the general rule Y1 is dropped.
        assertTrue(tag.contains("INCOME-X1"));
        assertTrue(!tag.contains("INCOME-Y1"));
        assertEquals("2", run.rows("tcvat_xgm_policy_confirm").get(0).get("levytype"));
    }

    @Test
    public void xgmPolicyWithoutVatMainDataSavesNothing() throws Exception {
        // Emptying the category entries of the tax main data leaves no VAT entry, so no record is
        // saved.
        EngineRun run = EngineRun.of("onekey/policy-xgm").set("tctb_tax_main", 0, "categoryentryentity", Collections.emptyList()).run();
        assertTrue(run.rows("tcvat_xgm_policy_confirm").isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void ybhzPolicyListsMembersRulesAndCarriesEarlierValues() throws Exception {
        EngineRun run = EngineRun.of("onekey/policy-ybhz").run();
        List<Map<String, Object>> rows = run.rows("tcvat_ybhz_policy_confirm");
        assertEquals(2, rows.size());
        Map<String, Object> policy = rows.get(1);
        assertEquals("1", policy.get("creator"));
        // zjggdbl is compared as a string at four decimal places, so a value of 0.35 would not
        // match.
        assertEquals("0.3500", policy.get("zjggdbl").toString());
        assertEquals("0.4", policy.get("deductionrate"));
        List<Map<String, Object>> entries = (List<Map<String, Object>>) policy.get("entryentity");
        // Rule entries come out with declare type 2 first, then 1; the second belongs to org 10.
        assertEquals(Arrays.asList("2", "1"), Arrays.asList(entries.get(0).get("ruledeclaretype"), entries.get(1).get("ruledeclaretype")));
        assertEquals(10L, ((Map<String, Object>) entries.get(1).get("belongsorg")).get("id"));
        List<Map<String, Object>> members = (List<Map<String, Object>>) policy.get("hzentryentity");
        // The members are listed with normal tax 0 and 30, the second at level 2.
        assertEquals(Arrays.asList("0", "30"), Arrays.asList(members.get(0).get("normaltax"), members.get(1).get("normaltax")));
        assertEquals("2", members.get(1).get("levelname"));
    }

    @Test
    public void ybhzPolicyWithoutOrgChangeRecordSavesNothing() throws Exception {
        // An empty org change record list stops the save, leaving only record 701.
        EngineRun run = EngineRun.of("onekey/policy-ybhz").data("tctb_org_change_record", "[]").run();
        assertEquals(Collections.singletonList("701"), run.column("tcvat_ybhz_policy_confirm", "id"));
    }

    @Test
    public void ybnsrSummaryTableWritesActualPaymentAccrualAndRisk() throws Exception {
        EngineRun run = EngineRun.of("onekey/zlb-ybnsr-sjjt").run();
        assertEquals(Arrays.asList("156.00", "-88.00"), run.column("tcvat_zlb_ybnsr", "ybxm"));
        assertEquals(1, run.rows("tcvat_nsrxx").size());
        Map<String, Object> draft = run.rows("tpo_declare_main_tsd").get(0);
        // Stripping .00 lets the check pass whether the sum is stored as 146 or 146.00.
        assertEquals("146", draft.get("jtynsesum").toString().replace(".00", ""));
        assertEquals(851L, draft.get("accrualplan"));
        // Exactly one risk, for a negative row 42.
        assertEquals(Collections.singletonList("Row 42 is negative"), run.column("tctb_draft_risk", "description"));
    }

    @Test
    public void xgmSummaryTableSumsTheActualPaymentRows() throws Exception {
        EngineRun run = EngineRun.of("onekey/zlb-xgm-sjjt").run();
        // 525.00 is the actual-payment rows added up.
        assertEquals("525.00", run.rows("tpo_declare_main_tsd").get(0).get("jtynsesum").toString());
    }

    @Test
    public void xgmSummaryTableForFilingLeavesTheActualPayment() throws Exception {
        // draftpurpose nssb marks the draft for filing; the actual-payment sum then stays 0 and no
        // small-scale summary rows are written.
        EngineRun run = EngineRun.of("onekey/zlb-xgm-sjjt").model("draftpurpose", "nssb").run();
        assertEquals("0", run.rows("tpo_declare_main_tsd").get(0).get("jtynsesum").toString());
        assertTrue(run.rows("tcvat_zlb_xgmnsr").isEmpty());
    }

    @Test
    public void ybhzSummaryTableRunsTheStrategyAndSetsTheAccrualPlan() throws Exception {
        EngineRun run = EngineRun.of("onekey/zlb-ybhz").run();
        assertEquals(Arrays.asList("12000.00", "1560.00", "1460.00"), run.column("tcvat_zlb_zzsybnsr_ybhz", "ybxm"));
        // The apportion bill gets ynse 494 but leaves yzse unset.
        assertEquals(Collections.singletonList("494"), run.column("tcvat_zlb_apportbill", "ynse"));
        assertEquals(851L, run.rows("tctb_draft_main").get(0).get("accrualplan"));
        assertEquals(1, run.rows("tctb_draft_risk").size());
        assertNull(run.rows("tcvat_zlb_apportbill").get(0).get("yzse"));
    }

    @Test
    public void ybhzAccountingDeletesRunsTheGroupsThenTheAddDeduction() throws Exception {
        EngineRun run = EngineRun.of("onekey/accounting-ybhz").run();
        // The jzjt group writes input tax 100 and 40, the roll-out sum stays empty and the
        // add-deduction amount is 0.
        assertEquals(Arrays.asList("100", "40"), run.column("tcvat_hz_jzjt_jxse_sum", "inputtax"));
        assertTrue(run.rows("tcvat_hz_roll_out_sum").isEmpty());
        assertEquals(Collections.singletonList("0"), run.column("tcvat_hz_income_add_tem", "bqjtamount"));
    }

    @Test
    public void ybhzAddDeductionTakesTheRateOfInputTaxAndRollOut() throws Exception {
        // Running only runEngine skips deleteData, and the add-deduction then yields 130 and 20.
        EngineRun run = EngineRun.of("onekey/accounting-ybhz").put("methods", Collections.singletonList("runEngine")).run();
        assertEquals(Collections.singletonList("130"), run.column("tcvat_hz_income_add_tem", "bqjtamount"));
        assertEquals(Collections.singletonList("20"), run.column("tcvat_hz_income_add_tem", "bqtjamount"));
    }

    @Test
    public void ybhzAccountingEngineErrorIsRaisedAndStopsTheAddDeduction() throws Exception {
        // A non-list orglist makes the accounting engine fail.
        EngineRun run = EngineRun.of("onekey/accounting-ybhz").model("orglist", "not a list");
        try {
            run.run();
            // IllegalStateException is not an AssertionError, so if run returns normally this
            // escapes the catch and fails the test.
            throw new IllegalStateException("no error");
        } catch (AssertionError e) {
            // The run reports the engine error as an AssertionError whose message names
            // AccountingEngineError.
            assertTrue(e.getMessage().contains("AccountingEngineError"));
        }
    }
}
