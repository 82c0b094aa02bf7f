/*
 * Runs the invoice-project upgrade and checks the four deduction amounts it rebuilds on stored
 * invoices from prepay applications, that a rerun leaves them as they were, and that a failing run
 * reports failure.
 */
package kd.taxc.tcvat.business.service.upgradeservice;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import host.Store;

public class InvoiceProjectUpgradeServiceTest {

    /** total, avail, current and remain deduction of a stored invoice. */
    private static List<String> amounts(String entity, long id) {
        // stripTrailingZeros then toPlainString turns 50.00 into 50 rather than 5E+1, so values
        // compare whatever their stored scale.
        return Arrays.asList("total_deduct", "avail_deduct", "current_deduct", "remain_deduct").stream()
                .map(Store.get(entity, id)::getBigDecimal).map(amount -> amount.stripTrailingZeros().toPlainString()).collect(Collectors.toList());
    }

    @Test
    public void invoiceDeductionsAreRebuiltFromThePrepayApplications() throws Exception {
        UpgradeRun run = UpgradeRun.of("invoice-project").run();

        assertEquals(true, run.result().get("success"));
        assertEquals(Arrays.asList("50", "50", "0", "50"), amounts("rim_inv_special", 801));
        assertEquals(Arrays.asList("10", "30", "0", "30"), amounts("rim_inv_ordinary", 802));
        // Invoice 803 ends with all four amounts at 0.
        assertEquals(Arrays.asList("0", "0", "0", "0"), amounts("rim_inv_special", 803));

        run.again();
        assertEquals(Arrays.asList("50", "50", "0", "50"), amounts("rim_inv_special", 801));
    }

    @Test
    public void aFailedUpgradeReportsFailure() throws Exception {
        // Replacing the prepay applications with this single one makes the upgrade fail.
        UpgradeRun run = UpgradeRun.of("invoice-project").data("tcvat_prepay_application",
                "[{'id': 1, 'deductentry': [{'dinvoiceid': 801, 'dinvoicetype': {'id': 961639304377984000}, 'dissuetime': '2024-01-05'}]}]").run();

        assertEquals(false, run.result().get("success"));
    }
}
