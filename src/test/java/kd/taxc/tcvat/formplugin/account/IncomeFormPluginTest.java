/*
 * Runs the income draft plugin over three account summary rows of org 10 across a three-month
 * window. The tax main record sets the org's VAT deadline to ajsb, and only rows with that
 * deadline load, so row 3 (aysb) is left out. The second test follows an amount link to the detail
 * tab, then closes it. It checks that the closing rebuilds the relief sum table from the
 * relief-bearing rows.
 */
package kd.taxc.tcvat.formplugin.account;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import host.RunFile;

public class IncomeFormPluginTest {

    /**
     * Deadline ajsb matches the category entry of tax main 500.
     */
    private static final String ROW = "'org': {'id': 10}, 'deadline': 'ajsb'";

    private static RunFile draft(String events) throws Exception {
        return RunFile.run("{'user': 1, 'data': {'tctb_tax_main': [{'id': 500, 'taxorg': {'id': 10},"
                + " 'categoryentryentity': [{'taxtype': 'zzs', 'taxpayertype': 'ybnsr', 'deadline': 'ajsb'}]}],"
                + " 'tcvat_rule_income': [{'id': 31, 'invoiceseqs': true}],"
                + " 'tcvat_account_summary': [{'id': 1, 'serialno': 'I-1', " + ROW + ", 'taxperiod': '2026-01', 'ruleid': 31,"
                + " 'taxmethod': 'ybjs', 'taxrate': 0.13, 'specialinvoiceamount': 1000, 'accountingamount': 200, 'taxamount': 1200,"
                + " 'taxreductiontype': '1', 'taxreductionid': 7, 'taxreductioncode': '0001', 'taxreductionname': 'Relief'},"
                + " {'id': 2, " + ROW + ", 'taxperiod': '2026-02', 'taxmethod': '免税', 'taxrate': 0, 'taxamount': 50},"
                + " {'id': 3, 'org': {'id': 10}, 'taxperiod': '2026-01', 'deadline': 'aysb', 'taxamount': 300,"
                + " 'taxreductiontype': '1', 'taxreductionid': 7, 'taxreductioncode': '0001', 'taxreductionname': 'Relief'}],"
                + " 'tcvat_taxdeduce_sum': [{'id': 40, 'org': 10, 'taxperiod': '2026-01', 'deadline': 'ajsb', 'mzzzsxmxse': 999}],"
                + " 'tcvat_draft_edit': [{'id': 60, 'drafttype': 'tcvat_income_draft', 'draftid': '1', 'rowcode': 'specialinvoiceamount'}]},"
                + " 'plugin': 'kd.taxc.tcvat.formplugin.account.IncomeFormPlugin', 'form': {'entity': 'tcvat_income_draft',"
                + " 'params': {'orgid': '10', 'skssqq': '2026-01-01', 'skssqz': '2026-03-31', 'taxpayertype': 'zzsybnsr',"
                + " 'accountorg': 'true'}}, 'events': [" + events + "], 'show': ['tcvat_taxdeduce_sum']}");
    }

    @Test
    public void theIncomeDraftShowsTheRowsOfItsDeadlineAndColumns() throws Exception {
        RunFile out = draft("");

        // Rows 1 and 2 load; row 3, with deadline aysb, does not.
        assertEquals(2, ((List<?>) out.at("model.entryentity")).size());
        // Row 2's rate of 0 under the exempt method is shown as "--".
        assertEquals("--", out.at("model.entryentity.1.taxrate"));
        // noneinvoiceamount is filled from the row's accountingamount, 200.
        assertEquals(new BigDecimal("200"), new BigDecimal(out.at("model.entryentity.0.noneinvoiceamount").toString()));
        assertEquals(Arrays.asList(true, false, true), Arrays.asList(out.at("view.visible.accountorg"),
                out.at("view.visible.bizdimensiontype"), out.at("view.visible.taxperiod")));
        // The earlier edit record on draft id 1's specialinvoiceamount colours that cell on row 0.
        assertEquals("[0.specialinvoiceamount #DCFAE4]", out.at("view.controls.entryentity.cellStyles").toString());
    }

    @Test
    public void anAmountLinkOpensItsDetailsAndTheirClosingRebuildsTheReliefSums() throws Exception {
        // The closedCallBack carrying the tab's form id stands for the tab being closed.
        RunFile out = draft("{'hyperLinkClick': 'noneinvoiceamount', 'entry': 'entryentity', 'row': 0},"
                + " {'closedCallBack': 'tcvat_income_invoice_tab'}");

        Map<?, ?> params = (Map<?, ?>) out.at("view.forms.0.customParams");
        // The clicked noneinvoiceamount maps to fieldName accountingamount and type wkpsr.
        // invoiceseqs is true because row 1 uses rule 31.
        assertEquals("[accountingamount, wkpsr, tcvat_accdetail_income, true, false, 0, tcvat_account_summary]", Arrays.asList(
                params.get("fieldName"), params.get("type"), params.get("entry"), params.get("invoiceseqs"), params.get("wkpseqs"),
                params.get("accountorg"), params.get("updateDraft")).toString());
        assertEquals("tcvat_income_invoice_tab", out.at("view.forms.0.closeCallBack"));
        // The earlier sum of 999 is replaced by one row. Its mzzzsxmxse of 1200 is row 1's
        // taxamount under relief code 0001. Row 3 has the same relief but another deadline and
        // adds nothing, and row 2 has no relief.
        List<Map<String, Object>> sums = out.shown("tcvat_taxdeduce_sum");
        assertEquals(1, sums.size());
        assertEquals("[1200, 0001, 2026-01, ajsb]", Arrays.asList(sums.get(0).get("mzzzsxmxse"), sums.get(0).get("taxreductioncode"),
                sums.get(0).get("taxperiod"), sums.get(0).get("deadline")).toString());
    }
}
