// Host stand-in internals: how the schemaless DynamicObject converts, compares and copies values.
package host;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;

public final class Values {

    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy-MM"};

    private Values() {
    }

    /** A reference reads as its id, a multi-language text as its text. */
    public static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof LocaleString) {
            return value.toString();
        }
        return value;
    }

    public static String toStr(Object value) {
        value = plain(value);
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return new SimpleDateFormat(DATE_PATTERNS[0]).format((Date) value);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value.toString();
    }

    public static long toLong(Object value) {
        BigDecimal number = toNumber(value);
        return number == null ? 0L : number.longValue();
    }

    public static BigDecimal toBigDecimal(Object value) {
        BigDecimal number = toNumber(value);
        return number == null ? BigDecimal.ZERO : number;
    }

    private static BigDecimal toNumber(Object value) {
        value = plain(value);
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof Date) {
            return BigDecimal.valueOf(((Date) value).getTime());
        }
        if (value != null) {
            try {
                return new BigDecimal(value.toString().trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    public static boolean toBool(Object value) {
        value = plain(value);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        return value != null && ("1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim()));
    }

    public static Date toDate(Object value) {
        value = plain(value);
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        if (value instanceof String) {
            for (String pattern : DATE_PATTERNS) {
                try {
                    SimpleDateFormat format = new SimpleDateFormat(pattern);
                    format.setLenient(false);
                    return format.parse((String) value);
                } catch (ParseException e) {
                    // try the next pattern
                }
            }
        }
        return null;
    }

    /**
     * A reference held as an object, or by its id alone: then it reads the stored object with that
     * id, or an object of the id only. An empty id is no reference.
     */
    public static DynamicObject toReference(Object value) {
        if (value instanceof DynamicObject || value == null) {
            return (DynamicObject) value;
        }
        if (isEmptyId(value) || value.toString().trim().isEmpty()) {
            return null;
        }
        DynamicObject reference = Store.find(value);
        if (reference == null) {
            reference = new DynamicObject();
            reference.set("id", id(value));
        }
        return reference;
    }

    /** An id as the store keys it: numbers as Long, other text as it is. */
    public static Object id(Object value) {
        value = plain(value);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String && ((String) value).matches("-?\\d{1,18}")) {
            return Long.valueOf((String) value);
        }
        return value;
    }

    public static boolean isEmptyId(Object value) {
        Object id = id(value);
        return id == null || Long.valueOf(0L).equals(id) || "".equals(id);
    }

    public static boolean eq(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            // The database keeps an empty reference or number as 0.
            Object other = a == null ? b : a;
            return other == null || other instanceof Number && toNumber(other).signum() == 0;
        }
        return compare(a, b) == 0;
    }

    /** Orders two values the way a database column would: numbers, dates, flags, then text. */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBool(a), toBool(b));
        }
        if (a instanceof Date || b instanceof Date) {
            Date x = toDate(a);
            Date y = toDate(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = toNumber(a);
            BigDecimal y = toNumber(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        return toStr(a).compareTo(toStr(b));
    }

    public static DynamicObject copy(DynamicObject source) {
        if (source == null) {
            return null;
        }
        DynamicObject target = new DynamicObject(source.getDataEntityType());
        for (Map.Entry<String, Object> entry : source.getDataStorage().entrySet()) {
            target.set(entry.getKey(), copyValue(entry.getValue()));
        }
        return target;
    }

    private static Object copyValue(Object value) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            DynamicObjectCollection copy = new DynamicObjectCollection(rows.getDynamicObjectType());
            rows.forEach(row -> copy.add(copy(row)));
            return copy;
        }
        if (value instanceof DynamicObject) {
            return copy((DynamicObject) value);
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }

    /** The values a dotted path reaches from an object, one for each entry row it passes through. */
    public static List<Object> pathValues(Object current, String path) {
        List<Object> out = new ArrayList<>();
        collect(current, path, out);
        return out;
    }

    private static void collect(Object current, String path, List<Object> out) {
        if (current instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) current;
            if (rows.isEmpty()) {
                out.add(null);
            }
            rows.forEach(row -> collect(row, path, out));
            return;
        }
        DynamicObject object = toReference(current);
        if (object == null) {
            out.add(null);
            return;
        }
        int dot = path.indexOf('.');
        if (object.containsProperty(path) || dot < 0) {
            Object value = object.get(path);
            if (value instanceof DynamicObjectCollection) {
                out.addAll((DynamicObjectCollection) value);
            } else {
                out.add(value);
            }
            return;
        }
        collect(object.get(path.substring(0, dot)), path.substring(dot + 1), out);
    }

    /** A filter's or parameter's value as a list: a collection or an array gives its items. */
    public static List<Object> toList(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }
}
