// Host stand-in internals: the condition strings of DataSet.where, evaluated on one row. Conditions
// are comparisons (=, !=, <>, >, >=, <, <=, like, not like, in, not in, is null, is not null) of
// fields, 'text', numbers and to_date('text', 'pattern'), joined by and, or, not and parentheses,
// with SQL's precedence; a comparison with null is false.
package host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public final class Where {

    private static final Pattern TOKEN = Pattern.compile("\\s*('(?:[^']|'')*'|-?\\d+(?:\\.\\d+)?|[A-Za-z_][\\w.]*|!=|<>|>=|<=|[=<>(),\\[\\]])");

    private final List<String> tokens = new ArrayList<>();
    private final DynamicObject row;
    private int at;

    private Where(String condition, DynamicObject row) {
        Matcher matcher = TOKEN.matcher(condition);
        int end = 0;
        while (matcher.find() && matcher.start() == end) {
            tokens.add(matcher.group(1));
            end = matcher.end();
        }
        if (!condition.substring(end).trim().isEmpty()) {
            throw new IllegalArgumentException("DataSet stand-in: cannot read the condition at: " + condition.substring(end));
        }
        this.row = row;
    }

    public static boolean test(String condition, DynamicObject row) {
        Where where = new Where(condition, row);
        boolean result = where.or();
        if (where.at < where.tokens.size()) {
            throw new IllegalArgumentException("DataSet stand-in: unexpected " + where.tokens.get(where.at) + " in " + condition);
        }
        return result;
    }

    private String peek() {
        return at < tokens.size() ? tokens.get(at) : "";
    }

    private boolean accept(String word) {
        if (peek().equalsIgnoreCase(word)) {
            at++;
            return true;
        }
        return false;
    }

    private boolean or() {
        boolean result = and();
        while (accept("or")) {
            result = and() || result;
        }
        return result;
    }

    private boolean and() {
        boolean result = not();
        while (accept("and")) {
            result = not() && result;
        }
        return result;
    }

    private boolean not() {
        if (accept("not")) {
            return !not();
        }
        if (accept("(")) {
            boolean result = or();
            accept(")");
            return result;
        }
        return comparison();
    }

    private boolean comparison() {
        Object left = operand();
        if (accept("is")) {
            boolean negate = accept("not");
            accept("null");
            return (left == null) != negate;
        }
        boolean negate = accept("not");
        String op = tokens.get(at++).toLowerCase();
        if ("in".equals(op)) {
            boolean bracketed = accept("(") || accept("[");
            List<Object> items = new ArrayList<>();
            do {
                items.add(operand());
            } while (accept(","));
            if (bracketed && !accept(")")) {
                accept("]");
            }
            return left != null && items.stream().anyMatch(item -> Values.eq(left, item)) != negate;
        }
        Object right = operand();
        if (left == null || right == null) {
            return false;
        }
        if ("like".equals(op)) {
            String regex = Pattern.quote(right.toString()).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
            return Values.toStr(left).matches(regex) != negate;
        }
        int compare = Values.compare(left, right);
        switch (op) {
            case "=":
                return compare == 0;
            case "!=":
            case "<>":
                return compare != 0;
            case ">":
                return compare > 0;
            case ">=":
                return compare >= 0;
            case "<":
                return compare < 0;
            case "<=":
                return compare <= 0;
            default:
                throw new IllegalArgumentException("DataSet stand-in: unknown operator " + op);
        }
    }

    private Object operand() {
        String token = tokens.get(at++);
        if (token.startsWith("'")) {
            return token.substring(1, token.length() - 1).replace("''", "'");
        }
        if (token.matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(token);
        }
        if ("to_date".equalsIgnoreCase(token) && accept("(")) {
            String text = (String) operand();
            accept(",");
            String pattern = (String) operand();
            accept(")");
            return DateUtils.stringToDate2(text, pattern.replace("mm", "MM").replace("hh24", "HH"));
        }
        for (Map.Entry<String, Object> value : row.getDataStorage().entrySet()) {
            if (value.getKey().equalsIgnoreCase(token)) {
                return Values.plain(value.getValue());
            }
        }
        return Values.plain(row.get(token));
    }
}
