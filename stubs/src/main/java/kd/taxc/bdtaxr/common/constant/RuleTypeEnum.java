// Tax-base module replacement: the rule types and the rule entity each one is kept in.
package kd.taxc.bdtaxr.common.constant;

public enum RuleTypeEnum {
    XXXM("tcvat_rule_outputproject"),
    JXXM("tcvat_rule_incomeproject"),
    PREPAY("tcvat_rule_prepay"),
    INCOME("tcvat_rule_income"),
    DIFF("tcvat_rule_diff"),
    ROLL_OUT("tcvat_rule_rollout"),
    REDUCE("tcvat_rule_deduction"),
    JZJTSE("tcvat_rule_jzjt_jxse"),
    NCPXM("tcvat_ncp_rule"),
    MDTS("tcvat_rule_mdts"),
    /** Every type above: the rules of each under its own type. */
    ALL(null);

    private final String entity;

    RuleTypeEnum(String entity) {
        this.entity = entity;
    }

    public String getEntity() {
        return entity;
    }

    /** The rule entity, as getEntity. */
    public String getEntry() {
        return entity;
    }
}
