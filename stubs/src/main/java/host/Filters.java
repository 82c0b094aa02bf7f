// Host stand-in internals: QFilter evaluated in memory on one object. A property reached through
// entry rows matches when one row does.
package host;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.orm.query.QFilter;

public final class Filters {

    private Filters() {
    }

    /** A filter given in a run file: {"field", "op" ("=" when none), "value"}. */
    public static QFilter fromJson(Map<?, ?> json) {
        return new QFilter((String) json.get("field"), json.get("op") == null ? "=" : (String) json.get("op"), json.get("value"));
    }

    public static boolean test(QFilter[] filters, Object object) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !test(filter, object)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean test(QFilter filter, Object object) {
        boolean result = condition(filter, object);
        for (QFilter.QFilterNest nest : filter.getNests(false)) {
            result = "or".equals(nest.getOp()) ? result || test(nest.getFilter(), object) : result && test(nest.getFilter(), object);
        }
        return result;
    }

    private static boolean condition(QFilter filter, Object object) {
        List<Object> values = Values.pathValues(object, filter.getProperty());
        Object target = filter.getValue();
        String cp = filter.getCP().trim().toLowerCase();
        switch (cp) {
            case "=":
                return values.stream().anyMatch(v -> Values.eq(v, target));
            case "!=":
            case "<>":
                return values.stream().anyMatch(v -> !Values.eq(v, target));
            case ">":
                return values.stream().anyMatch(v -> v != null && Values.compare(v, target) > 0);
            case ">=":
                return values.stream().anyMatch(v -> v != null && Values.compare(v, target) >= 0);
            case "<":
                return values.stream().anyMatch(v -> v != null && Values.compare(v, target) < 0);
            case "<=":
                return values.stream().anyMatch(v -> v != null && Values.compare(v, target) <= 0);
            case "in":
                return values.stream().anyMatch(v -> in(v, target));
            case "not in":
                return values.stream().noneMatch(v -> in(v, target));
            case "like":
                return values.stream().anyMatch(v -> like(v, target));
            case "not like":
                return values.stream().noneMatch(v -> like(v, target));
            case "is null":
                return values.stream().anyMatch(Filters::blank);
            case "is not null":
                return values.stream().anyMatch(v -> !blank(v));
            default:
                throw new IllegalArgumentException("unknown compare operator: " + filter.getCP());
        }
    }

    private static boolean in(Object value, Object targets) {
        return Values.toList(targets).stream().anyMatch(t -> Values.eq(value, t));
    }

    private static boolean like(Object value, Object pattern) {
        if (value == null || pattern == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toString().toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(Values.toStr(value)).matches();
    }

    private static boolean blank(Object value) {
        return value == null || Values.toStr(value).trim().isEmpty();
    }
}
