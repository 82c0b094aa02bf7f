// Tax-base module replacement: the report's cell formulas evaluated for an org and period. A
// formula is a row of the store entity bdtaxr_formula: templatetype, cellid ("form#row#col"),
// formula, formulatype ("check" for a check formula, else a cell's formula) and description. A
// formula is arithmetic (+ - * / and brackets) on numbers, other cells ([form#row#col]) and sums
// of the draft data (SUM(entity.field): the rows of the org in the period); a check formula
// compares two such sides (= <> >= <= > <). A cell set by the user recomputes the cells of the
// last query (cal).
package kd.taxc.bdtaxr.common.formula.biz;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class FormulaService {

    public static final String ENTITY = "bdtaxr_formula";

    private static final Pattern COMPARISON = Pattern.compile("<>|>=|<=|=|>|<");

    /** The page-cache key of the last result (a JSON map). */
    public static final String CACHE_KEY = "formuladataresult";

    /** The page-cache key of the last query: template type, org, start and end, comma-separated. */
    private static final String QUERY_KEY = "formulaquery";

    /**
     * The value of each cell formula of the template by cell id, also put into the page cache; with
     * save, the values are saved as the report of the org and period (TemplateUtils.saveReport).
     */
    public static Map<String, String> query(IPageCache pageCache, String templateType, String orgId, String skssqq, String skssqz, boolean save) {
        Map<String, String> result = new Evaluator(templateType, orgId, skssqq, skssqz, new LinkedHashMap<>()).all();
        if (pageCache != null) {
            pageCache.put(CACHE_KEY, JSON.toJSONString(result));
            pageCache.put(QUERY_KEY, String.join(",", templateType, orgId, skssqq, skssqz));
        }
        if (save) {
            TemplateUtils.saveReport(Long.valueOf(orgId), templateType, DateUtils.stringToDate2(skssqq), DateUtils.stringToDate2(skssqz), result);
        }
        return result;
    }

    /**
     * A cell set to the value: the cells of the last query whose values change (the cell itself
     * included) and, under "sbbid", the id of the report declaration of that query.
     */
    public static Map<String, String> cal(IPageCache pageCache, String cellId, String value) {
        String[] query = pageCache.get(QUERY_KEY).split(",");
        Map<String, String> before = JSON.parseObject(pageCache.get(CACHE_KEY), new TypeReference<LinkedHashMap<String, String>>() {
        });
        Map<String, String> values = new LinkedHashMap<>();
        values.put(cellId, value);
        Map<String, String> after = new Evaluator(query[0], query[1], query[2], query[3], values).all();
        after.put(cellId, value);
        Map<String, String> changed = new LinkedHashMap<>();
        after.forEach((cell, now) -> {
            if (Values.toBigDecimal(now).compareTo(Values.toBigDecimal(before.get(cell))) != 0 || cell.equals(cellId)) {
                changed.put(cell, now);
            }
        });
        pageCache.put(CACHE_KEY, JSON.toJSONString(after));
        DynamicObject declare = YbnsrService.queryYbnsr(query[1], query[0], query[2], query[3], null);
        changed.put("sbbid", declare == null ? null : declare.getString("id"));
        return changed;
    }

    /** The descriptions of the template's check formulas that the values fail (a missing cell counts 0). */
    public static Map<String, String> check(String templateType, String orgId, String skssqq, String skssqz, Map<String, String> values) {
        Map<String, String> failed = new LinkedHashMap<>();
        Evaluator evaluator = new Evaluator(templateType, orgId, skssqq, skssqz, values == null ? new LinkedHashMap<>() : values);
        for (DynamicObject formula : formulas(templateType, true)) {
            if (!evaluator.test(formula.getString("formula"))) {
                failed.put(formula.getString("cellid"), formula.getString("description"));
            }
        }
        return failed;
    }

    private static DynamicObject[] formulas(String templateType, boolean check) {
        QFilter type = check ? new QFilter("formulatype", "=", "check") : new QFilter("formulatype", "!=", "check");
        return BusinessDataServiceHelper.load(ENTITY, "cellid,formula,description", new QFilter[]{new QFilter("templatetype", "=", templateType), type});
    }

    /** Evaluates formulas; the values given stand, the others are computed once when first needed. */
    private static final class Evaluator {
        private final String templateType;
        private final long orgId;
        private final Date start;
        private final Date end;
        private final Map<String, String> values;
        private final Map<String, String> formulas = new LinkedHashMap<>();
        private final Set<String> running = new HashSet<>();
        private String text;
        private int pos;

        Evaluator(String templateType, String orgId, String skssqq, String skssqz, Map<String, String> values) {
            this.templateType = templateType;
            this.orgId = Long.parseLong(orgId);
            this.start = DateUtils.stringToDate2(skssqq);
            this.end = DateUtils.stringToDate2(skssqz);
            this.values = values;
            for (DynamicObject formula : formulas(templateType, false)) {
                formulas.put(formula.getString("cellid"), formula.getString("formula"));
            }
        }

        Map<String, String> all() {
            formulas.keySet().forEach(this::cell);
            Map<String, String> result = new LinkedHashMap<>();
            formulas.keySet().forEach(cellId -> result.put(cellId, values.get(cellId)));
            return result;
        }

        boolean test(String formula) {
            Matcher operator = COMPARISON.matcher(formula);
            if (!operator.find()) {
                throw new IllegalArgumentException("no comparison in check formula " + formula);
            }
            int cmp = eval(formula.substring(0, operator.start())).compareTo(eval(formula.substring(operator.end())));
            switch (operator.group()) {
                case "=": return cmp == 0;
                case "<>": return cmp != 0;
                case ">=": return cmp >= 0;
                case "<=": return cmp <= 0;
                case ">": return cmp > 0;
                default: return cmp < 0;
            }
        }

        private BigDecimal cell(String cellId) {
            if (!values.containsKey(cellId) && formulas.containsKey(cellId)) {
                if (!running.add(cellId)) {
                    throw new IllegalStateException("formula cycle at " + cellId + " of " + templateType);
                }
                values.put(cellId, eval(formulas.get(cellId)).setScale(2, RoundingMode.HALF_UP).toPlainString());
                running.remove(cellId);
            }
            return Values.toBigDecimal(values.get(cellId));
        }

        private BigDecimal eval(String formula) {
            String savedText = text;
            int savedPos = pos;
            text = formula.replace(" ", "");
            pos = 0;
            BigDecimal value = sum();
            text = savedText;
            pos = savedPos;
            return value;
        }

        private BigDecimal sum() {
            BigDecimal value = product();
            while (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) {
                value = text.charAt(pos++) == '+' ? value.add(product()) : value.subtract(product());
            }
            return value;
        }

        private BigDecimal product() {
            BigDecimal value = factor();
            while (pos < text.length() && (text.charAt(pos) == '*' || text.charAt(pos) == '/')) {
                boolean times = text.charAt(pos++) == '*';
                BigDecimal next = factor();
                value = times ? value.multiply(next) : next.signum() == 0 ? BigDecimal.ZERO : value.divide(next, 10, RoundingMode.HALF_UP);
            }
            return value;
        }

        private BigDecimal factor() {
            char c = text.charAt(pos);
            if (c == '(') {
                pos++;
                BigDecimal value = sum();
                pos++;
                return value;
            }
            if (c == '-') {
                pos++;
                return factor().negate();
            }
            if (c == '[') {
                int close = text.indexOf(']', pos);
                String cellId = text.substring(pos + 1, close);
                pos = close + 1;
                return cell(cellId);
            }
            if (text.startsWith("SUM(", pos)) {
                int close = text.indexOf(')', pos);
                String[] path = text.substring(pos + 4, close).split("\\.", 2);
                pos = close + 1;
                return dataSum(path[0], path[1]);
            }
            int from = pos;
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                pos++;
            }
            return new BigDecimal(text.substring(from, pos));
        }

        /** The field summed over the entity's rows of the org whose taxperiod, or skssqq..skssqz or startdate..enddate, lies in the period. */
        private BigDecimal dataSum(String entity, String field) {
            BigDecimal total = BigDecimal.ZERO;
            for (DynamicObject row : BusinessDataServiceHelper.load(entity, field, new QFilter[]{new QFilter("org", "=", orgId)})) {
                if (inPeriod(row)) {
                    total = total.add(row.getBigDecimal(field));
                }
            }
            return total;
        }

        private boolean inPeriod(DynamicObject row) {
            if (row.get("taxperiod") != null) {
                String month = row.getString("taxperiod").substring(0, 7);
                return month.compareTo(DateUtils.format(start, "yyyy-MM")) >= 0 && month.compareTo(DateUtils.format(end, "yyyy-MM")) <= 0;
            }
            String from = row.get("skssqq") != null ? "skssqq" : "startdate";
            String to = row.get("skssqz") != null ? "skssqz" : "enddate";
            return row.get(from) == null || (!row.getDate(from).before(start) && !row.getDate(to).after(end));
        }
    }
}
