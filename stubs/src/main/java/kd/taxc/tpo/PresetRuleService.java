// Replacement for the preset-rule service of the tax management application (tpo), which can't be
// had here: a download copies the chosen management-side rules, rows of the rule list, into the
// org's rules of the rule type, and answers the message that the list shows.
package kd.taxc.tpo;

import java.util.ArrayList;
import java.util.List;

import host.Store;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public final class PresetRuleService {

    private static final String RULE_LIST = "tcvat_sbx_rule_config";

    private PresetRuleService() {
    }

    public static TaxResult<String> downloadRule(List<Long> ruleIds, Long org, String ruleType) {
        List<String> numbers = new ArrayList<>();
        for (DynamicObject rule : Store.find(RULE_LIST, new QFilter[]{new QFilter("id", "in", ruleIds)})) {
            DynamicObject copy = Values.copy(rule);
            copy.set("id", 0L);
            copy.set("org", Values.toReference(org));
            copy.set("ruletype", ruleType);
            Store.save(copy);
            numbers.add(copy.getString("number"));
        }
        return TaxResult.ok(numbers.size() + " rule(s) downloaded: " + String.join(", ", numbers));
    }
}
