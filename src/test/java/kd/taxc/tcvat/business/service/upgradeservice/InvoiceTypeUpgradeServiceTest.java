/*
 * Runs the invoice-type upgrade and checks that invoices and the income and prepay rule conditions
 * are rewritten to refer to invoice type base data ids, that a rerun adds nothing more, and that
 * without the invoice type metadata nothing changes at all.
 */
package kd.taxc.tcvat.business.service.upgradeservice;

import static kd.taxc.tcvat.business.service.upgradeservice.UpgradeRun.column;
import static kd.taxc.tcvat.business.service.upgradeservice.UpgradeRun.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class InvoiceTypeUpgradeServiceTest {

    private static DynamicObject row(String entity, String entry) {
        // Income rules are read from record 601 and the other rule entity from 701; the first row
        // of the named entry is returned.
        return Store.get(entity, entity.endsWith("income") ? 601 : 701).getDynamicObjectCollection(entry).get(0);
    }

    @Test
    public void invoicesAndRuleConditionsPointAtTheInvoiceTypeBaseData() throws Exception {
        UpgradeRun run = UpgradeRun.of("invoice-type").run();

        assertEquals(true, run.result().get("success"));
        // The third invoice, ordered by fid, gets no base invoice type.
        assertEquals(Arrays.asList(961639304377984000L, 961634333825754112L, null), column(rows("t_sim_vatinvoice order by fid"), "fbaseinvoicetype"));
        DynamicObject income = row("tcvat_rule_income", "entryentity");
        // The condition text now names the invoice type by name instead of the earlier code.
        assertEquals("发票类型名称 等于 Special", income.getString("filtercondition"));
        assertTrue(income.getString("conditionjson").contains("\"FieldName\":\"baseinvoicetype.number\""));
        // The condition JSON filters on baseinvoicetype.number with the base data id as its value.
        assertTrue(income.getString("conditionjson").contains("\"Value\":\"961639304377984000\""));
        DynamicObject prepay = row("tcvat_rule_prepay", "deductionentry");
        assertEquals("发票类型名称 等于 Ordinary", prepay.getString("deductionfiltercondition"));
        assertTrue(prepay.getString("deductionconditionjson").contains("\"Value\":\"961634333825754112\""));

        run.again();
        assertEquals("发票类型名称 等于 Special", row("tcvat_rule_income", "entryentity").getString("filtercondition"));
        // Pieces of the split minus one counts the occurrences of BaseDataIds, which must stay at
        // one after the rerun; an occurrence at the very end would not be counted, as split drops
        // trailing empty strings.
        assertEquals(1, row("tcvat_rule_income", "entryentity").getString("conditionjson").split("BaseDataIds").length - 1);
    }

    @Test
    public void withoutTheInvoiceTypeMetadataNothingChanges() throws Exception {
        UpgradeRun.of("invoice-type").data("bd_invoicetype", null).run();

        assertEquals(Arrays.asList(null, null, null), column(rows("t_sim_vatinvoice"), "fbaseinvoicetype"));
        // The condition keeps its original text.
        assertEquals("发票类型 等于 2", row("tcvat_rule_income", "entryentity").getString("filtercondition"));
    }
}
