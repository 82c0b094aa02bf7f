/*
 * Runs JzjtjxseRulePlugin on a stored rule of org 10, varying its jzjtlx, and on a new rule.
 * Events are property changes, a row selection followed by an operation, and a closed callback
 * carrying returned data, all replayed in order. 'show' makes saved tcvat_rule_jzjt_jxse records
 * readable through shown after a save. The tests cover which panel each jzjtlx value shows, the
 * advanced-config dialog round trip for the focused row, the rate cleanup on save and the
 * source-table picker filter.
 */
package kd.taxc.tcvat.formplugin.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import host.RunFile;

public class JzjtjxseRulePluginTest {

    /**
     * Row B is jsflqs with rate 0.13 and row C is zjqs with 0.06; the config and save tests depend
     * on these indexes and values.
     */
    private static final String ROWS = "'entryentity': [{'bizname': 'A', 'datatype': 'zjqs'}],"
            + " 'entryentity1': [{'bizname1': 'B', 'datatype1': 'jsflqs', 'vatrate1': 0.13}, {'bizname1': 'C', 'datatype1': 'zjqs', 'vatrate1': 0.06}]";

    /**
     * jzjtlx is inserted inside quotes, so an empty string stores an empty type. The stored
     * datasource rules hold one JZJT and one DIFF billno, so the picker test can show that only
     * the JZJT one is offered.
     */
    private static RunFile stored(String jzjtlx, String events) throws Exception {
        return RunFile.run("{'data': {'bos_org': [{'id': 10}], 'tcvat_rule_jzjt_jxse': [{'id': 1, 'number': 'JZJT-1', 'name': 'Rule',"
                + " 'org': {'id': 10}, 'jzjtlx': '" + jzjtlx + "', " + ROWS + "}], 'tctb_datasource_pkrules': ["
                + "{'id': 71, 'basedataid': {'billno': 'RULE-VAT-JZJT-0001'}}, {'id': 72, 'basedataid': {'billno': 'RULE-VAT-DIFF-0000'}}]},"
                + " 'plugin': 'kd.taxc.tcvat.formplugin.rules.JzjtjxseRulePlugin', 'form': {'entity': 'tcvat_rule_jzjt_jxse', 'id': 1},"
                + " 'events': [" + events + "], 'show': ['tcvat_rule_jzjt_jxse']}");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> row(RunFile out, String entry, int index) {
        return ((List<Map<String, Object>>) out.at("model." + entry)).get(index);
    }

    @Test
    public void theEntryPanelFollowsTheImmediateLevyType() throws Exception {
        // jzjt shows advconap and empties entryentity1; wfhf does the opposite and keeps both
        // entryentity1 rows; an empty type hides both panels.
        RunFile jzjt = stored("jzjt", "");
        assertEquals(true, jzjt.at("view.visible.advconap"));
        assertEquals(false, jzjt.at("view.visible.advconap1"));
        assertEquals(Collections.emptyList(), jzjt.at("model.entryentity1"));

        RunFile wfhf = stored("", "{'propertyChanged': 'jzjtlx', 'value': 'wfhf'}");
        assertEquals(true, wfhf.at("view.visible.advconap1"));
        assertEquals(false, wfhf.at("view.visible.advconap"));
        assertEquals(Collections.emptyList(), wfhf.at("model.entryentity"));
        assertEquals(2, ((List<?>) wfhf.at("model.entryentity1")).size());

        RunFile none = stored("", "");
        assertEquals(false, none.at("view.visible.advconap"));
        assertEquals(false, none.at("view.visible.advconap1"));
    }

    @Test
    public void aNewRuleTakesTheOrgAndNewRowsTakeItsName() throws Exception {
        // The name change comes before newentry1, so the new row copies 'Software' into bizname1;
        // createorg fills the org and also stays in params.
        RunFile out = RunFile.run("{'data': {'bos_org': [{'id': 10}]}, 'plugin': 'kd.taxc.tcvat.formplugin.rules.JzjtjxseRulePlugin',"
                + " 'form': {'entity': 'tcvat_rule_jzjt_jxse', 'params': {'createorg': 10}},"
                + " 'events': [{'propertyChanged': 'name', 'value': 'Software'}, {'operation': 'newentry1'}]}");

        assertEquals(10L, out.at("model.org.id"));
        assertEquals(10L, out.at("params.createorg"));
        assertEquals("Software", row(out, "entryentity1", 0).get("bizname1"));
    }

    @Test
    public void theAdvancedConfigSetsTheRateOfTheFocusedRow() throws Exception {
        // Selecting row 0 (B, jsflqs) and running setadvancedconf1 opens tcvat_advance_config
        // modally with that row's rate passed as the string "0.13"; the callback then writes the
        // returned 0.09 back into the same row as a BigDecimal.
        RunFile out = stored("wfhf", "{'selectRows': [0], 'entry': 'entryentity1'}, {'operation': 'setadvancedconf1'},"
                + " {'closedCallBack': 'setadvancedconf1', 'returnData': {'vatrate': 0.09}}");

        Map<?, ?> form = (Map<?, ?>) ((List<?>) out.at("view.forms")).get(0);
        assertEquals("tcvat_advance_config", form.get("formId"));
        assertEquals("Modal", form.get("showType"));
        assertEquals("0.13", ((Map<?, ?>) form.get("customParams")).get("vatrate"));
        assertEquals("setadvancedconf1", form.get("closeCallBack"));
        assertEquals(new BigDecimal("0.09"), row(out, "entryentity1", 0).get("vatrate1"));
    }

    @Test
    public void aDirectFetchRowNeedsNoAdvancedConfig() throws Exception {
        // Row 1 (C) is zjqs, so no form opens and a notification with the fixed text appears
        // instead.
        RunFile out = stored("wfhf", "{'selectRows': [1], 'entry': 'entryentity1'}, {'operation': 'setadvancedconf1'}");

        assertEquals(Collections.emptyList(), out.at("view.forms"));
        Map<?, ?> tip = (Map<?, ?>) ((List<?>) out.at("view.notifications")).get(0);
        assertTrue(((String) tip.get("message")).contains("无需配置"));
    }

    @Test
    public void savingClearsTheRateOfDirectFetchRows() throws Exception {
        // After the save, the jsflqs row keeps 0.13 while the zjqs row's 0.06 becomes zero;
        // BigDecimal.equals compares scale too, so the saved zero must have scale 0 to match
        // BigDecimal.ZERO.
        RunFile out = stored("wfhf", "{'operation': 'save'}");

        @SuppressWarnings("unchecked")
        List<Map<String, Object>> rows = (List<Map<String, Object>>) out.shown("tcvat_rule_jzjt_jxse").get(0).get("entryentity1");
        assertEquals(new BigDecimal("0.13"), rows.get(0).get("vatrate1"));
        assertEquals(BigDecimal.ZERO, rows.get(1).get("vatrate1"));
    }

    @Test
    public void theSourceTablePickerShowsTheFormsRules() throws Exception {
        // Only rule 71 carries the JZJT billno; rule 72's DIFF billno is filtered out, and the
        // picker is scoped to the rule's org 10.
        RunFile out = stored("wfhf", "{'beforeF7Select': 'table1'}");

        assertEquals("id in [71]", out.at("view.f7.table1.filter"));
        assertEquals(10L, out.at("view.f7.table1.useOrgId"));
    }
}
