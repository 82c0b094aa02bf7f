/*
 * Opens InputRulePlugin forms for orgs 10, 20 and 30 against the shared ORGS tax data and checks
 * whether each org is accepted. Only org 20 has a zzs row typed ybnsr; org 10's zzs row is xgmnsr
 * and org 30 has no tax main. assertRefused expects exactly one error notification starting with
 * the fixed message and an emptied org field.
 */
package kd.taxc.tcvat.formplugin.rules;

import static kd.taxc.tcvat.formplugin.rules.DiffRulePluginTest.ORGS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import host.RunFile;

public class InputRulePluginTest {

    /**
     * Adds a bos_org list that includes org 30, which has no tctb_tax_main row, so refusal is also
     * covered for an org with no tax data at all.
     */
    private static RunFile newRule(long org, String events) throws Exception {
        return RunFile.run("{'data': {" + ORGS + ", 'bos_org': [{'id': 10}, {'id': 20}, {'id': 30}]},"
                + " 'plugin': 'kd.taxc.tcvat.formplugin.rules.InputRulePlugin',"
                + " 'form': {'entity': 'tcvat_rule_input', 'params': {'createorg': " + org + "}}, 'events': [" + events + "]}");
    }

    private static void assertRefused(RunFile out) {
        List<?> notifications = (List<?>) out.at("view.notifications");
        assertEquals(1, notifications.size());
        assertEquals("error", ((Map<?, ?>) notifications.get(0)).get("type"));
        assertTrue(((String) ((Map<?, ?>) notifications.get(0)).get("message")).startsWith("当前税务组织非一般纳税人"));
        assertNull(out.at("model.org"));
    }

    @Test
    public void anOrgWithoutGeneralTaxpayerVatDataIsRefusedAndCleared() throws Exception {
        assertRefused(newRule(10, ""));
        assertRefused(newRule(30, ""));
    }

    @Test
    public void aGeneralTaxpayerOrgIsKept() throws Exception {
        RunFile out = newRule(20, "");

        assertEquals(Collections.emptyList(), out.at("view.notifications"));
        assertEquals(20L, out.at("model.org.id"));
    }

    @Test
    public void changingTheOrgRunsTheSameCheck() throws Exception {
        // Starting from the accepted org 20, changing to org 10 triggers the same refusal and
        // clears the field.
        assertRefused(newRule(20, "{'propertyChanged': 'org', 'value': 10}"));
    }
}
