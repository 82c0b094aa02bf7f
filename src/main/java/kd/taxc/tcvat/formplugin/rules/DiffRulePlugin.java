/*
 * Drives a rule form where a difference type, a taxpayer type and a deduction project decide which
 * panels, entry grids and picker lists are shown. New records take org and rule type from the
 * caller's custom parameters, and the taxpayer type is then looked up from the org through
 * RuleService. propertyChanged clears entry rows or resets dependent fields, so the grids hold no
 * rows built for an earlier choice. beforeF7Select filters the difftype picker by taxpayer type,
 * and filters the table pickers by pull rules mapped from the chosen difftype through the static
 * code map.
 */
package kd.taxc.tcvat.formplugin.rules;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcvat.business.service.rule.RuleService;

/**
 * Registers itself as the F7 listener on its own controls, so beforeF7Select receives the events
 * for difftype, table and table1.
 */
public class DiffRulePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private RuleService ruleService = new RuleService();

    /**
     * Fallback pull-rule code; beforeF7Select always admits it next to the mapped code, so the
     * table pickers list it for every difftype, including none.
     */
    private static final String DEFAULT_RULE_CODE = "RULE-VAT-DIFF-0000";

    /**
     * Static and filled once in the static block, then only read, so all form instances share it.
     * A difftype number missing from it, such as "VAT_CEKCLX_009", falls back to
     * DEFAULT_RULE_CODE.
     */
    private static Map<String, String> ruleCodeMap = new HashMap<>();

    static {
        //差异类型编码 -> 取数规则编码
        ruleCodeMap.put("VAT_CEKCLX_001", "RULE-VAT-DIFF-0001");
        ruleCodeMap.put("VAT_CEKCLX_002", "RULE-VAT-DIFF-0002");
        ruleCodeMap.put("VAT_CEKCLX_003", "RULE-VAT-DIFF-0003");
        ruleCodeMap.put("VAT_CEKCLX_004", "RULE-VAT-DIFF-0004");
        ruleCodeMap.put("VAT_CEKCLX_005", "RULE-VAT-DIFF-0005");
        ruleCodeMap.put("VAT_CEKCLX_006", "RULE-VAT-DIFF-0006");
        ruleCodeMap.put("VAT_CEKCLX_007", "RULE-VAT-DIFF-0007");
        ruleCodeMap.put("VAT_CEKCLX_008", "RULE-VAT-DIFF-0008");
    }

    @Override
    public void registerListener(EventObject e) {
        BasedataEdit difftype = this.getControl("difftype");
        difftype.addBeforeF7SelectListener(this);
        BasedataEdit table = this.getControl("table");
        table.addBeforeF7SelectListener(this);
        BasedataEdit table1 = this.getControl("table1");
        table1.addBeforeF7SelectListener(this);
    }

    /**
     * The mandatory flag lives on the control, not in the data, so it is set again when an
     * existing record is bound. Only "VAT_CEKCLX_008" makes deductiontype mandatory; with no
     * difftype the control keeps its default.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        DynamicObject difftype = (DynamicObject) this.getModel().getValue("difftype");
        if (difftype != null) {
            BasedataEdit deductiontypeCtrl = this.getControl("deductiontype");
            deductiontypeCtrl.setMustInput("VAT_CEKCLX_008".equals(difftype.getString("number")));
        }
    }

    /**
     * Org must be set from the custom parameters before setTaxPayerType runs, because that method
     * reads org from the model and returns early when org is empty.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // A passed "ruletype" value is not written to the model; its presence only suppresses the
        // "private" default.
        Object ruletype = customParams.get("ruletype");
        if (null == ruletype) {
            this.getModel().setValue("ruletype", "private");
        }
        Object createorg  = customParams.get("createorg");
        if (null != createorg) {
            this.getModel().setValue("org",createorg);
            customParams.remove("createorg");
            customParams.remove("orgid");
        }
        this.setTaxPayerType();
        DynamicObject difftype = (DynamicObject) this.getModel().getValue("difftype");
        if (difftype != null) {
            BasedataEdit deductiontypeCtrl = this.getControl("deductiontype");
            deductiontypeCtrl.setMustInput("VAT_CEKCLX_008".equals(difftype.getString("number")));
        }
    }

    /**
     * With no org nothing changes. A "xgmnsr" result hides jzjt, and any other result leaves its
     * visibility as it was; propertyChanged shows jzjt again when taxpayertype changes.
     */
    public void setTaxPayerType() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (null == org) {
            return;
        }
        String taxpayertype = this.ruleService.getTaxPayerTypeBYOrgId(org.getLong("id"));
        this.getModel().setValue("taxpayertype", taxpayertype);
        if(Objects.nonNull(taxpayertype) && "xgmnsr".equals(taxpayertype)){
            this.getView().setVisible(Boolean.FALSE, new String[]{"jzjt"});
        }
    }

    /**
     * The org check stands apart from the else-if chain that follows, and every other field name
     * matches at most one branch of that chain.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String eventName = e.getProperty().getName();
        if ("org".equals(eventName)) {
            this.setTaxPayerType();
        }
        // A taxpayertype or number change, unless the old value is an empty string, clears
        // difftype, because the allowed difftypes depend on the taxpayer type. jzjt is hidden only
        // when the new value equals "xgmnsr", and it is reset to "0".
        if(!"".equals(e.getChangeSet()[0].getOldValue()) && ("taxpayertype".equals(eventName) || "number".equals(eventName))){
            this.getModel().setValue("difftype",null);
            this.getView().setVisible("xgmnsr".equals(e.getChangeSet()[0].getNewValue()) ? Boolean.FALSE : Boolean.TRUE,new String[]{"jzjt"});
            this.getModel().setValue("jzjt","0");
        }else if("deductproject".equals(eventName)){
            Object deductProject = this.getModel().getValue("deductproject");
            if("bqfse".equals(deductProject)){
                this.getView().setVisible(true,new String[]{"advconap" });
                this.getView().setVisible(false,new String[]{"advconap1","advconap11"});
            }else if("bqsjkce".equals(deductProject)){
                this.getView().setVisible(true,new String[]{"advconap1","advconap11"});
                this.getView().setVisible(false,new String[]{"advconap"});
            }else if("fseandkce".equals(deductProject)){
                this.getView().setVisible(true,new String[]{"advconap","advconap1"});
                this.getView().setVisible(false,new String[]{"advconap11"});
            }
            this.getModel().deleteEntryData("entryentity");
            this.getModel().deleteEntryData("entryentity1");
            this.getModel().deleteEntryData("entryentity11");
        }else if("difftype".equals(eventName)){
            this.getModel().deleteEntryData("entryentity");
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            BasedataEdit deductiontypeCtrl = this.getControl("deductiontype");
            boolean isMsxm = newValue != null && "VAT_CEKCLX_008".equals(newValue.getString("number"));
            deductiontypeCtrl.setMustInput(isMsxm);
            // This is false when the new value is null, so clearing difftype also counts as a
            // change.
            boolean sameDifftype = e.getChangeSet()[0].getNewValue() != null ?  e.getChangeSet()[0].getNewValue().equals(e.getChangeSet()[0].getOldValue()):false;
            if(!sameDifftype){
                this.getModel().setValue("qzkce",Boolean.valueOf(false));
                this.getModel().deleteEntryData("entryentity1");
            }
            //如果原值是免税项目并且是一般纳税人,先将表体面板隐藏
            if(e.getChangeSet()[0].getOldValue() != null && "VAT_CEKCLX_008".equals(((DynamicObject)e.getChangeSet()[0].getOldValue()).getString("number")) && this.getModel().getValue("taxpayertype").equals("ybnsr")){
                this.getView().setVisible(false,new String[]{"advconap" , "advconap1"});
            }
            // The options are rebuilt from isMsxm: the two base options always, and "fseandkce"
            // only for "VAT_CEKCLX_008". The value already in deductproject is not reset here.
            ComboEdit comboEdit = this.getView().getControl("deductproject");
            List<ComboItem> combos = new ArrayList<>();
            if(!isMsxm){
                combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("本期发生额", "DiffDeductionPlgin_3", "taxc-tcvat")),
                        "bqfse"));
                combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("本期实际扣除额", "DiffDeductionPlgin_7", "taxc-tcvat")),
                        "bqsjkce"));
            }else{
                combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("本期发生额", "DiffDeductionPlgin_3", "taxc-tcvat")),
                        "bqfse"));
                combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("本期实际扣除额", "DiffDeductionPlgin_7", "taxc-tcvat")),
                        "bqsjkce"));
                combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("本期发生额和实际扣除额", "DiffRulePlugin_0", "taxc-tcvat")),
                        "fseandkce"));
            }
            comboEdit.setComboItems(combos);
        }else if("jzjt".equals(eventName)){
            Object jzjt = this.getModel().getValue("jzjt");
            if("1".equals(jzjt) && "0".equals(e.getChangeSet()[0].getOldValue())){
                this.getModel().setValue("qzkce",Boolean.valueOf(false));
                this.getModel().deleteEntryData("entryentity1");
            }
        }else if("qzkce".equals(eventName)){
            boolean qzkce = (boolean)this.getModel().getValue("qzkce");
            if(qzkce){
                this.getModel().deleteEntryData("entryentity1");
            }
            this.getView().setVisible(!qzkce,new String[]{"entryentity1"});
        }else if("minswitch".equals(eventName)){
            boolean minswitch = (boolean)this.getModel().getValue("minswitch");
            if(minswitch){
                this.getModel().deleteEntryData("entryentity1");
            }
            this.getView().setVisible(!minswitch,new String[]{"entryentity1"});
        }else if("equalsjkce".equals(eventName)){
            boolean equalsjkce = (boolean)this.getModel().getValue("equalsjkce");
            if(equalsjkce){
                this.getModel().deleteEntryData("entryentity11");
            }
            this.getView().setVisible(!equalsjkce,new String[]{"entryentity11"});
        }
    }

    /**
     * When taxpayertype is "xgmnsr", the difftype list is limited to four numbers. When it is
     * "ybnsr", "VAT_CEKCLX_009" is excluded. Any other or missing taxpayertype leaves the list
     * unfiltered.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
        String taxpayertype = (String)this.getModel().getValue("taxpayertype");
        if(Objects.nonNull(taxpayertype) && "xgmnsr".equals(taxpayertype) && evt.getProperty().getName().equals("difftype")){
            formShowParameter.getListFilterParameter().setFilter(new QFilter("number","in",new String[]{"VAT_CEKCLX_005","VAT_CEKCLX_006","VAT_CEKCLX_008","VAT_CEKCLX_009"}));
        }
        if(Objects.nonNull(taxpayertype) && "ybnsr".equals(taxpayertype) && evt.getProperty().getName().equals("difftype")){
            formShowParameter.getListFilterParameter().setFilter(new QFilter("number","!=", "VAT_CEKCLX_009"));
        }
        if (evt.getProperty().getName().equals("table") || evt.getProperty().getName().equals("table1")) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (org != null) {
                formShowParameter.setUseOrgId(org.getLong("id"));
            }
            String number = null;
            DynamicObject difftype = (DynamicObject) this.getModel().getValue("difftype");
            if (difftype != null) {
                number = difftype.getString("number");
            }
            // Example: difftype "VAT_CEKCLX_003" yields "RULE-VAT-DIFF-0003", so bills 0003 and
            // 0000 are admitted. With no difftype, number stays null, getOrDefault returns the
            // default, and both list entries are "RULE-VAT-DIFF-0000".
            String ruleCode = ruleCodeMap.getOrDefault(number, DEFAULT_RULE_CODE);
            QFilter filter = new QFilter("basedataid.billno", "in", Arrays.asList(ruleCode, DEFAULT_RULE_CODE));
            // Only the id column is fetched, and the picker then lists exactly those ids.
            DynamicObjectCollection collection = QueryServiceHelper.query("tctb_datasource_pkrules", "id", new QFilter[]{filter});
            formShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", collection.stream().map(e -> e.getLong("id")).collect(Collectors.toList())));
        }
    }

}
