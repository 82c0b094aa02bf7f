/*
 * Supplies tcvat_sbx_shareplan as the share-plan form id for the inherited tree-list logic.
 */
package kd.taxc.tcvat.formplugin.rule;

/**
 * 增值税申报规则树形列表
 */
public class RuleCollectTreeListPlugin extends AbstractRuleCollectTreeListPlugin {

    @Override
    protected String sharePlanFormId() {
        return "tcvat_sbx_shareplan";
    }
}
