// Tax-base module replacement: decimal arithmetic on any values (null and blank count as 0).
package kd.taxc.bdtaxr.common.util.number;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

public class BigDecimalUtil {

    public static BigDecimal toBigDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        return new BigDecimal(value.toString().trim());
    }

    public static BigDecimal addObject(Object a, Object b) {
        return toBigDecimal(a).add(toBigDecimal(b));
    }

    /** The sum rounded half up to two places. */
    public static BigDecimal addWithHalfUp(Object... values) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Object value : values) {
            sum = sum.add(toBigDecimal(value));
        }
        return sum.setScale(2, RoundingMode.HALF_UP);
    }

    public static BigDecimal subtractObject(Object a, Object b) {
        return toBigDecimal(a).subtract(toBigDecimal(b));
    }

    public static BigDecimal subtractObject(Object a, Object b, int scale) {
        return setScale(subtractObject(a, b), scale);
    }

    public static BigDecimal multiplyObject(Object a, Object b, int scale, int roundingMode) {
        return toBigDecimal(a).multiply(toBigDecimal(b)).setScale(scale, roundingMode);
    }

    /** a / b at the scale, half up; 0 when b is 0. */
    public static BigDecimal divideObject(Object a, Object b, int scale) {
        BigDecimal divisor = toBigDecimal(b);
        return divisor.signum() == 0 ? BigDecimal.ZERO : toBigDecimal(a).divide(divisor, scale, RoundingMode.HALF_UP);
    }

    public static BigDecimal setScale(Object value, int scale) {
        return toBigDecimal(value).setScale(scale, RoundingMode.HALF_UP);
    }

    public static String format(Object value, String pattern) {
        return new DecimalFormat(pattern).format(toBigDecimal(value));
    }
}
