// Tax-base module replacement: general-ledger balance fetches. A balance amount (its field named
// begin... or end...) is read as it stands, not summed up as an amount of the period.
package kd.taxc.bdtaxr.common.taxdeclare.draft.fi;

import kd.bos.orm.query.QFilter;

public class GetGLBalanceCommonUtil {

    /** The account condition of a balance fetch as it is (accounts are matched as given). */
    public static QFilter reBuildAccountFilter(QFilter filter) {
        return filter;
    }

    public static boolean conditionCheck(String fieldSubName, String amountField) {
        return amountField != null && (amountField.startsWith("begin") || amountField.startsWith("end"));
    }

    public static boolean tdmBalanceNew(String fieldSubName, String amountField) {
        return conditionCheck(fieldSubName, amountField);
    }
}
