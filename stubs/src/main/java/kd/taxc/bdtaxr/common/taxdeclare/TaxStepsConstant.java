// Tax-base module replacement: the declaration steps of a taxpayer type, by step number in order.
package kd.taxc.bdtaxr.common.taxdeclare;

import java.util.LinkedHashMap;
import java.util.Map;

public class TaxStepsConstant {

    /** The summary filing (ybhz): policy confirmation, ledgers, tax calculation, summary table. */
    public static Map<String, DeclarePageType> getTcvatYbnsrYBHz() {
        Map<String, DeclarePageType> steps = new LinkedHashMap<>();
        steps.put("1", DeclarePageType.TCVAT_YBHZ_POLICY_CONFIRM);
        steps.put("2", DeclarePageType.TCVAT_YBHZ_ACCOUNT);
        steps.put("3", DeclarePageType.TCVAT_YBHZ_TAX_CALCULATE);
        steps.put("4", DeclarePageType.TCVAT_YBHZ_ZLB);
        return steps;
    }
}
