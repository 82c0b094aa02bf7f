// Stand-in for the host platform's QFilter: a condition on a (dotted) property, evaluated in memory
// by host.Filters; and/or add a nested filter to this one and return it. As text, a value other than
// a number or a flag is quoted.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class QFilter {

    private String property;
    private String cp;
    private Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull, null);
    }

    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest("and", filter));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new QFilterNest("or", filter));
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The filters joined by "and" as a list of single conditions (an "or" keeps the filter whole). */
    public List<QFilter> recombine() {
        List<QFilter> parts = new ArrayList<>();
        if (nests.stream().anyMatch(nest -> !"and".equals(nest.getOp()))) {
            parts.add(this);
            return parts;
        }
        parts.add(new QFilter(property, cp, value));
        nests.forEach(nest -> parts.addAll(nest.getFilter().recombine()));
        return parts;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public List<QFilterNest> getNests(boolean recursive) {
        return nests;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + (value == null ? "" : " " + shown(value)));
        for (QFilterNest nest : nests) {
            text.insert(0, "(").append(") ").append(nest.getOp()).append(" (").append(nest.getFilter()).append(")");
        }
        return text.toString();
    }

    /** A value as condition text: numbers and flags as they are, other values quoted, lists in brackets. */
    private static String shown(Object value) {
        if (value instanceof Object[] || value instanceof Collection) {
            List<String> items = new ArrayList<>();
            (value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value).forEach(item -> items.add(shown(item)));
            return items.toString();
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        return "'" + (value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value) : value) + "'";
    }

    public static class QFilterNest {
        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
