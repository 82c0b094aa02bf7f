/*
 * Drives a popup for adjusting one cell of a tax declaration draft. It shows the original amount,
 * a rule adjustment row and a manual adjustment row, keeps each row's adjustment and adjusted
 * total in step, and saves the result. On creation, a subclass fills the fetched-data list through
 * queryRightList. The card rows are then built from the newest stored edit records, and their old
 * values are kept in the page cache for buildModelParam. Save checks that something changed, that
 * an adjustment description is filled and that neither the draft nor its declaration report is
 * submitted or audited; it then runs a polled background job, or saves directly once a negative
 * total is confirmed. Closing the popup also closes its parent view, and a finished save refreshes
 * the grandparent view.
 */
package kd.taxc.tcvat.formplugin.account;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.TzDialogValidHelper;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.utils.job.JobUtils;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.account.SaveFetchRuleService;
import kd.taxc.tcvat.business.service.account.SaveFetchRuleTask;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.enums.DraftFieldEnum;

/**
 * <pre>
 * 申报表修改校验
 * </pre>
 */

public abstract class AbstractEditPopFormPlugin extends AbstractFormPlugin
        implements EntryGridBindDataListener, HyperLinkClickListener {

    private static final Log LOGGER = LogFactory.getLog(AbstractEditPopFormPlugin.class);

    /**
     * Card entry whose two rows are created in setCardContent: index 0 is the rule adjustment and
     * index 1 the manual adjustment. buildModelParam and afterBindData rely on that order.
     */
    private static final String ENTRYENTITY_CARD = "entryentitycard";
    /**
     * Optional column of a fetched-data row; hyperLinkClick forwards its boolean value to the
     * detail list only when the row contains this property.
     */
    protected static final String DIFFERENCE_INVOICE = "differenceinvoice";

    /**
     * Created lazily by getSaveFetchRuleService and reused for the life of this plugin instance.
     */
    private SaveFetchRuleService saveFetchRuleService;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Link clicks in the fetched-data grid are handled by hyperLinkClick; the null check lets
        // forms without this grid still use the plugin.
        EntryGrid entryGrid = this.getControl("entryentity");
        if (entryGrid != null) {
            entryGrid.addHyperClickListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The grid list is filled by the subclass before the card rows are built; setCardContent
        // also fills the page cache values that buildModelParam reads at save time.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 申报表抓取、手录调整数查询
        queryRightList(customParams);
        // 调整内容
        setCardContent(customParams);
    }

    @Override
    public void afterBindData(EventObject e) {
        // Runs after data binding, so the card rows already exist when the first card and row are
        // selected.
        CardEntry entryentitycard = this.getControl(ENTRYENTITY_CARD);
        // 规则调整 index-0 ，手动录入调整 index_1
        entryentitycard.selectCard(0);
        entryentitycard.selectRowsChanged(Collections.singletonList(0), null);
    }

    /**
     * Keeps total = original + adjustment on the edited card row. With original 100, entering
     * adjustment 20 sets total 120, and entering total 90 sets adjustment -10. Any field change
     * also marks the page as changed, which beforeDoOperation uses to decide whether save has work
     * to do.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        // 标记已改变
        this.getPageCache().put("isChanged", "1");
        String name = e.getProperty().getName();
        // Only the first change in the set is read, so the row index comes from it.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        // A change to otheradjustamount only refreshes the footer sum; it has no paired field to
        // update.
        if (DraftConstant.CARDADJUSTAMOUNT.equals(name) || DraftConstant.CARDTOTALAMOUNT.equals(name) || "otheradjustamount".equals(name)) {
            // 当前调整金额
            if (DraftConstant.CARDADJUSTAMOUNT.equals(name)) {
                BigDecimal adjustamount = (BigDecimal) changeData.getNewValue();
                BigDecimal amount = (BigDecimal) getModel().getValue(DraftConstant.CARDORIGINAMOUNT, rowIndex);
                getModel().setValue(DraftConstant.CARDTOTALAMOUNT, adjustamount.add(amount), rowIndex);
            }
            // 当前调整后金额
            if (DraftConstant.CARDTOTALAMOUNT.equals(name)) {
                BigDecimal totalamount = (BigDecimal) changeData.getNewValue();
                BigDecimal amount = (BigDecimal) getModel().getValue(DraftConstant.CARDORIGINAMOUNT, rowIndex);
                getModel().setValue(DraftConstant.CARDADJUSTAMOUNT, totalamount.subtract(amount), rowIndex);
            }
            // 刷新汇总数据
            refreshAdjustSumAmount();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Save and cancel are handled here only when they arrive as Donothing operations; any
        // other operation passes through untouched.
        if (!(args.getSource() instanceof Donothing)) {
            return;
        }
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if ("save".equals(((Donothing) args.getSource()).getOperateKey())) {
            // Nothing was edited, so save just closes the popup, with no checks and no writes.
            if (!"1".equals(this.getPageCache().get("isChanged"))) {
                close();
                return;
            }
            // 调整说明必填
            if (!TzDialogValidHelper.validTzsmMustInput(this, ENTRYENTITY_CARD, DraftConstant.CARDTZSM, DraftConstant.CARDTOTALAMOUNT, DraftConstant.CARDORIGINAMOUNT)) {
                return;
            }
            // 校验
            if (check(customParams)) {
                // check returns true after showing an error or a confirm prompt; when the user
                // confirms, the save runs through confirmCallBack instead of the background job.
                return;
            }
            // The flag is cleared only once the checks pass, so a save that a check stopped is
            // checked again, not just closed, when save is pressed again.
            getPageCache().remove("isChanged");
            // 开启后台任务更新
            Map<String, Object> params = new HashMap<>(16);
            // The job receives the form parameters, the current card values with their cached old
            // values, and the form id, and runs them through SaveFetchRuleTask.
            params.put("customParams", customParams);
            params.put("modelParam", buildModelParam());
            params.put("formId", this.getView().getFormShowParameter().getFormId());
            String taskName = ResManager.loadKDString("数据保存执行进度", "AbstractEditPopFormPlugin_11", "taxc-tcvat");
            String taskClassName = SaveFetchRuleTask.class.getName();
            String taskId = JobUtils.dispatch(this.getView(), params, taskName, taskClassName);
            // The task id is cached so clientCallBack can poll this job's state.
            this.getPageCache().put("taskId", taskId);
            // The loading mask is given a 30000 ms limit, and the first poll comes after 1000 ms.
            this.getView().showLoading(new LocaleString(ResManager.loadKDString("请稍等......", "AbstractEditPopFormPlugin_12", "taxc-tcvat")), 30000);
            getView().addClientCallBack("saveCallBack", 1000);
        } else if ("cancel".equals(((Donothing) args.getSource()).getOperateKey())) {
            close();
        }
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        // Polls the save job. Once the job has ended, the grandparent list is refreshed and both
        // the popup and its parent are closed; otherwise the job is checked again after 500 ms. A
        // null task info also counts as not ended.
        if (StringUtil.equals(e.getName(), "saveCallBack")) {
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(this.getPageCache().get("taskId"));
            if (taskInfo != null && taskInfo.isTaskEnd()) {
                // 数据保存完毕，刷新页面，关闭弹窗
                refresh();
                close();
                this.getView().hideLoading(true);
            } else {
                getView().addClientCallBack("saveCallBack", 500);
            }
        }

    }

    /**
     * Built on first use from this form's id, so every later call in the same plugin instance gets
     * the same service.
     */
    protected SaveFetchRuleService getSaveFetchRuleService() {
        if (saveFetchRuleService == null) {
            String formId = this.getView().getFormShowParameter().getFormId();
            saveFetchRuleService = new SaveFetchRuleService(formId);
        }
        return saveFetchRuleService;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // 获取申报表链接行的数据，来源于取数规则配置那行的数据
        int rowIndex = evt.getRowIndex();
        // Link rows come from the fetch-rule configuration. A row with no table data source ends
        // here with no message, while a source with no entity name shows a tip.
        DynamicObject selectedRow = this.getModel().getEntryRowEntity("entryentity", rowIndex);
        // 选中行没有数据源数据，不触发链接事件
        DynamicObject table = selectedRow.getDynamicObject("table");
        if (table == null) {
            return;
        }
        // 查询申报表数据
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        FormShowParameter parameter = new FormShowParameter();
        String entityname = table.getString("entityname");
        if (StringUtils.isEmpty(entityname)) {
            String msg = ResManager.loadKDString("无法获取数据源实体名称。", "AbstractEditPopFormPlugin_6", "taxc-tcvat");
            this.getView().showTipNotification(msg);
            return;
        }
        parameter.setCustomParam("entityname", entityname);
        parameter.setCustomParam("entityid", table.getString("id"));
        parameter.setCustomParam("conditionjson", selectedRow.getString("conditionjson"));
        if (selectedRow.containsProperty(DIFFERENCE_INVOICE)) {
            parameter.setCustomParam(DIFFERENCE_INVOICE, selectedRow.getBoolean(DIFFERENCE_INVOICE));
        }
        // 申报表数据源表单id
        parameter.setCustomParam("datasourceid", table.getLong("id"));
        // Keys from the popup's own parameters are passed under new names, e.g. taxaccountserialno
        // becomes serialno and updateDraft becomes draftEntry.
        parameter.setCustomParam("serialno", customParams.get("taxaccountserialno"));
        String updateDraft = (String) customParams.get("updateDraft");
        parameter.setCustomParam("draftEntry", updateDraft);
        parameter.setCustomParam("entityType", customParams.get("entry"));
        // Accepts either spelling of the taxpayer type key, preferring taxPayerType.
        Object taxPayerType = customParams.get("taxPayerType");
        if (Objects.isNull(taxPayerType)) {
            taxPayerType = customParams.get("taxpayertype");
        }
        parameter.setCustomParam("taxPayerType", taxPayerType);
        parameter.setCustomParam("fieldName", customParams.get("fieldName"));
        // The org passed on depends on the draft being edited. Deduction summaries use the row's
        // sub-org and waiting-deduction summaries use the row's org. Account summaries look up the
        // tax org by the row's taxpayer name, falling back to the popup's org when the lookup
        // fails or has no org. All other drafts use the popup's org.
        if (StringUtils.equals("tcvat_hz_deduction_sum", updateDraft)) {
            parameter.setCustomParam("orgid", selectedRow.getString("suborg.id"));
        } else if (StringUtils.equals("tcvat_hz_wait_deduct_sum", updateDraft)
                || StringUtils.equals("tcvat_hzwaitdeduct_sum_jt", updateDraft)
                || Objects.equals(DraftConstant.YBHZ_JZJT_JXSE_SUMMARY_SJJT, updateDraft)
                || Objects.equals(DraftConstant.YBHZ_JZJT_JXSE_SUMMARY, updateDraft)) {
            parameter.setCustomParam("orgid", selectedRow.getString("org.id"));
        } else if (StringUtils.equals("tcvat_hz_account_summary", updateDraft)
                || StringUtils.equals("tcvat_hz_account_sum_sjjt", updateDraft)) {
            String nsrmc = selectedRow.getString("nsrmc");
            TaxResult<DynamicObject> taxcOrg = TaxcOrgDataServiceHelper.queryTaxcOrgByTaxpayer(nsrmc);
            if (taxcOrg != null && taxcOrg.isSuccess() && taxcOrg.getData().get("org.id") != null) {
                parameter.setCustomParam("orgid", taxcOrg.getData().getString("org.id"));
            } else {
                parameter.setCustomParam("orgid", customParams.get("orgid").toString());
            }
        } else {
            parameter.setCustomParam("orgid", customParams.get("orgid").toString());
        }
        setPeriod(selectedRow, parameter);
        if (selectedRow.getDynamicObjectType().getProperties().containsKey("amountfield")) {
            DynamicObject amountfield = selectedRow.getDynamicObject("amountfield");
            if (amountfield != null) {
                parameter.setCustomParam("amountName", amountfield.getString("fieldname"));
            }
        }
        // The subclass hook runs with all standard parameters already set.
        addCustomParams(parameter.getCustomParams());

        // The start and end dates come from the grandparent view's parameters, so without a parent
        // and a grandparent the detail list is not opened.
        if (this.getView().getParentView() == null || this.getView().getParentView().getParentView() == null) {
            return;
        }
        Map<String, Object> grandparentParams = this.getView().getParentView().getParentView().getFormShowParameter().getCustomParams();
        parameter.setCustomParam("startDate", grandparentParams.get("startDate"));
        parameter.setCustomParam("endDate", grandparentParams.get("endDate"));
        parameter.setFormId("tcvat_draft_detail_list");
        parameter.getOpenStyle().setShowType(ShowType.NonModal);
        this.getView().showForm(parameter);
    }

    /**
     * Sends the row's period as the taxperiod parameter, read from a taxperiod column if the row
     * type has one, else from startdate. A Date value is formatted as a month through
     * DateUtils.formatMonth, and any other value is passed as its string. With neither column the
     * parameter is null.
     */
    protected void setPeriod(DynamicObject selectedRow, FormShowParameter parameter) {
        DynamicObjectType dot = selectedRow.getDynamicObjectType();
        String tp = null;
        String periodKey = null;
        if (dot.getProperties().containsKey("taxperiod")) {
            periodKey = "taxperiod";
        } else if (dot.getProperties().containsKey("startdate")) {
            periodKey = "startdate";
        }
        if (StringUtils.isNotBlank(periodKey)) {
            Object taxperiod = selectedRow.get(periodKey);
            if (taxperiod instanceof Date) {
                tp = DateUtils.formatMonth(selectedRow.getDate(periodKey));
            } else {
                tp = selectedRow.getString(periodKey);
            }
        }
        parameter.setCustomParam("taxperiod", tp);
    }

    /**
     * Empty by default; subclasses override it to put extra entries into the detail list's
     * parameters before it opens.
     */
    protected void addCustomParams(Map<String, Object> customParams) {

    }

    /**
     * 校验
     */
    protected boolean check(Map<String, Object> customParams) {

        // Returns true when save must stop, each time after telling the user: the draft is
        // submitted (B) or audited (C), its declaration report is submitted or audited, or the
        // adjusted sum is negative. Returns false to let the save go on. When no draft is found,
        // the status checks are skipped and only the sum is checked.
        String draftnumber = (String) customParams.get("draftnumber");

        String templateType;
        DynamicObject draftObject;

        // For prepaid tax returns the template type is fixed and the draft is the prepay declare
        // bill matched by declareserialno. Other drafts are read from the page and fields
        // TaxDeclareHelper gives for the number, matched by billno.
        if ("zzsyjskb".equals(customParams.get("taxpayertype"))) {
            templateType = "zzsyjskb";
            QFilter draftNumberFilter = new QFilter("declareserialno", QCP.equals, draftnumber);
            draftObject = QueryServiceHelper.queryOne("tcvat_prepay_declare_bill", "id,org,billstatus,skssqq as startdate,skssqz as enddate", new QFilter[]{draftNumberFilter});
        } else {
            QFilter draftNumberFilter = new QFilter("billno", QCP.equals, draftnumber);
            // 核对暂存单据，是否提交/审核，如果提交/审核则不允许修改
            draftObject = QueryServiceHelper.queryOne(TaxDeclareHelper.getDraftQueryPage(draftnumber),
                    TaxDeclareHelper.getDraftQueryFileds(draftnumber), new QFilter[]{draftNumberFilter});
            // The template type is the draft's templatetype with "draft_" removed; StatusUtils
            // uses it to find the declaration report.
            templateType = draftObject != null ? draftObject.getString("templatetype").replace("draft_", "") : null;

        }

        if (draftObject != null) {
            String billstatus = draftObject.getString("billstatus");
            if ("C".equals(billstatus)) {
                getView().showErrorNotification(ResManager.loadKDString("该组织数据已审核，不支持修改", "AbstractEditPopFormPlugin_3", "taxc-tcvat"));
                return true;
            } else if ("B".equals(billstatus)) {
                getView().showErrorNotification(ResManager.loadKDString("该组织数据已提交，不支持修改", "AbstractEditPopFormPlugin_4", "taxc-tcvat"));
                return true;
            }

            // 核对申报表，是否提交/审核，如果提交/审核则不允许修改
            DynamicObject declareReportStatus = null;
            if ("zzsyjskb".equals(customParams.get("taxpayertype"))) {
                // Prepaid returns read their report status from tcvat_nsrxx by serial number;
                // other drafts are matched by template type, org and period.
                declareReportStatus = QueryServiceHelper.queryOne("tcvat_nsrxx", "billstatus", new QFilter[]{new QFilter("serialno", QCP.equals, draftnumber)});
            } else {
                declareReportStatus = StatusUtils.queryDeclareReport(
                        templateType, draftObject.getString("org"), draftObject.getString("startdate"),
                        draftObject.getString("enddate"));
            }
            if (declareReportStatus != null) {
                billstatus = declareReportStatus.getString("billstatus");
                if ("B".equals(billstatus) || "C".equals(billstatus)) {
                    getView().showErrorNotification(ResManager.loadKDString("该组织申报表已提交或审核，不支持修改", "AbstractEditPopFormPlugin_5", "taxc-tcvat"));
                    return true;
                }
            }
        }

        // A negative adjusted sum is not rejected outright. The user is asked to confirm, and
        // check returns true so the background save does not start; a Yes answer is handled in
        // confirmCallBack under the "save" id.
        if (new BigDecimal(this.getModel().getValue(DraftConstant.ADJUSTSUMAMOUNT).toString()).doubleValue() < 0) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("save", this);
            Map<Integer, String> btnNameMaps = new HashMap<>();
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "AbstractEditPopFormPlugin_7", "taxc-tcvat"));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确定", "AbstractEditPopFormPlugin_2", "taxc-tcvat"));
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            String msg = ResManager.loadKDString("调整后的值为负值，请确认是否继续", "AbstractEditPopFormPlugin_1", "taxc-tcvat");
            getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
            return true;
        }
        return false;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callBackId = e.getCallBackId();
        // On Yes the update runs synchronously through SaveFetchRuleService rather than as a
        // background job; then the grandparent is refreshed and both views close. Any other answer
        // leaves the popup open.
        if ("save".equals(callBackId)) {
            if (e.getResult() == MessageBoxResult.Yes) {
                Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                getSaveFetchRuleService().txUpdate(customParams, buildModelParam());
                refreshAndClose();
            }
        }
    }

    /**
     * Packs the current and previous values of both card rows: row 0 as the rule adjustment and
     * row 1 as the manual one. The old amounts and descriptions come from the page cache that
     * queryAdjustAmount filled. The same map feeds both the background task and the confirmed
     * direct save.
     */
    protected Map<String, Object> buildModelParam() {
        Map<String, Object> modelParam = new HashMap<>(16);
        modelParam.put("oldRuleAdjustAmount", this.getView().getPageCache().get("oldRuleAdjustAmount"));
        modelParam.put(DraftConstant.CARDADJUSTAMOUNT, this.getModel().getValue(DraftConstant.CARDADJUSTAMOUNT, 0));
        modelParam.put("oldManualAdjustAmount", this.getView().getPageCache().get("oldManualAdjustAmount"));
        modelParam.put("manualAdjustAmount", this.getModel().getValue(DraftConstant.CARDADJUSTAMOUNT, 1));
        modelParam.put("tzsm0", this.getModel().getValue(DraftConstant.CARDTZSM, 0));
        modelParam.put("oldRuleTzsm", this.getView().getPageCache().get("oldRuleTzsm"));
        modelParam.put("oldManualTzsm", this.getView().getPageCache().get("oldManualTzsm"));
        modelParam.put(DraftConstant.CARDORIGINAMOUNT, this.getModel().getValue(DraftConstant.CARDORIGINAMOUNT, 0));
        modelParam.put("tzsm1", this.getModel().getValue(DraftConstant.CARDTZSM, 1));
        modelParam.put(DraftConstant.ADJUSTSUMAMOUNT, this.getModel().getValue(DraftConstant.ADJUSTSUMAMOUNT));
        return modelParam;
    }

    /**
     * 申报表抓取列表
     *
     * @param customParams
     */
    protected abstract void queryRightList(Map<String, Object> customParams);

    /**
     * 规则调整、手工录入调整
     *
     * @param customParams 入参
     */
    private void queryAdjustAmount(Map<String, Object> customParams) {
        // Reads the stored edit records for this draft type, draft id and row. The row code comes
        // from DraftFieldEnum mapping the draft type and field name.
        QFilter draftTypeFilter = new QFilter("drafttype", QCP.equals, customParams.get("drafttype"));
        QFilter draftIdFilter = new QFilter("draftid", QCP.equals, customParams.get("id"));
        String fieldName = DraftFieldEnum.mapping((String) customParams.get("drafttype"), (String) customParams.get("fieldName"));
        QFilter rowFilter = new QFilter("rowcode", QCP.equals, fieldName);
        DynamicObjectCollection editRecords = QueryServiceHelper.query(DraftConstant.TCVAT_DRAFT_EDIT,
                "id,adjusttype,itemname,taxorg,tzszq,tzszh,tzsm,draftid,rowcode,originamount,draftnumber,drafttype,creator,createtime,taxorg_id,creator_id",
                new QFilter[]{draftTypeFilter, draftIdFilter, rowFilter});
        BigDecimal ruleAdjust = BigDecimal.ZERO;
        BigDecimal manualAdjust = BigDecimal.ZERO;
        BigDecimal originAmount = BigDecimal.ZERO;
        if (!CollectionUtils.isEmpty(editRecords)) {
            // adjusttype "1" marks rule adjustments and "2" manual ones; records of other types
            // are ignored.
            Map<String, List<DynamicObject>> adjustTypeMap = editRecords.stream().collect(Collectors.groupingBy(o -> o.getString("adjusttype")));
            List<DynamicObject> ruleList = adjustTypeMap.get("1");
            List<DynamicObject> manualList = adjustTypeMap.get("2");
            // Sorting by id in descending order and taking the first keeps the newest record of
            // each kind; ids 5, 9 and 7 give 9. The record's tzszh is used as the adjustment
            // amount.
            if (!CollectionUtils.isEmpty(ruleList)) {
                // rule 调整数，取id最大的一条
                DynamicObject ruleObj = ruleList.stream().sorted((d1, d2) -> {
                    Long id1 = d1.getLong("id");
                    Long id2 = d2.getLong("id");
                    return id2.compareTo(id1);
                }).findFirst().get();
                ruleAdjust = ruleObj.getBigDecimal("tzszh");
                originAmount = ruleObj.getBigDecimal("originamount");
                getView().getPageCache().put("oldRuleTzsm", ruleObj.getString("tzsm"));
            }
            if (!CollectionUtils.isEmpty(manualList)) {
                // manual 调整数，取id最大的一条
                DynamicObject manualObj = manualList.stream().sorted((d1, d2) -> {
                    Long id1 = d1.getLong("id");
                    Long id2 = d2.getLong("id");
                    return id2.compareTo(id1);
                }).findFirst().get();
                manualAdjust = manualObj.getBigDecimal("tzszh");
                // When both kinds exist, the manual record's original amount replaces the rule
                // record's.
                originAmount = manualObj.getBigDecimal("originamount");
                getView().getPageCache().put("oldManualTzsm", manualObj.getString("tzsm"));
            }
            // 原始值
            getView().getPageCache().put("originAmount", String.valueOf(originAmount));
        } else {
            // With no stored edits, the original amount is the "amount" parameter, or zero when it
            // is absent.
            if (customParams.get("amount") != null) {
                getView().getPageCache().put("originAmount", customParams.get("amount").toString());
            } else {
                getView().getPageCache().put("originAmount", BigDecimal.ZERO.toString());
            }
        }
        // Amounts are cached as strings for setCardContent and buildModelParam, with zero stored
        // when no record of that kind exists. Descriptions are cached only when a matching record
        // exists.
        getView().getPageCache().put("oldRuleAdjustAmount", String.valueOf(ruleAdjust));
        getView().getPageCache().put("oldManualAdjustAmount", String.valueOf(manualAdjust));
    }

    /**
     * Builds the two card rows and the footer totals from the values queryAdjustAmount caches, so
     * it must call that first. Row 0 holds the original amount and the rule adjustment; row 1
     * holds only the manual adjustment, which is also its total. For original 100, rule 20 and
     * manual -5, the footer shows 100 and an adjusted sum of 115.
     */
    private void setCardContent(Map<String, Object> customParams) {
        queryAdjustAmount(customParams);
        BigDecimal ruleAdjust = new BigDecimal(this.getView().getPageCache().get("oldRuleAdjustAmount"));
        String oldRuleTzsm = this.getView().getPageCache().get("oldRuleTzsm");
        BigDecimal manualAdjust = new BigDecimal(this.getView().getPageCache().get("oldManualAdjustAmount"));
        String oldManualTzsm = this.getView().getPageCache().get("oldManualTzsm");
        BigDecimal originAmount = new BigDecimal(this.getView().getPageCache().get("originAmount"));

        int index = this.getModel().createNewEntryRow(ENTRYENTITY_CARD);
        this.getModel().setValue(DraftConstant.CARDCELLNAME, customParams.get("cellName"), index);
        this.getModel().setValue(DraftConstant.CARDITEMNAME, customParams.get("description"), index);
        this.getModel().setValue(DraftConstant.CARDTAXORG, customParams.get("orgid"), index);
        this.getModel().setValue(DraftConstant.CARDORIGINAMOUNT, originAmount, index);
        this.getModel().setValue(DraftConstant.CARDADJUSTAMOUNT, ruleAdjust, index);
        this.getModel().setValue(DraftConstant.CARDTOTALAMOUNT, originAmount.add(ruleAdjust), index);//原始数+规则调整数
        this.getModel().setValue(DraftConstant.CARDTZSM, oldRuleTzsm, index);
        int index1 = this.getModel().createNewEntryRow(ENTRYENTITY_CARD);
        this.getModel().setValue(DraftConstant.CARDCELLNAME, ResManager.loadKDString("手工录入调整数值", "AbstractEditPopFormPlugin_0", "taxc-tcvat"), index1);
        this.getModel().setValue(DraftConstant.CARDADJUSTAMOUNT, manualAdjust, index1);
        this.getModel().setValue(DraftConstant.CARDTOTALAMOUNT, manualAdjust, index1);
        this.getModel().setValue(DraftConstant.CARDTZSM, oldManualTzsm, index1);

        // 弹窗最下面的合计数
        this.getModel().setValue(DraftConstant.SUMAMOUNT, originAmount);
        this.getModel().setValue(DraftConstant.ADJUSTSUMAMOUNT, originAmount.add(ruleAdjust).add(manualAdjust));
    }

    private void close() {
        IFormView parentView = this.getView().getParentView();
        // The parent view is closed along with this popup; sendFormAction pushes the parent's
        // pending close to the client.
        parentView.close();
        getView().sendFormAction(parentView);
        this.getView().close();
    }

    private void refresh() {
        IFormView parentView = this.getView().getParentView();
        IFormView grandparentView = parentView.getParentView();
        // Runs the grandparent's refresh operation and sends it to the client, so the popup must
        // have both a parent and a grandparent.
        grandparentView.invokeOperation("refresh");
        this.getView().sendFormAction(grandparentView);
    }

    /**
     * 刷新父页面，关闭当前页面
     */
    private void refreshAndClose() {
        refresh();
        close();
    }

    /**
     * 刷新调整后合计数
     */
    private void refreshAdjustSumAmount() {
        // Sums the adjusted total of every card row. That gives original + rule + manual, the same
        // value setCardContent sets at the start.
        DynamicObjectCollection entryentitycard = this.getModel().getEntryEntity(ENTRYENTITY_CARD);
        BigDecimal adjustsumamount = entryentitycard.stream().map(s -> s.getBigDecimal(DraftConstant.CARDTOTALAMOUNT))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        this.getModel().setValue(DraftConstant.ADJUSTSUMAMOUNT, adjustsumamount);
    }


}
