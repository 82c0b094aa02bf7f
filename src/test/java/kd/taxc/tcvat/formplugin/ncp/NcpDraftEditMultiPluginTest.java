/*
 * Tests the agricultural product draft editor, NcpDraftEditMultiPlugin, against seven orgs whose
 * tax main data each trip a different gate. On opening, and when the org, period or product
 * changes, the plugin checks the org and picks a whole-month period. It then picks a product from
 * the org's rules, stores the choice in the page cache and opens an inner page whose billno and
 * uniKey identify the draft. A failing check clears the field or restores the previous org,
 * reports a message, and leaves the inner page unopened.
 */
package kd.taxc.tcvat.formplugin.ncp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import host.RunFile;

public class NcpDraftEditMultiPluginTest {

    /** Org 10 monthly with products 71 and 72; 20 not audited; 30 small-scale; 40 no farm deduction; 50 import mode; 60 quarterly without rule; 70 without tax main data. */
    private static final String DATA = "'bos_org': [" + org(10) + "," + org(20) + "," + org(30) + "," + org(40) + "," + org(50) + "," + org(60) + "," + org(70) + "],"
            + " 'tctb_tax_main': [" + main(10, "C", "ybnsr", "aysb", "hdkc") + "," + main(20, "A", "ybnsr", "aysb", "hdkc") + ","
            + main(30, "C", "xgmnsr", "aysb", "hdkc") + "," + main(40, "C", "ybnsr", "aysb", "none") + "," + main(50, "C", "ybnsr", "aysb", "hdkc") + ","
            + main(60, "C", "ybnsr", "ajsb", "hdkc") + "],"
            + " 'bdtaxr_app_param': [{'app': 'tcvat', 'key': 'ncpjzjtsbbyr', 'org': 50, 'value': true}],"
            + " 'tcvat_hyncp_name': [{'id': 71, 'name': 'Milk'}, {'id': 72, 'name': 'Tea'}],"
            + " 'tcvat_ncp_rule': [{'id': 61, 'org': {'id': 10}, 'enable': '1', 'rulepurpose': 'nssb', 'hyncp': {'id': 71}},"
            + " {'id': 62, 'org': {'id': 10}, 'enable': '1', 'rulepurpose': 'nssb', 'hyncp': {'id': 72}},"
            + " {'id': 63, 'org': {'id': 10}, 'enable': '1', 'rulepurpose': 'nssb', 'hyncp': {'id': 71}},"
            + " {'id': 64, 'org': {'id': 50}, 'enable': '1', 'rulepurpose': 'nssb', 'hyncp': {'id': 71}}],"
            + " 'tpo_declare_main_tsd': [{'id': 900, 'org': {'id': 10}, 'skssqq': '2024-03-01', 'skssqz': '2024-03-31', 'billno': 'SBB-0315',"
            + " 'templatetype': {'id': 'ncpdg', 'number': 'ncpdg'}, 'draftpurpose': 'nssb', 'hyncpmcid': {'id': 72}}]";

    private static String org(long id) {
        return "{'id': " + id + ", 'name': 'Org " + id + "'}";
    }

    /**
     * Builds a tax main row with one zzs category entry; status 'A' marks an org as not audited.
     */
    private static String main(long org, String status, String taxpayerType, String deadline, String farm) {
        return "{'taxorg': {'id': " + org + "}, 'enable': '1', 'status': '" + status + "', 'categoryentryentity': [{'taxtype': 'zzs', 'taxpayertype': '"
                + taxpayerType + "', 'deadline': '" + deadline + "', 'farmdeducttype': '" + farm + "'}]}";
    }

    /**
     * Opens the draft form as user 1 in the given org, with page params and events spliced in, and
     * asks for the tpo_declare_main_tsd records to be shown.
     */
    private static RunFile edit(long org, String params, String events) throws Exception {
        return RunFile.run("{'user': 1, 'org': " + org + ", 'data': {" + DATA + "}, 'plugin': 'kd.taxc.tcvat.formplugin.ncp.NcpDraftEditMultiPlugin',"
                + " 'form': {'entity': 'tcvat_ncp_draft', 'app': 'tcvat', 'params': {" + params + "}, 'data': {'draftpurpose': 'nssb'}},"
                + " 'events': [" + events + "], 'show': ['tpo_declare_main_tsd']}");
    }

    private static List<?> messages(RunFile out) {
        return (List<?>) out.at("view.notifications");
    }

    /**
     * Asserts that there is exactly one notification, so any extra message fails the test.
     */
    private static String onlyMessage(RunFile out) {
        assertEquals(1, messages(out).size());
        return (String) ((Map<?, ?>) messages(out).get(0)).get("message");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> lastInnerPage(RunFile out) {
        List<Map<String, Object>> forms = (List<Map<String, Object>>) out.at("view.forms");
        return (Map<String, Object>) forms.get(forms.size() - 1).get("customParams");
    }

    @Test
    public void opensTheDraftOfThePreviousMonthWithTheFirstRuleProduct() throws Exception {
        RunFile out = edit(10, "", "");

        // With no params the period defaults to the whole previous month, computed from today so
        // the test holds on any date.
        LocalDate start = LocalDate.now().minusMonths(1).withDayOfMonth(1);
        LocalDate end = start.plusMonths(1).minusDays(1);
        assertEquals(start + " 00:00:00", out.at("model.skssqq"));
        assertEquals(end + " 00:00:00", out.at("model.skssqz"));
        assertEquals(71L, out.at("model.hyncpmcid.id"));
        assertEquals(end.toString(), out.at("view.pageCache.skssqz"));
        Map<String, Object> inner = lastInnerPage(out);
        assertEquals(out.at("model.billno"), inner.get("billno"));
        // uniKey joins org, start, end, product, purpose and template type with underscores, for
        // example 10_2024-03-01_2024-03-31_71_nssb_ncpdg.
        assertEquals("10_" + start + "_" + end + "_71_nssb_ncpdg", inner.get("uniKey"));
        // A second draft record is present beside the seeded 900.
        assertEquals(2, out.shown("tpo_declare_main_tsd").size());
    }

    @Test
    public void theProductPickerListsTheOrgRuleProductsOnceAndIsRefusedWithoutAnOrg() throws Exception {
        // Two picker events still give one filter, and product 71, used by rules 61 and 63,
        // appears once.
        RunFile out = edit(10, "", "{'beforeF7Select': 'hyncpmcid'}, {'beforeF7Select': 'hyncpmcid'}");
        assertEquals(Collections.singletonList("id in [71, 72]"), out.at("view.f7.hyncpmcid.qFilters"));

        // Clearing the org first makes the product picker cancel with a prompt to choose a tax
        // org.
        RunFile none = edit(10, "", "{'propertyChanged': 'org', 'value': null}, {'beforeF7Select': 'hyncpmcid'}");
        assertEquals("cancelled", none.at("view.f7.hyncpmcid"));
        assertTrue(messages(none).toString().contains("请先选择税务组织"));
    }

    @Test
    public void anOrgThatFailsTheGateIsClearedWithItsReason() throws Exception {
        // Orgs 20, 30 and 40 fail different checks in turn: not audited, small-scale, and no farm
        // deduction, where org 40's message names it as Org 40.
        assertTrue(onlyMessage(edit(10, "", "{'propertyChanged': 'org', 'value': 20}")).contains("未审核"));
        assertTrue(onlyMessage(edit(10, "", "{'propertyChanged': 'org', 'value': 30}")).contains("小规模纳税人"));
        RunFile none = edit(10, "", "{'propertyChanged': 'org', 'value': 40}");
        assertTrue(onlyMessage(none).contains("【Org 40】不适用"));
        // The refused org is cleared, and the org field is refreshed on the view.
        assertNull(none.at("model.org"));
        assertEquals(Collections.singletonList("org"), none.at("view.updated"));
        // Org 70 has no tax main data at all.
        assertTrue(messages(edit(10, "", "{'propertyChanged': 'org', 'value': 70}")).toString().contains("不是增值税纳税主体"));
    }

    @Test
    public void theGateAlsoRefusesOpeningTheInnerPage() throws Exception {
        // Opening directly in small-scale org 30 fails the same gate, so no inner page opens.
        RunFile out = edit(30, "", "");

        assertTrue(onlyMessage(out).contains("小规模纳税人"));
        assertEquals(Collections.emptyList(), out.at("view.forms"));
    }

    @Test
    public void anImportModeOrgIsRefusedAndCleared() throws Exception {
        // Org 50 has the ncpjzjtsbbyr parameter set, so it is refused and cleared even though it
        // has rule 64.
        RunFile out = edit(10, "", "{'propertyChanged': 'org', 'value': 50}");

        assertTrue(messages(out).toString().contains("通过引入方式"));
        assertNull(out.at("model.org"));
    }

    @Test
    public void anOrgWithoutRulesGivesBackTheOldOrg() throws Exception {
        // Org 60 passes the gate but has no rules, so the old org 10 is restored in both the model
        // and the page cache.
        RunFile out = edit(10, "", "{'propertyChanged': 'org', 'value': 60}");

        assertTrue(messages(out).toString().contains("组织【Org 60】未维护农产品核定扣除规则"));
        assertEquals(10L, out.at("model.org.id"));
        assertEquals("10", out.at("view.pageCache.orgid"));
    }

    @Test
    public void anOrgWithRulesLoadsItsDraftWithTheFirstRuleProduct() throws Exception {
        // Moving from org 40 to org 10 caches 40 as the old org and 10 as the current one, then
        // opens org 10's inner page.
        RunFile out = edit(40, "", "{'propertyChanged': 'org', 'value': 10}");

        assertEquals(71L, out.at("model.hyncpmcid.id"));
        assertEquals("10", out.at("view.pageCache.orgid"));
        assertEquals("40", out.at("view.pageCache.oldorgid"));
        assertEquals(out.at("model.billno"), lastInnerPage(out).get("billno"));
        assertTrue(((String) lastInnerPage(out).get("uniKey")).startsWith("10_"));
    }

    @Test
    public void opensWithoutAProductWhenTheOrgHasNoRule() throws Exception {
        // Org 60 has no rule, so no product is chosen and one message asks for one, yet a billno
        // starting with SBB- is still assigned.
        RunFile out = edit(60, "", "");

        assertTrue(onlyMessage(out).contains("请先选择耗用农产品"));
        assertNull(out.at("model.hyncpmcid"));
        assertTrue(((String) out.at("model.billno")).startsWith("SBB-"));
    }

    @Test
    public void aPeriodChangeMovesToTheWholeMonthAndLoadsItsDraftByProduct() throws Exception {
        // March 15 snaps to the whole of March. Switching the product to 72 then matches draft
        // 900, whose billno and id are taken over.
        RunFile out = edit(10, "", "{'propertyChanged': 'skssqq', 'value': '2024-03-15'}, {'propertyChanged': 'hyncpmcid', 'value': 72}");

        assertEquals("2024-03-01 00:00:00", out.at("model.skssqq"));
        assertEquals("2024-03-31 00:00:00", out.at("model.skssqz"));
        assertEquals("SBB-0315", out.at("model.billno"));
        assertEquals(900L, lastInnerPage(out).get("id"));
        assertEquals("72", out.at("view.pageCache.hyncpmcid"));
    }

    @Test
    public void clearingTheProductOrADateKeepsTheLoadedDraft() throws Exception {
        // Clearing the product prompts for one, and clearing the end date opens no new page, so
        // only the initial inner page exists.
        RunFile out = edit(10, "", "{'propertyChanged': 'hyncpmcid', 'value': null}, {'propertyChanged': 'skssqz', 'value': null}");

        assertTrue(messages(out).toString().contains("请先选择耗用农产品"));
        assertEquals(1, ((List<?>) out.at("view.forms")).size());
    }

    @Test
    public void aMonthlyDraftOfAQuarterlyOrgOrAPeriodThatIsNoWholeMonthIsRefusedWithATip() throws Exception {
        // Params name org 60, which files quarterly, together with a monthly period, so the period
        // does not match the filing deadline; the product from params is still set.
        RunFile out = edit(10, "'orgid': '60', 'billno': 'SBB-9', 'skssqq': '2024-03-01', 'skssqz': '2024-03-31', 'hyncpmcid': '71'", "");

        assertTrue(onlyMessage(out).contains("所选择的期间与缴纳期限不符"));
        assertEquals(Collections.emptyList(), out.at("view.forms"));
        assertEquals(71L, out.at("model.hyncpmcid.id"));

        // A period starting on the 5th is not a whole tax period.
        RunFile part = edit(10, "'orgid': '10', 'billno': 'SBB-9', 'skssqq': '2024-03-05', 'skssqz': '2024-03-31', 'hyncpmcid': '71'", "");
        assertTrue(onlyMessage(part).contains("不是完整的纳税期间"));
        assertEquals(Collections.emptyList(), part.at("view.forms"));
    }

    @Test
    public void anImportDraftHasNoProductAndItsOwnKey() throws Exception {
        // datatype '2' marks an import draft. The product field becomes hidden and optional, and
        // the uniKey drops product and purpose and ends in ncpdg_import.
        RunFile out = edit(10, "'datatype': '2', 'orgid': '10', 'billno': 'SBB-7', 'skssqq': '2024-03-01', 'skssqz': '2024-03-31'", "");

        assertEquals(false, out.at("view.controls.hyncpmcid.visible"));
        assertEquals(false, out.at("view.controls.hyncpmcid.mustInput"));
        assertEquals("10_2024-03-01_2024-03-31_ncpdg_import", lastInnerPage(out).get("uniKey"));
    }
}
