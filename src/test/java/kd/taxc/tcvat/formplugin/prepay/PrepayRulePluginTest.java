/*
 * Runs the prepay rule form from runs/prepay/rule-form.json through PrepayRun and checks several
 * behaviours: what a new rule starts with, when the tax rate becomes required, how the pickers are
 * filtered or cancelled, how the deduction condition dialog writes back to its row, and how field
 * changes reset the rule. Each test builds its own run, so no state passes between tests. Events
 * are replayed in the order given, which matters where a later event acts on a row selected by an
 * earlier one.
 */
package kd.taxc.tcvat.formplugin.prepay;

import static kd.taxc.tcvat.formplugin.prepay.PrepayRun.change;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import host.RunFile;

public class PrepayRulePluginTest {

    /**
     * Reads one field of the first deductionentry row; the entry comes back as a list of row maps,
     * so a run that leaves no rows makes get(0) throw.
     */
    private static Object row(RunFile out, String field) {
        return ((Map<?, ?>) ((List<?>) out.at("model.deductionentry")).get(0)).get(field);
    }

    @Test
    public void aNewRuleTakesItsCaptionOrgTypeAndNumber() throws Exception {
        RunFile out = PrepayRun.of("rule-form").events().run();

        assertEquals("预缴项目规则配置", out.at("view.caption"));
        assertEquals(10L, out.at("model.org.id"));
        assertEquals("private", out.at("model.ruletype"));
        assertEquals("TCVAT_RULE_PREPAY-000001", out.at("model.number"));
        // The tax rate stays optional while no row has a non-direct data type; the next test makes
        // it required by setting the value 'ljqs' on row 0.
        assertEquals(false, out.at("view.controls.taxrate.mustInput"));
        assertNull(((Map<?, ?>) out.at("params")).get("createorg"));
    }

    @Test
    public void theTaxRateMustBeEnteredWhenADataTypeIsNotDirect() throws Exception {
        RunFile out = PrepayRun.of("rule-form").events("{'propertyChanged': 'deductiondatatype', 'value': 'ljqs', 'row': 0}").run();
        assertEquals(true, out.at("view.controls.taxrate.mustInput"));
    }

    @Test
    public void pickersAreFilteredByOrgDataSourceAndRule() throws Exception {
        RunFile out = PrepayRun.of("rule-form").events("{'beforeF7Select': 'prepayproject'}", "{'beforeF7Select': 'deductiontable'}",
                "{'beforeF7Select': 'deductionamountfield'}").run();

        assertEquals("org = 10", out.at("view.f7.prepayproject.filter"));
        assertEquals(Collections.singletonList("projectstatus != 'close'"), out.at("view.f7.prepayproject.qFilters"));
        // The table picker is limited to id 71 and carries org 10 as its use org; the amount field
        // picker is then limited to the row's table, id 90.
        assertEquals("id in [71]", out.at("view.f7.deductiontable.filter"));
        assertEquals(10L, out.at("view.f7.deductiontable.useOrgId"));
        assertEquals("tableid = 90", out.at("view.f7.deductionamountfield.filter"));
        // With the row's table set to null there is no source, so the amount field picker is
        // cancelled, and so is the deductionsetting operation on the selected row; the null
        // reaches the run because PrepayRun writes null map values.
        RunFile noSource = PrepayRun.of("rule-form").set("form.data", "{'deductionentry': [{'deductiontable': null}]}")
                .events("{'beforeF7Select': 'deductionamountfield'}", "{'selectRows': [0], 'entry': 'deductionentry'}", "{'operation': 'deductionsetting'}").run();
        assertEquals("cancelled", noSource.at("view.f7.deductionamountfield"));
        assertEquals(List.class.cast(noSource.at("view.cancelled")).get(0), "deductionsetting");
    }

    @Test
    public void theDeductionConditionIsSetInItsDialogForTheRow() throws Exception {
        // The row must be selected before the operation, since the dialog is opened for the
        // selected row and its close callback writes into that same row.
        RunFile out = PrepayRun.of("rule-form").events("{'selectRows': [0], 'entry': 'deductionentry'}", "{'operation': 'deductionsetting'}",
                "{'closedCallBack': 'decuctionsetting', 'returnData': {'filterdescription': 'Amount > 0', 'filtervalue': '{}'}}").run();

        Map<?, ?> dialog = (Map<?, ?>) ((List<?>) out.at("view.forms")).get(0);
        assertEquals("bdtaxr_filtercondition", dialog.get("formId"));
        // The dialog receives the row's table id 90 as its entity, the same id that filters the
        // amount field picker.
        assertEquals(90L, ((Map<?, ?>) dialog.get("customParams")).get("entityId"));
        assertEquals("Amount > 0", row(out, "deductionfiltercondition"));
        assertEquals("{}", row(out, "deductionconditionjson"));
    }

    @Test
    public void fieldChangesSetTheAbsoluteFlagTheDeductionSectionAndClearTheProject() throws Exception {
        // change builds an event without a row, so replacing its only closing brace adds row 0;
        // choosing project 200 afterwards hides the deduction section and empties deductionentry.
        RunFile out = PrepayRun.of("rule-form").events(change("deductionamountfield", 95).replace("}", ", 'row': 0}"), change("prepayproject", 200)).run();
        assertEquals(false, out.at("view.visible.deduction"));
        assertEquals(0, ((List<?>) out.at("model.deductionentry")).size());
        RunFile absolute = PrepayRun.of("rule-form").events(change("deductionamountfield", 95).replace("}", ", 'row': 0}")).run();
        // Picking amount field 95 marks the row absolute, while picking table 91 for the row
        // leaves the flag false.
        assertEquals(true, row(absolute, "deductionabsolute"));
        RunFile source = PrepayRun.of("rule-form").events("{'propertyChanged': 'deductiontable', 'value': 91, 'row': 0}").run();
        assertEquals(false, row(source, "deductionabsolute"));

        // Changing the org after the project clears the project and shows the deduction section
        // again.
        RunFile org = PrepayRun.of("rule-form").events(change("prepayproject", 200), change("org", 12)).run();
        assertNull(org.at("model.prepayproject"));
        assertEquals(true, org.at("view.visible.deduction"));
    }
}
