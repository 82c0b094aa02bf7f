/*
 * Checks rules before saving and reports each problem as a map whose only key is "msg".
 * validate(rule) goes through every entry collection whose property key starts with entryentity.
 * It takes the field suffix from that key and checks each row. validateByDirector and the list
 * overload both reuse it. judgeRepetation gathers one field's values from a rule's header and all
 * its entry rows, compares them with other rules, and appends the messages to the caller's list.
 */
package kd.taxc.tcvat.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * 规则保存校验：取数行（分录 entryentity+后缀，字段 table/amountfield/datatype/vatrate+后缀）的完整性，
 * 以及同组织规则之间过滤条件的重复
 */
public class ValidateUtils {

    /**
     * Code of the direct-fetch data type; rows with this type are exempt from the rate check.
     */
    private static final String ZJQS = "zjqs";

    /**
     * 按规则逐条校验，每条规则一个结果，data为该规则的提示信息列表
     */
    public static List<BaseResult> validateByDirector(List<DynamicObject> rules) {
        // Results follow the order of the rules, one per rule. A rule with no problems gets a
        // result holding an empty list.
        List<BaseResult> results = new ArrayList<>(rules.size());
        for (DynamicObject rule : rules) {
            List<String> messages = validate(rule).stream().map(map -> (String) map.get("msg")).collect(Collectors.toList());
            results.add(new BaseResult<>(messages));
        }
        return results;
    }

    public static List<Map<String, Object>> validate(List<DynamicObject> rules) {
        List<Map<String, Object>> errors = new ArrayList<>();
        rules.forEach(rule -> errors.addAll(validate(rule)));
        return errors;
    }

    /**
     * 取数行：选了数据源必须选取数字段；取数方式不是直接取数的行须在高级配置中设置税率
     */
    public static List<Map<String, Object>> validate(DynamicObject rule) {
        List<Map<String, Object>> errors = new ArrayList<>();
        for (Map.Entry<String, Object> property : rule.getDataStorage().entrySet()) {
            String entry = property.getKey();
            // Skips header fields and any collection whose key does not start with entryentity.
            if (!(property.getValue() instanceof DynamicObjectCollection) || !entry.startsWith("entryentity")) {
                continue;
            }
            // Example: the key entryentity1 gives suffix "1", so the row fields become table1,
            // amountfield1, datatype1 and vatrate1; the key entryentity gives an empty suffix.
            String suffix = entry.substring("entryentity".length());
            DynamicObjectCollection rows = (DynamicObjectCollection) property.getValue();
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                // Flags a row that has a data source but no amount field; the row number in the
                // message is i + 1, counted from 1.
                if (row.getDynamicObject("table" + suffix) != null && row.getDynamicObject("amountfield" + suffix) == null) {
                    errors.add(error(String.format(ResManager.loadKDString("%1$s第%2$s行：已选择数据源，请选择取数字段。",
                            "ValidateUtils_0", "taxc-tcvat"), rule.getString("number"), i + 1)));
                }
                String dataType = row.getString("datatype" + suffix);
                // The rate is checked only when the row has the vatrate property and a non-blank
                // data type other than zjqs. A rate of zero or below is then reported.
                if (row.containsProperty("vatrate" + suffix) && StringUtil.isNotBlank(dataType) && !ZJQS.equals(dataType)
                        && row.getBigDecimal("vatrate" + suffix).compareTo(BigDecimal.ZERO) <= 0) {
                    errors.add(error(String.format(ResManager.loadKDString("%1$s第%2$s行：取数方式不是直接取数，请在高级配置中设置税率。",
                            "ValidateUtils_1", "taxc-tcvat"), rule.getString("number"), i + 1)));
                }
            }
        }
        return errors;
    }

    /**
     * 与其他规则比较字段field（表头或分录中）的取值，相同的非空取值即为重复，每个重复一条提示
     */
    public static void judgeRepetation(DynamicObject rule, List<DynamicObject> others, List<Map<String, Object>> msg, String field) {
        // Because fieldValues returns a set, a value repeated across several rows of one other
        // rule is reported once for that rule. A value shared with two other rules gives two
        // messages.
        Set<String> values = fieldValues(rule, field);
        for (DynamicObject other : others) {
            for (String value : fieldValues(other, field)) {
                if (values.contains(value)) {
                    msg.add(error(String.format(ResManager.loadKDString("%1$s与规则%2$s的过滤条件重复：%3$s，请勿重复配置。",
                            "ValidateUtils_2", "taxc-tcvat"), rule.getString("number"), other.getString("number"), value)));
                }
            }
        }
    }

    private static Set<String> fieldValues(DynamicObject rule, String field) {
        Set<String> values = new LinkedHashSet<>();
        // The header value goes in first, and LinkedHashSet keeps insertion order, so messages
        // list header values before entry values.
        values.add(rule.getString(field));
        for (Object value : rule.getDataStorage().values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(row -> values.add(row.getString(field)));
            }
        }
        // Blank values are dropped, so null or empty fields are never reported as repeats.
        values.removeIf(StringUtil::isBlank);
        return values;
    }

    private static Map<String, Object> error(String message) {
        Map<String, Object> error = new HashMap<>(1);
        error.put("msg", message);
        return error;
    }
}
