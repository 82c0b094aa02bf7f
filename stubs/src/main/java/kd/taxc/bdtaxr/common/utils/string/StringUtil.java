// Tax-base module replacement: text helpers of the kd.taxc.bdtaxr.common.utils package.
package kd.taxc.bdtaxr.common.utils.string;

import java.util.Collection;
import java.util.stream.Collectors;

public class StringUtil {

    public static String join(Collection<?> items, String separator) {
        return items.stream().map(String::valueOf).collect(Collectors.joining(separator));
    }
}
