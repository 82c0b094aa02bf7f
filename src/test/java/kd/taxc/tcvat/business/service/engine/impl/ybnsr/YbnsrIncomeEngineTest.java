/*
 * Runs the general-taxpayer income engine on its two fixtures and checks the account summaries it
 * writes, reading columns of tcvat_account_summary in write order. Each test first changes the
 * fixture through set, data or model, then calls run. The cases cover per-org summaries with a
 * draft edit, invoice rates with three decimals, business dimensions from a provision plan, mapped
 * data sources, a quarter whose plan starts late, an unreadable mapped value and a missing plan.
 */
package kd.taxc.tcvat.business.service.engine.impl.ybnsr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import com.alibaba.fastjson.JSON;

import org.junit.Test;

import kd.taxc.tcvat.business.service.engine.EngineRun;

public class YbnsrIncomeEngineTest {

    @Test
    public void oneSummaryPerAccountingOrgOfTheTaxOrgWithTheEditOnItsOwnRow() throws Exception {
        EngineRun run = EngineRun.of("engine/ybnsr-income").run();

        String summary = "tcvat_account_summary";
        // Orgs 11 and 12 carry the accounting amounts; org 10 has none but holds the special
        // invoice of 1000.
        assertEquals(Arrays.asList("11", "12", "10"), run.column(summary, "accountorg"));
        assertEquals(Arrays.asList("250", "300", "0"), run.column(summary, "accountingamount"));
        assertEquals(Arrays.asList("250", "300", "0"), run.column(summary, "initaccountingamount"));
        assertEquals(Arrays.asList("0", "0", "1000"), run.column(summary, "specialinvoiceamount"));
        assertEquals(Arrays.asList("276", "339", "1130"), run.column(summary, "pricetaxamount"));
        // The draft edit is bound to the first summary row's id only.
        assertEquals(run.column(summary, "id").subList(0, 1), run.column("tcvat_draft_edit", "draftid"));
    }

    @Test
    public void aRateWithThreeDecimalsTakesTheInvoiceItemsAtThatRate() throws Exception {
        EngineRun run = EngineRun.of("engine/ybnsr-income");
        // The invoice item's rate 0.015 has three decimals; the rule below names it as 1.50%.
        run.set("sim_vatinvoice", 0, "items", JSON.parse("[{'id': 811, 'amount': 1000, 'taxrate': 0.015, 'tax': 15, 'goodscode': '1010101'}]"));
        run.set("tcvat_policy_confirm", 0, "ruledata_tag", "{'INCOME': [{'id': 501, 'name': {'zh_CN': 'Goods'}, 'taxation': {'id': 1, 'number': 'YBJS',"
                + " 'name': {'zh_CN': 'General'}}, 'taxrate': {'name': {'zh_CN': '1.50%'}}, 'iswkpwscl': false}]}");
        run.run();

        assertEquals(Arrays.asList("0", "0", "1000"), run.column("tcvat_account_summary", "specialinvoiceamount"));
        // 15 = 1000 × 0.015, so the item was matched to the 1.50% rule.
        assertEquals(Arrays.asList("0", "0", "15"), run.column("tcvat_account_summary", "specialtaxamount"));
    }

    @Test
    public void aPlanWithBusinessDimensionsGivesEachRowTheDefaultDimension() throws Exception {
        // The plan's rule lists businessdimension among its provision dimensions and points at
        // mapping plan 77, whose mapping for org 10 marks 71 Sales as the default.
        EngineRun run = EngineRun.of("engine/ybnsr-income").data("tctb_provision_plan", "[{'id': 891, 'org': 10, 'enable': '1', 'startdate': '2024-01-01',"
                + " 'enddate': '2024-12-31', 'draftpurpose': 'nssb', 'ruleentity': [{'rule': {'id': 892, 'provisiondimension': 'accountorg,businessdimension',"
                + " 'businessdimension': [{'fbasedataid': {'id': 77}}]}}]}]")
                .data("tctb_org_mapping_plan", "[{'id': 77, 'mapobject': {'id': 'bos_adminorg'}}]")
                .data("tctb_org_mapping", "[{'id': 78, 'org': 10, 'group': {'id': 77}, 'entryentity': [{'businessid': '71', 'businessname': 'Sales',"
                        + " 'isdefault': true}, {'businessid': '72', 'businessname': 'Service', 'isdefault': false}]}]").run();

        assertEquals(Arrays.asList("11", "12", "10"), run.column("tcvat_account_summary", "accountorg"));
        // Every row, including those of other orgs, gets the default Sales rather than Service.
        assertEquals(Arrays.asList("Sales", "Sales", "Sales"), run.column("tcvat_account_summary", "bizdimensionname"));
    }

    @Test
    public void rowsOfAMappedDataSourceAreSummedByAccountingOrgAndTheirMappedDimension() throws Exception {
        EngineRun run = EngineRun.of("engine/ybnsr-income-mapping").run();

        String summary = "tcvat_account_summary";
        assertEquals(Arrays.asList("11", "11", "12"), run.column(summary, "accountorg"));
        assertEquals(Arrays.asList("Sales", "Service", "Service"), run.column(summary, "bizdimensionname"));
        // Org 11's amounts are split by their mapped dimension into 260 Sales and 40 Service; org
        // 12's 300 all maps to Service.
        assertEquals(Arrays.asList("260", "40", "300"), run.column(summary, "accountingamount"));
    }

    @Test
    public void aQuarterWhosePlanBeginsInItsSecondMonthSumsTheFirstMonthByTheRowsOrgs() throws Exception {
        // skssqz at the end of March with deadLine ajsb makes the period a quarter, and the plan's
        // start is then moved to its second month.
        EngineRun run = EngineRun.of("engine/ybnsr-income").model("skssqz", "2024-03-31").model("deadLine", "ajsb");
        run.set("tctb_provision_plan", 0, "startdate", "2024-02-01").run();

        String summary = "tcvat_account_summary";
        // The month before the plan starts is summed by the orgs found on its rows, giving four
        // January rows; February and March, inside the plan, get two and one.
        assertEquals(Arrays.asList("2024-01", "2024-01", "2024-01", "2024-01", "2024-02", "2024-02", "2024-03"), run.column(summary, "taxperiod"));
        assertEquals(Arrays.asList("11", "11", "12", "10", "11", "10", "11"), run.column(summary, "accountorg"));
        // The 999 stays on the first January row while the later months' rows are 0.
        assertEquals(Arrays.asList("999", "200", "300", "0", "0", "0", "0"), run.column(summary, "accountingamount"));
    }

    @Test
    public void aMappedValueThatIsNoIdOfTheMappedEntityStopsTheFetch() throws Exception {
        // The second entry's value HR cannot be read as an id.
        EngineRun run = EngineRun.of("engine/ybnsr-income-mapping").data("tctb_datasource_mapping",
                "[{'id': 95, 'table': {'id': 9002}, 'org': 10, 'field': 'dept', 'entryentity': [{'value': 71}, {'value': 'HR'}]}]");
        try {
            run.run();
            // Thrown inside the try, this lands in the catch and fails the assertion there, since
            // its message lacks NumberFormatException.
            throw new IllegalStateException("no error");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("NumberFormatException"));
        }
    }

    @Test
    public void withoutAProvisionPlanTheOldDraftStays() throws Exception {
        // With no plan the summary holds only the fixture's earlier 999 row.
        EngineRun run = EngineRun.of("engine/ybnsr-income").data("tctb_provision_plan", "[]").run();

        assertEquals(Arrays.asList("999"), run.column("tcvat_account_summary", "accountingamount"));
    }
}
