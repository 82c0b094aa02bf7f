/*
 * Drives the draft-cell adjustment pop-up from a shared run file. The popup helper swaps in each
 * test's event list and can override single data fields, then the tests read back the model, the
 * rows the run shows and the view calls. Together they cover a save that records an edit and
 * refreshes the forms above. They also cover saves refused for a missing note or for a submitted
 * or audited draft or declaration, a confirm step for a negative total, a plain close, and the
 * drill-down to the detail list.
 */
package kd.taxc.tcvat.formplugin.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import host.RunFile;

/** The draft-cell adjustment pop-up (InvoiceDetailsFormPlugin) on runs/account/adjust-popup.json. */
public class AdjustPopupTest {

    /**
     * Sets row 1's total to 30 and gives it a note. Both events are needed, because a changed
     * total without a note is refused on save.
     */
    private static final String MANUAL_EDIT = "{'propertyChanged': 'cardtotalamount', 'value': 30, 'row': 1}, {'propertyChanged': 'cardtzsm', 'value': 'manual', 'row': 1}";

    /** The run file with other events; data changes are "entity.index.field" = JSON value. */
    static RunFile popup(String events, String... changes) throws Exception {
        // Feature.OrderedField keeps the file's keys in their written order when it is parsed and
        // serialised again.
        JSONObject file = JSON.parseObject(new String(Files.readAllBytes(Paths.get("runs/account/adjust-popup.json")), StandardCharsets.UTF_8), Feature.OrderedField);
        // The file's own events are replaced outright, not appended to.
        file.put("events", JSON.parseArray("[" + events + "]"));
        // changes must come in path/value pairs; a lone last path has no value to read.
        for (int i = 0; i < changes.length; i += 2) {
            String[] path = changes[i].split("\\.");
            JSONObject data = file.getJSONObject("data");
            // A one-part path such as "tcvat_nsrxx" replaces the whole entity list. A three-part
            // path such as "tctb_draft_main.0.billstatus" sets one field on the row at that index.
            // Values are parsed as JSON, so a string needs its own quotes, as in "'C'".
            if (path.length == 1) {
                data.put(path[0], JSON.parse(changes[i + 1]));
            } else {
                data.getJSONArray(path[0]).getJSONObject(Integer.parseInt(path[1])).put(path[2], JSON.parse(changes[i + 1]));
            }
        }
        return RunFile.run(file.toJSONString());
    }

    private static Object message(RunFile out) {
        // Takes the message of the first notification only, so the run must have raised at least
        // one.
        return ((Map<?, ?>) ((List<?>) out.at("view.notifications")).get(0)).get("message");
    }

    @Test
    public void aManualAdjustmentIsSavedRecordedAndRefreshesTheDraft() throws Exception {
        RunFile out = popup(MANUAL_EDIT + ", {'operation': 'save'}");

        // Row 0 keeps its rule values: origin 1000 plus adjustment 20 gives total 1020. Row 1's
        // new total of 30 becomes its adjustment, and the pop-up sum is 1020 + 30 = 1050.
        assertEquals("[1000, 20, 1020, rule, 30, 1050]", Arrays.asList(out.at("model.entryentitycard.0.cardoriginamount"),
                out.at("model.entryentitycard.0.cardadjustamount"), out.at("model.entryentitycard.0.cardtotalamount"),
                out.at("model.entryentitycard.0.cardtzsm"), out.at("model.entryentitycard.1.cardadjustamount"), out.at("model.adjustsumamount")).toString());
        Map<String, Object> cell = out.shown("tcvat_account_summary").get(0);
        // The summary cell's specialinvoiceamount takes the pop-up sum of 1050, and its tax and
        // price-tax amounts come back with two decimals.
        assertEquals("[1050, 1050.00, 1182.60]", Arrays.asList(cell.get("specialinvoiceamount"), cell.get("taxamount"), cell.get("pricetaxamount")).toString());
        // Index 1 is the new record, because the run file already holds one edit record. The
        // unchanged saves below still count only that one. The new record carries adjusttype 2,
        // the value 0 before and 30 after, the note and the cell's row code.
        Map<String, Object> record = out.shown("tcvat_draft_edit").get(1);
        assertEquals("[2, 0, 30, manual, specialinvoiceamount]", Arrays.asList(record.get("adjusttype"), record.get("tzszq"),
                record.get("tzszh"), record.get("tzsm"), record.get("rowcode")).toString());
        assertEquals("1", out.shown("tctb_draft_main").get(0).get("modifystatus"));
        // the income detail's after-save: the roll-out split by the new jzjt income share 450 / 1500
        assertEquals(0, new BigDecimal("300").compareTo(new BigDecimal(out.shown("tcvat_roll_out_summary").get(0).get("jzjtrolloutamount").toString())));
        // Only the grandparent view gets a refresh call, and both the pop-up and its parent close.
        assertEquals(Collections.singletonList("refresh"), out.at("view.parent.parent.invoked"));
        assertEquals(Arrays.asList(true, true), Arrays.asList(out.at("view.closed"), out.at("view.parent.closed")));
    }

    @Test
    public void theSaveIsRefusedWithoutANoteOrOnASubmittedDraftOrDeclaration() throws Exception {
        String save = "{'propertyChanged': 'cardtotalamount', 'value': 30, 'row': 1}, {'operation': 'save'}";
        // Only the note is missing here. The message asks for an adjustment note because the
        // adjusted value differs from the original.
        assertEquals("调整后的值与原始值不同，请填写调整说明。", message(popup(save)));
        // A draft billstatus of C (audited) or B (submitted) blocks the save, each with its own
        // message.
        assertEquals("该组织数据已审核，不支持修改", message(popup(MANUAL_EDIT + ", {'operation': 'save'}", "tctb_draft_main.0.billstatus", "'C'")));
        assertEquals("该组织数据已提交，不支持修改", message(popup(MANUAL_EDIT + ", {'operation': 'save'}", "tctb_draft_main.0.billstatus", "'B'")));
        // A submitted declaration for the same org and period also blocks the save. The record
        // count stays 1 and the summary keeps 1020, so nothing is written.
        RunFile declared = popup(MANUAL_EDIT + ", {'operation': 'save'}", "tcvat_nsrxx", "[{'id': 800, 'type': 'zzsybnsr', 'org': 10,"
                + " 'skssqq': '2026-01-01', 'skssqz': '2026-01-31', 'billstatus': 'B'}]");
        assertEquals("该组织申报表已提交或审核，不支持修改", message(declared));
        assertEquals(1, declared.shown("tcvat_draft_edit").size());
        assertEquals(1020L, ((Number) declared.shown("tcvat_account_summary").get(0).get("specialinvoiceamount")).longValue());
    }

    @Test
    public void aNegativeTotalAsksFirstAndYesSaves() throws Exception {
        // Row 1's total of -2000 makes the sum 1020 - 2000 = -980. That negative total brings a
        // confirmation before anything is saved.
        String negative = "{'propertyChanged': 'cardtotalamount', 'value': -2000, 'row': 1}, {'propertyChanged': 'cardtzsm', 'value': 'credit', 'row': 1},"
                + " {'operation': 'save'}";
        RunFile asked = popup(negative);
        // The first save only asks, with callBackId "save", and records nothing.
        assertEquals("save", ((Map<?, ?>) ((List<?>) asked.at("view.confirms")).get(0)).get("callBackId"));
        assertEquals(1, asked.shown("tcvat_draft_edit").size());
        // Answering Cancel and saving again asks a second time and leaves the pop-up open.
        RunFile askedAgain = popup(negative + ", {'confirmCallBack': 'save', 'result': 'Cancel'}, {'operation': 'save'}");
        assertEquals(Arrays.asList(2, false), Arrays.asList(((List<?>) askedAgain.at("view.confirms")).size(), askedAgain.at("view.closed")));

        // Answering Yes completes the save with no further save event. The summary takes -980, the
        // grandparent refreshes and the pop-up closes.
        RunFile saved = popup(negative + ", {'confirmCallBack': 'save', 'result': 'Yes'}");
        assertEquals(-980L, ((Number) saved.shown("tcvat_account_summary").get(0).get("specialinvoiceamount")).longValue());
        assertEquals(Collections.singletonList("refresh"), saved.at("view.parent.parent.invoked"));
        assertEquals(true, saved.at("view.closed"));
    }

    @Test
    public void cancelAndAnUnchangedSaveOnlyClose() throws Exception {
        // With no edits, both cancel and save just close the pop-up and its parent and add no edit
        // record.
        for (String operation : Arrays.asList("cancel", "save")) {
            RunFile out = popup("{'operation': '" + operation + "'}");
            assertEquals(Arrays.asList(true, true), Arrays.asList(out.at("view.closed"), out.at("view.parent.closed")));
            assertEquals(1, out.shown("tcvat_draft_edit").size());
        }
    }

    @Test
    public void theDrillDownOpensTheDetailListUnlessTheSourceIsUnknown() throws Exception {
        RunFile out = popup("{'hyperLinkClick': 'invoiceamount', 'entry': 'entryentity', 'row': 0}");
        assertEquals("tcvat_draft_detail_list", out.at("view.forms.0.formId"));
        // The detail list gets the data source entity, the tax month, the period start, the entity
        // type and the rule entity.
        assertEquals(Arrays.asList("sim_vatinvoice", "2026-01", "2026-01-01", "tcvat_income_invoice", "tcvat_rule_income"), Arrays.asList(
                out.at("view.forms.0.customParams.entityname"), out.at("view.forms.0.customParams.taxperiod"),
                out.at("view.forms.0.customParams.startDate"), out.at("view.forms.0.customParams.entityType"), out.at("view.forms.0.customParams.ruleEntry")));

        // Blanking the data source's entityname turns the same click into a message, and no form
        // opens.
        RunFile unknown = popup("{'hyperLinkClick': 'invoiceamount', 'entry': 'entryentity', 'row': 0}", "tctb_custom_datasource.0.entityname", "''");
        assertEquals("无法获取数据源实体名称。", message(unknown));
        assertTrue(((List<?>) unknown.at("view.forms")).isEmpty());
    }
}
