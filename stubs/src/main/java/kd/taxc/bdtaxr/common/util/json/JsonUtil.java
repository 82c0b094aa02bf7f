// Tax-base module replacement: JSON text to and from objects (fastjson; a Map reads as a HashMap).
package kd.taxc.bdtaxr.common.util.json;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

public class JsonUtil {

    public static String toJson(Object value) {
        return JSON.toJSONString(value);
    }

    /** A new (changeable) list; null for null text. */
    public static <T> List<T> fromJsonList(String text, Class<T> type) {
        return text == null ? null : new ArrayList<>(JSON.parseArray(text, type));
    }

    public static <T> T fromJson(String text, Class<T> type) {
        return JSON.parseObject(text, type);
    }
}
