// Stand-in for the host platform's SerializationUtils: an object as JSON text (data objects and
// filters as their properties).
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

import host.Json;
import kd.bos.orm.query.QFilter;

public class SerializationUtils {

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value instanceof QFilter ? value : Json.toJson(value));
    }

    public static <T> T fromJsonString(String text, Class<T> type) {
        return JSON.parseObject(text, type);
    }
}
