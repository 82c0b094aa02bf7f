// Stand-in for the host platform's earlywarn StringUtil.
package kd.bos.entity.earlywarn.kit;

public class StringUtil {

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }
}
