/*
 * Tests the batch import of declare names for five orgs, A to E. Each row names its org by number
 * and has a start date and an optional end date. A row is saved only when its dates are whole
 * months in order, and its org is enabled, audited, permitted and has tax main data. It must also
 * not overlap, within the same org, a stored or earlier row with the same number or name. Failed
 * rows are reported by one-based index along with their messages.
 */
package kd.taxc.tcvat.formplugin.ncp.batchimport;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import host.RunFile;

public class NcpDeclareNameImportPluginTest {

    /** A: permitted and audited, holding N-01 Corn for 2024-01..06; B: disabled tax org; C: not audited; D: not permitted; E: no tax main record. */
    private static final String DATA = "'host_permission': [{'user': 1, 'org': 10}, {'user': 1, 'org': 20}, {'user': 1, 'org': 30}, {'user': 1, 'org': 50}],"
            + " 'bos_org': [" + org(10, "A", "1") + "," + org(20, "B", "0") + "," + org(30, "C", "1") + "," + org(40, "D", "1") + "," + org(50, "E", "1") + "],"
            + " 'tctb_tax_main': [" + main(10, "C") + "," + main(20, "C") + "," + main(30, "A") + "," + main(40, "C") + "],"
            + " 'tcvat_ncp_declare_name': [{'id': 800, 'number': 'N-01', 'name': 'Corn', 'orgid': {'id': 10}, 'startdate': '2024-01-01', 'enddate': '2024-06-30'}]";

    private static String org(long id, String number, String status) {
        return "{'id': " + id + ", 'number': '" + number + "', 'status': '" + status + "'}";
    }

    private static String main(long org, String status) {
        return "{'taxorg': {'id': " + org + "}, 'taxationsys': {'id': 1}, 'status': '" + status + "'}";
    }

    /**
     * A null end omits the enddate key, giving an open-ended row.
     */
    private static String row(String number, String name, String org, String start, String end) {
        return "{'number': '" + number + "', 'name': '" + name + "', 'orgid': {'number': '" + org + "'}, 'startdate': '" + start + "'"
                + (end == null ? "" : ", 'enddate': '" + end + "'") + "}";
    }

    private static RunFile importRows(String... rows) throws Exception {
        // Imports as user 1 in org 10, then shows the stored declare names.
        return RunFile.run("{'user': 1, 'org': 10, 'data': {" + DATA + "}, 'plugin': 'kd.taxc.tcvat.formplugin.ncp.batchimport.NcpDeclareNameImportPlugin',"
                + " 'import': {'entity': 'tcvat_ncp_declare_name', 'rows': [" + String.join(",", rows) + "]}, 'show': ['tcvat_ncp_declare_name']}");
    }

    private static String message(RunFile out, int index) {
        // import.messages is keyed by the row index as text. A row without messages gives null;
        // otherwise only its first message is returned.
        List<?> messages = (List<?>) ((Map<?, ?>) out.at("import.messages")).get(String.valueOf(index));
        return messages == null ? null : (String) messages.get(0);
    }

    @Test
    public void aWholeMonthRowOfAPermittedOrgIsSaved() throws Exception {
        // The second row reuses N-01 Corn but starts on 2024-07-01, after stored record 800 ends
        // on 2024-06-30, so it does not overlap. Both rows are saved next to 800, making three.
        RunFile out = importRows(row("N-02", "Rice", "A", "2024-03-01", "2024-04-30"), row("N-01", "Corn", "A", "2024-07-01", null));

        assertEquals(Collections.emptyList(), out.at("import.failed"));
        assertEquals(3, out.shown("tcvat_ncp_declare_name").size());
    }

    @Test
    public void rowsWithDatesThatAreNoWholeMonthsOrOutOfOrderAreRefused() throws Exception {
        // Row 1 starts mid-month, row 2 ends a day before April's end, row 3 starts after it ends,
        // and row 4 uses slashes in its date.
        RunFile out = importRows(row("N-02", "Rice", "A", "2024-03-15", "2024-04-30"), row("N-02", "Rice", "A", "2024-03-01", "2024-04-29"),
                row("N-02", "Rice", "A", "2024-05-01", "2024-04-30"), row("N-02", "Rice", "A", "2024/03/01", "2024-04-30"));

        assertEquals(Arrays.asList(1, 2, 3, 4), out.at("import.failed"));
        assertEquals("请录入完整的月份。", message(out, 1));
        assertEquals("请录入完整的月份。", message(out, 2));
        assertEquals("“有效期起”需小于“有效期止”。", message(out, 3));
        assertEquals("日期格式错误,请使用正确格式yyyy-MM-DD。", message(out, 4));
    }

    @Test
    public void rowsOfDisabledUnauditedOrUnpermittedOrgsAreRefused() throws Exception {
        RunFile out = importRows(row("N-02", "Rice", "B", "2024-03-01", "2024-04-30"), row("N-02", "Rice", "C", "2024-03-01", "2024-04-30"),
                row("N-02", "Rice", "D", "2024-03-01", "2024-04-30"), row("N-02", "Rice", "E", "2024-03-01", "2024-04-30"));

        assertEquals(Arrays.asList(1, 2, 3, 4), out.at("import.failed"));
        assertEquals(true, message(out, 1).contains("税务组织不可用"));
        assertEquals(true, message(out, 2).contains("不为已审核状态"));
        // An unpermitted org and an org without tax main data get the same permission message.
        assertEquals("无当前税务组织权限，请联系管理员。", message(out, 3));
        assertEquals("无当前税务组织权限，请联系管理员。", message(out, 4));
    }

    @Test
    public void anOverlappingRowOfTheSameOrgWithTheSameNumberOrNameIsRefused() throws Exception {
        // Row 1 is N-01, open-ended from March, and overlaps stored N-01. Row 2 reuses the name
        // Corn from June and overlaps stored 800, which runs through June 30. Row 3 is new, and
        // row 4 repeats it exactly.
        RunFile out = importRows(row("N-01", "Rice", "A", "2024-03-01", null), row("N-03", "Corn", "A", "2024-06-01", "2024-07-31"),
                row("N-04", "Wheat", "A", "2024-08-01", "2024-08-31"), row("N-04", "Wheat", "A", "2024-08-01", "2024-08-31"));

        // Only row 3 is saved.
        assertEquals(Arrays.asList(1, 2, 4), out.at("import.failed"));
        assertEquals(true, message(out, 1).contains("编码都相同"));
        assertEquals(true, message(out, 2).contains("名称都相同"));
        // the row repeats one that an earlier batch of the same file saved
        assertEquals(true, message(out, 4).contains("编码都相同"));
    }
}
