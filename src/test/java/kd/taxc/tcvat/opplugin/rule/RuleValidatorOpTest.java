/*
 * Tests the save checks of RuleValidatorOp on income, income project, output project, prepay,
 * unified prepay config and deduct rules. The short save overload saves id 1. The long overload
 * takes the operation's saved part as raw text, so a test can submit whole objects instead of ids.
 * Each case asserts the number of errors and the rule number, or the number and row prefix, at the
 * start of or inside the message.
 */
package kd.taxc.tcvat.opplugin.rule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import host.RunFile;

public class RuleValidatorOpTest {

    private static RunFile save(String entity, String data) throws Exception {
        return save(entity, data, "'ids': [1]");
    }

    /**
     * saved is spliced into the operation object, for example "'ids': [1]" or "'objects': [...]".
     */
    private static RunFile save(String entity, String data, String saved) throws Exception {
        return RunFile.run("{'data': {" + data + "}, 'plugin': 'kd.taxc.tcvat.opplugin.rule.RuleValidatorOp',"
                + "'operation': {'key': 'save', 'entity': '" + entity + "', " + saved + "}}");
    }

    @Test
    public void aDirectedRuleWithADataSourceButNoFetchFieldIsRefusedAsSubmitted() throws Exception {
        // Row 1 has both a table and an amountfield, while row 2 has a table only.
        String submitted = "'objects': [{'id': 1, 'number': 'INC-1', 'entryentity': [{'table': {'id': 7}, 'amountfield': {'id': 8}}, {'table': {'id': 7}}]}]";
        // a new rule, and a stored rule without the second row edited so
        for (String stored : new String[]{"", "{'id': 1, 'number': 'INC-1', 'entryentity': [{'table': {'id': 7}, 'amountfield': {'id': 8}}]}"}) {
            // When stored is empty, the tcvat_rule_income array is empty, so the rule exists only
            // as the submitted object.
            RunFile out = save("tcvat_rule_income", "'tcvat_rule_income': [" + stored + "]", submitted);

            // Both times the single error is prefixed with INC-1 and the 1-based row 2, so the
            // check reads the submitted rows and not the stored one-row rule.
            assertEquals(1, out.errors().size());
            assertTrue(out.errors().get(0).startsWith("INC-1第2行"));
        }
    }

    @Test
    public void incomeProjectRulesOfTheSameOrgMayNotRepeatAFilterCondition() throws Exception {
        // The arguments are the id, the number suffix and the org id, and every rule carries the
        // same filter condition.
        String rule = "{'id': %d, 'number': 'JX-%d', 'org': {'id': %d}, 'entryentity': [{'filtercondition': '发票类型 等于 专票'}]}";
        // Rules 1 and 2 share org 10 and rule 3 has org 20, so only one error comes back, and it
        // names JX-2, the later rule of the pair.
        RunFile out = save("tcvat_rule_incomeproject", "'tcvat_rule_incomeproject': [" + String.format(rule, 1, 1, 10) + ","
                + String.format(rule, 2, 2, 10) + "," + String.format(rule, 3, 3, 20) + "]");

        assertEquals(1, out.errors().size());
        assertTrue(out.errors().get(0).contains("JX-2"));
    }

    @Test
    public void outputProjectRulesRepeatOnlyWithTheSameProduct() throws Exception {
        // The third argument is the jzjtcp product id: rules 1 and 3 both have product 5, and rule
        // 2 has product 6.
        String rule = "{'id': %d, 'number': 'XX-%d', 'org': {'id': 10}, 'jzjtcp': {'id': %d}, 'filtercondition': 'a = 1'}";
        RunFile out = save("tcvat_rule_outputproject", "'tcvat_rule_outputproject': [" + String.format(rule, 1, 1, 5) + ","
                + String.format(rule, 2, 2, 6) + "," + String.format(rule, 3, 3, 5) + "]");

        assertEquals(1, out.errors().size());
        assertTrue(out.errors().get(0).contains("XX-3"));
    }

    @Test
    public void outputProjectRulesWithoutAProductRepeatEachOther() throws Exception {
        // Neither rule has a jzjtcp key at all, and the two still clash on the same org and
        // filter.
        String rule = "{'id': %d, 'number': 'XX-%d', 'org': {'id': 10}, 'filtercondition': 'a = 1'}";
        RunFile out = save("tcvat_rule_outputproject", "'tcvat_rule_outputproject': [" + String.format(rule, 1, 1) + "," + String.format(rule, 2, 2) + "]");

        assertEquals(1, out.errors().size());
        assertTrue(out.errors().get(0).contains("XX-2"));
    }

    @Test
    public void aPrepayProjectMayHaveOneRuleWithAtLeastOneEntry() throws Exception {
        // The last %s either appends entries or adds nothing.
        String rule = "{'id': %d, 'number': 'PRE-%d', 'org': {'id': 10}, 'prepayproject': {'id': 9, 'name': 'Building'}%s}";
        String entries = ", 'entryentity': [{'datatype': 'zjqs'}]";

        // Rule 1 has no entries and rule 2 has entries, and both point at prepayproject 9, so two
        // errors come back, in a fixed order.
        List<String> errors = save("tcvat_rule_prepay", "'tcvat_rule_prepay': [" + String.format(rule, 1, 1, "") + ","
                + String.format(rule, 2, 2, entries) + "]").errors();
        assertEquals(2, errors.size());
        // The duplicate-project message comes first and starts with the project's name, Building.
        assertTrue(errors.get(0).startsWith("Building已配置取数规则"));
        assertTrue(errors.get(1).startsWith("请至少配置一条销售额取数规则"));
        // A single prepay rule with one entry passes.
        assertTrue(save("tcvat_rule_prepay", "'tcvat_rule_prepay': [" + String.format(rule, 1, 1, entries) + "]").success());
    }

    @Test
    public void aUnifiedConfigIsCheckedAsTheRuleOfItsGroup() throws Exception {
        // Only the config with id 1 is saved, and the store also holds prepay rule 1 without
        // entries. The single error is the missing-entry message, the one that rule would get.
        RunFile out = save("tcvat_prepay_rule_config", "'tcvat_prepay_rule_config': [{'id': 1, 'group': {'id': 1889922790833095680}}],"
                + " 'tcvat_rule_prepay': [{'id': 1, 'number': 'PRE-1', 'org': {'id': 10}, 'prepayproject': {'id': 9}}]");

        assertEquals(1, out.errors().size());
        assertTrue(out.errors().get(0).startsWith("请至少配置一条销售额取数规则"));
    }

    @Test
    public void otherRulesGoThroughTheGeneralChecks() throws Exception {
        // A deduct rule's entryentity1 row has a table1 but nothing else, and it is refused on row
        // 1.
        RunFile out = save("tcvat_rule_deduct", "'tcvat_rule_deduct': [{'id': 1, 'number': 'DED-1',"
                + " 'entryentity1': [{'table1': {'id': 7}}]}]");

        assertEquals(1, out.errors().size());
        assertTrue(out.errors().get(0).startsWith("DED-1第1行"));
    }
}
