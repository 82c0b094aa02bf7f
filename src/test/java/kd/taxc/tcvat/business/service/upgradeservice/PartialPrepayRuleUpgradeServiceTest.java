/*
 * Tests the partial-prepay-rule upgrade, which seeds three system prepay rules for each tax org
 * found in t_tctb_tax_main. It checks what the log reports, the rule rows and their _l and
 * t_tcvat_perpre_bqfse rows, and a rerun. The run file already holds one rule row, so the tests
 * that seed nothing expect exactly one row.
 */
package kd.taxc.tcvat.business.service.upgradeservice;

import static kd.taxc.tcvat.business.service.upgradeservice.UpgradeRun.column;
import static kd.taxc.tcvat.business.service.upgradeservice.UpgradeRun.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class PartialPrepayRuleUpgradeServiceTest {

    @Test
    public void eachTaxOrgGetsThreeSystemRulesOnce() throws Exception {
        UpgradeRun run = UpgradeRun.of("partial-prepay-rule").run();

        assertTrue(run.log().contains("PartialPrepayRule SUCCESS"));
        // Org 10 gets one rule per product id, compared here in product-id order.
        assertEquals(Arrays.asList(1758774247469373440L, 1758774247469373441L, 1758774247469373442L),
                column(rows("t_tcvat_rule_perpre where forgid = 10 order by fperpreproduct"), "fperpreproduct"));
        // The first rule's _l rows hold one name per locale, in flocaleid order.
        assertEquals(Arrays.asList("建筑服务预缴税款", "建築服務預繳稅款"),
                column(rows("t_tcvat_rule_perpre_l where fid = (select fid from t_tcvat_rule_perpre where fperpreproduct = 1758774247469373440) order by flocaleid"), "fname"));
        assertEquals(new HashSet<>(Arrays.asList("建筑服务预缴税款", "销售不动产预缴税款", "出租不动产预缴税款")),
                new HashSet<>(column(rows("t_tcvat_perpre_bqfse"), "fbizname")));

        // A rerun logs "already exists", and the total stays at 4: the three seeded rules plus the
        // row that was already there.
        assertTrue(run.again().get("log").toString().contains("already exists"));
        assertEquals(4, rows("t_tcvat_rule_perpre").size());
    }

    @Test
    public void withoutTheTaxMainTableNoRuleIsSeeded() throws Exception {
        UpgradeRun run = UpgradeRun.of("partial-prepay-rule").sql("drop table t_tctb_tax_main").run();

        assertEquals(1, rows("t_tcvat_rule_perpre").size());
        assertTrue(!run.log().contains("SUCCESS"));
    }

    @Test
    public void withoutTaxOrgsOrNumberingNoRuleIsSeeded() throws Exception {
        assertTrue(UpgradeRun.of("partial-prepay-rule").sql("delete from t_tctb_tax_main").run().log().contains("orgList is empty"));
        // Passing null takes tcvat_rule_perpre out of the run file's data, so numbering fails and
        // the run logs "RuleNumber generate failed".
        assertTrue(UpgradeRun.of("partial-prepay-rule").data("tcvat_rule_perpre", null).run().log().contains("RuleNumber generate failed"));
        assertEquals(1, rows("t_tcvat_rule_perpre").size());
    }
}
