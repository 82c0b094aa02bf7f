/*
 * Tests the tax-refund-apply upgrade, which copies refund applications from t_tcvat_refund_apply
 * into t_tpo_tax_refund_info. It checks the amounts, the status, the tax office taken from
 * tctb_tax_main, the bill numbers, a rerun, a missing source table and a null amount.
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

public class TaxRefundApplyUpgradeServiceTest {

    @Test
    public void appliedRefundsAreCopiedIntoTheRefundInfoOnce() throws Exception {
        UpgradeRun run = UpgradeRun.of("tax-refund-apply").run();

        assertEquals(true, run.result().get("success"));
        List<Map<String, Object>> info = rows("t_tpo_tax_refund_info order by fdeclarenum");
        assertEquals(Arrays.asList("TSD-1", "TSD-2"), column(info, "fdeclarenum"));
        // A refundable amount of 120.75 with an actual amount of 120.75 goes with status "1", and
        // 10 with 0 goes with status "0".
        assertAmounts(info, "frefundableamount", "120.75", "10");
        assertAmounts(info, "factualrefundamount", "120.75", "0");
        assertEquals(Arrays.asList("1", "0"), column(info, "ftaxrefundstatus"));
        // Both rows take tax office 77 from the tax main data, and emptying that data leaves null,
        // as the last test shows.
        assertEquals(Arrays.asList(77L, 77L), column(info, "ftaxoffice"));
        // Bill numbers start with SBB-10- and differ from row to row.
        assertTrue(info.get(0).get("fbillno").toString().startsWith("SBB-10-"));
        assertTrue(!info.get(0).get("fbillno").equals(info.get(1).get("fbillno")));

        run.again();
        assertEquals(2, rows("t_tpo_tax_refund_info").size());
    }

    @Test
    public void withTheApplicationTableMissingNothingIsCopied() throws Exception {
        // A missing application table is not a failure, and nothing is copied.
        UpgradeRun run = UpgradeRun.of("tax-refund-apply").sql("drop table t_tcvat_refund_apply").run();

        assertEquals(true, run.result().get("success"));
        assertTrue(rows("t_tpo_tax_refund_info").isEmpty());
    }

    @Test
    public void anApplicationWithoutARefundAmountFailsTheUpgrade() throws Exception {
        // A single application with a null refund amount fails the whole upgrade, and no row is
        // written.
        UpgradeRun run = UpgradeRun.of("tax-refund-apply").sql("update t_tcvat_refund_apply set fbqsqthdzlldse = null where fid = 2").run();

        assertEquals(false, run.result().get("success"));
        assertTrue(rows("t_tpo_tax_refund_info").isEmpty());
    }

    @Test
    public void anOrgWithoutTaxMainDataGetsNoTaxOffice() throws Exception {
        UpgradeRun.of("tax-refund-apply").data("tctb_tax_main", "[]").run();

        assertEquals(Arrays.asList(null, null), column(rows("t_tpo_tax_refund_info"), "ftaxoffice"));
    }
}
