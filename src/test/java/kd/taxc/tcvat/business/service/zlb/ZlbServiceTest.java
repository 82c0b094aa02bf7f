/*
 * Tests ZlbService's sums and queries through a run file that names the plugin, the method, its
 * JSON arguments and any seeded entity data. Keys have the form entity#row#column, and each sum
 * takes only the rows the method's name points to.
 */
package kd.taxc.tcvat.business.service.zlb;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.Test;

import host.RunFile;
import kd.taxc.tcvat.business.service.engine.EngineRun;

/** ZlbService's sums and queries, called through host.Run. */
public class ZlbServiceTest {

    /**
     * The helper builds a single-quoted JSON run file and returns the "returned" value from the
     * run.
     */
    private static Object call(String method, String args, String data) throws Exception {
        return RunFile.run("{'data': {" + data + "}, 'plugin': 'kd.taxc.tcvat.business.service.zlb.ZlbService', 'call': {'method': '"
                + method + "', 'args': " + args + "}}").value("returned");
    }

    @Test
    public void totalAddsEachKeyAndMissingKeysCountZero() throws Exception {
        // 10 + 5.5 = 15.5, and the absent a#3#x adds nothing.
        assertEquals(new BigDecimal("15.5"), call("calcTotalAmount", "[{'a#1#x': '10', 'a#2#x': '5.5'}, ['a#1#x', 'a#2#x', 'a#3#x']]", ""));
    }

    @Test
    public void actualPaymentSumsTakeTheirRows() throws Exception {
        String ybnsr = "{'tcvat_zlb_ybnsr#34#ybxm': '100', 'tcvat_zlb_ybnsr#34#jzjtxm': '20', 'tcvat_zlb_ybnsr#42#ybxm': '5', 'tcvat_zlb_ybnsr#58#ybxm': '3', 'tcvat_zlb_ybnsr#1#ybxm': '999'}";
        // Row 34 contributes 100 + 20, rows 42 and 58 add 5 and 3, and row 1's 999 is left out,
        // giving 128.
        assertEquals(new BigDecimal("128"), call("calcYbnsrSjjtYnseSum", "[" + ybnsr + "]", ""));
        String hz = "{'tcvat_zlb_zzsybnsr_ybhz#31#ybxm': '7', 'tcvat_zlb_zzsybnsr_ybhz#31#jzjtxm': '3', 'tcvat_zlb_zzsybnsr_ybhz#45#ybxm': '40'}";
        // Row 31's 7 + 3 gives 10, while row 45's 40 is counted only by the sjjt sum.
        assertEquals(new BigDecimal("10"), call("calcHzjsYnseSum", "[" + hz + "]", ""));
        assertEquals(new BigDecimal("40"), call("calcHzSjjtYnseSum", "[" + hz + "]", ""));
        // Rows 10 and 31 give 1 + 5 = 6.
        assertEquals(new BigDecimal("6"), call("calcXgmSjjtYnseSum", "[{'tcvat_zlb_xgmnsr#10#hj': '1', 'tcvat_zlb_xgmnsr#31#hj': '5'}]", ""));
    }

    @Test
    public void summaryAmountSumsTheRowOfTheDeclaration() throws Exception {
        // Declaration 861 belongs to org 10 for the quarter. Only its rows with ewblxh 29 count,
        // so 40 + 2 = 42, and the 500 in row 30 and the 900 under declaration 862 are excluded.
        String data = "'tcvat_nsrxx': [{'id': 861, 'org': 10, 'type': 'draft_zzsybnsr_ybhz', 'skssqq': '2024-01-01', 'skssqz': '2024-03-31'}],"
                + "'tcvat_zlb_zzsybnsr_ybhz': [{'id': 1, 'sbbid': 861, 'ewblxh': '29', 'ybxm': 40}, {'id': 2, 'sbbid': 861, 'ewblxh': '29', 'ybxm': 2},"
                + " {'id': 3, 'sbbid': 861, 'ewblxh': '30', 'ybxm': 500}, {'id': 4, 'sbbid': 862, 'ewblxh': '29', 'ybxm': 900}]";
        String args = "['10', '2024-01-01', '2024-03-31', 'draft_zzsybnsr_ybhz', '29', 'ybxm']";
        assertEquals(new BigDecimal("42"), call("queryHzZlbAmount", args, data));
        // An end date that matches no declaration yields zero.
        assertEquals(BigDecimal.ZERO, call("queryHzZlbAmount", args.replace("2024-03-31", "2024-02-29"), data));
    }

    @Test
    public void filingDraftGetsOnlyTheAccrualPlan() throws Exception {
        // For the nssb purpose, the draft is linked to accrual plan 851, and jtynsesum is left
        // null.
        String data = "'tctb_draft_main': [{'id': 801, 'org': 10, 'templatetype': 'draft_zzsybnsr', 'startdate': '2024-01-01', 'enddate': '2024-01-31'}],"
                + "'tctb_provision_plan': [{'id': 851, 'org': 10, 'enable': '1', 'startdate': '2024-01-01', 'enddate': '2024-12-31', 'draftpurpose': 'nssb'}]";
        RunFile run = RunFile.run("{'data': {" + data + "}, 'plugin': 'kd.taxc.tcvat.business.service.zlb.ZlbService', 'call': {'method': 'updateJtynse',"
                + " 'args': ['nssb', 'draft_zzsybnsr', 55, '10', '2024-01-01', '2024-01-31']}, 'show': ['tctb_draft_main']}");
        Map<String, Object> draft = run.shown("tctb_draft_main").get(0);
        assertEquals(851L, draft.get("accrualplan"));
        assertEquals(null, draft.get("jtynsesum"));
    }

    @Test
    public void mdtsAmountsAreSummedByRequestedType() throws Exception {
        // The engine run file zlb/mdts returns its amounts summed by type code.
        assertEquals("{01=550}", EngineRun.of("zlb/mdts").run().returned().toString());
    }

    @Test
    public void mdtsWithNoTypesReturnsNothing() throws Exception {
        // An empty type array as the first argument yields an empty map.
        assertEquals("{}", EngineRun.of("zlb/mdts").arg(0, new String[0]).run().returned().toString());
    }
}
