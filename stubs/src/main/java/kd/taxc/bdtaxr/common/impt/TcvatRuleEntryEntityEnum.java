// Tax-base module replacement: the fetch entries of a rule form (entryentity<suffix>, whose fields
// carry the same suffix).
package kd.taxc.bdtaxr.common.impt;

import java.util.Arrays;
import java.util.List;

public enum TcvatRuleEntryEntityEnum {
    TCVAT_RULE_JZJTSE("tcvat_rule_jzjt_jxse", "entryentity", "entryentity1");

    private final String formId;
    private final List<String> entryEntities;

    TcvatRuleEntryEntityEnum(String formId, String... entryEntities) {
        this.formId = formId;
        this.entryEntities = Arrays.asList(entryEntities);
    }

    public String getFormId() {
        return formId;
    }

    public List<String> getEntryEntities() {
        return entryEntities;
    }
}
