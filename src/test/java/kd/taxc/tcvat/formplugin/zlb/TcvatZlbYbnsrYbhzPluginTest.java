/*
 * Runs the summary-table overview scenario kept in runs/account/zlb-ybhz-overview.json, optionally
 * rewritten by text replacement, and checks totals, table visibility, opened child forms, risk
 * data and saved records. overview reads the file as UTF-8 and applies the replacements as
 * consecutive search and replacement pairs, in order over the whole text, so later pairs see
 * earlier edits. A search string that does not occur leaves the scenario unchanged without any
 * error.
 */
package kd.taxc.tcvat.formplugin.zlb;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;

import host.RunFile;

/** The summary filing's summary-table overview on runs/account/zlb-ybhz-overview.json. */
public class TcvatZlbYbnsrYbhzPluginTest {

    private static RunFile overview(String... replacements) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get("runs/account/zlb-ybhz-overview.json")), StandardCharsets.UTF_8);
        // Replacements must come in pairs: with an odd count, reading replacements[i + 1] for the
        // last search string throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < replacements.length; i += 2) {
            // String.replace swaps every occurrence, so each search string must be unique in the
            // file to edit only the intended spot.
            text = text.replace(replacements[i], replacements[i + 1]);
        }
        return RunFile.run(text);
    }

    @Test
    public void theOverviewShowsTheTotalsTheRateTheOfficesSharesAndTheRisks() throws Exception {
        RunFile out = overview();

        // The five values are compared through the list's toString, so formatting matters:
        // two-decimal amounts, a rate with a percent sign, and zjg and fzjg as plain integers.
        assertEquals("[1000.00, 110.00, 11.00%, 66, 44]", Arrays.asList(out.at("model.xsehj"), out.at("model.ynse"), out.at("model.sfl"),
                out.at("model.zjg"), out.at("model.fzjg")).toString());
        assertEquals(Arrays.asList(true, false), Arrays.asList(out.at("view.visible.taxassigntable"), out.at("view.visible.taxapportiontable")));
        // The three child forms are expected in this order, read by index through view.forms.0 to
        // view.forms.2.
        assertEquals("[tcvat_ybhz_tax_claculate, tcvat_ybhz_tax_assign, tctrc_result]", Arrays.asList(out.at("view.forms.0.formId"),
                out.at("view.forms.1.formId"), out.at("view.forms.2.formId")).toString());
        assertEquals("0", out.at("view.controls.customcontrolap.data.haslicense"));
        assertEquals("Invoices above the usual", out.at("view.controls.customcontrolap.data.tctrcwarning.0.description"));
        assertEquals("tctrcwarning", out.shown("tctb_draft_risk").get(1).get("risktype"));
    }

    @Test
    public void aRefreshRecalculatesAndSavesTheSummaryTable() throws Exception {
        // Adds refresh true next to draftId and adds the summary entity to show, so the
        // recalculated ybxm of 800.00 and jzjtxm of 200.00 can be read from the saved record, with
        // one risk record shown.
        RunFile out = overview("\"draftId\": \"900\"}}", "\"draftId\": \"900\", \"refresh\": \"true\"}}", "\"show\": [\"tctb_draft_risk\"]",
                "\"show\": [\"tctb_draft_risk\", \"tcvat_zlb_zzsybnsr_ybhz\"]");

        assertEquals("[800.00, 200.00]", Arrays.asList(out.shown("tcvat_zlb_zzsybnsr_ybhz").get(0).get("ybxm"),
                out.shown("tcvat_zlb_zzsybnsr_ybhz").get(0).get("jzjtxm")).toString());
        assertEquals(1, out.shown("tctb_draft_risk").size());
    }

    @Test
    public void theTablesAndSharesFollowTheTaxpayerTypeAndPrelevyRateAndAnActualPaymentWritesItsTaxBack() throws Exception {
        // Changes taxPayerType to zzsybnsr_yz_zjg and prelevyrate to 3, puts prelevyrate 2 in the
        // page cache and adds an apportion bill of 30 for org 10; taxapportiontable3 then replaces
        // taxapportiontable, and zjg becomes 80.00 with fzjg 30.
        RunFile prelevy = overview("\"taxPayerType\": \"zzsybnsr_ybhz\", \"prelevyrate\": \"1\"", "\"taxPayerType\": \"zzsybnsr_yz_zjg\", \"prelevyrate\": \"3\"",
                "\"draftId\": \"900\"}}", "\"draftId\": \"900\"}, \"pageCache\": {\"prelevyrate\": \"2\"}}",
                "\"tctrc_result\"", "\"tcvat_zlb_apportbill\": [{\"id\": 71, \"org\": 10, \"startdate\": \"2026-01-01\", \"enddate\": \"2026-01-31\", \"ynse\": 30}], \"tctrc_result\"");
        assertEquals(Arrays.asList(false, true), Arrays.asList(prelevy.at("view.visible.taxapportiontable"), prelevy.at("view.visible.taxapportiontable3")));
        assertEquals("80.00 30", prelevy.at("model.zjg") + " " + prelevy.at("model.fzjg"));

        // Makes the draft an sjjt draft, adds a declaration main record and a formula putting 40
        // into cell tcvat_zlb_zzsybnsr_ybhz#34#ybxm, and shows the declaration; all three tables
        // are hidden and jtynsesum is written back as 40.00.
        RunFile sjjt = overview("\"draftpurpose\": \"nssb\"", "\"draftpurpose\": \"sjjt\"", "draft_zzsybnsr_ybhz\"", "draft_zzsybnsr_ybhz_sjjt\"",
                "\"tctrc_result\"", "\"tpo_declare_main_tsd\": [{\"id\": 950, \"org\": 10, \"templatetype\": \"draft_zzsybnsr_ybhz_sjjt\","
                        + " \"skssqq\": \"2026-01-01\", \"skssqz\": \"2026-01-31\"}], \"tctrc_result\"",
                "\"bdtaxr_formula\": [", "\"bdtaxr_formula\": [{\"id\": 905, \"templatetype\": \"draft_zzsybnsr_ybhz_sjjt\","
                        + " \"cellid\": \"tcvat_zlb_zzsybnsr_ybhz#34#ybxm\", \"formula\": \"40\"},",
                "\"show\": [\"tctb_draft_risk\"]", "\"show\": [\"tpo_declare_main_tsd\"]");
        assertEquals(Arrays.asList(false, false, false), Arrays.asList(sjjt.at("view.visible.taxassigntable"),
                sjjt.at("view.visible.taxapportiontable"), sjjt.at("view.visible.taxapportiontable3")));
        assertEquals("40.00", sjjt.shown("tpo_declare_main_tsd").get(0).get("jtynsesum").toString());
    }
}
