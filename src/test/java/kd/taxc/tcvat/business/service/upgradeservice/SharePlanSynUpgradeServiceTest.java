/*
 * Tests the share-plan upgrade, which moves old sharing plans into three rule-configuration
 * tables: sbx, prepay and tz. The tests check the moved fields and their numbering (VAT-GXSB,
 * VAT-GXYJ, VAT-GXTZ), a rerun, an sbx table that already has a row, missing source tables, and
 * source rows with a blank taxpayer type.
 */
package kd.taxc.tcvat.business.service.upgradeservice;

import static kd.taxc.tcvat.business.service.upgradeservice.UpgradeRun.column;
import static kd.taxc.tcvat.business.service.upgradeservice.UpgradeRun.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

public class SharePlanSynUpgradeServiceTest {

    @Test
    public void thePlansMoveIntoTheRuleConfigurationOnce() throws Exception {
        UpgradeRun run = UpgradeRun.of("share-plan").run();

        assertTrue(run.log().contains("update complete"));
        Map<String, Object> sbx = rows("t_tcvat_sbx_shareplan").get(0);
        // The sbx plan keeps fid 101 and create org 10 and gets the first VAT-GXSB number.
        assertEquals(Arrays.asList(101L, 10L, "VAT-GXSB-000001"), Arrays.asList(sbx.get("fid"), sbx.get("fcreateorgid"), sbx.get("fnumber")));
        assertEquals(Collections.singletonList(20L), column(rows("t_tcvat_sbx_shareplan_org"), "forg"));
        Map<String, Object> prepay = rows("t_tcvat_prepay_shareplan").get(0);
        // The prepay name's embedded single quotes survive the move intact, and the status comes
        // out as C.
        assertEquals(Arrays.asList(11L, "Prepay 'B'", "C", "VAT-GXYJ-000001"),
                Arrays.asList(prepay.get("fcreateorg"), prepay.get("fname"), prepay.get("fstatus"), prepay.get("fnumber")));
        assertEquals(Collections.singletonList(12L), column(rows("t_tcvat_perpay_share_pri"), "forg"));
        assertEquals(Collections.singletonList("VAT-GXTZ-000001"), column(rows("t_tcvat_tz_shareplan"), "fnumber"));

        // The rerun logs "plan is updated" and adds no second _l row.
        assertTrue(run.again().get("log").toString().contains("plan is updated"));
        assertEquals(1, rows("t_tcvat_sbx_shareplan_l").size());
    }

    @Test
    public void anAlreadyMovedSharePlanLeavesThePrepayAndTzPlansToMove() throws Exception {
        // A row already in the sbx table keeps the sbx move from running, while the prepay and tz
        // plans still move.
        UpgradeRun.of("share-plan").sql("insert into t_tcvat_sbx_shareplan (fid, fnumber) values (999, 'VAT-GXSB-000009')").run();

        assertEquals(Collections.singletonList(999L), column(rows("t_tcvat_sbx_shareplan"), "fid"));
        assertEquals(Collections.singletonList("VAT-GXYJ-000001"), column(rows("t_tcvat_prepay_shareplan"), "fnumber"));
        assertEquals(Collections.singletonList("VAT-GXTZ-000001"), column(rows("t_tcvat_tz_shareplan"), "fnumber"));
    }

    @Test
    public void withoutTheOldPlanTablesNothingMoves() throws Exception {
        UpgradeRun run = UpgradeRun.of("share-plan")
                .sql("drop table t_tcvat_sharingplan", "drop table t_tcvat_preshareplan_edit", "drop table t_tcvat_tzshareplan_edit").run();

        // The check looks for the word exactly as it is spelled here.
        assertFalse(run.log().contains("sucess"));
        assertTrue(rows("t_tcvat_sbx_shareplan").isEmpty());
        assertTrue(rows("t_tcvat_prepay_shareplan").isEmpty());
        assertTrue(rows("t_tcvat_tz_shareplan").isEmpty());
    }

    @Test
    public void plansWithABlankTaxpayerTypeStayBehind() throws Exception {
        // Rows whose taxpayer type is a single space stay behind, so only fid 101 and fid 301
        // arrive.
        UpgradeRun.of("share-plan").sql("insert into t_tcvat_sharingplan (fid, fentryid, ftaxpayertype) values (1, 102, ' ')",
                "insert into t_tcvat_tzsharingplan values (3, 302, ' ', '2023-07-01 09:00:00')").run();

        assertEquals(Collections.singletonList(101L), column(rows("t_tcvat_sbx_shareplan"), "fid"));
        assertEquals(Collections.singletonList(301L), column(rows("t_tcvat_tz_shareplan"), "fid"));
    }
}
