/*
 * Runs DiffDeductionEnableOp's enable operation over private diff rules of org 10 and checks which
 * are refused as repeats and which get enabled. rule fixes org, taxpayer type, diff type 001, rule
 * type and deduct project, so tests vary only rulepurpose, enable and the type; enable runs the
 * operation on id 1 and shows tcvat_rule_diff so stored enable flags can be read back. A repeat is
 * an enabled rule, or a public rule shared to the org by a plan, whose comma-separated purposes
 * include the new rule's purpose; public rules and type 008 rules are not checked.
 */
package kd.taxc.tcvat.opplugin.rule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.RunFile;

public class DiffDeductionEnableOpTest {

    static final String ORG = "'org': {'id': 10, 'name': 'Org A'}";
    /**
     * A whole field literal, so tests can swap the type with String.replace on this exact text.
     */
    static final String TYPE_001 = "'difftype': {'id': 859352590188589056, 'number': 'VAT_CEKCLX_001'}";

    /** A private bqsjkce rule of org 10, ybnsr, type 001; extra holds the rest of its fields. */
    static String rule(long id, String number, String extra) {
        return "{'id': " + id + ", 'number': '" + number + "', " + ORG + ", 'taxpayertype': 'ybnsr', " + TYPE_001
                + ", 'ruletype': 'private', 'deductproject': 'bqsjkce', " + extra + "}";
    }

    /**
     * extraData is appended after the rule array inside data, so it must start with a comma; an
     * empty string adds nothing.
     */
    static RunFile enable(String rules, String extraData) throws Exception {
        return RunFile.run("{'user': 1, 'org': 10, 'data': {'tcvat_rule_diff': [" + rules + "]" + extraData + "},"
                + "'plugin': 'kd.taxc.tcvat.opplugin.rule.DiffDeductionEnableOp',"
                + "'operation': {'key': 'enable', 'entity': 'tcvat_rule_diff', 'ids': [1]}, 'show': ['tcvat_rule_diff']}");
    }

    @Test
    public void enablingADuplicateOfAnEnabledPrivateRuleIsRefused() throws Exception {
        // Rule 2 is enabled and its purposes 1002,1001 include 1001, so rule 1 is refused with a
        // message naming DIFF-002 and its flag stays '0'.
        RunFile out = enable(rule(1, "DIFF-001", "'rulepurpose': '1001', 'enable': '0'") + ","
                + rule(2, "DIFF-002", "'rulepurpose': '1002,1001', 'enable': '1'"), "");

        assertEquals(1, out.errors().size());
        assertTrue(out.errors().get(0).contains("DIFF-002"));
        assertEquals("0", out.shown("tcvat_rule_diff").get(0).get("enable"));
    }

    @Test
    public void aDuplicateAfterAnUnrelatedEnabledRuleIsRefused() throws Exception {
        // Unrelated rule 2 (purpose 1002) comes first, yet the check still reaches rule 3 and
        // names DIFF-003.
        RunFile out = enable(rule(1, "DIFF-001", "'rulepurpose': '1001', 'enable': '0'") + ","
                + rule(2, "DIFF-002", "'rulepurpose': '1002', 'enable': '1'") + "," + rule(3, "DIFF-003", "'rulepurpose': '1001', 'enable': '1'"), "");

        assertEquals(1, out.errors().size());
        assertTrue(out.errors().get(0).contains("DIFF-003"));
    }

    @Test
    public void aUniqueRuleIsEnabled() throws Exception {
        // Purpose 1002 alone does not overlap 1001, so rule 1 is enabled.
        RunFile out = enable(rule(1, "DIFF-001", "'rulepurpose': '1001', 'enable': '0'") + ","
                + rule(2, "DIFF-002", "'rulepurpose': '1002', 'enable': '1'"), "");

        assertTrue(out.success());
        assertEquals("1", out.shown("tcvat_rule_diff").get(0).get("enable"));
    }

    @Test
    public void aRuleSharedToTheOrgByAPlanIsARepeat() throws Exception {
        // Plan 50 shares public rule 3 with org 10; the refusal names both the plan and the public
        // rule.
        String plan = ", 'tcvat_sbx_shareplan': [{'id': 50, 'number': 'PLAN-1', 'orgentity': [{'org': {'id': 10}}],"
                + " 'ruleentity': [{'rule': {'id': 3}}]}], 'tcvat_rule_diff_public': ["
                + "{'id': 3, 'number': 'PUB-1', 'taxpayertype': 'ybnsr', " + TYPE_001
                + ", 'deductproject': 'bqsjkce', 'rulepurpose': '1001', 'ruletype': 'public'}]";
        RunFile out = enable(rule(1, "DIFF-001", "'rulepurpose': '1001', 'enable': '0'"), plan);

        assertEquals(1, out.errors().size());
        assertTrue(out.errors().get(0).contains("PLAN-1"));
        assertTrue(out.errors().get(0).contains("PUB-1"));
    }

    @Test
    public void publicRulesAndExemptTypeRulesAreNotChecked() throws Exception {
        String duplicate = rule(2, "DIFF-002", "'rulepurpose': '1001', 'enable': '1'");

        // The first case turns rule 1 public, the second moves both rules to type 008; each
        // enables despite the enabled duplicate.
        assertTrue(enable(rule(1, "DIFF-001", "'rulepurpose': '1001', 'enable': '0'").replace("'private'", "'public'") + "," + duplicate, "").success());
        String type008 = "'difftype': {'id': 859352590188589063, 'number': 'VAT_CEKCLX_008'}";
        assertTrue(enable(rule(1, "DIFF-001", "'rulepurpose': '1001', 'enable': '0'").replace(TYPE_001, type008) + ","
                + duplicate.replace(TYPE_001, type008), "").success());
    }

    @Test
    public void ofTwoRulesOnlyTheRepeatIsRefusedAndTheOtherIsEnabled() throws Exception {
        String type002 = "'difftype': {'id': 859352590188589057, 'number': 'VAT_CEKCLX_002'}";
        // Rules 1 and 3 are enabled together; rule 3 has type 002 and no match, so only its id
        // reaches successPkIds. shown is read by position in stored order, so index 0 is rule 1
        // (still '0') and index 2 is rule 3 (now '1').
        RunFile out = RunFile.run("{'user': 1, 'org': 10, 'data': {'tcvat_rule_diff': [" + rule(1, "DIFF-001", "'rulepurpose': '1001', 'enable': '0'") + ","
                + rule(2, "DIFF-002", "'rulepurpose': '1001', 'enable': '1'") + "," + rule(3, "DIFF-003", "'rulepurpose': '1001', 'enable': '0'").replace(TYPE_001, type002)
                + "]}, 'plugin': 'kd.taxc.tcvat.opplugin.rule.DiffDeductionEnableOp',"
                + "'operation': {'key': 'enable', 'entity': 'tcvat_rule_diff', 'ids': [1, 3]}, 'show': ['tcvat_rule_diff']}");

        assertEquals(1, out.errors().size());
        assertTrue(out.errors().get(0).contains("DIFF-002"));
        assertEquals(java.util.Collections.singletonList(3L), out.get("operation").get("successPkIds"));
        assertEquals("0", out.shown("tcvat_rule_diff").get(0).get("enable"));
        assertEquals("1", out.shown("tcvat_rule_diff").get(2).get("enable"));
    }
}
