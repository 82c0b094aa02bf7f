/*
 * Tests YbhzHistoryPolicyPlugin for org 10 and period 2026-01 against seeded data: a summary group
 * of orgs 10 and 11 with summaryorgtype 1 and summaryway 2, plus two income rules of member 11, of
 * which only rule 31 is enabled. Each test also passes in its own confirmation rows. One case
 * seeds a January confirmation and expects its values on the form. The other seeds only a February
 * one and expects an initial policy built from the group and the enabled rule.
 */
package kd.taxc.tcvat.formplugin.declareQuery;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import host.RunFile;

public class YbhzHistoryPolicyPluginTest {

    /**
     * The tcvat_ybhz_policy_confirm rows arrive as raw text spliced into the data array, so each
     * caller decides whether a confirmation matches the 2026-01 period in params.
     */
    private static RunFile policy(String confirms) throws Exception {
        return RunFile.run("{'data': {'bos_org': [{'id': 10}, {'id': 11}],"
                + " 'tctb_org_group_latest': [{'id': 300, 'org': 10, 'taxtype': 'zzs', 'summaryorgtype': '1', 'summaryway': '2',"
                + " 'orgrow': [{'orgid': 10}, {'orgid': 11}]}],"
                + " 'tcvat_rule_income': [{'id': 31, 'name': 'Software', 'org': {'id': 11}, 'enable': '1', 'taxpayertype': 'ybnsr',"
                + " 'rulepurpose': 'nssb', 'jzjt': '1', 'taxrate': 0.13}, {'id': 32, 'org': {'id': 11}, 'enable': '0', 'taxpayertype': 'ybnsr'}],"
                + " 'tcvat_ybhz_policy_confirm': [" + confirms + "]},"
                + " 'plugin': 'kd.taxc.tcvat.formplugin.declareQuery.ybhz.YbhzHistoryPolicyPlugin', 'form': {'entity': 'tcvat_ybhz_history_policy',"
                + " 'params': {'orgid': '10', 'taxperiod': '2026-01', 'show_adddeduction': 'true', 'show_diffdeduction': 'true'}}}");
    }

    @Test
    public void aSavedConfirmationOfTheMonthIsShown() throws Exception {
        RunFile out = policy("{'id': 80, 'orgid': 10, 'startdate': '2026-01-01', 'enddate': '2026-01-31', 'draftpurpose': 'nssb',"
                + " 'hzqylx': '2', 'hzfs': '1', 'entryentity': [{'suborg': {'id': 11}, 'servicedesc': 'Saved', 'belongsorg': {'id': 10}}]}");

        assertEquals(Arrays.asList("汇总申报", "2", "1"), Arrays.asList(out.at("model.declareType"), out.at("model.hzqylx"), out.at("model.hzfs")));
        assertEquals(Arrays.asList("Saved", 11L, 10L), Arrays.asList(out.at("model.entryentity.0.servicedesc"),
                out.at("model.entryentity.0.suborg.id"), out.at("model.entryentity.0.belongsorg.id")));
        // Both show_adddeduction and show_diffdeduction are 'true' in params, and the label names
        // both deductions.
        assertEquals("适用：加计抵减进项税，差额扣除。", out.at("view.controls.labelaprule.text"));
    }

    @Test
    public void withoutOneTheInitialPolicyComesFromTheSummaryPlanAndTheMembersRules() throws Exception {
        // The seeded confirmation covers February, outside the 2026-01 period, so its hzqylx '9'
        // must not appear.
        RunFile out = policy("{'id': 81, 'orgid': 10, 'startdate': '2026-02-01', 'enddate': '2026-02-28', 'draftpurpose': 'nssb', 'hzqylx': '9'}");

        // hzqylx "1" and hzfs "2" match the group's summaryorgtype '1' and summaryway '2'.
        assertEquals(Arrays.asList("1", "2", 10L), Arrays.asList(out.at("model.hzqylx"), out.at("model.hzfs"), out.at("model.orgid")));
        // Only enabled rule 31 yields an entry; disabled rule 32 is skipped.
        assertEquals(1, ((List<?>) out.at("model.entryentity")).size());
        // servicedesc is the rule name Software, jzjt comes from the rule, suborg is the rule's
        // org 11 and belongsorg is the summary org 10.
        assertEquals(Arrays.asList("Software", 11L, "1", 11L), Arrays.asList(out.at("model.entryentity.0.servicedesc"),
                out.at("model.entryentity.0.suborg.id"), out.at("model.entryentity.0.jzjt"), out.at("model.entryentity.0.belongsorg.id")));
    }
}
