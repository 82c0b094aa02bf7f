/*
 * Runs the account tree plugin over one draft and the accrual plan it points to, then checks the
 * child form opened in the tab. Both tests give the same form params and vary only the template
 * type. The first matches the stored draft, so the plan's dimensions are passed on. The second
 * matches no draft, so the tab opens without them.
 */
package kd.taxc.tcvat.formplugin.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import host.RunFile;

public class AccountTreeFormPluginTest {

    /**
     * Draft 900 points at plan 5. Each name in the plan's comma-separated provisiondimension
     * should come through as a "true" custom parameter of the opened tab.
     */
    private static RunFile tree(String templateType) throws Exception {
        return RunFile.run("{'data': {'tctb_draft_main': [{'id': 900, 'org': {'id': 10}, 'templatetype': 'draft_zzsybnsr',"
                + " 'startdate': '2026-01-01', 'enddate': '2026-01-31', 'accrualplan': 5}],"
                + " 'tctb_provision_plan': [{'id': 5, 'provisiondimension': 'accountorg,businessdimension'}]},"
                + " 'plugin': 'kd.taxc.tcvat.formplugin.account.dimprovision.AccountTreeFormPlugin', 'form': {'entity': 'tcvat_account_tree',"
                + " 'params': {'orgid': '10', 'skssqq': '2026-01-01', 'skssqz': '2026-01-31', 'templatetype': '" + templateType + "'}}}");
    }

    @Test
    public void theTreeOpensTheAccountTabWithTheAccrualPlansDimensions() throws Exception {
        RunFile out = tree("draft_zzsybnsr");

        assertEquals("tcvat_account_tab", out.at("view.forms.0.formId"));
        assertEquals("accountselecttab", out.at("view.forms.0.targetKey"));
        assertEquals("true", out.at("view.forms.0.customParams.accountorg"));
        assertEquals("true", out.at("view.forms.0.customParams.businessdimension"));
        assertEquals("[0]", out.at("view.controls.treeviewap.nodes").toString());
    }

    @Test
    public void withoutADraftTheTabOpensWithoutDimensions() throws Exception {
        RunFile out = tree("draft_zzsxgmnsr");

        assertEquals("tcvat_account_tab", out.at("view.forms.0.formId"));
        assertNull(out.at("view.forms.0.customParams.accountorg"));
    }
}
