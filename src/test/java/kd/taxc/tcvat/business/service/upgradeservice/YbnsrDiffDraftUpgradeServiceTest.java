/*
 * Tests the ybnsr-diff-draft upgrade, which sums draft amounts from t_tcvat_diffdeduct into
 * t_tcvat_sjkce_summary by month or quarter and zeroes the drafts it moved. The drafts start at
 * 100, 50, 30, 20, 70 and 80, as the missing-table test shows.
 */
package kd.taxc.tcvat.business.service.upgradeservice;

import static kd.taxc.tcvat.business.service.upgradeservice.UpgradeRun.assertAmounts;
import static kd.taxc.tcvat.business.service.upgradeservice.UpgradeRun.column;
import static kd.taxc.tcvat.business.service.upgradeservice.UpgradeRun.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class YbnsrDiffDraftUpgradeServiceTest {

    @Test
    public void draftAmountsMoveIntoTheSummaryByMonthOrQuarter() throws Exception {
        UpgradeRun run = UpgradeRun.of("ybnsr-diff-draft").run();

        assertEquals(true, run.result().get("success"));
        List<Map<String, Object>> moved = rows("t_tcvat_sjkce_summary where fserialno <> '' order by ftaxperiod");
        // 100 + 50 lands on 2024-01 and 30 + 20 on the quarter's 2024-04, giving 150 and 50.
        assertEquals(Arrays.asList("2024-01", "2024-04"), column(moved, "ftaxperiod"));
        assertAmounts(moved, "fdeductamount", "150", "50");
        // Each period also gets seven zero rows with a blank serial, so with the moved row there
        // are eight rows per period and sixteen in all.
        assertEquals(7, rows("t_tcvat_sjkce_summary where fserialno = '' and fdeductamount = 0 and ftaxperiod = '2024-01'").size());
        assertEquals(7, rows("t_tcvat_sjkce_summary where fserialno = '' and fdeductamount = 0 and ftaxperiod = '2024-04'").size());
        // The first four drafts are zeroed, while 70 and 80 are left in place.
        assertAmounts(rows("t_tcvat_diffdeduct order by fid"), "fdeductamount", "0", "0", "0", "0", "70", "80");

        // The rerun must keep the total at sixteen rows.
        run.again();
        assertEquals(16, rows("t_tcvat_sjkce_summary").size());
    }

    @Test
    public void aQuarterWithoutItsFirstMonthIsSummedOnTheQuartersFirstMonth() throws Exception {
        // Without draft 3 (30), only 20 lands under S4 on 2024-04, and the period still has eight
        // rows.
        UpgradeRun.of("ybnsr-diff-draft").sql("delete from t_tcvat_diffdeduct where fid = 3").run();

        assertAmounts(rows("t_tcvat_sjkce_summary where fserialno = 'S4' and ftaxperiod = '2024-04'"), "fdeductamount", "20");
        assertEquals(8, rows("t_tcvat_sjkce_summary where ftaxperiod = '2024-04'").size());
    }

    @Test
    public void withTheSummaryTableMissingTheDraftsStay() throws Exception {
        UpgradeRun.of("ybnsr-diff-draft").sql("drop table t_tcvat_sjkce_summary").run();

        assertAmounts(rows("t_tcvat_diffdeduct order by fid"), "fdeductamount", "100", "50", "30", "20", "70", "80");
    }

    @Test
    public void aFailedSummaryInsertKeepsTheDraftsAndReportsFailure() throws Exception {
        // A failed insert reports failure and leaves all six drafts as they were.
        UpgradeRun run = UpgradeRun.of("ybnsr-diff-draft").sql("alter table t_tcvat_sjkce_summary drop column fruleid").run();

        assertEquals(false, run.result().get("success"));
        assertAmounts(rows("t_tcvat_diffdeduct order by fid"), "fdeductamount", "100", "50", "30", "20", "70", "80");
    }
}
