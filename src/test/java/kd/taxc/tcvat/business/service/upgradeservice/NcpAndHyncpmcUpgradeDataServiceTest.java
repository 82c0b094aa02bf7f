/*
 * Tests the ncp-name upgrade, which seeds product-name rows into t_tcvat_ncp_declare_name and its
 * _l table. Each test loads the run file through UpgradeRun, may add SQL or form events, runs it,
 * and then reads the resulting tables back.
 */
package kd.taxc.tcvat.business.service.upgradeservice;

import static kd.taxc.tcvat.business.service.upgradeservice.UpgradeRun.column;
import static kd.taxc.tcvat.business.service.upgradeservice.UpgradeRun.rows;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class NcpAndHyncpmcUpgradeDataServiceTest {

    @Test
    public void theProductNamesAreSeededOnce() throws Exception {
        UpgradeRun run = UpgradeRun.of("ncp-name").run();

        assertEquals(true, run.result().get("success"));
        // Two numbers carry the cpmc name type and one carries hyncmpc, and the _l table gets fids
        // 1 to 3.
        assertEquals(Arrays.asList("CPMC-001", "CPMC-002", "HYCP-001"), column(rows("t_tcvat_ncp_declare_name order by fnumber"), "fnumber"));
        assertEquals(Arrays.asList("cpmc", "cpmc", "hyncmpc"), column(rows("t_tcvat_ncp_declare_name order by fnumber"), "fnametype"));
        assertEquals(Arrays.asList(1L, 2L, 3L), column(rows("t_tcvat_ncp_declare_name_l order by fid"), "fid"));

        // The count check below requires a second run on the same tables to add no rows.
        run.again();
        assertEquals(3, rows("t_tcvat_ncp_declare_name").size());
    }

    @Test
    public void withoutTheNameTableItSaysSo() throws Exception {
        UpgradeRun run = UpgradeRun.of("ncp-name").sql("drop table t_tcvat_ncp_declare_name").run();

        // A dropped name table is logged with this message and still reported as success.
        assertEquals("表还未生成！", run.log());
        assertEquals(true, run.result().get("success"));
    }

    @Test
    public void theResetButtonDeletesTheSeededNamesOnly() throws Exception {
        // Reset removes only CPMC-001 and HYCP-001 with their _l rows (fid 1 and 2), so NCP-9 and
        // fid 3 remain.
        UpgradeRun.of("ncp-name").sql("insert into t_tcvat_ncp_declare_name (fid, fnumber) values (1, 'CPMC-001'), (2, 'HYCP-001'), (3, 'NCP-9')",
                "insert into t_tcvat_ncp_declare_name_l (fpkid, fid) values ('a', 1), ('b', 2), ('c', 3)")
                .form("tcvat_ncp_name_upgrade", "[{'click': 'reset'}]").run();

        assertEquals(Arrays.asList("NCP-9"), column(rows("t_tcvat_ncp_declare_name"), "fnumber"));
        assertEquals(Arrays.asList(3L), column(rows("t_tcvat_ncp_declare_name_l"), "fid"));
    }
}
