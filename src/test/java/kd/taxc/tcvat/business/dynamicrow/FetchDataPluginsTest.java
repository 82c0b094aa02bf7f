/*
 * Loads one data set of declare drafts and their cells, then calls each fetch plugin's query with
 * extendParams holding orgId, a date range and a templateId. Tests vary the org's registered
 * address and the ncpjzjtsbbyr app parameter, which turns import mode on. Draft 902 covers April,
 * outside the January to March range, so it is there to be filtered out. Cells are keyed by
 * entryid (the draft id), dynrowno, index and cellnumber, and every value is a string.
 */
package kd.taxc.tcvat.business.dynamicrow;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import host.RunFile;

/** The dynamic-row fetch plug-ins on one manual draft (900) and one import draft (901) of org 10 in March 2024. */
public class FetchDataPluginsTest {

    private static final String TEMPLATE_A = "1389922186361365504";
    private static final String BEIJING = "1101";
    /**
     * A level-2 division whose parent is 2215, so a city-level address can be traced to its
     * level-1 parent; BEIJING's 1101 is itself level 1.
     */
    private static final String LIAONING_CITY = "221501";

    /**
     * Fixed cells have an empty dynrowno and index 0. Dynamic-row cells carry a row key such as
     * jxsejsdgdth#1, and the row number appears again inside the cell number.
     */
    private static final String DRAFTS = "'bd_admindivision': [{'id': 2215, 'level': '1'}, {'id': 221501, 'level': '2', 'parent': {'id': 2215}}, {'id': 1101, 'level': '1'}],"
            + " 'tpo_declare_main_tsd': [" + draft(900, "NCP_HDKC_DG", "ncpdg") + "," + draft(901, "NCP_HDKC_DG_IMPORT", "ncpdg_import") + ","
            + "{'id': 902, 'org': {'id': 10}, 'skssqq': '2024-04-01', 'skssqz': '2024-04-30', 'templateid': {'number': 'NCP_HDKC_DG'}, 'templatetype': {'number': 'ncpdg'}}],"
            + " 'tpo_declare_detail_tsd': [" + String.join(",",
            cell(900, "", 0, "jxsedeggdh#jxse_sbcpmc", "41"), cell(900, "", 0, "jxsedeggdh#jxse_kcl", "0.09"),
            cell(900, "", 0, "gjzjxsbqxjgdh#gjzj_sl", "100"), cell(900, "", 0, "gjzjxsqmhjgdh#gjzj_sl", "20"), cell(900, "", 0, "gjzjxsgdh#gjzj_sl", "30"),
            cell(900, "", 0, "gjzjxsdyggdh#gjzj_sl", "10"),
            cell(900, "jxsejsdgdth#1", 1, "jxsejsdgdth#1#jxse_sbcpmc", "41"), cell(900, "jxsejsdgdth#1", 2, "jxsejsdgdth#2#jxse_sbcpmc", "42"),
            cell(900, "jxsejsdgdth#1", 2, "jxsejsdgdth#2#jxse_sbdh", "2.5"), cell(900, "", 0, "sjgdyhgdh#sjg_sl", "7"), cell(900, "", 0, "sjgbqxjgdh#sjg_sl", "50"),
            cell(901, "ncphdkcjsdk3_dth#1", 1, "ncphdkcjsdk3_dth#1#ncphdkcjsdklw3_cpmc", "41"), cell(901, "ncphdkcjsdk3_dth#1", 2, "ncphdkcjsdk3_dth#2#ncphdkcjsdklw3_shsl", "4"),
            cell(901, "ncphdkcjsdk4_dth#1", 1, "ncphdkcjsdk4_dth#1#ncphdkcjsdklw4_hyncpmc", "71"),
            cell(901, "ncphdkcjsdk4_dth#1", 1, "ncphdkcjsdk4_dth#1#ncphdkcjsdklw4_dqhyncpsl", "8.5"),
            cell(901, "ncphdkcjsdk2_dth#1", 1, "ncphdkcjsdk2_dth#1#ncphdkcjsdklw2_hddhsl", "1.2")) + "]";

    /**
     * Both drafts belong to org 10 and cover March; templatetype carries the same text as both id
     * and number.
     */
    private static String draft(long id, String template, String type) {
        return "{'id': " + id + ", 'org': {'id': 10}, 'skssqq': '2024-03-01', 'skssqz': '2024-03-31', 'billno': 'B" + id + "',"
                + " 'templateid': {'number': '" + template + "'}, 'templatetype': {'id': '" + type + "', 'number': '" + type + "'}}";
    }

    private static String cell(long draft, String dynRow, int index, String cell, String value) {
        return "{'entryid': " + draft + ", 'dynrowno': '" + dynRow + "', 'index': " + index + ", 'cellnumber': '" + cell + "', 'value': '" + value + "'}";
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> query(String plugin, String address, boolean importMode, String params) throws Exception {
        // Import mode adds an app parameter row for org 10 set to true; without it, the data has
        // no such row at all.
        String param = importMode ? "'bdtaxr_app_param': [{'app': 'tcvat', 'key': 'ncpjzjtsbbyr', 'org': 10, 'value': true}]," : "";
        // The tax main record supplies only the org and its registered address, which selects
        // BEIJING or LIAONING_CITY behavior.
        RunFile out = RunFile.run("{'user': 1, 'org': 10, 'data': {" + param + DRAFTS + ", 'tctb_tax_main': [{'taxorg': {'id': 10}, 'registeraddress': '" + address + "'}]},"
                + " 'plugin': 'kd.taxc.tcvat.business.dynamicrow." + plugin + "', 'call': {'method': 'query', 'args': [{'extendParams': {" + params + "}}]}}");
        return (List<Map<String, Object>>) out.value("returned");
    }

    private static List<Map<String, Object>> query(String plugin, String address, boolean importMode) throws Exception {
        // Default parameters: org 10, January to March, and TEMPLATE_A.
        return query(plugin, address, importMode, "'orgId': '10', 'startdate': '2024-01-01', 'enddate': '2024-03-31', 'templateId': " + TEMPLATE_A);
    }

    private static void assertNumber(String expected, Object actual) {
        // compareTo ignores scale, so 0.090 equals 0.09. A value that is not a BigDecimal fails
        // with a ClassCastException.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual));
    }

    @Test
    public void zjxsMakesOneRowPerManualDraftFromItsCells() throws Exception {
        List<Map<String, Object>> rows = query("TcvatGjncpzjxsFetchDataPlugin", BEIJING, false);

        // The expected 0.09, 30 and 10 each appear exactly once among draft 900's cells. The
        // expected 50 and 90 are checked as results of the plugin.
        assertEquals(1, rows.size());
        assertEquals(41L, rows.get(0).get("tcvat_ybnsr_gjncpzjxshd#cpmc"));
        assertNumber("50", rows.get(0).get("tcvat_ybnsr_gjncpzjxshd#dqxsncpsl"));
        assertNumber("30", rows.get(0).get("tcvat_ybnsr_gjncpzjxshd#shsl"));
        assertNumber("90", rows.get(0).get("tcvat_ybnsr_gjncpzjxshd#ncpgjsl"));
        assertNumber("10", rows.get(0).get("tcvat_ybnsr_gjncpzjxshd#qckcncpsl"));
        assertNumber("0.09", rows.get(0).get("tcvat_ybnsr_gjncpzjxshd#kcl"));
    }

    @Test
    public void zjxsOfLiaoningOrJilinTakesOnlyImportedRows() throws Exception {
        // Without import mode, an address under LIAONING_CITY yields no rows.
        assertEquals(Collections.emptyList(), query("TcvatGjncpzjxsFetchDataPlugin", LIAONING_CITY, false));

        List<Map<String, Object>> rows = query("TcvatGjncpzjxsFetchDataPlugin", LIAONING_CITY, true);
        // Draft 901's ncphdkcjsdk3_dth#1 cells sit at indexes 1 and 2, giving two rows: the first
        // with cpmc 41 and the second with shsl 4.
        assertEquals(2, rows.size());
        assertEquals(41L, rows.get(0).get("tcvat_ybnsr_gjncpzjxshd#cpmc"));
        assertNumber("4", rows.get(1).get("tcvat_ybnsr_gjncpzjxshd#shsl"));
    }

    @Test
    public void importModeNeedsAnImportTemplate() throws Exception {
        // Import mode is on, but the templateId is a different template.
        List<Map<String, Object>> rows = query("TcvatGjncpzjxsFetchDataPlugin", BEIJING, true,
                "'orgId': '10', 'startdate': '2024-01-01', 'enddate': '2024-03-31', 'templateId': 1155767441758909440");
        // The single row carries shsl 30 from manual draft 900, the same as the non-import result.
        assertEquals(1, rows.size());
        assertNumber("30", rows.get(0).get("tcvat_ybnsr_gjncpzjxshd#shsl"));
    }

    @Test
    public void yyscReadsImportedDraftsOnly() throws Exception {
        // Reads draft 901's ncphdkcjsdk4_dth row: hyncpmc 71 and dqhyncpsl 8.5.
        List<Map<String, Object>> rows = query("TcvatGjncpyyscjyFetchDataPlugin", BEIJING, true);

        assertEquals(1, rows.size());
        assertEquals(71L, rows.get(0).get("tcvat_ybnsr_gjncpyyscjy#hyncpmc"));
        assertNumber("8.5", rows.get(0).get("tcvat_ybnsr_gjncpyyscjy#dqhyncpsl"));
        // The same plugin returns nothing outside import mode.
        assertEquals(Collections.emptyList(), query("TcvatGjncpyyscjyFetchDataPlugin", BEIJING, false));
    }

    @Test
    public void trccfMakesTheManualRowsAndTheExtraRowOfLiaoningOrJilin() throws Exception {
        List<Map<String, Object>> plain = query("TcvatTrccfFetchDataPlugin", BEIJING, false);
        // Two rows come from jxsejsdgdth indexes 1 and 2; the second has cpmc 42 and sbdh 2.5.
        assertEquals(2, plain.size());
        assertEquals(42L, plain.get(1).get("tcvat_ybnsr_trccfhdncp#cpmc"));
        assertNumber("2.5", plain.get(1).get("tcvat_ybnsr_trccfhdncp#hddhsl"));
        assertNumber("43", plain.get(1).get("tcvat_ybnsr_trccfhdncp#dqgjncpsl"));
        assertNumber("7", plain.get(0).get("tcvat_ybnsr_trccfhdncp#qckcncpsl"));

        List<Map<String, Object>> special = query("TcvatTrccfFetchDataPlugin", LIAONING_CITY, false);
        // Under LIAONING_CITY, a third row is added. Its cpmc is 41 and its dqgjncpsl is 90, the
        // same as the ncpgjsl expected from the zjxs plugin on draft 900.
        assertEquals(3, special.size());
        assertEquals(41L, special.get(2).get("tcvat_ybnsr_trccfhdncp#cpmc"));
        assertNumber("90", special.get(2).get("tcvat_ybnsr_trccfhdncp#dqgjncpsl"));
    }

    @Test
    public void trccfInImportModeReadsTheImportedRows() throws Exception {
        // In import mode, only draft 901's ncphdkcjsdk2_dth row comes back, with hddhsl 1.2.
        List<Map<String, Object>> rows = query("TcvatTrccfFetchDataPlugin", LIAONING_CITY, true);

        assertEquals(1, rows.size());
        assertNumber("1.2", rows.get(0).get("tcvat_ybnsr_trccfhdncp#hddhsl"));
    }

    @Test
    public void withoutAllParametersOrForTheImportTableThereAreNoRows() throws Exception {
        // The templateId is missing, so none of the three plugins returns rows.
        String noTemplate = "'orgId': '10', 'startdate': '2024-01-01', 'enddate': '2024-03-31'";
        assertEquals(Collections.emptyList(), query("TcvatGjncpzjxsFetchDataPlugin", BEIJING, false, noTemplate));
        assertEquals(Collections.emptyList(), query("TcvatGjncpyyscjyFetchDataPlugin", BEIJING, true, noTemplate));
        assertEquals(Collections.emptyList(), query("TcvatTrccfFetchDataPlugin", BEIJING, false, noTemplate));
        // NcphdkcImportFetchDataPlugin returns nothing even with all parameters set and import
        // mode on.
        assertEquals(Collections.emptyList(), query("NcphdkcImportFetchDataPlugin", BEIJING, true));
    }
}
