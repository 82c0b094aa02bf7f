/*
 * Describes each VAT rule type with its type key, rule form id, rule number and group id, and
 * supplies the extra columns a rule list shows for that type. Each constant overrides
 * getListColumnByRuleType with a field-to-caption map that the shared getiListColumnsList turns
 * into list columns, or returns an empty list when no extra columns apply. Static lookups go from
 * group id, rule number or form id to a constant or its values, falling back to DEFAULT when
 * nothing matches. Captions are loaded through ResManager with resource keys, so the text shown
 * follows the user's language.
 */
package kd.taxc.tcvat.common.enums;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;

/**
 * 规则类型与列表附加列的策略
 */
public enum RuleTypeStrategyEnum {
    /**
     * Income rules add three columns: collection method and tax rate names through their
     * references, plus the immediate-refund flag.
     */
    INCOME("income", "tcvat_rule_income", "VAT-RULE-INCOME", 1870263476069751808L) {
        @Override
        public List<IListColumn> getListColumnByRuleType() {
            // The double-brace initializer builds an anonymous HashMap subclass; HashMap does not
            // keep insertion order, so the column order on screen follows hashing rather than the
            // order of these put calls.
            Map<String, String> columnMap = new HashMap<String, String>() {{
                put("taxation.name", ResManager.loadKDString("征收方式", "RuleTypeStrategyEnum_0", "taxc-tcvat"));
                put("taxrate.name", ResManager.loadKDString("税率/征收率", "RuleTypeStrategyEnum_1", "taxc-tcvat"));
                put("jzjt", ResManager.loadKDString("即征即退业务", "RuleTypeStrategyEnum_2", "taxc-tcvat"));
            }};
            return getiListColumnsList(columnMap);
        }
    }, // 收入类型

    /**
     * Rollout rules show the rollout type's value and the immediate-refund flag.
     */
    ROLLOUT("rollout", "tcvat_rule_rollout", "VAT-RULE-TOIT", 1870265525532515328L) {
        @Override
        public List<IListColumn> getListColumnByRuleType() {
            Map<String, String> columnMap = new HashMap<String, String>() {{
                put("rollouttype.value", ResManager.loadKDString("转出类型", "RuleTypeStrategyEnum_3", "taxc-tcvat"));
                put("jzjt", ResManager.loadKDString("即征即退业务", "RuleTypeStrategyEnum_4", "taxc-tcvat"));
            }};
            return getiListColumnsList(columnMap);
        }
    }, // 发票转出
    DEDUCT("deduct", "tcvat_rule_deduct", "VAT-RULE-INPUT", 1870264820906220544L) {
        @Override
        public List<IListColumn> getListColumnByRuleType() {
            Map<String, String> columnMap = new HashMap<String, String>() {{
                put("deducttype.name", ResManager.loadKDString("抵扣类型", "RuleTypeStrategyEnum_5", "taxc-tcvat"));
            }};
            return getiListColumnsList(columnMap);
        }
    }, // 进项抵扣
    /**
     * Its type key, jzjtintax, differs from the constant name, so code that matches on getRuleType
     * must use the key.
     */
    JZJTJXSE("jzjtintax", "tcvat_rule_jzjt_jxse", "VAT-RULE-JZJT", 1952160271401603072L) {
        @Override
        public List<IListColumn> getListColumnByRuleType() {
            Map<String, String> columnMap = new HashMap<String, String>() {{
                put("jzjtlx", ResManager.loadKDString("即征即退类型", "RuleTypeStrategyEnum_6", "taxc-tcvat"));
            }};
            return getiListColumnsList(columnMap);
        }
    }, // 即征即退进项税额
    /**
     * Difference-deduction rules show the type's value and the deduction item.
     */
    DIFF("diff", "tcvat_rule_diff", "VAT-RULE-DIFF", 1870264280101051392L) {
        @Override
        public List<IListColumn> getListColumnByRuleType() {
            Map<String, String> columnMap = new HashMap<String, String>() {{
                put("difftype.value", ResManager.loadKDString("差额扣除类型", "RuleTypeStrategyEnum_7", "taxc-tcvat"));
                put("deductproject", ResManager.loadKDString("扣除项目", "RuleTypeStrategyEnum_19", "taxc-tcvat"));
            }};
            return getiListColumnsList(columnMap);
        }
    }, // 差额扣除
    PERPRE("perpre", "tcvat_rule_perpre", "VAT-RULE-PERPRE", 1870265821113505792L) {
        @Override
        public List<IListColumn> getListColumnByRuleType() {
            Map<String, String> columnMap = new HashMap<String, String>() {{
                put("perpreproduct.value", ResManager.loadKDString("分次预缴项目类型", "RuleTypeStrategyEnum_8", "taxc-tcvat"));
            }};
            return getiListColumnsList(columnMap);
        }
    }, // 分次预缴

    DEDUCTION("deduction", "tcvat_rule_deduction", "VAT-RULE-RELIEFS", 1870266078643771392L) {
        @Override
        public List<IListColumn> getListColumnByRuleType() {
            Map<String, String> columnMap = new HashMap<String, String>() {{
                put("reductiontype", ResManager.loadKDString("减税项目类型", "RuleTypeStrategyEnum_9", "taxc-tcvat"));
            }};
            return getiListColumnsList(columnMap);
        }
    }, // 减税项目
    MDTS("mdts", "tcvat_rule_mdts", "VAT-RULE-ExportRefund", 1870266309020112896L) {
        @Override
        public List<IListColumn> getListColumnByRuleType() {
            Map<String, String> columnMap = new HashMap<String, String>() {{
                put("mdtype", ResManager.loadKDString("退税类型", "RuleTypeStrategyEnum_10", "taxc-tcvat"));
            }};
            return getiListColumnsList(columnMap);
        }
    }, // 免抵退税
    /**
     * Prepay rules add no extra columns, so the list shows only its standard columns.
     */
    PREPAY("prepay", "tcvat_rule_prepay", "VAT-RULE-PRE", 1889922790833095680L) {
        @Override
        public List<IListColumn> getListColumnByRuleType() {
            return new ArrayList<>(0);
        }
    }, // 预缴规则
    APPORTION("apportion", "tcvat_rule_apportion", "VAT-Prorate", 1890543755803520000L) {
        @Override
        public List<IListColumn> getListColumnByRuleType() {
            Map<String, String> columnMap = new HashMap<String, String>() {{
                put("wfhfzclx", ResManager.loadKDString("无法划分转出类型", "RuleTypeStrategyEnum_11", "taxc-tcvat"));
            }};
            return getiListColumnsList(columnMap);
        }
    }, // 无法划分
    /**
     * These keys start with rulename., so the columns read taxation, tax rate and refund flag
     * through the rule this record refers to rather than from the record itself.
     */
    WKPSR("wkpsr", "tcvat_rule_wkpsr", "VAT-UNINRE", 1890632930188217344L) {
        @Override
        public List<IListColumn> getListColumnByRuleType() {
            Map<String, String> columnMap = new HashMap<String, String>() {{
                put("rulename.taxation.name", ResManager.loadKDString("征收方式", "RuleTypeStrategyEnum_12", "taxc-tcvat"));
                put("rulename.taxrate.name", ResManager.loadKDString("税率/征收率", "RuleTypeStrategyEnum_13", "taxc-tcvat"));
                put("rulename.jzjt", ResManager.loadKDString("即征即退业务", "RuleTypeStrategyEnum_14", "taxc-tcvat"));
            }};
            return getiListColumnsList(columnMap);
        }
    }, // 未开票收入

    /**
     * The product rule's form id, tcvat_ncp_product_rule, does not follow the tcvat_rule_ prefix
     * used by most other constants.
     */
    PRODUCT("product", "tcvat_ncp_product_rule", "VAT-RULE-FP", 1891260790015877120L) {
        @Override
        public List<IListColumn> getListColumnByRuleType() {
            Map<String, String> columnMap = new HashMap<String, String>() {{
                put("cpmc", ResManager.loadKDString("产品名称", "RuleTypeStrategyEnum_15", "taxc-tcvat"));
            }};
            return getiListColumnsList(columnMap);
        }
    }, // 农产品产品
    NCP("ncp", "tcvat_ncp_rule", "VAT-RULE-AP", 1891260951278477312L) {
        @Override
        public List<IListColumn> getListColumnByRuleType() {
            Map<String, String> columnMap = new HashMap<String, String>() {{
                put("ylfl", ResManager.loadKDString("用途", "RuleTypeStrategyEnum_16", "taxc-tcvat"));
                put("hyncp", ResManager.loadKDString("耗用农产品名称", "RuleTypeStrategyEnum_17", "taxc-tcvat"));
            }};
            return getiListColumnsList(columnMap);
        }
    }, // 农产品类进项

    LDTS("ldts", "tcvat_rule_refund", "VAT-RULE-LDTS", 1891379881984783360L) {
        @Override
        public List<IListColumn> getListColumnByRuleType() {
            Map<String, String> columnMap = new HashMap<String, String>() {{
                put("refundtype", ResManager.loadKDString("退税企业类型", "RuleTypeStrategyEnum_18", "taxc-tcvat"));
            }};
            return getiListColumnsList(columnMap);
        }
    }, // 留抵退税

    /**
     * The constant name is lower case, so valueOf and name() use "refund", not "REFUND".
     */
    refund("refund", "tcvat_rule_incomeproject", "VAT-RULE-refund", 1891408507782290432L) {
        @Override
        public List<IListColumn> getListColumnByRuleType() {
            return new ArrayList<>(0);
        }
    }, // 收入项目
    JZJTXX("JZJTXX", "tcvat_rule_outputproject", "VAT-RULE-JZJTX", 1891408824250915840L) {
        @Override
        public List<IListColumn> getListColumnByRuleType() {
            return new ArrayList<>(0);
        }
    }, // 即征即退销项
    /**
     * Fallback for every lookup: empty form id and rule number and group id 0, with no extra
     * columns.
     */
    DEFAULT("default", "", "", 0L) {
        @Override
        public List<IListColumn> getListColumnByRuleType() {
            return new ArrayList<>(0);
        }
    }; // 默认不展示其他列

    /**
     * Type key, used as given; none of the lookups below search by it.
     */
    private String ruleType;
    /**
     * Form id of the rule, looked up by getFormIdByBillNumber and used as the key in
     * getGroupIdByFormId.
     */
    private String formId;
    /**
     * Rule number, matched exactly and case-sensitively by getFormIdByBillNumber.
     */
    private String ruleNumber;

    /**
     * Group id; getStrategyByGroupId compares its decimal text, not the number.
     */
    private Long groupId;

    /**
     * 列表公共处理：按字段与标题生成列表列
     */
    public static List<IListColumn> getiListColumnsList(Map<String, String> columnMap) {
        List<IListColumn> list = new ArrayList<>(5);
        for (Map.Entry<String, String> entry : columnMap.entrySet()) {
            ListColumn listColumn = new ListColumn();
            listColumn.setListFieldKey(entry.getKey());
            listColumn.setBlankFieldCanOrderAndFilter(true);
            listColumn.setCaption(new LocaleString(entry.getValue()));
            list.add(listColumn);
        }
        return list;
    }

    /**
     * 根据rule type获取列表的附加列
     */
    public abstract List<IListColumn> getListColumnByRuleType();


    public String getRuleType() {
        return ruleType;
    }

    /**
     * The setters on this enum change the shared constant for all callers, which would also change
     * what the static lookups below return.
     */
    public void setRuleType(String ruleType) {
        this.ruleType = ruleType;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getRuleNumber() {
        return ruleNumber;
    }

    public void setRuleNumber(String ruleNumber) {
        this.ruleNumber = ruleNumber;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    RuleTypeStrategyEnum(String ruleType, String formId, String ruleNumber, Long groupId) {
        this.ruleType = ruleType;
        this.formId = formId;
        this.ruleNumber = ruleNumber;
        this.groupId = groupId;
    }

    /**
     * Compares each group id's toString with the argument, so "1870263476069751808" returns
     * INCOME; null or an unknown id returns DEFAULT, and "0" matches DEFAULT itself.
     */
    public static RuleTypeStrategyEnum getStrategyByGroupId(String groupId) {
        RuleTypeStrategyEnum[] ruleTypeStrategyEnums = RuleTypeStrategyEnum.values();
        for (RuleTypeStrategyEnum value : ruleTypeStrategyEnums) {
            if (value.groupId.toString().equals(groupId)) {
                return value;
            }
        }
        return DEFAULT;
    }

    /**
     * Returns the form id of the first constant whose rule number equals the argument, e.g.
     * "VAT-RULE-DIFF" gives tcvat_rule_diff; an unknown number gives DEFAULT's empty form id.
     */
    public static String getFormIdByBillNumber(String ruleNumber) {
        RuleTypeStrategyEnum[] ruleTypeStrategyEnums = RuleTypeStrategyEnum.values();
        for (RuleTypeStrategyEnum value : ruleTypeStrategyEnums) {
            if (value.ruleNumber.equals(ruleNumber)) {
                return value.formId;
            }
        }
        return DEFAULT.formId;
    }

    /**
     * Unknown form ids give DEFAULT's 0L; an empty string matches DEFAULT's form id and also gives
     * 0L.
     */
    public static Long getGroupIdByFormId(String formId) {
        RuleTypeStrategyEnum[] ruleTypeStrategyEnums = RuleTypeStrategyEnum.values();
        for (RuleTypeStrategyEnum value : ruleTypeStrategyEnums) {
            if (value.formId.equals(formId)) {
                return value.groupId;
            }
        }
        return DEFAULT.groupId;
    }

}
