/*
 * Drives the difference-deduction draft plugin with inline data. It uses deduction rows, optional
 * tax summary rows, a policy confirmation, one earlier edit record and the draft main record. The
 * draft helper builds form params for one org and month under deadline aysb, with a readonly flag
 * and the events. Its show list names the four entities whose stored rows are read back. The tests
 * cover which rows load, cell colours and links, saving an edited tax, a numeric org id, the
 * readonly layout and the deducted-amount drill-down.
 */
package kd.taxc.tcvat.formplugin.account;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import host.RunFile;

public class DiffDeductionPlginTest {

    /**
     * Org, month and deadline shared by the rows that belong to this draft.
     */
    private static final String DIFF_ROW = "'org': {'id': 10}, 'taxperiod': '2026-01', 'deadline': 'aysb'";
    /**
     * Row 2 is a bqsjkce row and row 4 has deadline ajsb, so neither loads; rows 1 and 3 fill the
     * first grid. The earlier edit record points at draft row 3's currentamount, and that row sits
     * at grid index 1, which is why "1.currentamount" is coloured.
     */
    private static final String DATA = "'tctb_draft_main': [{'id': 900, 'billno': 'DRAFT-1', 'modifystatus': '0'}],"
            + " 'tcvat_diffdeduct_temp': [{'id': 1, 'serialno': 'D-1', " + DIFF_ROW + ", 'project': 'Land',"
            + " 'difftype': {'id': 81, 'number': 'VAT_CEKCLX_001'}, 'currentamount': 100, 'deductproject': 'bqfse'},"
            + " {'id': 2, " + DIFF_ROW + ", 'deductproject': 'bqsjkce'},"
            + " {'id': 3, " + DIFF_ROW + ", 'difftype': {'id': 88, 'number': 'VAT_CEKCLX_008'}, 'deductproject': 'bqfse'},"
            + " {'id': 4, 'org': {'id': 10}, 'taxperiod': '2026-01', 'deadline': 'ajsb', 'deductproject': 'bqfse'}],"
            + " 'tcvat_policy_confirm': [{'id': 70, 'orgid': 10, 'startdate': '2026-01-01', 'enddate': '2026-03-31', 'draftpurpose': 'nssb', 'status': '1'}],"
            + " 'tcvat_draft_edit': [{'id': 60, 'drafttype': 'tcvat_diffdeduct_draft', 'draftid': '3', 'rowcode': 'currentamount'}]";
    /**
     * The single summary row, with tax 13, fills the second grid, entryentity1. Without it that
     * grid is hidden.
     */
    private static final String SJKCE = ", 'tcvat_sjkce_summary': [{'id': 11, 'serialno': 'S-1', " + DIFF_ROW + ","
            + " 'difftype': {'id': 81, 'number': 'VAT_CEKCLX_001', 'value': 'Land price'}, 'ynse': 13}]";

    /**
     * readonly is joined in unquoted, so it reaches the form as a JSON boolean.
     */
    static RunFile draft(String data, boolean readonly, String events) throws Exception {
        return RunFile.run("{'user': 1, 'data': {" + data + "}, 'plugin': 'kd.taxc.tcvat.formplugin.account.DiffDeductionPlgin',"
                + " 'form': {'entity': 'tcvat_diffdeduct_draft', 'params': {'orgid': '10', 'skssqq': '2026-01-01', 'skssqz': '2026-01-31',"
                + " 'deadLine': 'aysb', 'readonly': " + readonly + ", 'taxpayertype': 'zzsybnsr', 'drafttype': 'tcvat_diffdeduct_draft',"
                + " 'draftnumber': 'DRAFT-1'}}, 'events': [" + events + "], 'show': ['tcvat_sjkce_summary', 'tcvat_policy_confirm',"
                + " 'tcvat_draft_edit', 'tctb_draft_main']}");
    }

    @Test
    public void theDraftShowsItsPeriodsRowsAndSavesAnEditedTax() throws Exception {
        RunFile out = draft(DATA + SJKCE, false, "{'propertyChanged': 'ynse', 'value': 20, 'row': 0}");

        // Only rows 1 and 3 reach the grid, in that order.
        assertEquals(Arrays.asList(1L, 3L), Arrays.asList(out.at("model.entryentity.0.id"), out.at("model.entryentity.1.id")));
        assertEquals(true, out.at("view.visible.entryentity1"));
        assertEquals(false, out.at("view.visible.taxperiod"));
        assertEquals(Collections.singletonList("0.deductamount"), out.at("view.controls.entryentity.noLinks"));
        assertEquals("1.currentamount #DCFAE4", ((List<?>) out.at("view.controls.entryentity.cellStyles")).get(0));
        // The new edit on ynse colours row 0 of the second grid, just as the earlier record
        // colours row 1 of the first.
        assertEquals(Collections.singletonList("0.ynse #DCFAE4"), out.at("view.controls.entryentity1.cellStyles"));
        // Editing ynse from 13 to 20 writes straight to the summary row. It also moves the policy
        // confirmation from status 1 to 2 and marks the draft main as modified.
        assertEquals(new BigDecimal("20"), new BigDecimal(out.shown("tcvat_sjkce_summary").get(0).get("ynse").toString()));
        assertEquals("2", out.shown("tcvat_policy_confirm").get(0).get("status"));
        Map<String, Object> record = out.shown("tcvat_draft_edit").get(1);
        // The appended record holds adjusttype 2, the difftype's value as item name, 13 before and
        // 20 after, the summary row id and the draft number from the params.
        assertEquals("[2, Land price, 13, 20, 11, ynse, DRAFT-1]", Arrays.asList(record.get("adjusttype"), record.get("itemname"),
                record.get("tzszq"), record.get("tzszh"), record.get("draftid"), record.get("rowcode"), record.get("draftnumber")).toString());
        assertEquals("1", out.shown("tctb_draft_main").get(0).get("modifystatus"));
        assertEquals(Collections.singletonList("refresh"), out.at("view.invoked"));
        assertEquals("success", out.at("view.notifications.0.type"));
    }

    @Test
    public void anOrgIdGivenAsANumberSavesAndRecordsTheEditedTax() throws Exception {
        // The same scenario from a run file, with orgid changed from the string "10" to the number
        // 10. The save must still happen and be recorded.
        String text = new String(Files.readAllBytes(Paths.get("runs/account/diff-deduction-draft.json")), StandardCharsets.UTF_8);
        RunFile out = RunFile.run(text.replace("\"orgid\": \"10\"", "\"orgid\": 10"));

        assertEquals("20 2 ynse", out.shown("tcvat_sjkce_summary").get(0).get("ynse") + " " + out.shown("tcvat_policy_confirm").get(0).get("status")
                + " " + out.shown("tcvat_draft_edit").get(1).get("rowcode"));
    }

    @Test
    public void aReadonlyDraftWithoutDeductionRowsLocksTheGridAndHidesTheSecond() throws Exception {
        // A readonly draft without summary rows.
        RunFile out = draft(DATA, true, "");

        assertEquals(false, out.at("view.enable.entryentity"));
        assertEquals(false, out.at("view.visible.entryentity1"));
    }

    @Test
    public void theDeductedAmountLinkOpensTheDeductionsInvoiceTab() throws Exception {
        // Clicking deductamount1 in the second grid opens the invoice tab as a modal.
        RunFile out = draft(DATA + SJKCE, false, "{'hyperLinkClick': 'deductamount1', 'entry': 'entryentity1', 'row': 0}");

        assertEquals("tcvat_income_invoice_tab", out.at("view.forms.0.formId"));
        assertEquals("Modal", out.at("view.forms.0.showType"));
        // type keeps the clicked field name, while fieldName drops its trailing 1. updateDraft,
        // id, serial number and description point back at summary row 11.
        assertEquals(Arrays.asList("deductamount", "deductamount1", "tcvat_sjkce_summary", 11L, "S-1", "Land price"),
                Arrays.asList(out.at("view.forms.0.customParams.fieldName"), out.at("view.forms.0.customParams.type"),
                        out.at("view.forms.0.customParams.updateDraft"), out.at("view.forms.0.customParams.id"),
                        out.at("view.forms.0.customParams.taxaccountserialno"), out.at("view.forms.0.customParams.description")));
    }
}
