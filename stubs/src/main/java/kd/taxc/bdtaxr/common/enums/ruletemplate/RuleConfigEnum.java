// Tax-base module replacement: the fetch logics of a rule (which period a fetch reads).
package kd.taxc.bdtaxr.common.enums.ruletemplate;

public enum RuleConfigEnum {
    CUMULATIVE, TOBEGIN, TOEND, SQQMS, SNLJS, SNTQS, SNXQS, SNXXQS, SNZHQS;

    public String getRuleConfigCode() {
        return name().toLowerCase();
    }
}
