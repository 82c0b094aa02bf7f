/*
 * Tests TaxRuleSaveOp. Entry rows of a tcvat_rule_jzjt_jxse rule are checked only while the rule
 * is enabled, and other entities go through the general data-source checks. save builds one rule,
 * id 1 and number R-1, from a given enable flag and entry text.
 */
package kd.taxc.tcvat.opplugin.rule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.RunFile;

public class TaxRuleSaveOpTest {

    private static RunFile save(String entity, String enable, String entries) throws Exception {
        return RunFile.run("{'data': {'" + entity + "': [{'id': 1, 'number': 'R-1', 'enable': '" + enable + "', " + entries + "}]},"
                + "'plugin': 'kd.taxc.tcvat.opplugin.rule.TaxRuleSaveOp',"
                + "'operation': {'key': 'save', 'entity': '" + entity + "', 'ids': [1]}}");
    }

    @Test
    public void anEnabledRuleWithAnUnconfiguredRateIsRefused() throws Exception {
        // Both rows have rate 0, but only row 1, the jsflqs row, is reported; the zjqs row passes.
        RunFile out = save("tcvat_rule_jzjt_jxse", "1", "'entryentity1': [{'datatype1': 'jsflqs', 'vatrate1': 0}, {'datatype1': 'zjqs', 'vatrate1': 0}]");

        assertEquals(1, out.errors().size());
        assertTrue(out.errors().get(0).startsWith("R-1第1行：取数方式不是直接取数"));
    }

    @Test
    public void disabledRulesAreNotChecked() throws Exception {
        // The same row passes once the rule is disabled.
        assertTrue(save("tcvat_rule_jzjt_jxse", "0", "'entryentity1': [{'datatype1': 'jsflqs', 'vatrate1': 0}]").success());
    }

    @Test
    public void otherRulesGoThroughTheGeneralChecks() throws Exception {
        RunFile out = save("tcvat_rule_rollout", "1", "'entryentity': [{'table': {'id': 7}}]");

        assertEquals(1, out.errors().size());
        assertTrue(out.errors().get(0).startsWith("R-1第1行：已选择数据源"));
        // A rollout row with a table and no amountfield is refused on row 1, and adding the
        // amountfield lets it pass.
        assertTrue(save("tcvat_rule_rollout", "1", "'entryentity': [{'table': {'id': 7}, 'amountfield': {'id': 8}}]").success());
    }
}
