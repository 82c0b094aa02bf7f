// Host stand-in internals: QueryServiceHelper's flat rows. One row per entry row of the entries
// that the selected fields reach, keyed by the selected names or their aliases, with sum, count,
// max and min grouped by the other fields.
package host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class Query {

    private static final Pattern ALIAS = Pattern.compile("(?is)^(.*?\\S)\\s+(?:as\\s+)?([A-Za-z_][\\w]*)$");
    private static final Pattern AGGREGATE = Pattern.compile("(?i)^(sum|count|max|min)\\((.*)\\)$");

    private Query() {
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        return query(entity, Store.find(entity, filters), fields, filters, orderBy, top);
    }

    /** The same rows made of the given objects (a DataSet's own rows) instead of the stored ones. */
    public static DynamicObjectCollection query(String entity, List<DynamicObject> objects, String fields, QFilter[] filters, String orderBy, int top) {
        List<String[]> items = selectItems(fields);
        List<String> paths = new ArrayList<>();
        items.forEach(item -> paths.add(aggregated(item[0])));
        List<DynamicObject> views = new ArrayList<>();
        for (DynamicObject object : objects) {
            for (DynamicObject view : expand(object, paths)) {
                if (Filters.test(filters, view)) {
                    views.add(view);
                }
            }
        }
        sort(views, orderBy);
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(entity));
        Map<List<Object>, DynamicObject> groups = new LinkedHashMap<>();
        boolean grouped = items.stream().anyMatch(item -> AGGREGATE.matcher(item[0]).matches());
        for (DynamicObject view : views) {
            DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
            List<Object> key = new ArrayList<>();
            for (String[] item : items) {
                Object value = value(view, item[0]);
                row.set(item[1], value);
                if (!AGGREGATE.matcher(item[0]).matches()) {
                    key.add(value);
                }
            }
            DynamicObject group = grouped ? groups.get(key) : null;
            if (group != null) {
                merge(group, row, items);
            } else {
                if (grouped) {
                    groups.put(key, row);
                }
                rows.add(row);
            }
        }
        return top > 0 && rows.size() > top ? truncate(rows, top) : rows;
    }

    private static DynamicObjectCollection truncate(DynamicObjectCollection rows, int top) {
        DynamicObjectCollection first = new DynamicObjectCollection(rows.getDynamicObjectType());
        first.addAll(rows.subList(0, top));
        return first;
    }

    /** Items of a select list as {expression, name}; commas inside brackets or quotes don't split. */
    public static List<String[]> selectItems(String fields) {
        List<String[]> items = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        StringBuilder item = new StringBuilder();
        for (char c : (fields + ",").toCharArray()) {
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && (c == '(' || c == ')')) {
                depth += c == '(' ? 1 : -1;
            }
            if (c == ',' && depth == 0 && !quoted) {
                String text = item.toString().trim();
                if (!text.isEmpty()) {
                    Matcher alias = ALIAS.matcher(text);
                    items.add(alias.matches() && !alias.group(1).endsWith(",") ? new String[]{alias.group(1).trim(), alias.group(2)} : new String[]{text, text});
                }
                item.setLength(0);
            } else {
                item.append(c);
            }
        }
        return items;
    }

    private static String aggregated(String expression) {
        Matcher aggregate = AGGREGATE.matcher(expression);
        return aggregate.matches() ? aggregate.group(2).trim() : expression;
    }

    /** The value of a select expression: a quoted literal, an aggregate's field, or a path. */
    public static Object value(DynamicObject view, String expression) {
        String path = aggregated(expression);
        if (path.startsWith("'") && path.endsWith("'") && path.length() > 1) {
            return path.substring(1, path.length() - 1);
        }
        // A count( item yields 1 for every row, and merge adds 1 per further row of the group, so
        // a row whose field is null is counted too, unlike SQL's COUNT of a field, which skips
        // nulls.
        if (expression.toLowerCase().startsWith("count(")) {
            return 1;
        }
        List<Object> values = Values.pathValues(view, path);
        return values.isEmpty() ? null : Values.plain(values.get(0));
    }

    private static void merge(DynamicObject group, DynamicObject row, List<String[]> items) {
        for (String[] item : items) {
            Matcher aggregate = AGGREGATE.matcher(item[0]);
            if (!aggregate.matches()) {
                continue;
            }
            Object sum = group.get(item[1]);
            Object next = row.get(item[1]);
            switch (aggregate.group(1).toLowerCase()) {
                case "max":
                    group.set(item[1], Values.compare(next, sum) > 0 ? next : sum);
                    break;
                case "min":
                    group.set(item[1], sum == null || (next != null && Values.compare(next, sum) < 0) ? next : sum);
                    break;
                case "count":
                    group.set(item[1], Values.toBigDecimal(sum).intValue() + 1);
                    break;
                default:
                    BigDecimal total = Values.toBigDecimal(sum).add(Values.toBigDecimal(next));
                    group.set(item[1], total);
            }
        }
    }

    /** One view of the object for each row of the entries that the paths pass through. */
    private static List<DynamicObject> expand(DynamicObject object, List<String> paths) {
        List<DynamicObject> views = new ArrayList<>();
        views.add(object);
        for (String path : paths) {
            String[] segments = path.split("\\.");
            for (int depth = 1; depth < segments.length; depth++) {
                List<DynamicObject> next = new ArrayList<>();
                for (DynamicObject view : views) {
                    next.addAll(expandAt(view, segments, depth));
                }
                views = next;
            }
        }
        return views;
    }

    /** Fixes the entry at segments[0..depth) to one row in each returned view (or keeps the view). */
    private static List<DynamicObject> expandAt(DynamicObject view, String[] segments, int depth) {
        List<DynamicObject> out = new ArrayList<>();
        DynamicObject owner = view;
        for (int i = 0; i < depth - 1; i++) {
            Object value = owner.getDataStorage().get(segments[i]);
            if (!(value instanceof DynamicObjectCollection) || ((DynamicObjectCollection) value).size() != 1) {
                out.add(view);
                return out;
            }
            owner = ((DynamicObjectCollection) value).get(0);
        }
        Object value = owner.getDataStorage().get(segments[depth - 1]);
        if (!(value instanceof DynamicObjectCollection) || ((DynamicObjectCollection) value).size() <= 1) {
            out.add(view);
            return out;
        }
        for (DynamicObject row : (DynamicObjectCollection) value) {
            out.add(replace(view, segments, depth - 1, row));
        }
        return out;
    }

    private static DynamicObject replace(DynamicObject object, String[] segments, int index, DynamicObject row) {
        DynamicObject view = new DynamicObject(object.getDataEntityType());
        view.getDataStorage().putAll(object.getDataStorage());
        DynamicObjectCollection rows = (DynamicObjectCollection) object.getDataStorage().get(segments[0]);
        DynamicObjectCollection single = new DynamicObjectCollection(rows.getDynamicObjectType());
        single.add(index == 0 ? row : replace(rows.get(0), Arrays.copyOfRange(segments, 1, segments.length), index - 1, row));
        view.set(segments[0], single);
        return view;
    }

    /** Sorts objects by an order list such as "createtime asc, number desc". */
    public static void sort(List<DynamicObject> objects, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> next = (a, b) -> Values.compare(value(a, words[0]), value(b, words[0]));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                next = next.reversed();
            }
            order = order == null ? next : order.thenComparing(next);
        }
        objects.sort(order);
    }
}
