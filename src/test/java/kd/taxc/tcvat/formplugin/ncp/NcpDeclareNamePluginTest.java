/*
 * Tests the NcpDeclareNamePlugin bill form as user 1 working in org 30, which the user has no
 * permission for. The org picker and the default org are limited to permitted orgs in taxation
 * system 1. Start and end dates move to the first and last moment of their months, and a date that
 * puts the start after the end is cleared with a message.
 */
package kd.taxc.tcvat.formplugin.ncp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import host.RunFile;

public class NcpDeclareNamePluginTest {

    /** The user may use the tax orgs 10 and 20; 30 is a tax org without permission; 40 has permission but another taxation system. */
    private static final String DATA = "'bos_org': [{'id': 10, 'name': 'A'}, {'id': 20, 'name': 'B'}, {'id': 30, 'name': 'C'}],"
            + " 'host_permission': [{'user': 1, 'org': 10}, {'user': 1, 'org': 20}, {'user': 1, 'org': 40}],"
            + " 'tctb_tax_main': [{'taxorg': {'id': 10}, 'taxationsys': {'id': 1}}, {'taxorg': {'id': 20}, 'taxationsys': {'id': 1}},"
            + " {'taxorg': {'id': 30}, 'taxationsys': {'id': 1}}, {'taxorg': {'id': 40}, 'taxationsys': {'id': 2}}]";

    private static RunFile bill(String values, String events) throws Exception {
        // User 1 and current org 30 are fixed; values fill the form's initial data and events run
        // in order.
        return RunFile.run("{'user': 1, 'org': 30, 'data': {" + DATA + "}, 'plugin': 'kd.taxc.tcvat.formplugin.ncp.NcpDeclareNamePlugin',"
                + " 'form': {'entity': 'tcvat_ncp_declare_name', 'data': {" + values + "}}, 'events': [" + events + "]}");
    }

    @Test
    public void theOrgPickerListsThePermittedTaxOrgsOfTheTaxationSystem() throws Exception {
        RunFile out = bill("", "{'beforeF7Select': 'orgid'}");

        // Org 40 is permitted but in taxation system 2, and org 30 is in system 1 but not
        // permitted, which leaves 10 and 20.
        assertEquals(Collections.singletonList("id in [10, 20]"), out.at("view.f7.orgid.qFilters"));
    }

    @Test
    public void aNewBillKeepsAPermittedOrgReplacesAnotherAndBoundsTheEndDate() throws Exception {
        assertEquals(20L, bill("'orgid': {'id': 20}", "").at("model.orgid.id"));
        // Org 30 is not permitted, so it is replaced by 10, and the end date's minimum follows the
        // start date.
        RunFile out = bill("'orgid': {'id': 30}, 'startdate': '2024-01-01'", "");
        assertEquals(10L, out.at("model.orgid.id"));
        assertEquals("2024-01-01 00:00:00", out.at("view.controls.enddate.minDate"));
    }

    @Test
    public void datesSnapToWholeMonths() throws Exception {
        // 2024-03-15 snaps to 2024-03-01. 2024-02-10 would snap to the end of February, before
        // that start, so it is cleared with a message.
        RunFile out = bill("", "{'propertyChanged': 'startdate', 'value': '2024-03-15'}, {'propertyChanged': 'enddate', 'value': '2024-02-10'}");

        assertEquals("2024-03-01 00:00:00", out.at("model.startdate"));
        assertEquals("2024-03-01 00:00:00", out.at("view.controls.enddate.minDate"));
        assertNull(out.at("model.enddate"));
        List<?> messages = (List<?>) out.at("view.notifications");
        assertEquals("“有效期起”需小于“有效期止”。", ((Map<?, ?>) messages.get(0)).get("message"));

        RunFile leap = bill("", "{'propertyChanged': 'enddate', 'value': '2024-02-10'}");
        // 2024 is a leap year, so the month ends on the 29th at 23:59:59.
        assertEquals("2024-02-29 23:59:59", leap.at("model.enddate"));
    }

    @Test
    public void aStartAfterTheEndIsCleared() throws Exception {
        // A start in May that falls after the February end is cleared and raises exactly one
        // message.
        RunFile out = bill("'startdate': '2024-01-01', 'enddate': '2024-02-29'", "{'propertyChanged': 'startdate', 'value': '2024-05-20'}");

        assertNull(out.at("model.startdate"));
        assertEquals(1, ((List<?>) out.at("view.notifications")).size());
    }
}
