// Host stand-in internals: run-file JSON to DynamicObjects and back. A JSON object is an object (a
// reference when nested), an array of objects an entry collection; integers read as Long, a date
// text (yyyy-MM-dd, with or without the time) as a Date.
package host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * Nested maps become DynamicObjects whose type is named by their key, and non-empty lists made
 * only of maps become entry collections. Integer, Short and Byte become Long, Double and Float
 * become BigDecimal through their text, and date-shaped text becomes a Date. An empty list stays a
 * list. toJson goes back the other way recursively, keeping key order.
 */
public final class Json {

    private Json() {
    }

    public static DynamicObject toObject(String type, Map<?, ?> json) {
        DynamicObject object = new DynamicObject(new DynamicObjectType(type));
        json.forEach((key, value) -> object.set(key.toString(), toValue(key.toString(), value)));
        return object;
    }

    public static Object toValue(String key, Object value) {
        if (value instanceof Map) {
            return toObject(key, (Map<?, ?>) value);
        }
        if (value instanceof List && !((List<?>) value).isEmpty() && ((List<?>) value).stream().allMatch(v -> v instanceof Map)) {
            DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(key));
            ((List<?>) value).forEach(row -> rows.add(toObject(key, (Map<?, ?>) row)));
            return rows;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Double || value instanceof Float) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String && ((String) value).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            return Values.toDate(value);
        }
        return value;
    }

    /** A value as plain JSON: objects as maps, collections and data sets as lists, dates and filters as text. */
    public static Object toJson(Object value) {
        if (value instanceof QFilter) {
            return value.toString();
        }
        if (value instanceof DataSet) {
            List<Object> rows = new ArrayList<>();
            ((DataSet) value).copy().forEach(row -> rows.add(toJson(row.getValues())));
            return rows;
        }
        if (value instanceof DynamicObject) {
            Map<String, Object> json = new LinkedHashMap<>();
            ((DynamicObject) value).getDataStorage().forEach((key, v) -> json.put(key, toJson(v)));
            return json;
        }
        if (value instanceof Map) {
            Map<String, Object> json = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((key, v) -> json.put(String.valueOf(key), toJson(v)));
            return json;
        }
        if (value instanceof Collection || (value != null && value.getClass().isArray() && !(value instanceof byte[]))) {
            List<Object> json = new ArrayList<>();
            Values.toList(value).forEach(v -> json.add(toJson(v)));
            return json;
        }
        if (value instanceof Date || value instanceof LocaleString) {
            return Values.toStr(value);
        }
        return value;
    }
}
