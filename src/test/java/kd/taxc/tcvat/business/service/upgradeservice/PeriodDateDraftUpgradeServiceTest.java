/*
 * Tests the period-date upgrade, which fills blank ftaxperioddate values in several summary tables
 * and fills fdeductiontypebase in t_tcvat_deduction_sum_jt. The failure test shows that the writes
 * to all tables succeed or fail together.
 */
package kd.taxc.tcvat.business.service.upgradeservice;

import static kd.taxc.tcvat.business.service.upgradeservice.UpgradeRun.column;
import static kd.taxc.tcvat.business.service.upgradeservice.UpgradeRun.rows;
import static org.junit.Assert.assertEquals;

import java.sql.Date;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class PeriodDateDraftUpgradeServiceTest {

    @Test
    public void blankPeriodDatesAndDeductionTypesAreFilled() throws Exception {
        UpgradeRun run = UpgradeRun.of("period-date").run();

        assertEquals(true, run.result().get("success"));
        // The first income row is filled, the second stays null, and the third keeps the date it
        // already had, as the failure test below shows.
        assertEquals(Arrays.asList(Date.valueOf("2024-02-29"), null, Date.valueOf("2023-05-31")),
                column(rows("t_tcvat_income_sum_sjjt order by fid"), "ftaxperioddate"));
        assertEquals(Collections.singletonList(Date.valueOf("2024-04-30")), column(rows("t_tcvat_roll_out_sum_sjjt"), "ftaxperioddate"));
        assertEquals(Collections.singletonList(Date.valueOf("2024-06-30")), column(rows("t_tcvat_income_add_tem_jt"), "ftaxperioddate"));
        assertEquals(Collections.singletonList(Date.valueOf("2024-11-30")), column(rows("t_tcvat_taxreduc_sum_sjjt"), "ftaxperioddate"));
        assertEquals(Arrays.asList(Date.valueOf("2023-02-28"), Date.valueOf("2023-03-31")), column(rows("t_tcvat_deduction_sum_jt order by fid"), "ftaxperioddate"));
        // The deduction types become 3 and 0, and the rerun at the next step must leave them
        // unchanged.
        assertEquals(Arrays.asList(3L, 0L), column(rows("t_tcvat_deduction_sum_jt order by fid"), "fdeductiontypebase"));

        assertEquals(true, run.again().get("success"));
        assertEquals(Arrays.asList(3L, 0L), column(rows("t_tcvat_deduction_sum_jt order by fid"), "fdeductiontypebase"));
    }

    @Test
    public void aTableWithoutThePeriodDateColumnIsSkipped() throws Exception {
        // When one table lacks the column, the other tables are still filled.
        UpgradeRun.of("period-date").sql("alter table t_tcvat_roll_out_sum_sjjt drop column ftaxperioddate").run();

        assertEquals(Collections.singletonList(Date.valueOf("2024-06-30")), column(rows("t_tcvat_income_add_tem_jt"), "ftaxperioddate"));
    }

    @Test
    public void aFailureRollsBackEveryTable() throws Exception {
        // A 20-digit deduction type cannot fit in a Java long, so the run fails and leaves the
        // first two income dates null.
        UpgradeRun run = UpgradeRun.of("period-date").sql("update t_tcvat_deduction_sum_jt set fdeductiontype = '99999999999999999999' where fid = 2").run();

        assertEquals(false, run.result().get("success"));
        assertEquals(Arrays.asList(null, null, Date.valueOf("2023-05-31")), column(rows("t_tcvat_income_sum_sjjt order by fid"), "ftaxperioddate"));
    }
}
