/*
 * Drives DiffRulePlugin through RunFile with JSON scenarios built from string fragments, then
 * checks the resulting model, view and params. newRule opens an empty form created for an org,
 * storedRule opens saved record 1 of org 20, and change builds one propertyChanged event. Events
 * are comma-joined into the scenario's events array and replayed in order, so later events see the
 * state left by earlier ones. ORGS is also imported by InputRulePluginTest, so editing its
 * tax-main rows changes what both classes test.
 */
package kd.taxc.tcvat.formplugin.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import host.RunFile;

public class DiffRulePluginTest {

    /** Org 10 is a small-scale (xgmnsr) VAT payer, org 20 a general one (ybnsr). */
    static final String ORGS = "'bos_org': [{'id': 10, 'name': 'Org A'}, {'id': 20, 'name': 'Org B'}],"
            + " 'tctb_tax_main': [{'id': 500, 'taxorg': {'id': 10}, 'taxationsys': {'id': 1}, 'enable': '1', 'status': 'C',"
            + " 'categoryentryentity': [{'taxtype': 'qysds', 'taxpayertype': 'ybnsr'}, {'taxtype': 'zzs', 'taxpayertype': 'xgmnsr'}]},"
            + " {'id': 501, 'taxorg': {'id': 20}, 'taxationsys': {'id': 1}, 'enable': '1', 'status': 'C',"
            + " 'categoryentryentity': [{'taxtype': 'zzs', 'taxpayertype': 'ybnsr'}]}]";
    /**
     * Three datasource rules told apart only by billno suffix. The picker test expects type 005 to
     * select ids 71 and 72 and the plain table picker to select 71 alone, so renumbering these ids
     * changes those expected filters.
     */
    private static final String PKRULES = ", 'tctb_datasource_pkrules': [{'id': 71, 'basedataid': {'billno': 'RULE-VAT-DIFF-0000'}},"
            + " {'id': 72, 'basedataid': {'billno': 'RULE-VAT-DIFF-0005'}}, {'id': 73, 'basedataid': {'billno': 'RULE-VAT-DIFF-0001'}}]";
    /**
     * Diff-type references passed as property values or stored fields; only their number appears
     * in assertions, and TYPE_008 is the type the deduction-type test switches to.
     */
    private static final String TYPE_001 = "{'id': 859352590188589056, 'number': 'VAT_CEKCLX_001'}";
    private static final String TYPE_005 = "{'id': 859352590188589060, 'number': 'VAT_CEKCLX_005'}";
    private static final String TYPE_008 = "{'id': 859352590188589063, 'number': 'VAT_CEKCLX_008'}";
    /**
     * Puts one row in each of the three entry grids, so a test can tell a cleared grid (empty
     * list) from an untouched one (one row).
     */
    private static final String ENTRIES = "'entryentity': [{'datatype': 'zjqs'}], 'entryentity1': [{'datatype1': 'zjqs'}],"
            + " 'entryentity11': [{'datatype11': 'zjqs'}]";

    /**
     * Sets createorg and orgid both to org and loads both orgs plus the datasource rules. events
     * is spliced raw into the array, so an empty string replays nothing and several events must be
     * comma-separated JSON objects.
     */
    private static RunFile newRule(long org, String events) throws Exception {
        return RunFile.run("{'data': {" + ORGS + PKRULES + "}, 'plugin': 'kd.taxc.tcvat.formplugin.rules.DiffRulePlugin',"
                + " 'form': {'entity': 'tcvat_rule_diff', 'params': {'createorg': " + org + ", 'orgid': " + org + "}},"
                + " 'events': [" + events + "]}");
    }

    /** A stored general-taxpayer rule of org 20; fields adds or replaces its fields. */
    private static RunFile storedRule(String fields, String events) throws Exception {
        // Unlike newRule, no datasource rules are loaded, and the form opens record 1 by id
        // instead of with create params; the stored defaults are jzjt '0' and qzkce false.
        return RunFile.run("{'data': {" + ORGS + ", 'tcvat_rule_diff': [{'id': 1, 'number': 'DIFF-1', 'org': {'id': 20},"
                + " 'taxpayertype': 'ybnsr', 'jzjt': '0', 'qzkce': false, " + ENTRIES + ", " + fields + "}]},"
                + " 'plugin': 'kd.taxc.tcvat.formplugin.rules.DiffRulePlugin', 'form': {'entity': 'tcvat_rule_diff', 'id': 1},"
                + " 'events': [" + events + "]}");
    }

    /**
     * value is inserted unquoted, so strings must carry their own quotes (as in "'1'"), while
     * numbers, booleans and object literals such as TYPE_005 go in bare.
     */
    private static String change(String field, String value) {
        return "{'propertyChanged': '" + field + "', 'value': " + value + "}";
    }

    @Test
    public void aNewRuleTakesTheCreatingOrgAndItsTaxpayerType() throws Exception {
        // Org 10's tax main lists zzs as xgmnsr, so the new rule takes that type and jzjt stays
        // hidden; org 20, whose zzs row is ybnsr, shows jzjt.
        RunFile out = newRule(10, "");

        assertEquals(10L, out.at("model.org.id"));
        assertEquals("xgmnsr", out.at("model.taxpayertype"));
        assertEquals("private", out.at("model.ruletype"));
        assertEquals(false, out.at("view.visible.jzjt"));
        assertEquals(Collections.emptyMap(), out.at("params"));
        assertEquals(true, newRule(20, "").at("view.visible.jzjt"));
    }

    @Test
    public void theDiffTypePickerFollowsTheTaxpayerType() throws Exception {
        String event = "{'beforeF7Select': 'difftype'}";

        // For org 10 the filter is a whitelist of four types; for org 20 it only excludes 009.
        assertEquals("number in ['VAT_CEKCLX_005', 'VAT_CEKCLX_006', 'VAT_CEKCLX_008', 'VAT_CEKCLX_009']", newRule(10, event).at("view.f7.difftype.filter"));
        assertEquals("number != 'VAT_CEKCLX_009'", newRule(20, event).at("view.f7.difftype.filter"));
    }

    @Test
    public void theSourceTablePickerShowsTheDiffTypesRulesOfTheOrg() throws Exception {
        // The difftype change must come before the F7 event because the table1 filter depends on
        // the chosen type: with 005 it matches rules 71 and 72 and scopes the picker to org 10,
        // while the table picker on a fresh form matches only 71.
        RunFile out = newRule(10, change("difftype", TYPE_005) + ", {'beforeF7Select': 'table1'}");

        assertEquals("id in [71, 72]", out.at("view.f7.table1.filter"));
        assertEquals(10L, out.at("view.f7.table1.useOrgId"));
        assertEquals("id in [71]", newRule(10, "{'beforeF7Select': 'table'}").at("view.f7.table.filter"));
    }

    @Test
    public void changingTheOrgResetsTheDiffTypeAndJzjt() throws Exception {
        // The stored record is org 20 with jzjt '1'; switching to org 10 re-derives xgmnsr, clears
        // difftype, resets jzjt to '0' and hides it.
        RunFile out = storedRule("'difftype': " + TYPE_001 + ", 'jzjt': '1'", change("org", "10"));

        assertEquals("xgmnsr", out.at("model.taxpayertype"));
        assertNull(out.at("model.difftype"));
        assertEquals("0", out.at("model.jzjt"));
        assertEquals(false, out.at("view.visible.jzjt"));
    }

    @Test
    public void theDeductProjectShowsItsPanelsAndClearsTheEntries() throws Exception {
        // Moving from bqfse to bqsjkce shows advconap1 and advconap11, hides advconap and empties
        // all three grids that ENTRIES filled; fseandkce instead shows advconap and hides
        // advconap11.
        RunFile out = storedRule("'deductproject': 'bqfse'", change("deductproject", "'bqsjkce'"));

        assertEquals(true, out.at("view.visible.advconap1"));
        assertEquals(true, out.at("view.visible.advconap11"));
        assertEquals(false, out.at("view.visible.advconap"));
        for (String entry : Arrays.asList("entryentity", "entryentity1", "entryentity11")) {
            assertEquals(Collections.emptyList(), out.at("model." + entry));
        }
        RunFile both = storedRule("'deductproject': 'bqfse'", change("deductproject", "'fseandkce'"));
        assertEquals(false, both.at("view.visible.advconap11"));
        assertEquals(true, both.at("view.visible.advconap"));
    }

    @Test
    public void theExemptDiffTypeRequiresADeductionTypeAndOffersBothProjects() throws Exception {
        // Switching from 001 to 008 makes deductiontype mandatory, adds fseandkce to the project
        // choices, clears entryentity and entryentity1 and resets qzkce, but leaves
        // entryentity11's single row.
        RunFile out = storedRule("'difftype': " + TYPE_001 + ", 'qzkce': true", change("difftype", TYPE_008));

        assertEquals(true, out.at("view.controls.deductiontype.mustInput"));
        assertEquals(Arrays.asList("bqfse", "bqsjkce", "fseandkce"), out.at("view.controls.deductproject.comboItems"));
        assertEquals(Collections.emptyList(), out.at("model.entryentity"));
        assertEquals(Collections.emptyList(), out.at("model.entryentity1"));
        assertEquals(false, out.at("model.qzkce"));
        assertEquals(1, ((List<?>) out.at("model.entryentity11")).size());

        // The reverse switch drops the requirement and the third choice; a stored 008 record
        // opened with no events is already mandatory, so the rule also applies on load.
        RunFile back = storedRule("'difftype': " + TYPE_008, change("difftype", TYPE_001));
        assertEquals(false, back.at("view.controls.deductiontype.mustInput"));
        assertEquals(Arrays.asList("bqfse", "bqsjkce"), back.at("view.controls.deductproject.comboItems"));
        assertEquals(false, back.at("view.visible.advconap"));
        assertEquals(true, storedRule("'difftype': " + TYPE_008, "").at("view.controls.deductiontype.mustInput"));
    }

    @Test
    public void theSwitchesClearAndHideTheirEntries() throws Exception {
        // Setting jzjt to '1' clears qzkce and empties entryentity1.
        RunFile jzjt = storedRule("'qzkce': true", change("jzjt", "'1'"));
        assertEquals(false, jzjt.at("model.qzkce"));
        assertEquals(Collections.emptyList(), jzjt.at("model.entryentity1"));

        // qzkce and minswitch behave the same way: switching either one on empties and hides
        // entryentity1.
        for (String field : Arrays.asList("qzkce", "minswitch")) {
            RunFile on = storedRule("'" + field + "': false", change(field, "true"));
            assertEquals(Collections.emptyList(), on.at("model.entryentity1"));
            assertEquals(false, on.at("view.visible.entryentity1"));
        }
        // equalsjkce governs entryentity11: turning it on empties and hides the grid, turning it
        // off shows it and keeps its one stored row.
        RunFile equal = storedRule("'equalsjkce': false", change("equalsjkce", "true"));
        assertEquals(Collections.emptyList(), equal.at("model.entryentity11"));
        assertEquals(false, equal.at("view.visible.entryentity11"));
        RunFile off = storedRule("'equalsjkce': true", change("equalsjkce", "false"));
        assertEquals(1, ((List<?>) off.at("model.entryentity11")).size());
        assertEquals(true, off.at("view.visible.entryentity11"));
    }

}
