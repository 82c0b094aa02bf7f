/*
 * Static helpers for rule fetching that normalize tax-rate text, turn percent rate filters into
 * decimals, choose the rate, set the amount sign and add organization and date filters.
 */
package kd.taxc.tcvat.business.service.engine.task.util;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

import org.apache.commons.lang3.StringUtils;

/**
 * 规则取数工具类
 */
public class RuleSettingUtils {

    /**
     * Divisor that turns a percentage into a decimal fraction.
     */
    public static final BigDecimal ONE_HUNDRED = new BigDecimal(100);

    /**
     * 税率去掉多余的零，如 17.00% 为 17%
     */
    public static String trimTaxRate(String taxRate) {
        // Blank text, null included, is returned unchanged without parsing.
        if (StringUtils.isBlank(taxRate)) {
            return taxRate;
        }
        // "17.00%" becomes 17.00, then 17, then "17%"; "6.50%" becomes "6.5%"; a missing percent
        // sign is added.
        return new BigDecimal(taxRate.replace("%", "").trim()).stripTrailingZeros().toPlainString() + "%";
    }

    /**
     * 发票税率条件：百分数(如 13%)转为小数(0.13)
     */
    public static QFilter dealRate(QFilter filter) {
        Object value = filter.getValue();
        // Only string values ending in "%" are converted; a filter with any other value is
        // returned as the same object.
        if (value instanceof String && ((String) value).endsWith("%")) {
            // "13%" becomes 13 / 100 = 0.13 under the same property and compare operator.
            return new QFilter(filter.getProperty(), filter.getCP(), new BigDecimal(((String) value).replace("%", "")).divide(ONE_HUNDRED));
        }
        return filter;
    }

    /**
     * 计算用税率：取数时给定的税率，未给定时取规则的税率
     */
    public static String getCalculateTaxRate(DynamicObject setting, DynamicObject rule, DynamicObject detail, String taxRate, String suffix) {
        // A non-blank given rate always wins; otherwise the rule's taxrate.name text is used.
        return StringUtils.isNotBlank(taxRate) ? taxRate : rule.getString("taxrate.name");
    }

    /**
     * 取数金额，取数方向为反向(reverse)时取负数
     */
    public static BigDecimal getAmount(String taxRate, String dataType, BigDecimal amount, String dataDirection) {
        // With dataDirection "reverse", 200 becomes -200; any other value keeps the sign.
        return "reverse".equals(dataDirection) ? amount.negate() : amount;
    }

    /**
     * 数据源的组织字段为本组织，日期字段在给定的起止日期内
     */
    public static void setFilter(Map<String, String> fieldMap, List<QFilter> filterList, String orgId, Object dates) {
        if (fieldMap.get("orgstate") != null) {
            // orgId must be numeric text, since it is parsed to a long before it is compared.
            filterList.add(new QFilter(fieldMap.get("orgstate"), "=", Long.parseLong(orgId)));
        }
        // Date filters are added only when dates is a Date array; element 0 is the start and
        // element 1 the end, and both bounds are inclusive.
        if (fieldMap.get("datastate") != null && dates instanceof Date[]) {
            filterList.add(new QFilter(fieldMap.get("datastate"), ">=", ((Date[]) dates)[0]));
            filterList.add(new QFilter(fieldMap.get("datastate"), "<=", ((Date[]) dates)[1]));
        }
    }
}
