// Tax-base module replacement: the data-source rule bill of each rule form.
package kd.taxc.bdtaxr.common.enums;

public enum RuleCodeEnum {
    TCVAT_RULE_JZJT_JXSE("tcvat_rule_jzjt_jxse", "RULE-VAT-JZJT-0001");

    private final String formId;
    private final String ruleType;

    RuleCodeEnum(String formId, String ruleType) {
        this.formId = formId;
        this.ruleType = ruleType;
    }

    /** The rule bill number of the form, or null for a form without one. */
    public static String getRuleType(String formId) {
        for (RuleCodeEnum value : values()) {
            if (value.formId.equals(formId)) {
                return value.ruleType;
            }
        }
        return null;
    }
}
