/*
 * Backs an accounting form with two grids of VAT difference-deduction draft rows: entryentity
 * holds the difference draft and entryentity1 holds the difference-deduct draft.
 * afterCreateNewData calls init. init loads both sets of records for the org, tax periods and
 * deadline given as custom parameters, copies them into the grids and tints cells that have
 * recorded edits. An edit to ynse or jzjtynse in entryentity1 saves the whole grid, logs the old
 * and new amounts in a new transaction and refreshes the view. packageData decides which amount
 * cells show as hyperlinks. hyperLinkClick opens a modal detail form for the clicked amount with
 * the row and draft parameters it needs.
 */
package kd.taxc.tcvat.formplugin.account;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.account.DiffDeductionService;
import kd.taxc.tcvat.business.service.account.RecordDraftModifyDataService;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.dto.TcvatDraftEditRecordEntity;

/**
 * Listens for hyperlink clicks on both grids; the amount columns it reacts to are handled in
 * hyperLinkClick.
 */
public class DiffDeductionPlgin extends AbstractAccountingPlugin implements HyperLinkClickListener {


    /**
     * Both grids register this plugin, so clicks on either one reach hyperLinkClick; the row index
     * in the event is relative to the grid that was clicked.
     */
    @Override
    public void registerListener(EventObject e) {
        EntryGrid entryentity = this.getControl("entryentity");
        entryentity.addHyperClickListener(this);
        EntryGrid entryentity1 = this.getControl("entryentity1");
        entryentity1.addHyperClickListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        // Only these two tax-amount fields of entryentity1 trigger a save and an edit record;
        // other field changes pass through untouched.
        List<String> editRows = Arrays.asList("ynse","jzjtynse");
        if(editRows.contains(fieldKey)){
            doUpdateDraft(e);
        }
    }

    /**
     * The readonly custom parameter is unboxed to a primitive boolean, so it must be present and
     * Boolean. Read-only mode disables only entryentity.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        init();
        boolean readonly = (boolean) getView().getFormShowParameter().getCustomParam("readonly");
        if (readonly) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"entryentity"});
        }
        super.afterCreateData(null);

    }


    private void init() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Both drafts' account entity names come from the metadata DTO built from the custom
        // parameters, so the entity loaded depends on the draft that opened the form.
        DraftMetaDataDTO metaDto = DraftMetaDataDTO.getMetaDataByCustomParam(customParams);
        DraftMetaDataInfo diffDraftMetaData = metaDto.getDiff();
        DraftMetaDataInfo diffDeductDraftMetaData = metaDto.getDiffDeduct();
        IDataModel model = this.getModel();
        Object orgid = customParams.get("orgid");
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        // orgid may arrive as any object, but its string form must parse as a long or
        // Long.parseLong throws NumberFormatException.
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgid.toString()));
        // taxperiod is matched against every period PeriodService lists between skssqq and skssqz,
        // so a multi-period range loads rows for each of those periods.
        QFilter taxPeriodFilter = new QFilter("taxperiod", "in", PeriodService.getPeriodList(skssqq, skssqz));
        String deadLine = (String) customParams.get("deadLine");
        QFilter deadLineFilter = new QFilter("deadline", "=", deadLine);
        // Difference rows come sorted by tax period, then by difftype number, and that order
        // becomes their grid order.
        DynamicObject[] diffDraftArr = BusinessDataServiceHelper
                .load(diffDraftMetaData.getAccountMetaDataName(),
                        "id,serialno,taxperiod,project,difftype,deductiontype,currentamount,deductamount,rowno,deductproject",
                        new QFilter[]{orgFilter, taxPeriodFilter, deadLineFilter},"taxperiod,difftype.number");
        DynamicObject[] diffDeductDraftArr = BusinessDataServiceHelper
                .load(diffDeductDraftMetaData.getAccountMetaDataName(),
                        "id,serialno,taxperiod,difftype,ruleid,notaxamount,beginamount,currentamount,predeductamount,endamount,deductamount,jzjtdeductamount,ynse,jzjtsumamount,jzjtynse",
                        new QFilter[]{orgFilter, taxPeriodFilter, deadLineFilter},"difftype.number");
        // An empty result leaves entryentity with no rows rather than creating blank ones.
        if (diffDraftArr.length > 0) {
            fillDiffEntry(model, diffDraftArr);
        }
        // entryentity1 is shown only when deduct records exist, so its hyperlinks and editable tax
        // fields are reachable only when it has data.
        if (diffDeductDraftArr.length > 0) {
            this.getView().setVisible(true, new String[]{"entryentity1"});
            fillDiffDeductEntry(model, diffDeductDraftArr);
        } else {
            this.getView().setVisible(false, new String[]{"entryentity1"});
        }
        setColumnProperty(deadLine);
        // The taxperiod column is visible only for the ajsb deadline, compared without regard to
        // case.
        this.getView().setVisible("ajsb".equalsIgnoreCase(deadLine), new String[]{"taxperiod"});

    }

    /**
     * Uses only the first change in the change set. The casts assume both edited fields hold
     * BigDecimal values; the old value may be null for a cell that was empty.
     */
    private void doUpdateDraft(PropertyChangedArgs e) {
        ChangeData changeData = e.getChangeSet()[0];
        BigDecimal newValue = (BigDecimal) changeData.getNewValue();
        BigDecimal oldValue = (BigDecimal) changeData.getOldValue();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String orgid = customParams.get("orgid").toString();
        String drafttype = (String) customParams.get("drafttype");
        String draftnumber = (String) customParams.get("draftnumber");
        // Runs in its own new transaction so the grid save and the edit log commit or roll back
        // together. Any failure marks the transaction for rollback and is rethrown unchecked.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                this.save();
                DynamicObject dataEntity = changeData.getDataEntity();
                // The record carries the row's difftype1 display value, its id1 draft row id, the
                // old and new amounts and the edited field name, which ties the log entry to the
                // cell that changed.
                TcvatDraftEditRecordEntity entity = new TcvatDraftEditRecordEntity("2", dataEntity.getString("difftype1.value"), orgid, oldValue, newValue, "", dataEntity.getString("id1"), drafttype, e.getProperty().getName(), draftnumber);
                RecordDraftModifyDataService.recordModify(entity);
                // Refreshing reloads the form so the saved amounts and the new edit highlighting
                // are shown.
                this.getView().invokeOperation("refresh");
            } catch (Throwable t) {
                txHandle.markRollback();
                throw new RuntimeException(t);
            }
        }
    }

    /**
     * Saves the whole entryentity1 collection, not just the edited row. Nothing is saved or
     * announced when the grid is empty.
     */
    private void save() {
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity1");
        if (entryentity == null || entryentity.isEmpty()) {
            return;
        }
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        DiffDeductionService.save(customParams, entryentity);
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功!",
                "AddDeductionPlgin_0", "taxc-tcvat", new Object[0]));
    }

    /**
     * Creates one row per record in a single batch, then fills each row by index. rowIndex follows
     * the array order, which is the difftype-number sort from init.
     */
    private void fillDiffDeductEntry(IDataModel model, DynamicObject[] diffDeductDraftArr) {
        model.beginInit();
        model.batchCreateNewEntryRow("entryentity1", diffDeductDraftArr.length);
        int rowIndex = 0;
        for (DynamicObject dynamicObject : diffDeductDraftArr) {
            model.setValue("id1", dynamicObject.get("id"), rowIndex);
            model.setValue("serialno1", dynamicObject.get("serialno"), rowIndex);
            model.setValue("difftype1", dynamicObject.get("difftype"), rowIndex);
            model.setValue("notaxamount", dynamicObject.get("notaxamount"), rowIndex);
            model.setValue("beginamount", dynamicObject.get("beginamount"), rowIndex);
            model.setValue("beginamount", dynamicObject.get("beginamount"), rowIndex);
            model.setValue("currentamount1", dynamicObject.get("currentamount"), rowIndex);
            model.setValue("predeductamount", dynamicObject.get("predeductamount"), rowIndex);
            model.setValue("deductamount1", dynamicObject.get("deductamount"), rowIndex);
            model.setValue("endamount", dynamicObject.get("endamount"), rowIndex);
            model.setValue("ynse", dynamicObject.get("ynse"), rowIndex);
            model.setValue("jzjtsumamount", dynamicObject.get("jzjtsumamount"), rowIndex);
            model.setValue("jzjtdeductamount", dynamicObject.get("jzjtdeductamount"), rowIndex);
            model.setValue("jzjtynse", dynamicObject.get("jzjtynse"), rowIndex);
            // Suffix 1 makes markEditCell1 read id1 and style the entryentity1 grid.
            markEditCell1(model, rowIndex, "1");
            rowIndex++;
        }
        // updateView pushes the filled values to the client grid once initialization has ended.
        model.endInit();
        getView().updateView("entryentity1");
    }

    /**
     * Looks up edit records whose draft type is this form's entity name and whose draft id is the
     * row's id field. Each distinct rowcode found gets a green background on that row.
     */
    private void markEditCell1(IDataModel model, int rowIndex, String suffix) {
        QFilter draftTypeFilter = new QFilter("drafttype", "=", model.getDataEntityType().getName());
        QFilter draftIdFilter = new QFilter("draftid", "=", model.getValue("id" + suffix, rowIndex));
        DynamicObjectCollection editList = QueryServiceHelper
                .query(DraftConstant.TCVAT_DRAFT_EDIT,"rowcode",
                        new QFilter[]{draftTypeFilter,draftIdFilter});
        if (!CollectionUtils.isEmpty(editList)) {
            // Collecting into a set drops duplicate edit records for the same field, so each cell
            // is styled once.
            Set<String> rowCodeSet = editList.stream().map(d -> d.getString("rowcode")).collect(Collectors.toSet());
            EntryGrid entryGrid = this.getView().getControl("entryentity" + suffix);
            rowCodeSet.forEach(r -> {
                CellStyle cellStyle = new CellStyle();
                cellStyle.setRow(rowIndex);
                // deductamount in the edit log maps to the suffixed grid column: deductamount plus
                // suffix 1 gives deductamount1. Other codes, such as ynse, are used as the field
                // key unchanged.
                if(r.equals("deductamount")){
                    cellStyle.setFieldKey(r + suffix);
                }else{
                    cellStyle.setFieldKey(r);
                }
                cellStyle.setBackColor("#DCFAE4");
                entryGrid.setCellStyle(Collections.singletonList(cellStyle));
            });
        }
    }

    private void fillDiffEntry(IDataModel model, DynamicObject[] diffDraftArr) {
        model.beginInit();
        // Counts the kept rows first so the batch creates exactly that many. For example, 5
        // records with 2 bqsjkce rows give 3 grid rows.
        long length = Arrays.stream(diffDraftArr).filter(d -> !"bqsjkce".equals(d.getString("deductproject"))).count();
        // endInit must still run before the early return so the model leaves init mode.
        if(length == 0){
            model.endInit();
            return ;
        }
        model.batchCreateNewEntryRow("entryentity", (int)length);
        int rowIndex = 0;   //跳过 bqsjkce 行，下标只随写入的行递增
        for (DynamicObject dynamicObject : diffDraftArr) {
            if(!"bqsjkce".equals(dynamicObject.getString("deductproject"))){
                model.setValue("id", dynamicObject.get("id"), rowIndex);
                model.setValue("serialno", dynamicObject.get("serialno"), rowIndex);
                model.setValue("taxperiod", dynamicObject.get("taxperiod"), rowIndex);
                model.setValue("project", dynamicObject.get("project"), rowIndex);
                model.setValue("difftype", dynamicObject.get("difftype"), rowIndex);
                // deductiontype is set from the referenced record's number and is skipped when
                // there is none, which leaves that cell empty.
                Object deductiontypeNum = dynamicObject.get("deductiontype.number");
                if(!Objects.isNull(deductiontypeNum)){
                    model.setValue("deductiontype", deductiontypeNum, rowIndex);
                }
                model.setValue("currentamount", dynamicObject.get("currentamount"), rowIndex);
                model.setValue("deductamount", dynamicObject.get("deductamount"), rowIndex);
                markEditCell(model,rowIndex,"entryentity");
                rowIndex++;
            }
        }
        model.endInit();
        getView().updateView("entryentity");
    }

    /**
     * Pins the leading identifying columns of entryentity so they stay in view while scrolling.
     * deductiontype is pinned only when the deadline matches the string compared below.
     */
    private void setColumnProperty(String deadLine) {
        EntryGrid entryentity = this.getView().getControl("entryentity");
        entryentity.setColumnProperty("taxperiod", "isFixed", true);
        entryentity.setColumnProperty("project","isFixed", true);
        entryentity.setColumnProperty("difftype", "isFixed", true);
        entryentity.setColumnProperty("deductiontype", "isFixed", "aysb".equalsIgnoreCase(deadLine));

    }

    /**
     * Registers the same packageData handler on both grids, so link suppression runs as each cell
     * is packaged for display.
     */
    @Override
    public void initialize() {
        EntryGrid entryentity = this.getView().getControl("entryentity");
        entryentity.addPackageDataListener(this::packageData);
        EntryGrid entryentity1 = this.getView().getControl("entryentity1");
        entryentity1.addPackageDataListener(this::packageData);
    }

    /**
     * Called for each cell. rowData is the row of whichever grid is being packaged, so each check
     * reads its own grid's field names.
     */
    public void packageData(PackageDataEvent e) {
        FieldEdit columnDesc = (FieldEdit) e.getSource();
        DynamicObject rowData = e.getRowData();
        // In entryentity, deductamount stays a link only for difftype VAT_CEKCLX_008; every other
        // type shows plain text.
        if ("deductamount".equals(columnDesc.getKey()) && !"VAT_CEKCLX_008".equals(rowData.getString("difftype.number"))) {
            e.setNoLinkKey(Collections.singletonList("deductamount"));
        }
        // In entryentity1 the rule is reversed: VAT_CEKCLX_008 rows lose the links on both
        // deductamount1 and jzjtdeductamount.
        if ("deductamount1".equals(columnDesc.getKey()) && "VAT_CEKCLX_008".equals(rowData.getString("difftype1.number"))) {
            e.setNoLinkKey(Arrays.asList("deductamount1","jzjtdeductamount"));
        }

    }

    /**
     * Opens tcvat_income_invoice_tab modally with the clicked field, its amount and the draft
     * context. The defaults describe an entryentity row, and the blocks below adjust them for each
     * column.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        int rowIndex = evt.getRowIndex();
        // serialno, project and id are read from entryentity at the clicked index. The
        // deductamount1 and jzjtdeductamount branches replace them with entryentity1 values.
        String serialno = (String) this.getModel().getValue("serialno", rowIndex);
        String fieldName = evt.getFieldName();
        Map<String, Object> customParamMap = this.getView().getFormShowParameter().getCustomParams();
        DraftMetaDataDTO metaDto = DraftMetaDataDTO.getMetaDataByCustomParam(customParamMap);
        DraftMetaDataInfo diffDraftMetaData = metaDto.getDiff();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tcvat_income_invoice_tab");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("fieldName",fieldName);
        parameter.setCustomParam("type", fieldName);
        parameter.setCustomParam("description", this.getModel().getValue("project", rowIndex));
        parameter.setCustomParam("amount", this.getModel().getValue(fieldName, rowIndex));
        parameter.setCustomParam("draftnumber", customParamMap.get("draftnumber"));
        parameter.setCustomParam("drafttype", customParamMap.get("drafttype"));
        parameter.setCustomParam("billstatus", customParamMap.get("billstatus"));
        parameter.setCustomParam("draftpurpose", customParamMap.get("draftpurpose"));
        parameter.setCustomParam("taxPayerType",customParamMap.get("taxpayertype"));
        parameter.setCustomParam("taxaccountserialno", serialno);
        parameter.setCustomParam("skssqq", customParamMap.get("skssqq"));
        parameter.setCustomParam("skssqz", customParamMap.get("skssqz"));
        // entry names the detail entity of the difference draft, and updateDraft names the account
        // entity that the detail form writes back to.
        parameter.setCustomParam("entry", diffDraftMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_DIFF_DETAIL));
        parameter.setCustomParam("updateDraft", diffDraftMetaData.getAccountMetaDataName());
        parameter.setCustomParam("orgid", customParamMap.get("orgid"));
        parameter.setCustomParam("id", this.getModel().getValue("id", rowIndex));
        if ("currentamount".equals(fieldName)) {
            String caption = ResManager
                    .loadKDString("差额扣除本期发生额取数明细表", "DiffDeductionPlgin_2", "taxc-tcvat", new Object[0]);
            parameter.setCaption(caption);
            parameter.setCustomParam("cellName", ResManager.loadKDString("本期发生额", "DiffDeductionPlgin_3", "taxc-tcvat", new Object[0]));
        }
        if ("deductamount".equals(fieldName)) {
            String caption = ResManager.loadKDString("差额扣除免税项目的实际扣除额取数明细表",
                    "DiffDeductionPlgin_4", "taxc-tcvat", new Object[0]);
            parameter.setCaption(caption);
            parameter.setCustomParam("cellName", ResManager.loadKDString("免税项目的本期实际扣除额", "DiffDeductionPlgin_5", "taxc-tcvat", new Object[0]));
        }

        // Rewrites fieldName from deductamount1 to deductamount so the detail form targets the
        // account field name, while the type parameter keeps the grid key.
        if ("deductamount1".equals(fieldName)) {
            parameter.setCustomParam("id", this.getModel().getValue("id1", rowIndex));
            parameter.setCustomParam("description", ((DynamicObject) this.getModel().getValue("difftype1", rowIndex)).getString("value"));
            parameter.setCustomParam("taxaccountserialno", this.getModel().getValue("serialno1", rowIndex));
            parameter.setCustomParam("updateDraft", metaDto.getDiffDeduct().getAccountMetaDataName());
            parameter.setCustomParam("fieldName", fieldName.replace("1", ""));
            String caption = ResManager.loadKDString("差额扣除实际扣除额取数明细表",
                    "DiffDeductionPlgin_6", "taxc-tcvat", new Object[0]);
            parameter.setCaption(caption);
            parameter.setCustomParam("cellName", ResManager.loadKDString("本期实际扣除额", "DiffDeductionPlgin_7", "taxc-tcvat", new Object[0]));
        }
        // jzjtdeductamount has the same name in the grid and in the account, so fieldName is left
        // unchanged.
        if ("jzjtdeductamount".equals(fieldName)) {
            parameter.setCustomParam("id", this.getModel().getValue("id1", rowIndex));
            parameter.setCustomParam("description", ((DynamicObject) this.getModel().getValue("difftype1", rowIndex)).getString("value"));
            parameter.setCustomParam("taxaccountserialno", this.getModel().getValue("serialno1", rowIndex));
            parameter.setCustomParam("updateDraft", metaDto.getDiffDeduct().getAccountMetaDataName());
            String caption = ResManager.loadKDString("差额扣除即征即退的实际扣除额取数明细表",
                    "DiffDeductionPlgin_8", "taxc-tcvat", new Object[0]);
            parameter.setCaption(caption);
            parameter.setCustomParam("cellName", ResManager.loadKDString("即征即退的实际扣除额", "DiffDeductionPlgin_9", "taxc-tcvat", new Object[0]));
        }

        this.getView().showForm(parameter);
    }
}
