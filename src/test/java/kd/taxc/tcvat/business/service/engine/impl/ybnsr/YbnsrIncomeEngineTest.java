package kd.taxc.tcvat.business.service.engine.impl.ybnsr;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import kd.taxc.tcvat.business.service.engine.EngineRun;

public class YbnsrIncomeEngineTest {

    @Test
    public void oneSummaryPerAccountingOrgOfTheTaxOrgWithTheEditOnItsOwnRow() throws Exception {
        EngineRun run = EngineRun.of("engine/ybnsr-income").run();

        String summary = "tcvat_account_summary";
        assertEquals(Arrays.asList("11", "12", "10"), run.column(summary, "accountorg"));
        assertEquals(Arrays.asList("250", "300", "0"), run.column(summary, "accountingamount"));
        assertEquals(Arrays.asList("250", "300", "0"), run.column(summary, "initaccountingamount"));
        assertEquals(Arrays.asList("0", "0", "1000"), run.column(summary, "specialinvoiceamount"));
        assertEquals(Arrays.asList("276", "339", "1130"), run.column(summary, "pricetaxamount"));
        assertEquals(run.column(summary, "id").subList(0, 1), run.column("tcvat_draft_edit", "draftid"));
    }

    @Test
    public void withoutAProvisionPlanTheOldDraftStays() throws Exception {
        EngineRun run = EngineRun.of("engine/ybnsr-income").data("tctb_provision_plan", "[]").run();

        assertEquals(Arrays.asList("999"), run.column("tcvat_account_summary", "accountingamount"));
    }
}
