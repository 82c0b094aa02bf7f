/*
 * Drives the summary filing's tax grid from a run file whose one built-in edit is swapped for each
 * test's events. It checks which report rows are laid out and which cells can be edited. It also
 * checks that an edit is saved along with the cells computed from it, and that a risk record and
 * refresh calls follow. Edits to a labelled row and to a cleared cell are checked as well.
 */
package kd.taxc.tcvat.formplugin.account;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import host.RunFile;

/** The summary filing's tax calculation grid on runs/account/ybhz-tax-calculate.json. */
public class YbTaxCalculateFormPluginTest {

    private static RunFile grid(String events) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get("runs/account/ybhz-tax-calculate.json")), StandardCharsets.UTF_8);
        // The replace needs the run file's event text to match exactly. An empty events string
        // runs the grid with no events at all.
        return RunFile.run(text.replace("\"events\": [{\"propertyChanged\": \"ybxm\", \"value\": 2000, \"row\": 0}]", "\"events\": [" + events + "]"));
    }

    @Test
    public void theGridLaysOutTheReportRowsInTheNewLayoutAndOpensTheEditableCells() throws Exception {
        RunFile out = grid("");

        List<String> rows = new ArrayList<>();
        ((List<?>) out.at("model.entryentity")).forEach(row -> rows.add(((Map<?, ?>) row).get("projectname") + ":" + ((Map<?, ?>) row).get("row")));
        // Each entry reads projectname:row, and the row numbers follow the new report layout
        // rather than the project numbers.
        assertEquals("[1:1, 11:11, 112:12, 12:13, 129:29, 29:31, 30-1:32, 31-1:33]", rows.toString());
        assertEquals("130", out.at("model.entryentity.1.ybxm").toString());
        // Row 0's ybxm is locked, row 2's ybxm is editable and row 2's jzjtxm is locked.
        assertEquals(false, out.at("view.enable.ybxm#0"));
        assertEquals(true, out.at("view.enable.ybxm#2"));
        assertEquals(false, out.at("view.enable.jzjtxm#2"));
    }

    @Test
    public void anEditedCellRecomputesItsFormulasSavesThemAndMarksTheParent() throws Exception {
        RunFile out = grid("{'propertyChanged': 'ybxm', 'value': 2000, 'row': 0}");

        // Saving 2000 on row 0 also saves row 1's computed 260.00, which the grid shows too.
        assertEquals("2000 260.00", out.shown("tcvat_zlb_zzsybnsr_ybhz").get(0).get("ybxm") + " " + out.shown("tcvat_zlb_zzsybnsr_ybhz").get(1).get("ybxm"));
        assertEquals("260.00", out.at("model.entryentity.1.ybxm").toString());
        // The computed value brings a risk record with that description.
        assertEquals("Output tax above 200", out.shown("tctb_draft_risk").get(0).get("description"));
        assertEquals("[refresh]", out.at("view.invoked").toString());
        // The parent page cache is flagged with zlbChanged.
        assertEquals("true", out.at("view.parent.pageCache.zlbChanged"));
    }

    @Test
    public void aLabelledRowIsSavedUnderItsComboValueAndAClearedCellAsZero() throws Exception {
        RunFile labelled = grid("{'propertyChanged': 'ybxm', 'value': 50, 'row': 6}");
        // The edit on row 6 is stored as the fourth saved row, under ewblxh 32.
        assertEquals("32 50", labelled.shown("tcvat_zlb_zzsybnsr_ybhz").get(3).get("ewblxh") + " " + labelled.at("model.entryentity.6.ybxm"));

        // A null value is saved as 0, and row 1 then computes to 0.00.
        RunFile cleared = grid("{'propertyChanged': 'ybxm', 'value': null, 'row': 0}");
        assertEquals("0 0.00", cleared.shown("tcvat_zlb_zzsybnsr_ybhz").get(0).get("ybxm") + " " + cleared.shown("tcvat_zlb_zzsybnsr_ybhz").get(1).get("ybxm"));
    }
}
