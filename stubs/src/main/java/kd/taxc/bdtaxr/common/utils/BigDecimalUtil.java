// Tax-base module replacement: numbers from text.
package kd.taxc.bdtaxr.common.utils;

import java.math.BigDecimal;

public class BigDecimalUtil {

    /** The value as a number; null or blank is 0. */
    public static BigDecimal toBigDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return value == null || value.toString().trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(value.toString().trim());
    }
}
