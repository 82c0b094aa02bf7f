/*
 * Tests the agricultural product draft list. Of three seeded declarations, only the ncpdg and
 * ncpdg_import ones are listed. Clicking a row opens tpo_declare_multi_tsd with the row's billno
 * and, for a product draft, its product. The new operation opens an empty product draft, import
 * opens a modal import dialog, and every operation refreshes the list.
 */
package kd.taxc.tcvat.formplugin.ncp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import host.RunFile;

public class NcpQuantityMultiQueryListPluginTest {

    /**
     * Declaration 902 uses the tcvat_taxrefund template and must not be listed; 901 is an import
     * draft without a product.
     */
    private static final String DATA = "'tcvat_hyncp_name': [{'id': 71, 'name': 'Milk'}],"
            + " 'tpo_declare_main_tsd': [{'id': 900, 'org': {'id': 10}, 'skssqq': '2024-03-01', 'skssqz': '2024-03-31', 'billno': 'SBB-1',"
            + " 'templatetype': {'id': 'ncpdg', 'number': 'ncpdg'}, 'hyncpmcid': {'id': 71}},"
            + " {'id': 901, 'org': {'id': 10}, 'skssqq': '2024-03-01', 'skssqz': '2024-03-31', 'billno': 'SBB-2', 'templatetype': {'id': 'ncpdg_import', 'number': 'ncpdg_import'}},"
            + " {'id': 902, 'org': {'id': 10}, 'templatetype': {'id': 'tcvat_taxrefund', 'number': 'tcvat_taxrefund'}}]";

    private static RunFile list(String events) throws Exception {
        // billFormId points the list at the tcvat_ncp_draft form.
        return RunFile.run("{'user': 1, 'org': 10, 'data': {" + DATA + "}, 'plugin': 'kd.taxc.tcvat.formplugin.ncp.NcpQuantityMultiQueryListPlugin',"
                + " 'form': {'entity': 'tpo_declare_main_tsd', 'app': 'tcvat', 'params': {'billFormId': 'tcvat_ncp_draft'}}, 'events': [" + events + "]}");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> form(RunFile out, int index) {
        return (Map<String, Object>) ((List<?>) out.at("view.forms")).get(index);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> params(RunFile out, int index) {
        return (Map<String, Object>) form(out, index).get("customParams");
    }

    @Test
    public void listsOnlyAgriculturalDraftsAndOpensARowWithItsProduct() throws Exception {
        RunFile out = list("{'billListHyperLinkClick': 900}, {'billListHyperLinkClick': 901}");

        assertEquals(Arrays.asList(900L, 901L), out.at("list.rows"));
        assertEquals("tpo_declare_multi_tsd", form(out, 0).get("formId"));
        assertEquals("71", params(out, 0).get("hyncpmcid"));
        assertEquals("SBB-1", params(out, 0).get("billno"));
        // The import row opens with datatype '2' and no hyncpmcid key at all.
        assertEquals("2", params(out, 1).get("datatype"));
        assertFalse(params(out, 1).containsKey("hyncpmcid"));
    }

    @Test
    public void newOpensAnEmptyDraftImportOpensTheDialogAndEveryOperationRefreshes() throws Exception {
        RunFile out = list("{'operation': 'new'}, {'operation': 'import'}, {'operation': 'viewflowchart'}");

        assertEquals("ncpdg", params(out, 0).get("type"));
        // new opens datatype '1', a product draft, with no billno.
        assertEquals("1", params(out, 0).get("datatype"));
        assertFalse(params(out, 0).containsKey("billno"));
        assertEquals("import", form(out, 1).get("closeCallBack"));
        assertEquals("Modal", form(out, 1).get("showType"));
        // The import dialog is limited to the ncpdg_import template, and its source is marked as
        // declare.
        assertEquals(Collections.singletonList("ncpdg_import"), params(out, 1).get("templatetypelist"));
        assertEquals("declare", params(out, 1).get("source"));
        // Three operations give three refreshes of billlistap, viewflowchart included.
        assertEquals(3, out.at("view.controls.billlistap.refreshed"));
    }
}
