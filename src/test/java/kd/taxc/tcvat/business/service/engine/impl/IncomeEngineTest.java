/*
 * Runs runs/engine/income.json through EngineRun and checks the account summary with its invoice
 * and voucher detail rows. The variants each change one entity or model value: how adjustments add
 * up, an empty policy confirm, an active provision plan, a quarterly period, and exempt income
 * grouped into tcvat_taxdeduce_sum.
 */
package kd.taxc.tcvat.business.service.engine.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import com.alibaba.fastjson.JSON;

import org.junit.Test;

import kd.taxc.tcvat.business.service.engine.EngineRun;

public class IncomeEngineTest {

    @Test
    public void salesAndTaxOfTheMonthFromInvoicesAndVouchersWithTheEarlierEditReapplied() throws Exception {
        EngineRun run = EngineRun.of("engine/income").run();

        String summary = "tcvat_account_summary";
        assertEquals(1, run.rows(summary).size());
        assertEquals(Arrays.asList("1000"), run.column(summary, "specialinvoiceamount"));
        assertEquals(Arrays.asList("130"), run.column(summary, "specialtaxamount"));
        assertEquals(Arrays.asList("250"), run.column(summary, "accountingamount"));
        assertEquals(Arrays.asList("26"), run.column(summary, "nonetaxamount"));
        assertEquals(Arrays.asList("1406"), run.column(summary, "pricetaxamount"));
        assertEquals(Arrays.asList("zysr", "zyse"), run.column("tcvat_income_invoice", "type"));
        assertEquals(Arrays.asList("wkpsr", "wkpse"), run.column("tcvat_accdetail_income", "type"));
        // The edit's draftid equals the new summary's id, so the earlier edit points at the new
        // draft and keeps originamount 200.
        assertEquals(run.column(summary, "id"), run.column("tcvat_draft_edit", "draftid"));
        assertEquals(Arrays.asList("200"), run.column("tcvat_draft_edit", "originamount"));
    }

    @Test
    public void theLatestManualAndRuleAdjustmentsAddUp() throws Exception {
        // There are four edits: two manual ones (type 2) of 30 and 50 on draft 601 at different
        // times, one rule edit (type 1) of 10, and one of 70 on draft 999. The expected 260
        // follows if only the latest manual 50 and the rule 10 are added to 200 and draft 999's
        // edit is ignored.
        EngineRun run = EngineRun.of("engine/income").data("tcvat_draft_edit", "[{'id': 651, 'draftid': 601, 'rowcode': 'noneinvoiceamount', 'adjusttype': '2',"
                + " 'tzszh': 30, 'createtime': '2024-02-01 10:00:00'}, {'id': 652, 'draftid': 601, 'rowcode': 'noneinvoiceamount', 'adjusttype': '2', 'tzszh': 50,"
                + " 'createtime': '2024-02-02 10:00:00'}, {'id': 653, 'draftid': 601, 'rowcode': 'noneinvoiceamount', 'adjusttype': '1', 'tzszh': 10,"
                + " 'createtime': '2024-02-01 09:00:00'}, {'id': 654, 'draftid': 999, 'rowcode': 'noneinvoiceamount', 'adjusttype': '2', 'tzszh': 70}]").run();

        assertEquals(Arrays.asList("260"), run.column("tcvat_account_summary", "accountingamount"));
    }

    @Test
    public void withoutASelectedRuleTheOldDraftIsOnlyDeleted() throws Exception {
        // An empty policy confirm list leaves no rule selected, and neither summary nor income
        // details are shown.
        EngineRun run = EngineRun.of("engine/income").data("tcvat_policy_confirm", "[]").run();

        assertTrue(run.rows("tcvat_account_summary").isEmpty());
        assertTrue(run.rows("tcvat_accdetail_income").isEmpty());
    }

    @Test
    public void anActiveProvisionPlanLeavesTheOldDraft() throws Exception {
        // An enabled provision plan for org 10 covering the period keeps the old draft, so its
        // accountingamount of 999 shows unchanged.
        EngineRun run = EngineRun.of("engine/income").data("tctb_provision_plan",
                "[{'id': 5, 'org': 10, 'enable': '1', 'startdate': '2024-01-01', 'enddate': '2024-12-31', 'draftpurpose': 'nssb'}]").run();

        assertEquals(Collections.singletonList("999"), run.column("tcvat_account_summary", "accountingamount"));
    }

    @Test
    public void aQuarterlyDraftHasOneSummaryAMonthAndLeavesTheMonthlyOne() throws Exception {
        // Moving the period end to the quarter's end with deadLine ajsb gives rows by month. The
        // old first-month row with 999 stays beside a new first-month row, and there is one row
        // for each later month.
        EngineRun run = EngineRun.of("engine/income").model("skssqz", "2024-03-31").model("deadLine", "ajsb").run();

        String summary = "tcvat_account_summary";
        assertEquals(Arrays.asList("2024-01", "2024-01", "2024-02", "2024-03"), run.column(summary, "taxperiod"));
        assertEquals(Arrays.asList("999", "200", "0", "0"), run.column(summary, "accountingamount"));
        assertEquals(Arrays.asList(null, "1000", "400", "0"), run.column(summary, "specialinvoiceamount"));
    }

    @Test
    public void exemptIncomeIsGroupedByReductionNature() throws Exception {
        EngineRun run = EngineRun.of("engine/income");
        // The income rule's deductiontype becomes an object and the policy confirm's ruledata_tag
        // a JSON string with taxation MS. An empty tcvat_taxdeduce_sum is supplied so only this
        // run's rows show.
        run.set("tcvat_rule_income", 0, "deductiontype", JSON.parse("{'id': 81, 'number': '0001', 'name': 'Exempt goods', 'deductiontype': '1'}"));
        run.set("tcvat_policy_confirm", 0, "ruledata_tag", "{'INCOME': [{'id': 501, 'name': {'zh_CN': 'Exempt'}, 'taxation': {'id': 2, 'number': 'MS',"
                + " 'name': {'zh_CN': 'Exempt'}}, 'taxrate': {'name': {'zh_CN': '13%'}}}]}");
        run.data("tcvat_taxdeduce_sum", "[]").run();

        // Rows are keyed by number and name joined with a vertical bar, holding exempt sales of
        // 1250.
        assertEquals(Arrays.asList("0001|Exempt goods"), run.column("tcvat_taxdeduce_sum", "uniquekey"));
        assertEquals(Arrays.asList("1250"), run.column("tcvat_taxdeduce_sum", "mzzzsxmxse"));
    }
}
