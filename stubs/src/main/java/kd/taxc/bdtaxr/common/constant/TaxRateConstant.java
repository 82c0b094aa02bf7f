// Tax-base module replacement: the taxation methods, by their Chinese name, as the numbers of the
// taxation method base data.
package kd.taxc.bdtaxr.common.constant;

import java.util.HashMap;
import java.util.Map;

public class TaxRateConstant {

    private static final String EXCLUDE_TAX_CN = "免税";
    private static final Map<String, String> TAXMETHOD_MAP = new HashMap<>();

    static {
        TAXMETHOD_MAP.put(EXCLUDE_TAX_CN, "MS");
    }

    public static Map<String, String> getTaxmethodMap() {
        return TAXMETHOD_MAP;
    }

    public static String getExcludeTaxCN() {
        return EXCLUDE_TAX_CN;
    }

    public static String getExportMsTaxCN() {
        return "出口免税";
    }

    public static String getExportTsTaxCN() {
        return "出口退税";
    }

    /** What a cell shows in place of a value that does not apply. */
    public static String getNullDataString() {
        return "--";
    }
}
