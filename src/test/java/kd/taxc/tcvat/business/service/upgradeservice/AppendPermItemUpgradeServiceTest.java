/*
 * Runs the append-perm-item upgrade against the host permission store and checks which roles gain
 * which permission items, and that a second run adds nothing.
 */
package kd.taxc.tcvat.business.service.upgradeservice;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import host.Store;
import kd.bos.orm.query.QFilter;

public class AppendPermItemUpgradeServiceTest {

    /**
     * Permission items granted to one role on one entity, sorted so the comparison ignores store
     * order.
     */
    static List<String> items(String role, String entity) {
        return Store.find("host_permission", new QFilter[]{new QFilter("role", "=", role), new QFilter("entity", "=", entity)}).stream()
                .map(grant -> grant.getString("permitem")).sorted().collect(Collectors.toList());
    }

    @Test
    public void rolesThatMayViewARuleConfigurationGetTheNewItemsOnce() throws Exception {
        UpgradeRun run = UpgradeRun.of("append-perm-item").run();

        // The run succeeds while reporting el as warning.
        assertEquals(Arrays.asList(true, "warning"), Arrays.asList(run.result().get("success"), run.result().get("el")));
        assertEquals(Arrays.asList("3BQD6N6C8P=I", "47150e89000000ac", "47156aff000000ac", "4715a0df000000ac", "47160c2b000000ac", "4730fc5d000000ac"),
                items("R1", "tcvat_sbx_rule_config"));
        assertEquals(8, items("R2", "tcvat_jzjt_filing").size());
        assertEquals(Collections.emptyList(), items("R2", "tcvat_sbx_rule_config"));

        assertEquals(true, run.again().get("success"));
        // 6 items for R1 plus 8 for R2 make 14 grants, so the repeat run added no duplicates.
        assertEquals(14, Store.find("host_permission", null).size());
    }
}
