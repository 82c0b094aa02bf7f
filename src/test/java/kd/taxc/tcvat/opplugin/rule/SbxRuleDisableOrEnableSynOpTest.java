/*
 * Tests SbxRuleDisableOrEnableSynOp on tcvat_sbx_rule_config rows: enable and disable are carried
 * to the rule form that matches the row's group, and some enables are refused. run always names
 * ids 1 and 2 and shows tcvat_rule_wkpsr and tcvat_rule_diff after the operation.
 */
package kd.taxc.tcvat.opplugin.rule;

import static kd.taxc.tcvat.opplugin.rule.DiffDeductionEnableOpTest.rule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.RunFile;

public class SbxRuleDisableOrEnableSynOpTest {

    /**
     * Group reference texts that choose the target form: WKPSR_GROUP leads to tcvat_rule_wkpsr and
     * DIFF_GROUP to tcvat_rule_diff.
     */
    private static final String WKPSR_GROUP = "'group': {'id': 1890632930188217344}";
    private static final String DIFF_GROUP = "'group': {'id': 1870264280101051392}";

    private static RunFile run(String key, String data) throws Exception {
        return RunFile.run("{'data': {" + data + "}, 'plugin': 'kd.taxc.tcvat.opplugin.rule.SbxRuleDisableOrEnableSynOp',"
                + "'operation': {'key': '" + key + "', 'entity': 'tcvat_sbx_rule_config', 'ids': [1, 2]},"
                + "'show': ['tcvat_rule_wkpsr', 'tcvat_rule_diff']}");
    }

    @Test
    public void enablingSyncsEachRuleToTheFormOfItsGroup() throws Exception {
        // Config 1 and wkpsr rule 1 share id 1, and config 2 and diff rule 2 share id 2, and all
        // four start disabled.
        RunFile out = run("enable", "'tcvat_sbx_rule_config': [{'id': 1, " + WKPSR_GROUP + ", 'enable': '0'},"
                + " {'id': 2, " + DIFF_GROUP + ", 'enable': '0'}],"
                + " 'tcvat_rule_wkpsr': [{'id': 1, 'enable': '0'}], 'tcvat_rule_diff': [" + rule(2, "DIFF-002", "'enable': '0'") + "]");

        assertTrue(out.success());
        assertEquals("1", out.shown("tcvat_rule_wkpsr").get(0).get("enable"));
        assertEquals("1", out.shown("tcvat_rule_diff").get(0).get("enable"));
        // Disabling needs only config 1, with rulename id 0, and it turns wkpsr rule 1 back to
        // "0".
        assertEquals("0", run("disable", "'tcvat_sbx_rule_config': [{'id': 1, " + WKPSR_GROUP + ", 'rulename': {'id': 0}}],"
                + " 'tcvat_rule_wkpsr': [{'id': 1, 'enable': '1'}]").shown("tcvat_rule_wkpsr").get(0).get("enable"));
    }

    @Test
    public void aWkpsrRuleWhoseIncomeRuleIsDisabledIsRefused() throws Exception {
        // The config's rulename points at income rule 30, and %s is that income rule's enable
        // flag.
        String data = "'tcvat_sbx_rule_config': [{'id': 1, " + WKPSR_GROUP + ", 'rulename': {'id': 30}}],"
                + " 'tcvat_rule_income': [{'id': 30, 'number': 'INC-30', 'name': 'Sales', 'enable': '%s'}]";

        RunFile out = run("enable", String.format(data, "0"));
        assertEquals(1, out.errors().size());
        // The message gives the income rule's number and name in the form 【编码：INC-30,名称：Sales】.
        assertTrue(out.errors().get(0).contains("【编码：INC-30,名称：Sales】"));
        assertTrue(run("enable", String.format(data, "1")).success());
    }

    @Test
    public void enablingADiffRuleRunsTheRepeatCheck() throws Exception {
        // Config 1 points at disabled diff rule 1, and enabled rule 3 has the same rulepurpose.
        String data = "'tcvat_sbx_rule_config': [{'id': 1, " + DIFF_GROUP + "}], 'tcvat_rule_diff': ["
                + rule(1, "DIFF-001", "'rulepurpose': '1001', 'enable': '0'") + ","
                + rule(3, "DIFF-003", "'rulepurpose': '1001', 'enable': '1'") + "]";

        assertTrue(run("enable", data).errors().get(0).contains("DIFF-003"));
        // The same data disables without error, so the repeat check runs only on enable.
        assertTrue(run("disable", data).success());
    }
}
