/*
 * Runs RuleCollectTreeListPlugin over an inline data set and checks the group tree, the list
 * columns and rows, and each list operation. The data holds two groups under parent 9, tax main
 * records for orgs 10 and 20, six rules and one share plan. list builds the whole run text for
 * every test, as user 1 in org 30 with params parent 9 and org 10. Tests vary only the extra data,
 * the list filters and the events, then read back notices, opened forms, rows and shown records.
 */
package kd.taxc.tcvat.formplugin.rule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import host.RunFile;

public class RuleCollectTreeListPluginTest {

    /**
     * Ids of the two groups under parent 9; the tree is expected to list INCOME before DIFF.
     */
    private static final String DIFF = "1870264280101051392";
    private static final String INCOME = "1870263476069751808";

    /** Rules 1 (public, org 10), 2 (public, org 20), 3 (private, org 10), 4 (public, org 10, xgmnsr), 5 (public bqsjkce), 6 (org 40, no tax main). */
    private static final String DATA = "'tcvat_rule_group': [{'id': " + DIFF + ", 'name': 'Diff', 'parent': {'id': 9}, 'createtime': '2024-01-02'},"
            + " {'id': " + INCOME + ", 'name': 'Income', 'parent': {'id': 9}, 'createtime': '2024-01-01'},"
            + " {'id': 77, 'name': 'Other', 'parent': {'id': 8}}],"
            + " 'tctb_tax_main': [{'id': 500, 'taxorg': {'id': 10}, 'enable': '1', 'status': 'C'}, {'id': 501, 'taxorg': {'id': 20}, 'enable': '0', 'status': 'C'}],"
            + " 'tcvat_sbx_rule_config': [" + rule(1, 10, "public", "ybnsr", "bqfse") + "," + rule(2, 20, "public", "ybnsr", "bqfse") + ","
            + rule(3, 10, "private", "ybnsr", "bqfse") + "," + rule(4, 10, "public", "xgmnsr", "bqfse") + "," + rule(5, 10, "public", "ybnsr", "bqsjkce") + ","
            + rule(6, 40, "public", "ybnsr", "bqfse") + "]," + " 'tcvat_all_rule_config': [" + rule(1, 10, "public", "ybnsr", "bqfse") + "," + rule(2, 20, "public", "ybnsr", "bqfse") + ","
            + rule(3, 10, "private", "ybnsr", "bqfse") + "," + rule(4, 10, "public", "xgmnsr", "bqfse") + "," + rule(5, 10, "public", "ybnsr", "bqsjkce") + "],"
            + " 'tcvat_sbx_shareplan': [{'id': 50, 'number': 'PLAN-1', 'ruleentity': [{'rule': {'id': 4}}]}]";

    /**
     * Every rule built here sits in group DIFF, which is why clicking INCOME later shows no rows;
     * rule 6 is placed only in tcvat_sbx_rule_config, not tcvat_all_rule_config.
     */
    private static String rule(long id, long org, String ruleType, String taxpayerType, String deductProject) {
        return "{'id': " + id + ", 'number': 'R-" + id + "', 'group': {'id': " + DIFF + "}, 'org': {'id': " + org + "}, 'ruletype': '" + ruleType
                + "', 'taxpayertype': '" + taxpayerType + "', 'deductproject': '" + deductProject + "'}";
    }

    private static RunFile list(String extraData, String filters, String events) throws Exception {
        // The show key makes the run report tcvat_sbx_shareplan records after the events, which
        // tests then read through shown.
        return RunFile.run("{'user': 1, 'org': 30, 'data': {" + DATA + extraData + "}, 'plugin': 'kd.taxc.tcvat.formplugin.rule.RuleCollectTreeListPlugin',"
                + " 'form': {'entity': 'tcvat_sbx_rule_config', 'params': {'parent': 9, 'orgid': 10}, 'filters': {" + filters + "}},"
                + " 'events': [" + events + "], 'show': ['tcvat_sbx_shareplan']}");
    }

    private static Map<?, ?> onlyNotification(RunFile out) {
        List<?> notifications = (List<?>) out.at("view.notifications");
        // Fails the test unless exactly one notice was raised, then returns that notice.
        assertEquals(1, notifications.size());
        return (Map<?, ?>) notifications.get(0);
    }

    private static Map<?, ?> onlyForm(RunFile out) {
        List<?> forms = (List<?>) out.at("view.forms");
        assertEquals(1, forms.size());
        return (Map<?, ?>) forms.get(0);
    }

    @Test
    public void theListOpensOnTheGroupTreeOfItsParent() throws Exception {
        RunFile out = list("", "", "{'beforeF7Select': 'createorg'}");

        // The tree button panel is hidden, and the tree lists the two groups of parent 9 with the
        // earlier createtime first; group 77, under parent 8, is left out. All six rules are
        // listed before any node is chosen.
        assertEquals(false, out.at("view.visible.flexpanel_treebtn"));
        assertEquals("全部", out.at("list.tree.root"));
        assertEquals(Arrays.asList(INCOME, DIFF), out.at("list.tree.nodes"));
        assertEquals(6, ((List<?>) out.at("list.rows")).size());
        assertEquals(Collections.singletonList("parent = 9"), out.at("list.tree.filters"));
        assertEquals(Collections.singletonList("group.parent = 9"), out.at("list.filters"));
        assertEquals(Arrays.asList(10L), ((Map<?, ?>) out.at("list.filterDefaults")).get("org.name"));
        // The createorg picker is limited to org 10, taken from the orgid param.
        assertEquals(Collections.singletonList("id in [10]"), out.at("view.f7.createorg"));
        assertEquals(7, ((List<?>) out.at("list.columns")).size());
    }

    @Test
    public void aGroupNodeAddsItsRuleTypeColumns() throws Exception {
        List<?> columns = (List<?>) list("", "", "{'treeNodeClick': '" + DIFF + "'}").at("list.columns");

        // Choosing a group node adds two type columns after the first six and then issystem,
        // taking the seven columns to nine.
        assertEquals(9, columns.size());
        assertTrue(Arrays.asList("difftype.value", "deductproject").containsAll(columns.subList(6, 8)));
        assertEquals("issystem", columns.get(8));
    }

    @Test
    public void rulesOfSeveralOrgsPrivateRulesSeveralTaxpayerTypesAndActualDeductionRulesGetNoSharePlan() throws Exception {
        // Each case pairs two rule ids with an assertion label and a notice fragment. The pairs
        // are refused because orgs 10 and 20 differ, rule 3 is private, rule 4 has another
        // taxpayer type, or rule 5 deducts bqsjkce.
        String[][] cases = {{"1, 2", "AbstractRuleCollectTreeListPlugin_1", "请选择同一创建组织"}, {"1, 3", "_2", "自用规则不能指定共享方案"},
                {"1, 4", "_6", "请选择纳税人类型一致"}, {"1, 5", "_7", "暂不支持指定共享方案"}};
        for (String[] c : cases) {
            RunFile out = list("", "", "{'selectRows': [" + c[0] + "]}, {'operation': 'allocationshareplan'}");
            assertTrue(c[1], ((String) onlyNotification(out).get("message")).contains(c[2]));
            // A refused selection opens no share plan dialog.
            assertEquals(Collections.emptyList(), out.at("view.forms"));
        }
    }

    @Test
    public void rulesAreAssignedToTheChosenSharePlans() throws Exception {
        // Rule 1 is selected, and plan 50 comes back from the dialog.
        RunFile out = list("", "", "{'selectRows': [1]}, {'operation': 'allocationshareplan'},"
                + " {'closedCallBack': 'allocationshareplan', 'returnData': {'selectedRows': [50]}}");

        Map<?, ?> form = onlyForm(out);
        assertEquals("tcvat_sbx_shareplan", form.get("formId"));
        assertEquals("allocationshareplan", form.get("closeCallBack"));
        assertEquals(Collections.singletonList(1L), ((Map<?, ?>) form.get("customParams")).get("ruleidarray"));
        // The plan picker is narrowed to rule 1's taxpayer type and creating org.
        assertEquals("taxpayertype = 'ybnsr'", form.get("filter"));
        assertEquals(Collections.singletonList("createorg = 10"), form.get("qFilters"));
        assertEquals("success", onlyNotification(out).get("type"));
        List<?> rows = (List<?>) out.shown("tcvat_sbx_shareplan").get(0).get("ruleentity");
        // Plan 50 already held rule 4, so rule 1 is appended as its second row.
        assertEquals(2, rows.size());
        assertEquals(1L, ((Map<?, ?>) rows.get(1)).get("rule"));
    }

    @Test
    public void aNewRuleNeedsAGroupNodeAndOpensItsFormForTheCreatingOrg() throws Exception {
        // From the root node a new rule is refused and its operation is cancelled.
        RunFile root = list("", "", "{'operation': 'private'}");
        assertTrue(((String) onlyNotification(root).get("message")).startsWith("请先选择规则分组子节点"));
        assertEquals(Collections.singletonList("private"), root.at("view.cancelled"));

        // With group DIFF chosen and the list filtered to org 10, the public operation opens a new
        // rule form in a main tab, carrying the group, the type and org 10 as creating org.
        Map<?, ?> form = onlyForm(list("", "'org.id': [10]", "{'treeNodeClick': '" + DIFF + "'}, {'operation': 'public'}"));
        assertEquals("tcvat_rule_diff", form.get("formId"));
        assertEquals("ADDNEW", form.get("status"));
        assertEquals("MainNewTabPage", form.get("showType"));
        Map<?, ?> params = (Map<?, ?>) form.get("customParams");
        assertEquals(DIFF, params.get("groupId"));
        assertEquals("public", params.get("ruletype"));
        assertEquals(10L, params.get("createorg"));
    }

    @Test
    public void withoutATaxMainOrgTheCreatingOrgComesFromTheUsersPermittedOrgs() throws Exception {
        String event = "{'treeNodeClick': '" + DIFF + "'}, {'operation': 'private'}";
        String permitted = ", 'host_permission': [{'user': 1, 'org': 20}, {'user': 1, 'org': 10}, {'user': 2, 'org': 30}]";

        // User 1 may use orgs 20 and 10, and 10 is chosen; of the two, only org 10 has a tax main
        // with enable '1'. User 2's row plays no part. With no permission rows the creating org is
        // 0.
        assertEquals(10L, ((Map<?, ?>) onlyForm(list(permitted, "", event)).get("customParams")).get("createorg"));
        assertEquals(0L, ((Map<?, ?>) onlyForm(list("", "", event)).get("customParams")).get("createorg"));
    }

    @Test
    public void exactlyOneRuleIsCopied() throws Exception {
        // Selecting two rules gives the no-batch-copy notice.
        RunFile many = list("", "", "{'selectRows': [1, 2]}, {'operation': 'copy'}");
        assertTrue(((String) onlyNotification(many).get("message")).startsWith("不支持批量复制"));

        // Copying rule 3 opens its form with iscopy, its private type and its org 10.
        Map<?, ?> form = onlyForm(list("", "", "{'selectRows': [3]}, {'operation': 'copy'}"));
        assertEquals("tcvat_rule_diff", form.get("formId"));
        assertEquals(3L, form.get("pkId"));
        Map<?, ?> params = (Map<?, ?>) form.get("customParams");
        assertEquals(true, params.get("iscopy"));
        assertEquals("private", params.get("ruletype"));
        assertEquals(10L, params.get("createorg"));
        // Rule 6 belongs to org 40, which has no tax main, so its copy gets no creating org.
        assertNull(((Map<?, ?>) onlyForm(list("", "", "{'selectRows': [6]}, {'operation': 'copy'}")).get("customParams")).get("createorg"));
    }

    @Test
    public void aDownloadCopiesTheChosenRulesIntoTheFilteredOrgAndType() throws Exception {
        // With the list filtered to org 20 and the private type, rules 1 and 5 are downloaded and
        // named in the notice. The two rows then listed are new, as neither id 1 nor id 5 is among
        // them.
        RunFile out = list("", "'org.id': [20], 'ruletype': ['private']", "{'closedCallBack': 'downloadrule', 'returnData': {'selectedRows': [1, 5]}}");

        assertEquals("2 rule(s) downloaded: R-1, R-5", onlyNotification(out).get("message"));
        List<?> rows = (List<?>) out.at("list.rows");
        assertEquals(2, rows.size());
        assertTrue(!rows.contains(1L) && !rows.contains(5L));
        // With no org or type filter, a download raises no notice.
        assertEquals(Collections.emptyList(), list("", "", "{'closedCallBack': 'downloadrule', 'returnData': {'selectedRows': [5]}}").at("view.notifications"));
    }

    @Test
    public void aGroupNodeNarrowsTheListToItsRules() throws Exception {
        // Group INCOME holds no rules, while DIFF holds all six.
        assertEquals(Collections.emptyList(), list("", "", "{'treeNodeClick': '" + INCOME + "'}").at("list.rows"));
        assertEquals(6, ((List<?>) list("", "", "{'treeNodeClick': '" + DIFF + "'}").at("list.rows")).size());
    }

    @Test
    public void aRuleLinkOpensItsFormForEditingOnlyWithThePermission() throws Exception {
        // Without a permission row, the link opens the rule in view status.
        Map<?, ?> view = onlyForm(list("", "", "{'billListHyperLinkClick': 1}"));
        assertEquals("tcvat_rule_diff", view.get("formId"));
        assertEquals(1L, view.get("pkId"));
        assertEquals("VIEW", view.get("status"));
        assertEquals(DIFF, ((Map<?, ?>) view.get("customParams")).get("groupId"));

        // A permission row for user 1 on this entity makes the same link open the rule in edit
        // status.
        String permission = ", 'host_permission': [{'user': 1, 'app': 'tcvat', 'entity': 'tcvat_sbx_rule_config', 'permitem': '4715a0df000000ac'}]";
        assertEquals("EDIT", onlyForm(list(permission, "", "{'billListHyperLinkClick': 1}")).get("status"));
    }
}
