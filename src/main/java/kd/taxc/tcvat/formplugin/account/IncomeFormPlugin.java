/*
 * Fills the income detail grid from the accounting records that match the organisation, tax
 * periods and deadline given in the form's custom parameters, and lets each linked amount cell
 * open a modal list of the records behind it. afterCreateNewData loads the rows and shows or hides
 * columns according to the declaration flags. hyperLinkClick takes the clicked row's keys and
 * amount, adds the three seqs flags of its income rule, and opens the modal. closedCallBack runs
 * when that modal closes: it rebuilds the engine model, deletes the month's deduction-summary rows
 * and regenerates them on a thread pool. afterCreateNewData and closedCallBack both parse orgid as
 * a long, so the parameter must be present and numeric.
 */
package kd.taxc.tcvat.formplugin.account;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.constant.TaxRateConstant;
import kd.taxc.tcvat.business.service.engine.task.PartitionSaveTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.utils.IncomeUtils;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.constant.RuleSettingConstant;

/**
 * 营业收入明细表
 */
public class IncomeFormPlugin extends AbstractAccountingPlugin implements HyperLinkClickListener {
    /**
     * 注册监听列表点击事件
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // The grid is looked up by its key, the same key the rows are created under below. This
        // plugin is added as its hyperlink listener so that clicks on link cells reach
        // hyperLinkClick.
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    /**
     * 创建数据完成之后事件 这个过程和取数完先后
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = this.getModel();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The draft metadata chooses which accounting entity holds the income rows for this draft.
        // Its getIncome() entity names are used again in hyperLinkClick and closedCallBack, so all
        // three methods work on the same entity.
        DraftMetaDataDTO metaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParams);
        //查询考虑增值税辅助账已填列表
        Object orgid = customParams.get("orgid");
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        // The deadline code depends on the draft purpose, the organisation and the period range.
        // It filters the query below and later decides whether the taxperiod column is visible.
        String deadLine = TaxDeclareHelper.getDeadLine(metaData.getDraftPurpose(), orgid.toString(), skssqq, skssqz);
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgid.toString()));
        // The period list built from skssqq and skssqz is matched with "in". A range of several
        // periods therefore loads the rows of each of them into one grid.
        QFilter taxPeriodFilter = new QFilter("taxperiod", "in", PeriodService.getPeriodList(skssqq, skssqz));
        QFilter deadLineFilter = new QFilter("deadline", "=", deadLine);
        // Full objects with all sub-fields are loaded because bizdimensiontype and accountorg are
        // read below as referenced objects. Rows are sorted by period ascending, then by
        // description descending, and that order becomes the grid order.
        DynamicObject[] genericObjects = BusinessDataServiceHelper.load(metaData.getIncome().getAccountMetaDataName(), MetadataUtil.getAllSubFieldString(metaData.getIncome().getAccountMetaDataName()), new QFilter[]{orgFilter, taxPeriodFilter, deadLineFilter}, "taxperiod asc,description desc");
        // A row whose taxmethod text equals any of these three values shows the null-data
        // placeholder in taxrate instead of its stored rate.
        ArrayList<String> noRateTaxMethods = Lists.newArrayList(TaxRateConstant.getExcludeTaxCN(), TaxRateConstant.getExportMsTaxCN(), TaxRateConstant.getExportTsTaxCN());
        if (genericObjects.length > 0) {
            // The values are written between beginInit and endInit so that they load as initial
            // data. The grid is then refreshed once with updateView after endInit, not once per
            // cell.
            model.beginInit();
            // 根据明细id批量创建分录行
            model.batchCreateNewEntryRow("entryentity", genericObjects.length);
            // 填充字段数据
            int rowIndex = 0;
            // rowIndex follows array order, so grid row n holds genericObjects[n].
            // batchCreateNewEntryRow has already created exactly genericObjects.length rows for
            // these indexes.
            for (DynamicObject dynamicObject : genericObjects) {
                model.setValue("id", dynamicObject.get("id"), rowIndex);
                model.setValue("ruleid", dynamicObject.get("ruleid"), rowIndex);
                model.setValue("taxperiod", dynamicObject.get("taxperiod"), rowIndex);
                model.setValue("serialno", dynamicObject.get("serialno"), rowIndex);
                model.setValue("description", dynamicObject.get("description"), rowIndex);
                model.setValue("taxmethod", dynamicObject.get("taxmethod"), rowIndex);
                // For example, a record whose taxmethod equals getExcludeTaxCN() gets the
                // placeholder string even if its stored taxrate is non-zero. Every other tax
                // method copies the stored rate unchanged.
                if (noRateTaxMethods.contains(dynamicObject.getString("taxmethod"))) {
                    model.setValue("taxrate", TaxRateConstant.getNullDataString(), rowIndex);
                } else {
                    model.setValue("taxrate", dynamicObject.get("taxrate"), rowIndex);
                }
                model.setValue("jzjt", dynamicObject.get("jzjt"), rowIndex);
                model.setValue("taxamount", dynamicObject.get("taxamount"), rowIndex);
                model.setValue("invoiceamount", dynamicObject.get("invoiceamount"), rowIndex);
                model.setValue("businessamount", dynamicObject.get("businessamount"), rowIndex);
                model.setValue("accountingamount", dynamicObject.get("accountingamount"), rowIndex);
                model.setValue("specialinvoiceamount", dynamicObject.get("specialinvoiceamount"), rowIndex);
                model.setValue("specialtaxamount", dynamicObject.get("specialtaxamount"), rowIndex);
                model.setValue("otherinvoiceamount", dynamicObject.get("otherinvoiceamount"), rowIndex);
                model.setValue("othertaxamount", dynamicObject.get("othertaxamount"), rowIndex);
                // Grid and entity names differ here. initnoneinvoiceamount takes
                // initaccountingamount, and noneinvoiceamount takes accountingamount. Further
                // down, totalinvoiceamount takes taxamount, the same source as the taxamount
                // column.
                model.setValue("initnoneinvoiceamount", dynamicObject.get("initaccountingamount"), rowIndex);
                model.setValue("noneinvoiceamount", dynamicObject.get("accountingamount"), rowIndex);
                model.setValue("nonetaxamount", dynamicObject.get("nonetaxamount"), rowIndex);
                model.setValue("totaltaxamount", dynamicObject.get("totaltaxamount"), rowIndex);
                model.setValue("pricetaxamount",dynamicObject.get("pricetaxamount"),rowIndex);
                model.setValue("totalinvoiceamount", dynamicObject.get("taxamount"), rowIndex);
                model.setValue("bizdimensionname", dynamicObject.getString("bizdimensionname"), rowIndex);
                // bizdimensiontype and accountorg are references that may be empty. An empty
                // bizdimensiontype is written as an empty id string, and an empty accountorg as
                // 0L, so no null reference is dereferenced.
                model.setValue("bizdimensiontype", null != dynamicObject.getDynamicObject("bizdimensiontype") ? dynamicObject.getDynamicObject("bizdimensiontype").getString("id") : "", rowIndex);
                model.setValue("bizdimensionid", dynamicObject.getString("bizdimensionid"), rowIndex);
                model.setValue("accountorg", (null != dynamicObject.getDynamicObject("accountorg") ? dynamicObject.getDynamicObject("accountorg").getLong("id") : 0L), rowIndex);
                // 单元格样式修改
                markEditCell(model, rowIndex, "entryentity");
                rowIndex++;
            }
            model.endInit();
            this.getView().updateView("entryentity");
        }

        //根据申报不同情况，修改一些展示的情况
        String accountOrg = (String) customParams.get("accountorg");
        String businessdimension = (String) customParams.get("businessdimension");
        this.getView().setVisible("true".equals(accountOrg), new String[]{"accountorg"});
        this.getView().setVisible("true".equals(businessdimension), new String[]{"bizdimensiontype"});
        this.getView().setVisible("true".equals(businessdimension), new String[]{"bizdimensionname"});
        // The tax period column appears only when the deadline code is "ajsb", compared without
        // regard to letter case.
        this.getView().setVisible("ajsb".equalsIgnoreCase(deadLine), new String[]{"taxperiod"});
        // The parent's post-create handling runs last, after the rows and column visibility are in
        // place, and it receives a null event.
        super.afterCreateData(null);
    }

    /**
     * 查看链接返回事件
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The parent's handling runs for every closed child form. The rest applies only when the
        // action id passes the form-key test below.
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // endsWith is called on the form key, so the test passes when the action id is the whole
        // key or a trailing part of it.
        if ("tcvat_income_invoice_tab".endsWith(actionId)) {

            //根据引擎重置下。
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            String orgidStr = (String) customParams.get("orgid");
            String skssqqStr = (String) customParams.get("skssqq");
            String skssqzStr = (String) customParams.get("skssqz");
            Date skssqq = DateUtils.stringToDate(skssqqStr);
            Date skssqz = DateUtils.stringToDate(skssqzStr);
            String taxpayerType = (String) customParams.get("taxpayertype");
            //添加计算模型

            TcvatEngineModel model = TaxDeclareHelper.buildEngineModel(orgidStr, skssqqStr, skssqzStr, taxpayerType, null, (String) customParams.getOrDefault("draftpurpose","nssb"));
            QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgidStr));
            QFilter deadLineFilter = new QFilter("deadline", "=", model.getCustom().get("deadLine"));
            QFilter taxPeriodFilter = new QFilter("taxperiod", "in", PeriodService.getPeriodList(skssqq, skssqz));

            // This is a flat query of the listed columns over the same org, period and deadline
            // filters as the grid load. The resulting rows are the input that
            // IncomeUtils.groupSummaryData groups into summary records.
            DynamicObjectCollection genericObjects = QueryServiceHelper.query(model.getDraftMetaDataDTO().getIncome().getAccountMetaDataName(),
                    "id,description,taxamount,accountingamount,invoiceamount,businessamount,taxmethodtype,taxrate,taxperiod,serialno,jzjt,businesstype,taxreductioncode,taxreductionname,taxreductiontype,taxreductionid,taxmethod,org,ruleid,invoicetaxamount,nonetaxamount,specialinvoiceamount,otherinvoiceamount,othertaxamount,totaltaxamount,pricetaxamount,specialtaxamount,deadline,initaccountingamount",
                    new QFilter[]{orgFilter, taxPeriodFilter, deadLineFilter});

            //重新生成抵扣统计表数据数据
            if (genericObjects.size() > 0) {
                // The summary is keyed by the first seven characters of skssqqStr, so a range
                // covering several months is written under the month where it starts. This call
                // assumes skssqqStr is at least seven characters long.
                String taxperiod = skssqqStr.substring(0, 7);
                String templateType = "IncomeEngine";
                QFilter periodFilter = new QFilter("taxperiod", "=", taxperiod);


                //清空对应数据
                DeleteServiceHelper.delete(model.getDraftMetaDataDTO().getIncome().getDetailMetaDataNameMap().get(DraftConstant.YBNSR_INCOME_TAX_DEDUCTION_SUM),
                        new QFilter[]{orgFilter, periodFilter, deadLineFilter});

                // The delete above runs before this step, so the regenerated records replace the
                // month's summary rather than sitting beside the old rows.
                List<DynamicObject> groupSummaryDataList = IncomeUtils.groupSummaryData(templateType, model, genericObjects);

                //写入对应表中
                if (!groupSummaryDataList.isEmpty()) {
                    // Saving runs on a pool thread, so closedCallBack returns before the new rows
                    // are stored. The delete has already finished synchronously by then. An empty
                    // grouping result skips the submit, which leaves the month with no summary
                    // rows.
                    ThreadPoolsService.getInstance().submit(new PartitionSaveTask(groupSummaryDataList));
                }
            }
        }
    }

    /**
     * 超链接点击事件
     *
     * @param evt
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // The parameters for the modal are built from two sources: the clicked row's values and
        // this page's own custom parameters.
        Map<String, Object> customParamMap = this.getView().getFormShowParameter().getCustomParams();
        DraftMetaDataInfo incomeDraftMetaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParamMap).getIncome();
        int rowIndex = evt.getRowIndex();
        String serialno = (String) this.getModel().getValue("serialno", rowIndex);
        // The grid's ruleid value is cast to Long, and it selects the income rule whose three seqs
        // flags are forwarded below.
        Long ruleid = (Long) this.getModel().getValue("ruleid", rowIndex);
        // An empty account org is sent as "0"; otherwise the id of the referenced object is sent
        // as text.
        String accountOrgId = null != this.getModel().getValue("accountorg", rowIndex) ? ((DynamicObject) this.getModel().getValue("accountorg", rowIndex)).getString("id") : "0";
        String bizdimensionid = (String) this.getModel().getValue("bizdimensionid", rowIndex);
        String fieldName = evt.getFieldName();
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("orgid", customParamMap.get("orgid"));
        customParams.put("billstatus", customParamMap.get("billstatus"));
        customParams.put("id", this.getModel().getValue("id", rowIndex));
        customParams.put("fieldName", fieldName);
        customParams.put("taxaccountserialno", serialno);
        // Because of the null checks below, all three flags are sent as "false" when no rule is
        // loaded.
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(ruleid, RuleTypeEnum.INCOME.getEntry());
        customParams.put("invoiceseqs", null != rule && rule.getBoolean("invoiceseqs") ? "true" : "false");
        customParams.put("wkpseqs", null != rule && rule.getBoolean("wkpseqs") ? "true" : "false");
        customParams.put("qtfpseqs", null != rule && rule.getBoolean("qtfpseqs") ? "true" : "false");
        customParams.put("description", this.getModel().getValue("description", rowIndex));
        customParams.put("updateDraft", incomeDraftMetaData.getAccountMetaDataName());
        // amount is the value of the clicked cell. For noneinvoiceamount, fieldName is later
        // replaced with accountingamount, but amount still holds the grid value.
        customParams.put("amount", this.getModel().getValue(fieldName, rowIndex));
        customParams.put("draftnumber", customParamMap.get("draftnumber"));
        customParams.put("drafttype", customParamMap.get("drafttype"));
        customParams.put("draftpurpose", customParamMap.get("draftpurpose"));
        customParams.put("taxPayerType", customParamMap.get("taxpayertype"));
        customParams.put("skssqq", customParamMap.get("skssqq"));
        customParams.put("skssqz", customParamMap.get("skssqz"));
        // A bizdimensionid of "0" is sent as a single space; any other value, including null, is
        // passed through unchanged.
        customParams.put("bizdimensionid", "0".equals(bizdimensionid) ? " " : bizdimensionid);
        customParams.put("accountorg", accountOrgId);
        // Only these six columns open the modal. specialinvoiceamount and specialtaxamount use the
        // invoice-detail entity; the other four use the income-detail entity. Each case also sets
        // its own caption, cell label and fetch type. A link on any other field builds the
        // parameters but opens nothing.
        switch (fieldName) {
            case "specialinvoiceamount":
                customParams.put("cellName", ResManager.loadKDString("销售额","IncomeFormPlugin_5","taxc-tcvat",new Object[0]));
                customParams.put("customCaption",ResManager.loadKDString("增值税专用发票不含税销售额取数明细列表","IncomeFormPlugin_0","taxc-tcvat",new Object[0]));
                customParams.put("entry", incomeDraftMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_INCOME_INVOICE_DETAIL));
                customParams.put("type", RuleSettingConstant.GET_DATE_TYPE_ZYSR);
                PageShowCommon.showForm(ShowType.Modal, "tcvat_income_invoice_tab", this.getView(), customParams, this);
                break;
            case "specialtaxamount":
                customParams.put("cellName", ResManager.loadKDString("税额","IncomeFormPlugin_6","taxc-tcvat",new Object[0]));
                customParams.put("customCaption", ResManager.loadKDString("增值税专用发票税额取数明细列表","IncomeFormPlugin_00","taxc-tcvat",new Object[0]));
                customParams.put("entry", incomeDraftMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_INCOME_INVOICE_DETAIL));
                customParams.put("type", RuleSettingConstant.GET_DATE_TYPE_ZYSE);
                PageShowCommon.showForm(ShowType.Modal, "tcvat_income_invoice_tab", this.getView(), customParams, this);
                break;
            case "otherinvoiceamount":
                customParams.put("cellName", ResManager.loadKDString("销售额","IncomeFormPlugin_5","taxc-tcvat",new Object[0]));
                customParams.put("entry", incomeDraftMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_INCOME_DETAIL));
                customParams.put("customCaption", ResManager.loadKDString("开具其他发票销售额取数明细列表","IncomeFormPlugin_1","taxc-tcvat",new Object[0]));
                customParams.put("type", RuleSettingConstant.GET_DATE_TYPE_QTSR);
                PageShowCommon.showForm(ShowType.Modal, "tcvat_income_invoice_tab", this.getView(), customParams, this);
                break;
            case "othertaxamount":
                customParams.put("cellName", ResManager.loadKDString("税额","IncomeFormPlugin_6","taxc-tcvat",new Object[0]));
                customParams.put("entry", incomeDraftMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_INCOME_DETAIL));
                customParams.put("customCaption", ResManager.loadKDString("开具其他发票税额取数明细列表","IncomeFormPlugin_2","taxc-tcvat",new Object[0]));
                customParams.put("type", RuleSettingConstant.GET_DATE_TYPE_QTSE);
                PageShowCommon.showForm(ShowType.Modal, "tcvat_income_invoice_tab", this.getView(), customParams, this);
                break;
            case "noneinvoiceamount":
                customParams.put("cellName", ResManager.loadKDString("销售额","IncomeFormPlugin_5","taxc-tcvat",new Object[0]));
                customParams.put("entry", incomeDraftMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_INCOME_DETAIL));
                // The grid's noneinvoiceamount was filled from accountingamount, so the modal is
                // pointed at that source field instead of the grid column name.
                customParams.put("fieldName", "accountingamount");
                customParams.put("customCaption",ResManager.loadKDString("未开票销售额取数明细列表","IncomeFormPlugin_3","taxc-tcvat",new Object[0]));
                customParams.put("type", RuleSettingConstant.GET_DATE_TYPE_WKPSR);
                PageShowCommon.showForm(ShowType.Modal, "tcvat_income_invoice_tab", this.getView(), customParams, this);
                break;
            case "nonetaxamount":
                customParams.put("cellName", ResManager.loadKDString("税额","IncomeFormPlugin_6","taxc-tcvat",new Object[0]));
                customParams.put("entry", incomeDraftMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_INCOME_DETAIL));
                customParams.put("customCaption", ResManager.loadKDString("未开票税额取数明细列表","IncomeFormPlugin_4","taxc-tcvat",new Object[0]));
                customParams.put("type", RuleSettingConstant.GET_DATE_TYPE_WKPSE);
                PageShowCommon.showForm(ShowType.Modal, "tcvat_income_invoice_tab", this.getView(), customParams, this);
        }

    }
}
