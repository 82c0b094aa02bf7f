/*
 * Runs the DiffDeductionSaveOp save plug-in over tcvat_rule_diff records built by
 * DiffDeductionEnableOpTest.rule, and checks which saves it refuses and what message it gives.
 * Every case goes through save, which puts all the given rules into the store but names only id 1
 * in the operation, so any other rule is data for the checks rather than a saved record.
 */
package kd.taxc.tcvat.opplugin.rule;

import static kd.taxc.tcvat.opplugin.rule.DiffDeductionEnableOpTest.TYPE_001;
import static kd.taxc.tcvat.opplugin.rule.DiffDeductionEnableOpTest.rule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.RunFile;

public class DiffDeductionSaveOpTest {

    /**
     * A difftype reference text that replaces TYPE_001 in a built rule, so the same rule is saved
     * under another difference type.
     */
    private static final String TYPE_007 = "'difftype': {'id': 859352590188589062, 'number': 'VAT_CEKCLX_007'}";

    private static RunFile save(String rules) throws Exception {
        return RunFile.run("{'data': {'tcvat_rule_diff': [" + rules + "]},"
                + "'plugin': 'kd.taxc.tcvat.opplugin.rule.DiffDeductionSaveOp',"
                + "'operation': {'key': 'save', 'entity': 'tcvat_rule_diff', 'ids': [1]}}");
    }

    @Test
    public void anExemptTypeRuleWithAConversionDataTypeIsRefused() throws Exception {
        // The rule is built with TYPE_001 and then switched to TYPE_007 by text replacement, so
        // the check sees the 007 type together with a jsflqs row.
        RunFile out = save(rule(1, "DIFF-001", "'rulepurpose': '1001', 'enable': '1',"
                + " 'entryentity': [{'datatype': 'zjqs'}, {'datatype': 'jsflqs'}]").replace(TYPE_001, TYPE_007));

        assertEquals(1, out.errors().size());
        assertTrue(out.errors().get(0).contains("取数方式不能选择含税价换算不含税价"));
    }

    @Test
    public void theSameDataTypeIsAllowedForOtherTypesButTheRepeatCheckRuns() throws Exception {
        String entries = "'entryentity': [{'datatype': 'jsflqs'}]";

        // On its own, a rule with the default type and a jsflqs row saves without error.
        assertTrue(save(rule(1, "DIFF-001", "'rulepurpose': '1001', " + entries)).success());
        // Adding enabled rule 2 with the same rulepurpose gives exactly one error, and that error
        // names DIFF-002, the stored rule, not the saved DIFF-001.
        RunFile repeated = save(rule(1, "DIFF-001", "'rulepurpose': '1001', " + entries) + ","
                + rule(2, "DIFF-002", "'rulepurpose': '1001', 'enable': '1'"));
        assertEquals(1, repeated.errors().size());
        assertTrue(repeated.errors().get(0).contains("DIFF-002"));
    }
}
