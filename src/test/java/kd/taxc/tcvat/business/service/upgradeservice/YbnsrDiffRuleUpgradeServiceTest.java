/*
 * Tests the ybnsr-diff-rule upgrade, which fills blank fdeductproject values in t_tcvat_rule_diff
 * and mirrors them into t_tcvat_all_rule_config. It also clones qualifying rules as bqsjkce rules,
 * copying their entries into t_tcvat_rule_diff_entry1. The rules start with deduct projects null,
 * null, " " and null. The tests check the values written, a rerun, a missing table, disabled
 * general-taxpayer rules, a failed write that must undo every write, and a group of rules with
 * several purposes.
 */
package kd.taxc.tcvat.business.service.upgradeservice;

import static kd.taxc.tcvat.business.service.upgradeservice.UpgradeRun.column;
import static kd.taxc.tcvat.business.service.upgradeservice.UpgradeRun.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class YbnsrDiffRuleUpgradeServiceTest {


    @Test
    public void blankDeductProjectsAreFilledAndJzjtRulesCloned() throws Exception {
        UpgradeRun run = UpgradeRun.of("ybnsr-diff-rule").run();

        assertEquals(true, run.result().get("success"));
        List<Map<String, Object>> rules = rows("t_tcvat_rule_diff order by fid");
        // The four rules become bqfse, bqfse, fseandkce and bqfse, and fid 5 is the new bqsjkce
        // clone.
        assertEquals(Arrays.asList("bqfse", "bqfse", "fseandkce", "bqfse", "bqsjkce"), column(rules, "fdeductproject"));
        Map<String, Object> clone = rules.get(4);
        assertTrue(clone.get("fnumber").toString().startsWith("TCVAT_RULE_DIFF-"));
        // The clone takes org 10, purpose ",nssb," and creator 7.
        assertEquals(Arrays.asList(10L, ",nssb,", 7L), Arrays.asList(clone.get("forgid"), clone.get("frulepurpose"), clone.get("fcreatorid")));
        // The clone's name is the rate name with a fixed suffix added.
        assertEquals(Collections.singletonList("Rate 13%_实际扣除额"), column(rows("t_tcvat_rule_diff_l"), "fname"));
        Map<String, Object> entry = rows("t_tcvat_rule_diff_entry1").get(0);
        // Each copied entry points at the clone's fid and has an empty filter as its condition.
        assertEquals(Arrays.asList(clone.get("fid"), "Income", "{\"FilterRow\":[]}"),
                Arrays.asList(entry.get("fid"), entry.get("fbizname"), entry.get("fconditionjson")));
        List<Map<String, Object>> all = rows("t_tcvat_all_rule_config order by fid");
        // The config table mirrors the deduct project of every rule, compared in fid order.
        assertEquals(column(rules, "fdeductproject"), column(all, "fdeductproject"));
        // The clone is marked as a system rule and placed in a fixed group.
        assertEquals(Arrays.asList("1", 1870264280101051392L), Arrays.asList(all.get(4).get("fissystem"), all.get(4).get("fgroupid")));

        // The rerun must not clone again, so the count stays at five.
        run.again();
        assertEquals(5, rows("t_tcvat_rule_diff").size());
    }

    @Test
    public void withATableMissingNoRuleChanges() throws Exception {
        // Dropping one table the upgrade writes to leaves every rule unchanged.
        UpgradeRun.of("ybnsr-diff-rule").sql("drop table t_tcvat_all_rule_config_l").run();

        assertEquals(Arrays.asList(null, null, " ", null), column(rows("t_tcvat_rule_diff order by fid"), "fdeductproject"));
    }

    @Test
    public void withNoBlankGeneralTaxpayerRuleTheSmallScaleRulesAreStillFilled() throws Exception {
        // With the ybnsr rules disabled, only fid 4 is filled, and the config table matches it.
        UpgradeRun.of("ybnsr-diff-rule").sql("update t_tcvat_rule_diff set fenable = '0' where ftaxpayertype = 'ybnsr'").run();

        assertEquals(Arrays.asList(null, null, " ", "bqfse"), column(rows("t_tcvat_rule_diff order by fid"), "fdeductproject"));
        assertEquals(Collections.singletonList("bqfse"), column(rows("t_tcvat_all_rule_config where fid = 4"), "fdeductproject"));
    }

    @Test
    public void aFailedWriteRollsBackEveryWriteAndReportsFailure() throws Exception {
        // Dropping a column that entry1 needs fails the run, and both the rule and config tables
        // stay blank.
        UpgradeRun run = UpgradeRun.of("ybnsr-diff-rule").sql("alter table t_tcvat_rule_diff_entry1 drop column fconditionjson").run();

        assertEquals(false, run.result().get("success"));
        assertEquals(Arrays.asList(null, null, " ", null), column(rows("t_tcvat_rule_diff order by fid"), "fdeductproject"));
        assertTrue(rows("t_tcvat_all_rule_config where fdeductproject is not null").isEmpty());
    }

    @Test
    public void aGroupWithSeveralPurposesGetsARulePerPurpose() throws Exception {
        // Rules 5 and 6 share org 10 and one diff type, rule 6 has two purposes, and rule 8 sits
        // at org 20.
        String rule = "insert into t_tcvat_rule_diff (fid, fenable, forgid, fruletype, ftaxpayertype, fqzkce, fdifftype, frulepurpose, fjzjt) values ";
        UpgradeRun.of("ybnsr-diff-rule").sql(
                rule + "(5, '1', 10, 'private', 'ybnsr', '0', 859352590188589057, ',nssb,', '1')",
                rule + "(6, '1', 10, 'private', 'ybnsr', '0', 859352590188589057, ',nssb,sjjt,', '1')",
                rule + "(8, '1', 20, 'private', 'ybnsr', '0', 859352590188589057, ',nssb,', '1')",
                "insert into t_tcvat_rule_diff_entry (fid, fentryid, fbizname, fconditionjson) values (5, 51, 'A', 'a'), (6, 61, 'B', 'b')",
                "insert into t_tpo_tcvat_bizdefentry values (859352590188589057, 'Rate 9%', 'VAT_CEKCLX_002')").run();

        List<Map<String, Object>> clones = rows("t_tcvat_rule_diff where fdeductproject = 'bqsjkce' and fdifftype = 859352590188589057 order by frulepurpose");
        // Exactly two clones result, one per purpose, so rule 8 gets no clone.
        assertEquals(Arrays.asList(",nssb,", ",sjjt,"), column(clones, "frulepurpose"));
        // The ",nssb," clone gathers entries A and B from rules 5 and 6, while the ",sjjt," clone
        // gets only B from rule 6.
        assertEquals(Arrays.asList("A", "B"), column(rows("t_tcvat_rule_diff_entry1 where fid = " + clones.get(0).get("fid") + " order by fbizname"), "fbizname"));
        assertEquals(Collections.singletonList("B"), column(rows("t_tcvat_rule_diff_entry1 where fid = " + clones.get(1).get("fid")), "fbizname"));
        assertEquals(Collections.singletonList("bqfse"), column(rows("t_tcvat_rule_diff where fid = 8"), "fdeductproject"));
    }
}
