// Tax-base module replacement: sums and differences of amounts held as objects (null reads as 0).
package kd.taxc.bdtaxr.common.util.number;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class BigDecimalUtil {

    public static BigDecimal toBigDecimal(Object value) {
        return value == null ? BigDecimal.ZERO : value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public static BigDecimal addObject(Object... values) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Object value : values) {
            sum = sum.add(toBigDecimal(value));
        }
        return sum;
    }

    /** The sum rounded half up to two places. */
    public static BigDecimal addWithHalfUp(Object... values) {
        return addObject(values).setScale(2, RoundingMode.HALF_UP);
    }

    public static BigDecimal subtractObject(Object a, Object b, int scale) {
        return toBigDecimal(a).subtract(toBigDecimal(b)).setScale(scale, RoundingMode.HALF_UP);
    }
}
