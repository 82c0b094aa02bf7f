/*
 * Tests the sjjt-ybnsr-diff-draft upgrade, which sums draft deduction amounts from
 * t_tcvat_diffdeduct_sjjt into t_tcvat_sjkce_summ_sjjt and then zeroes the drafts. It also checks
 * a rerun, a quarter whose first month is missing, a missing summary table and a failed insert.
 */
package kd.taxc.tcvat.business.service.upgradeservice;

import static kd.taxc.tcvat.business.service.upgradeservice.UpgradeRun.assertAmounts;
import static kd.taxc.tcvat.business.service.upgradeservice.UpgradeRun.rows;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SjjtYbnsrDiffDraftUpgradeServiceTest {

    @Test
    public void sjjtDraftAmountsMoveIntoTheSjjtSummaryOnce() throws Exception {
        UpgradeRun run = UpgradeRun.of("sjjt-ybnsr-diff-draft").run();

        assertEquals(true, run.result().get("success"));
        // The serial-numbered summary holds 42, which is the two drafts of 40 and 2 added
        // together.
        assertAmounts(rows("t_tcvat_sjkce_summ_sjjt where fserialno <> ''"), "fdeductamount", "42");
        assertEquals(8, rows("t_tcvat_sjkce_summ_sjjt where ftaxperiod = '2024-07'").size());
        // After the move both drafts read zero.
        assertAmounts(rows("t_tcvat_diffdeduct_sjjt"), "fdeductamount", "0", "0");

        run.again();
        assertEquals(8, rows("t_tcvat_sjkce_summ_sjjt").size());
    }

    @Test
    public void aQuarterWithoutItsFirstMonthIsSummedOnTheQuartersFirstMonth() throws Exception {
        // Deleting draft fid 1 still puts the remaining 2 under S2 on the quarter's first month,
        // 2024-07.
        UpgradeRun.of("sjjt-ybnsr-diff-draft").sql("delete from t_tcvat_diffdeduct_sjjt where fid = 1").run();

        assertAmounts(rows("t_tcvat_sjkce_summ_sjjt where fserialno = 'S2' and ftaxperiod = '2024-07'"), "fdeductamount", "2");
        assertEquals(8, rows("t_tcvat_sjkce_summ_sjjt where ftaxperiod = '2024-07'").size());
    }

    @Test
    public void withTheSjjtSummaryTableMissingTheDraftsStay() throws Exception {
        UpgradeRun.of("sjjt-ybnsr-diff-draft").sql("drop table t_tcvat_sjkce_summ_sjjt").run();

        assertAmounts(rows("t_tcvat_diffdeduct_sjjt"), "fdeductamount", "40", "2");
    }

    @Test
    public void aFailedSummaryInsertKeepsTheDraftsAndReportsFailure() throws Exception {
        // Dropping fruleid makes the summary insert fail, so the run reports failure and the
        // drafts keep 40 and 2.
        UpgradeRun run = UpgradeRun.of("sjjt-ybnsr-diff-draft").sql("alter table t_tcvat_sjkce_summ_sjjt drop column fruleid").run();

        assertEquals(false, run.result().get("success"));
        assertAmounts(rows("t_tcvat_diffdeduct_sjjt"), "fdeductamount", "40", "2");
    }
}
