/*
 * Runs the draft-and-ncp upgrade and checks that a role allowed to view the draft page gains its
 * new item, and only once.
 */
package kd.taxc.tcvat.business.service.upgradeservice;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class DraftAndNcpPermItemUpgradeServiceTest {

    @Test
    public void rolesThatMayViewTheDraftPageGetItsNewItemOnce() throws Exception {
        UpgradeRun run = UpgradeRun.of("draft-and-ncp-perm-item").run();

        assertEquals(true, run.result().get("success"));
        assertEquals(Arrays.asList("47150e89000000ac", "4718c12c4c8713e8"), AppendPermItemUpgradeServiceTest.items("R1", "tcvat_draft_page"));

        run.again();
        // Still two items after the repeat run, so no grant was duplicated.
        assertEquals(2, AppendPermItemUpgradeServiceTest.items("R1", "tcvat_draft_page").size());
    }
}
