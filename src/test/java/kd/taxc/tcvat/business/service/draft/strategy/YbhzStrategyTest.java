/*
 * Tests the summary-filing strategies through host runs. The strategy helper calls
 * TcvatDraftService.getStrategy by plugin and method name inside an inline RunFile. The other
 * tests load files under runs/strategy or runs/onekey with EngineRun and change one argument,
 * entity or plugin before running. Covered are the choice of strategy, the declare step map, the
 * confirmation prompt, the custom map of the built engine model, check data, the calculations for
 * prelevy rates 1, 2 and 3, and the engine groups run by engineExecute.
 */
package kd.taxc.tcvat.business.service.draft.strategy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import host.RunFile;
import kd.taxc.tcvat.business.service.draft.strategy.impl.Ybhzyz3StrategyImpl;
import kd.taxc.tcvat.business.service.draft.strategy.impl.YbhzyzStrategyImpl;
import kd.taxc.tcvat.business.service.draft.strategy.impl.YbnsrStrategyImpl;
import kd.taxc.tcvat.business.service.engine.EngineRun;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;

/** The summary-filing strategies (prelevy rates 1 and 2, and 3) called as their callers call them. */
public class YbhzStrategyTest {

    /**
     * The two arguments are concatenated unescaped into single-quoted JSON, so a quote inside
     * either one would break the run text.
     */
    private static Object strategy(String taxPayerType, String prelevyrate) throws Exception {
        return RunFile.run("{'plugin': 'kd.taxc.tcvat.business.service.draft.TcvatDraftService', 'call': {'method': 'getStrategy', 'args': ['"
                + taxPayerType + "', '" + prelevyrate + "']}}").value("returned");
    }

    @Test
    public void strategyFollowsTaxpayerTypeAndPrelevyRate() throws Exception {
        // Type zzsybnsr_yz_zjg picks Ybhzyz3StrategyImpl at rate 3 and YbhzyzStrategyImpl at rate
        // 2, while an unknown type gets YbnsrStrategyImpl even at rate 3.
        assertTrue(strategy("zzsybnsr_yz_zjg", "3") instanceof Ybhzyz3StrategyImpl);
        assertTrue(strategy("zzsybnsr_yz_zjg", "2") instanceof YbhzyzStrategyImpl);
        assertTrue(strategy("unknown", "3") instanceof YbnsrStrategyImpl);
    }

    @Test
    public void declareMapListsTheSummaryFilingSteps() throws Exception {
        Object steps = RunFile.run("{'plugin': 'kd.taxc.tcvat.business.service.draft.strategy.impl.Ybhzyz3StrategyImpl',"
                + " 'call': {'method': 'getDeclareMapAndStatusMap', 'args': []}}").value("returned");
        // The map's toString is compared whole, so both the four step numbers and their order
        // matter.
        assertEquals("{1=TCVAT_YBHZ_POLICY_CONFIRM, 2=TCVAT_YBHZ_ACCOUNT, 3=TCVAT_YBHZ_TAX_CALCULATE, 4=TCVAT_YBHZ_ZLB}", steps.toString());
    }

    @Test
    public void branchTaxpayerTypeAsksForConfirmation() throws Exception {
        EngineRun run = EngineRun.of("strategy/ybhz-confirm").run();
        assertEquals(Boolean.TRUE, run.returned());
        // returned is TRUE, and the first confirmation message names the taxpayer type
        // zzsybnsr_yz_fzjg.
        assertEquals("所选组织的纳税人类型为zzsybnsr_yz_fzjg。", ((List<Map<String, Object>>) run.out("confirms")).get(0).get("message"));
    }

    @Test
    public void otherTaxpayerTypeGoesOnWithoutConfirmation() throws Exception {
        // With argument 0 replaced by null, the method returns FALSE and lists no confirmation.
        EngineRun run = EngineRun.of("strategy/ybhz-confirm").arg(0, null).run();
        assertEquals(Boolean.FALSE, run.returned());
        assertTrue(((List<?>) run.out("confirms")).isEmpty());
    }

    @Test
    public void engineModelCarriesMembersIncludedOrgsPlanAndRelations() throws Exception {
        EngineRun run = EngineRun.of("strategy/ybhz-build-model").run();
        Map<String, Object> custom = ((TcvatEngineModel) run.returned()).getCustom();
        // The custom map holds orglist 10, 11, 12; a declaremap keyed by org id as a string; a
        // two-member hzsbOrgList without 12; planid 300 and prelevyrate 2 as strings;
        // OrgRelationMap mapping 11 to 10; and the policy confirm entity name.
        assertEquals(Arrays.asList(10L, 11L, 12L), custom.get("orglist"));
        assertEquals("2", ((Map<?, ?>) custom.get("declaremap")).get("12"));
        assertEquals(2, ((Set<?>) custom.get("hzsbOrgList")).size());
        assertFalse(((Set<?>) custom.get("hzsbOrgList")).contains(12L));
        assertEquals("300", custom.get("planid"));
        assertEquals("2", custom.get("prelevyrate"));
        assertEquals(Collections.singletonList(10L), ((Map<?, ?>) custom.get("OrgRelationMap")).get("11"));
        assertEquals("tcvat_ybhz_policy_confirm", custom.get("policyconfirmentry"));
    }

    @Test
    public void engineModelWithoutPolicyConfirmTakesThePlanOnly() throws Exception {
        // Without the policy confirm entity there is no hzsbOrgList, yet planid 300 is still set.
        EngineRun run = EngineRun.of("strategy/ybhz-build-model").data("tcvat_ybhz_policy_confirm", null).run();
        Map<String, Object> custom = ((TcvatEngineModel) run.returned()).getCustom();
        assertNull(custom.get("hzsbOrgList"));
        assertEquals("300", custom.get("planid"));
    }

    @Test
    public void engineModelWithoutPlanOrPolicyConfirmKeepsTheOrgAlone() throws Exception {
        // Both strategy classes run in turn with the plugin key replaced. Without plan or policy
        // confirm, orglist holds only org 10 and planid is null.
        for (Class<?> strategy : Arrays.asList(YbhzyzStrategyImpl.class, Ybhzyz3StrategyImpl.class)) {
            EngineRun run = EngineRun.of("strategy/ybhz-build-model").data("tcvat_ybhz_policy_confirm", null).data("tctb_org_group_latest", null)
                    .put("plugin", strategy.getName()).run();
            Map<String, Object> custom = ((TcvatEngineModel) run.returned()).getCustom();
            assertEquals(Collections.singletonList(10L), custom.get("orglist"));
            assertNull(custom.get("planid"));
        }
    }

    @Test
    public void checkDataIsRebuiltForTheGroupMembers() throws Exception {
        EngineRun run = EngineRun.of("strategy/ybhz-check-data").run();
        // One check rule row with invoice amount 400 is shown, and one invoice INV-2.
        assertEquals(Collections.singletonList("400"), run.column("tcvat_checkdata_rule", "invoiceamount"));
        assertEquals(Collections.singletonList("Ordinary VAT invoice"), run.column("tcvat_checkdata_rule", "invoicetype"));
        assertEquals(Collections.singletonList("INV-2"), run.column("tcvat_checkdata_invoice", "invoiceno"));
    }

    @Test
    public void prelevyRateTwoApportionsTaxAndEstimatesPrelevy() throws Exception {
        EngineRun run = EngineRun.of("strategy/ybhz-calculate-prelevy2").run();
        // At rate 2 the apportion bill gets ynse 494 and yzse 244, and one risk row is shown.
        assertEquals(Arrays.asList("12000.00", "1560.00"), run.column("tcvat_zlb_zzsybnsr_ybhz", "ybxm"));
        assertEquals(Arrays.asList("1", "29"), run.column("tcvat_ybhz_tax_claculate", "projectname"));
        assertEquals(Collections.singletonList("494"), run.column("tcvat_zlb_apportbill", "ynse"));
        assertEquals(Collections.singletonList("244"), run.column("tcvat_zlb_apportbill", "yzse"));
        assertEquals(Collections.singletonList("Tax payable of 1000 or more"), run.column("tctb_draft_risk", "description"));
    }

    @Test
    public void prelevyRateOneApportionsWithoutPrelevyEstimate() throws Exception {
        // With argument 4 changed to rate 1, ynse stays 494 but yzse is left null.
        EngineRun run = EngineRun.of("strategy/ybhz-calculate-prelevy2")
                .arg(4, JSON.parse("{'prelevyrate': '1', 'draftId': '801', 'draftpurpose': 'nssb'}")).run();
        assertEquals(Collections.singletonList("494"), run.column("tcvat_zlb_apportbill", "ynse"));
        assertEquals(Collections.singletonList(null), run.column("tcvat_zlb_apportbill", "yzse"));
    }

    @Test
    public void prelevyRateThreeApportionsPerMemberAndSecondLevel() throws Exception {
        EngineRun run = EngineRun.of("strategy/ybhz-calculate-prelevy3").run();
        // At rate 3 there are two apportion rows, declaretype 2 then 1, with total tax 0 and 494,
        // and one row pointing at draft 801.
        assertEquals(Arrays.asList("2", "1"), run.column("tcvat_zlb_yz_apportion", "declaretype"));
        assertEquals(Arrays.asList("0", "494"), run.column("tcvat_zlb_yz_apportion", "totaltaxamount"));
        assertEquals(Collections.singletonList("801"), run.column("tcvat_ybhz_yz_apportion", "draftid"));
    }

    @Test
    public void engineExecuteRunsTheSummaryFilingEngineGroups() throws Exception {
        // The onekey file is reused with the plugin and call replaced. orglist is passed as the
        // string '[10, 11]', not as an array.
        EngineRun run = EngineRun.of("onekey/accounting-ybhz").put("plugin", YbhzyzStrategyImpl.class.getName())
                .put("call", JSON.parse("{'method': 'engineExecute', 'args': [{'org': 10, 'skssqq': '2024-01-01', 'skssqz': '2024-01-31',"
                        + " 'taxPayerType': 'zzsybnsr_ybhz', 'draftpurpose': 'nssb', 'rulePurpose': 'nssb', 'orglist': '[10, 11]'}]}")).run();
        // Two hz jzjt rows are shown, with input tax 100 and 40.
        assertEquals(Arrays.asList("100", "40"), run.column("tcvat_hz_jzjt_jxse_sum", "inputtax"));
    }
}
