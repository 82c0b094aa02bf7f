/*
 * Runs saves of adjusted draft cells from run files under runs/account and checks the rows the run
 * shows. The save helper reads a run file and swaps names in its raw text before running it, so
 * one file serves both a form and its paired form with other entity names. The values helper
 * flattens chosen fields of a shown row into one space-separated string for compact assertions.
 */
package kd.taxc.tcvat.business.service.account;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import host.RunFile;

/** The background save of an adjusted draft cell with the extension of each list form (runs/account/save-*.json). */
@SuppressWarnings("unchecked")
public class SaveFetchRuleTaskTest {

    /**
     * Replacements come in pairs, target then replacement, applied in order to the raw text. An
     * odd count makes the last target index past the array end. String.replace changes every
     * occurrence, so a name that appears inside a longer name is changed there too.
     */
    private static RunFile save(String run, String... replacements) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get("runs/account/" + run + ".json")), StandardCharsets.UTF_8);
        for (int i = 0; i < replacements.length; i += 2) {
            text = text.replace(replacements[i], replacements[i + 1]);
        }
        return RunFile.run(text);
    }

    /** The fields' values, numbers without trailing zeros. */
    private static String values(Map<String, Object> row, String... fields) {
        // Numbers go through BigDecimal so that 125.00 and 125 both print as 125. Other values,
        // null included, go through String.valueOf, so a missing field shows as null, and no
        // fields at all give an empty string.
        return Arrays.stream(fields).map(field -> row.get(field) instanceof Number
                ? new BigDecimal(row.get(field).toString()).stripTrailingZeros().toPlainString() : String.valueOf(row.get(field)))
                .reduce((a, b) -> a + " " + b).orElse("");
    }

    @Test
    public void aRollOutEditIsMirroredToTheJzjtAmountWithItsRecordAlsoInTheSummary() throws Exception {
        RunFile out = save("save-rollout");

        // The edited amount shows on both accountingamount and jzjtrolloutamount. One edit record
        // follows for each field, each with tzszh 25.
        assertEquals("125 125", values(out.shown("tcvat_roll_out_summary").get(0), "accountingamount", "jzjtrolloutamount"));
        List<Map<String, Object>> records = out.shown("tcvat_draft_edit");
        assertEquals("accountingamount 25", values(records.get(0), "rowcode", "tzszh"));
        assertEquals("jzjtrolloutamount 25", values(records.get(1), "rowcode", "tzszh"));

        // The same file with the list form and summary renamed to their hz names gives the same
        // amounts on the hz summary and still two edit records.
        RunFile summary = save("save-rollout", "tcvat_rollout_amount_list", "tcvat_hz_rollout_amo_list", "tcvat_roll_out_summary", "tcvat_hz_roll_out_sum");
        assertEquals("125 125", values(summary.shown("tcvat_hz_roll_out_sum").get(0), "accountingamount", "jzjtrolloutamount"));
        assertEquals(2, summary.shown("tcvat_draft_edit").size());
    }

    @Test
    public void anInputTaxEditRecomputesTheJzjtInputTaxByTheSplitRate() throws Exception {
        // The first run keeps the names stored in the run file. The second swaps them, including
        // zzsybnsr_ybhz to zzsybnsr, and expects the same 125 and 50.
        assertEquals("125 50", values(save("save-ybhz-jzjt").shown("tcvat_hz_jzjt_jxse_sum").get(0), "inputtax", "jzjtjxtax"));

        RunFile single = save("save-ybhz-jzjt", "tcvat_hz_jzjt_jxse_sum", "tcvat_jzjt_jxse_summary", "tcvat_ybhz_accdetail_list", "tcvat_accdetail_list",
                "zzsybnsr_ybhz", "zzsybnsr");
        assertEquals("125 50", values(single.shown("tcvat_jzjt_jxse_summary").get(0), "inputtax", "jzjtjxtax"));
    }

    @Test
    public void aDiffEditShiftsTheActualDeductionAndRecomputesTheSmallScaleSummary() throws Exception {
        RunFile out = save("save-diff-xgm");

        // Five fields of the first summary row are checked together in this order. The save also
        // produces a draft risk row.
        assertEquals("125 175 160 15 160", values(out.shown("tcvat_sjkce_summary").get(0), "currentamount", "predeductamount", "deductamount", "endamount",
                "jzjtdeductamount"));
        assertEquals("Sales above 100", out.shown("tctb_draft_risk").get(0).get("description"));
    }

    @Test
    public void aProjectsSalesEditRecomputesItsPrepaymentsFromTheVatLine() throws Exception {
        // Each entry of the project's entryentity list gives one prepaybase and prepayamount pair.
        // The list's toString brackets them, so the order of entries is part of the assertion.
        List<String> entries = new java.util.ArrayList<>();
        ((List<?>) save("save-project-account").shown("tcvat_project_account").get(0).get("entryentity"))
                .forEach(entry -> entries.add(values((Map<String, Object>) entry, "prepaybase", "prepayamount")));
        assertEquals("[10000 200, 200 14, 10000 3, 200 2]", entries.toString());
    }
}
