/*
 * Runs the upgrade that creates consolidated jzjt input-tax drafts for periods lacking them, and
 * checks the summary and actual-accrual tables it writes through direct table reads. The other
 * tests remove a table, a column, the metadata or the policy confirmation, or add other taxpayer
 * types, to check the paths where nothing or a default is written. A rerun must leave the row
 * counts unchanged.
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

public class JzjtJxseHzDraftUpgradeServiceTest {

    @Test
    public void periodsWithoutAJzjtDraftGetOne() throws Exception {
        UpgradeRun run = UpgradeRun.of("jzjt-jxse-draft").run();

        assertEquals(true, run.result().get("success"));
        List<Map<String, Object>> sum = rows("t_tcvat_hz_jzjt_jxse_sum");
        assertEquals(Arrays.asList("jzjt", "wfhf", "jzjt"), column(sum, "fjzjtlx"));
        assertAmounts(sum, "finputtax", "30", "50", "50");
        // The jzjt rows keep their whole input tax as jzjt input tax, 30 and 50; the wfhf row has
        // 20 of its 50.
        assertAmounts(sum, "fjzjtjxtax", "30", "20", "50");
        // Only the wfhf row is checked for a split rate.
        assertAmounts(sum.subList(1, 2), "fsplitrate", "0.25");
        assertEquals(Arrays.asList("3", "3", "1"), column(sum, "flevelname"));
        List<Map<String, Object>> sjjt = rows("t_tcvat_hz_jzjt_jxse_sjjt");
        assertAmounts(sjjt, "finputtax", "10", "0", "70");
        // All accrual rows belong to sub org 11.
        assertEquals(Arrays.asList(11L, 11L, 11L), column(sjjt, "fsuborgid"));

        assertEquals(true, run.again().get("success"));
        // Still three rows in each table after the rerun, so no period got a second draft.
        assertEquals(3, rows("t_tcvat_hz_jzjt_jxse_sum").size());
        assertEquals(3, rows("t_tcvat_hz_jzjt_jxse_sjjt").size());
    }

    @Test
    public void withADraftTableMissingNothingIsWritten() throws Exception {
        UpgradeRun run = UpgradeRun.of("jzjt-jxse-draft").sql("drop table t_tcvat_hz_jzjt_jxse_sjjt").run();

        // With the accrual table dropped the upgrade logs it as missing and writes no summary
        // either.
        assertTrue(run.log().startsWith("Not exist table"));
        assertTrue(rows("t_tcvat_hz_jzjt_jxse_sum").isEmpty());
    }

    @Test
    public void aFailedDraftQueryReportsFailure() throws Exception {
        // Dropping fstartdate breaks the draft query, and the result reports failure.
        UpgradeRun run = UpgradeRun.of("jzjt-jxse-draft").sql("alter table t_tcvat_hz_jzjt_jxse_sum drop column fstartdate").run();

        assertEquals(false, run.result().get("success"));
    }

    @Test
    public void withoutThePolicyConfirmationMetadataNothingIsWritten() throws Exception {
        UpgradeRun run = UpgradeRun.of("jzjt-jxse-draft").data("tcvat_ybhz_policy_confirm", null).run();

        assertTrue(run.log().startsWith("Not exist metadata"));
        assertTrue(rows("t_tcvat_hz_jzjt_jxse_sum").isEmpty());
    }

    @Test
    public void otherTaxpayerTypesAndZeroInputTaxGetNoDraft() throws Exception {
        // Deduction sums for a plain general taxpayer and for a consolidated one with zero input
        // tax.
        UpgradeRun.of("jzjt-jxse-draft").data("tcvat_hz_deduction_sum", "[{'id': 1, 'org': {'id': 20}, 'startdate': '2024-01-01',"
                + " 'enddate': '2024-01-31', 'taxpayertype': 'zzsybnsr', 'serialno': 'S1', 'inputtaxamount': 100},"
                + " {'id': 7, 'org': {'id': 30}, 'startdate': '2024-01-01', 'enddate': '2024-01-31', 'taxpayertype': 'zzsybnsr_ybhz',"
                + " 'serialno': 'S1', 'inputtaxamount': 0}]")
                .sql("insert into t_tcvat_hz_deduction_sum values (20, '2024-01-01', '2024-01-31', 'zzsybnsr'), (30, '2024-01-01', '2024-01-31', 'zzsybnsr_ybhz')")
                .run();

        // Neither gets a summary row, while the accrual table still has three rows.
        assertTrue(rows("t_tcvat_hz_jzjt_jxse_sum").isEmpty());
        assertEquals(3, rows("t_tcvat_hz_jzjt_jxse_sjjt").size());
    }

    @Test
    public void withoutAPolicyConfirmationTheLevelFollowsTheSuborg() throws Exception {
        UpgradeRun.of("jzjt-jxse-draft").data("tcvat_ybhz_policy_confirm", "[]").run();

        List<Map<String, Object>> sum = rows("t_tcvat_hz_jzjt_jxse_sum");
        // With no policy confirmation every row gets declare type 2 and level 1.
        assertEquals(Arrays.asList("2", "2", "2"), column(sum, "fdeclaretype"));
        assertEquals(Arrays.asList("1", "1", "1"), column(sum, "flevelname"));
    }
}
