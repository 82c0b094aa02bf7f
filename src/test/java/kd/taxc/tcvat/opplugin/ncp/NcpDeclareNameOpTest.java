/*
 * Runs NcpDeclareNameOp's save as user 1 against stored bill 800 (org A, N-01 Corn, first half of
 * 2024) plus one bill built per test. A bill is refused when its validity overlaps bill 800's in
 * the same org and it shares the number or the name, each case with its own message, or when the
 * user has no permission for its org.
 */
package kd.taxc.tcvat.opplugin.ncp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import host.RunFile;

public class NcpDeclareNameOpTest {

    /** The user may use orgs A (10) and B (20); A holds N-01 Corn for 2024-01..06. */
    private static final String DATA = "'host_permission': [{'user': 1, 'org': 10}, {'user': 1, 'org': 20}],"
            + " 'tctb_tax_main': [{'taxorg': {'id': 10, 'number': 'A'}, 'taxationsys': {'id': 1}}, {'taxorg': {'id': 20, 'number': 'B'}, 'taxationsys': {'id': 1}}],"
            + " 'tcvat_ncp_declare_name': [" + bill(800, "N-01", "Corn", 10, "2024-01-01", "2024-06-30") + ",";

    /**
     * Derives the org number from the id (10 gives A, 20 gives B, anything else X); a null end
     * leaves out enddate, making the bill open-ended.
     */
    private static String bill(long id, String number, String name, long org, String start, String end) {
        return "{'id': " + id + ", 'number': '" + number + "', 'name': '" + name + "', 'orgid': {'id': " + org + ", 'number': '" + (org == 10 ? "A" : org == 20 ? "B" : "X")
                + "'}, 'startdate': '" + start + "'" + (end == null ? "" : ", 'enddate': '" + end + "'") + "}";
    }

    private static RunFile save(String bill) throws Exception {
        return save(bill, "801");
    }

    /**
     * DATA ends inside an open array after a trailing comma, so bill closes the
     * tcvat_ncp_declare_name list here; ids chooses which stored bills the save runs on and
     * defaults to 801.
     */
    private static RunFile save(String bill, String ids) throws Exception {
        return RunFile.run("{'user': 1, 'org': 10, 'data': {" + DATA + bill + "]}, 'plugin': 'kd.taxc.tcvat.opplugin.ncp.NcpDeclareNameOp',"
                + " 'operation': {'key': 'save', 'entity': 'tcvat_ncp_declare_name', 'ids': [" + ids + "]}}");
    }

    @Test
    public void aBillOutsideTheOtherValidityOrOfAnotherOrgIsSaved() throws Exception {
        // An open bill from 2024-07-01 starts after 800 ends; org 20 with the same number and name
        // is another dimension; and saving only 800 leaves N-02 Rice matching neither key.
        assertTrue(save(bill(801, "N-01", "Corn", 10, "2024-07-01", null)).success());
        assertTrue(save(bill(801, "N-01", "Corn", 20, "2024-03-01", "2024-04-30"), "800,801").success());
        assertTrue(save(bill(801, "N-02", "Rice", 10, "2024-03-01", null), "800").success());
    }

    @Test
    public void anOverlappingBillOfTheSameOrgWithTheSameNumberOrNameIsRefused() throws Exception {
        // An open bill from 2024-06-01 overlaps 800 in June and shares N-01, giving the number
        // message; 2023-12-01 to 2024-01-31 overlaps in January and shares Corn, giving the name
        // message.
        assertEquals(Collections.singletonList("当前有效期内，已存在相同维度的可用数据（税务组织、编码都相同）。"),
                save(bill(801, "N-01", "Rice", 10, "2024-06-01", null)).errors());
        assertEquals(Collections.singletonList("当前有效期内，已存在相同维度的可用数据（税务组织、名称都相同）。"),
                save(bill(801, "N-02", "Corn", 10, "2023-12-01", "2024-01-31")).errors());
    }

    @Test
    public void aBillOfAnOrgWithoutPermissionIsRefused() throws Exception {
        // Org 30 has no host_permission row for user 1.
        assertEquals(Collections.singletonList("无当前税务组织权限，请联系管理员。"), save(bill(801, "N-05", "Bean", 30, "2024-03-01", null)).errors());
    }
}
