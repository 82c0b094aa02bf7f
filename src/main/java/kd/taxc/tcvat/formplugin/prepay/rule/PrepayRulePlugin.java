/*
 * Edits a prepay project rule bill. One beforeF7Select handler serves three lookups. It narrows
 * the project lookup to the chosen org and to projects not closed. The deduction amount field is
 * limited to the row's data source table. Data source tables are limited to datasource rules
 * linked to RULE_TYPE_CODE. The deduction entry is shown or hidden from the selected project's
 * prepaytype, and the tax rate's required flag is recomputed whenever the data types change. The
 * deductionsetting operation opens a modal filter-condition form for the focused row;
 * closedCallBack writes its result back into the entry.
 */
package kd.taxc.tcvat.formplugin.prepay.rule;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcvat.business.service.prepay.PrepayRuleService;
import kd.taxc.tcvat.common.util.TcvatCommonUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 预缴项目规则配置
 *
 */
public class PrepayRulePlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /** 规则编码*/
    private static final String RULE_TYPE_CODE = "RULE-VAT-PREPAY-0002";

    /**
     * Sets the form caption to the localized rule-configuration title before the form opens.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        e.getFormShowParameter().setCaption(ResManager.loadKDString("预缴项目规则配置", "PrepayRulePlugin_2", "taxc-tcvat", new Object[0]));
    }

    @Override
    public void initialize() {
        // The plugin itself is registered as the F7 listener on all three lookup fields, so
        // beforeF7Select must tell them apart by property name.
        super.initialize();
        BasedataEdit prepayproject = this.getControl("prepayproject");
        prepayproject.addBeforeF7SelectListener(this);
        BasedataEdit deductionamountfield = this.getControl("deductionamountfield");
        deductionamountfield.addBeforeF7SelectListener(this);
        BasedataEdit tablefield = this.getControl("deductiontable");
        tablefield.addBeforeF7SelectListener(this);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // A new bill takes its org from a createorg custom param when the opener supplies one;
        // both createorg and orgid are then removed from the params.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object createorg = customParams.get("createorg");
        if(null != createorg) {
            this.getModel().setValue("org", createorg);
            customParams.remove("createorg");
            customParams.remove("orgid");
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String number = (String) this.getModel().getValue("number");
        String ruletype = (String) this.getView().getFormShowParameter().getCustomParam("ruletype");
        // A non-empty ruletype param with an empty number marks a new rule: it gets the passed
        // rule type and a freshly generated bill number for tcvat_rule_prepay.
        if (StringUtils.isNotEmpty(ruletype) && StringUtils.isEmpty(number)) {
            this.getModel().setValue("ruletype", ruletype);
            String billno = TcvatCommonUtil.getBillno("tcvat_rule_prepay");
            this.getModel().setValue("number", billno);
        }
        DynamicObject projectObject = (DynamicObject) this.getModel().getValue("prepayproject");
        if(null != projectObject) {
            // The deduction area is hidden for the two prepaytype codes listed and shown for any
            // other; with no project the visibility is left as it is.
            if("VAT_YJXMLX_003".equals(projectObject.getString("prepaytype")) || "VAT_YJXMLX_005".equals(projectObject.getString("prepaytype"))) {
                this.getView().setVisible(false, "deduction");
            }else {
                this.getView().setVisible(true, "deduction");
            }
        }
        //根据当前规则数据设置税率是否必录
        FieldEdit control = this.getControl("taxrate");
        control.setMustInput(PrepayRuleService.mustInput(this.getModel()));

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // Every lookup handled here needs an org, so without one the lookup is cancelled before
        // any field-specific filtering.
        if (null == org) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择创建组织。", "IncomeRulePlugin_2", "taxc-tcvat", new Object[0]));
            evt.setCancel(true);
            return;
        }
        if (null != org && "prepayproject".equals(name)) {
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            formShowParameter.setCaption(ResManager.loadKDString("预缴项目信息", "PrepayRulePlugin_0", "taxc-tcvat", new Object[0]));
            // Projects are limited to the chosen org, and a second filter excludes those whose
            // projectstatus is "close".
            formShowParameter.getListFilterParameter().setFilter(new QFilter("org", "=", org.getLong("id")));
            formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("projectstatus", "!=", "close"));

        }
        if("deductionamountfield".equals(name)) {
            // The amount-field lookup depends on the data source chosen in the same deduction row;
            // without one the lookup is cancelled with a tip.
            int rowIndex = this.getModel().getEntryCurrentRowIndex("deductionentry");
            DynamicObject tabletype  = (DynamicObject)this.getModel().getValue("deductiontable", rowIndex);
            if(tabletype == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择数据源。", "PrepayRulePlugin_1", "taxc-tctb-common", new Object[0]));
                evt.setCancel(true);
                return;
            }
            QFilter tableFilter = new QFilter("tableid", "=", tabletype.get("id"));
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            formShowParameter.getListFilterParameter().setFilter(tableFilter);
        }
        if (evt.getProperty().getName().equals("deductiontable")) {
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            if (org != null) {
                formShowParameter.setUseOrgId(org.getLong("id"));
            }
            // Data source choices are limited to the ids of tctb_datasource_pkrules records whose
            // basedataid bill number equals RULE_TYPE_CODE; if none match, the "in" filter gets an
            // empty list.
            QFilter filter = new QFilter("basedataid.billno", "=", RULE_TYPE_CODE);
            DynamicObjectCollection collection = QueryServiceHelper.query("tctb_datasource_pkrules", "id", new QFilter[] { filter });
            formShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", collection.stream().map(e -> e.getLong("id")).collect(Collectors.toList())));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Handles only the deductionsetting Donothing operation, working on the grid's focused row
        // rather than the model's current row.
        if (args.getSource() instanceof Donothing && "deductionsetting"
                .equals(((Donothing) args.getSource()).getOperateKey())) {
            EntryGrid entryentity = this.getControl("deductionentry");
            int focusRow = entryentity.getEntryState().getFocusRow();
            DynamicObject tabletype  = (DynamicObject)this.getModel().getValue("deductiontable", focusRow);
            if(tabletype == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择数据源。", "PrepayRulePlugin_1", "taxc-tctb-common", new Object[0]));
                args.setCancel(true);
                return;
            }
            // The table's id and name are passed as the entity to filter, and the action id is
            // returned later in closedCallBack.
            openSettingPage(focusRow, tabletype.getLong("id"),tabletype.getString("name"), "deductionentry", "deductionconditionjson", "decuctionsetting");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // This action id, spelled this way, must match the one passed to openSettingPage in
        // beforeDoOperation.
        if ("decuctionsetting".equals(evt.getActionId())) {
            // A null return, such as when the dialog is closed without confirming, leaves the row
            // untouched.
            Map<String, Object> filterData = (Map)evt.getReturnData();
            if (filterData != null) {
                // Description and JSON value are stored on the model's current deduction row, and
                // the JSON is reused as filterJson the next time the dialog opens.
                int currentRowIndex = this.getModel().getEntryCurrentRowIndex("deductionentry");
                this.getModel().setValue("deductionfiltercondition",  filterData.get("filterdescription"), currentRowIndex);
                this.getModel().setValue("deductionconditionjson", filterData.get("filtervalue"), currentRowIndex);
            }
        }
    }

    /**
     * Opens bdtaxr_filtercondition modally for one entry row. It passes the entity id and name,
     * the row's saved condition JSON, a fixed "private" rule type, and the org id when an org is
     * set. The close callback carries actionId so closedCallBack can recognize the result.
     */
    protected void openSettingPage(int rowIndex, long entityId, String filterpage, String entityfield, String conditionjson, String actionId) {
        DynamicObject selectedRow = getModel().getEntryRowEntity(entityfield, rowIndex);
        FormShowParameter formshowParameter = new FormShowParameter();
        formshowParameter.setFormId("bdtaxr_filtercondition");
        CloseCallBack closeCallBack = new CloseCallBack( this, actionId);
        formshowParameter.setCloseCallBack(closeCallBack);

        formshowParameter.setCustomParam("entityId", entityId);
        formshowParameter.setCustomParam("entityNumber", filterpage);
        formshowParameter.setCustomParam("filterJson", selectedRow.get(conditionjson));
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        formshowParameter.setCustomParam("ruletype", "private");
        if (org != null) {
            formshowParameter.setCustomParam("orgid", org.getString("id"));
        }
        formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formshowParameter);


    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String eventName = e.getProperty().getName();
        // Changing the data source invalidates everything built on it, so the amount field, filter
        // description, condition JSON and absolute flag of the current row are reset.
        if (e.getProperty().getName().equals("deductiontable")) {
            int rowIndex = this.getModel().getEntryCurrentRowIndex("deductionentry");
            this.getModel().setValue("deductionamountfield", null,rowIndex);
            this.getModel().setValue("deductionfiltercondition", null, rowIndex);
            this.getModel().setValue("deductionconditionjson", null, rowIndex);
            this.getModel().setValue("deductionabsolute", Boolean.FALSE, rowIndex);
        }
        else if ("deductionamountfield".equals(eventName)) {
            // Only the first change set entry's new value is read; clearing the field leaves the
            // absolute flag as it was.
            DynamicObject changeAmount = (DynamicObject)e.getChangeSet()[0].getNewValue();
            int rowIndex = this.getModel().getEntryCurrentRowIndex("deductionentry");
            if(changeAmount == null) {
                return;
            }
            String amountValue = changeAmount.getString("fieldname");
            String table = changeAmount.getString("fieldsubname");
            // deductionabsolute is turned on only for the closinglocalcurrency or
            // openinglocalcurrency fields of tdm_balance_new; any other field turns it off.
            if ("tdm_balance_new".equals(table) && Lists.newArrayList(new String[]{
                    "closinglocalcurrency", "openinglocalcurrency"
            }).contains(amountValue)) {
                this.getModel().setValue("deductionabsolute", Boolean.TRUE, rowIndex);
            }else {
                this.getModel().setValue("deductionabsolute", Boolean.FALSE, rowIndex);
            }
        }
        //预缴项目变更的时候，根据预缴项目类型控制是否显示扣除分录
        if(eventName.equals("prepayproject")) {
            // Choosing a project of either listed prepaytype deletes all deduction rows and hides
            // the area; any other project, or clearing it, shows the area again.
            DynamicObject projectInfo = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if(projectInfo!= null && ("VAT_YJXMLX_003".equals(projectInfo.getString("prepaytype")) || "VAT_YJXMLX_005".equals(projectInfo.getString("prepaytype")))) {
                this.getModel().deleteEntryData("deductionentry");
                this.getView().setVisible(false, "deduction");
                this.getModel().getEntryEntity("deductionentry").clear();
            }else {
                this.getView().setVisible(true, "deduction");
            }
        }
        //数据类型变更后重新判断税率是否必录
        if (eventName.equals("datatype") || eventName.equals("deductiondatatype")) {
            // Tax rate requiredness is decided by PrepayRuleService from the whole model, so it is
            // recomputed whenever either data type field changes.
            FieldEdit control = this.getControl("taxrate");
            control.setMustInput(PrepayRuleService.mustInput(this.getModel()));
        }
        // 清空预缴项目
        if ("org".equals(eventName)) {
            // The project lookup is filtered by org, so a project chosen under the previous org is
            // cleared when the org changes.
            this.getModel().setValue("prepayproject", null);
        }

    }
}
