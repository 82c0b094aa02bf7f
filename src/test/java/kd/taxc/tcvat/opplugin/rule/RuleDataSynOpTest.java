/*
 * Tests RuleDataSynOp, which copies tcvat_rule_diff headers into tcvat_all_rule_config rows on
 * save, enable and disable. run builds a run file from an operation key and the inside of the data
 * object, always names ids 1 and 2, and asks the host to show the tcvat_all_rule_config rows
 * afterwards. The tests read those rows back by index, and the index follows the order of the
 * rules.
 */
package kd.taxc.tcvat.opplugin.rule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Map;

import org.junit.Test;

import host.RunFile;

public class RuleDataSynOpTest {

    /**
     * data is spliced between braces as it stands, so a test can join several entity arrays with
     * commas.
     */
    private static RunFile run(String key, String data) throws Exception {
        return RunFile.run("{'data': {" + data + "}, 'plugin': 'kd.taxc.tcvat.opplugin.rule.RuleDataSynOp',"
                + "'operation': {'key': '" + key + "', 'entity': 'tcvat_rule_diff', 'ids': [1, 2]}, 'show': ['tcvat_all_rule_config']}");
    }

    @Test
    public void savingRulesCopiesEachHeaderIntoTheUnifiedConfig() throws Exception {
        RunFile out = run("save", "'tcvat_rule_diff': [{'id': 1, 'number': 'DIFF-001', 'name': 'Diff', 'enable': '1',"
                + " 'entryentity': [{'datatype': 'zjqs'}]}, {'id': 2, 'number': 'DIFF-002'}]");

        // The first shown row comes from rule 1: the id and number are kept, issystem is forced to
        // "0", group gets a fixed id, and the entry rows are left behind.
        Map<String, Object> config = out.shown("tcvat_all_rule_config").get(0);
        assertEquals(1L, config.get("id"));
        assertEquals("DIFF-001", config.get("number"));
        assertEquals("0", config.get("issystem"));
        assertEquals(1870264280101051392L, config.get("group"));
        assertFalse(config.containsKey("entryentity"));
        assertEquals("DIFF-002", out.shown("tcvat_all_rule_config").get(1).get("number"));
    }

    @Test
    public void savingAgainUpdatesTheExistingConfigRow() throws Exception {
        // A config row with the same id already exists, so the result must stay a single row, with
        // the new name and with issystem overwritten from "1" to "0".
        RunFile out = run("save", "'tcvat_rule_diff': [{'id': 1, 'number': 'DIFF-001', 'name': 'New name'}],"
                + " 'tcvat_all_rule_config': [{'id': 1, 'number': 'DIFF-001', 'name': 'Old name', 'issystem': '1'}]");

        assertEquals(1, out.shown("tcvat_all_rule_config").size());
        assertEquals("New name", out.shown("tcvat_all_rule_config").get(0).get("name"));
        assertEquals("0", out.shown("tcvat_all_rule_config").get(0).get("issystem"));
    }

    @Test
    public void enableAndDisableCarryTheFlagToTheConfigRow() throws Exception {
        // The first %s is the rule's enable flag and the second is the config row's flag; both
        // start opposite to the operation, so the expected value can only come from the plug-in.
        String data = "'tcvat_rule_diff': [{'id': 1, 'enable': '%s'}], 'tcvat_all_rule_config': [{'id': 1, 'enable': '%s'}]";

        assertEquals("1", run("enable", String.format(data, "0", "0")).shown("tcvat_all_rule_config").get(0).get("enable"));
        assertEquals("0", run("disable", String.format(data, "1", "1")).shown("tcvat_all_rule_config").get(0).get("enable"));
    }
}
