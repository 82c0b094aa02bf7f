/*
 * Backs the draft form for input tax on immediate-levy-immediate-refund items. On creation it
 * loads the stored account rows that match the organisation, declaration deadline and tax periods
 * passed in the form's custom parameters, and copies them into the entry grid. While the grid
 * renders, packageData masks three amount columns with "--" on rows whose type is jzjt. Clicking
 * the input-tax hyperlink on a row opens a modal detail form. That form receives the row's serial
 * number, id and amount, plus the draft's own custom parameters.
 */
package kd.taxc.tcvat.formplugin.account;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.common.constant.DraftConstant;

/**
 * 即征即退进项税额（草稿表单）
 *
 */
public class YbnsrJzjtJxseDraftFormPlugin extends AbstractAccountingPlugin implements HyperLinkClickListener {

    /**
     * 当期金额
     */
    private static final String FIELD_CURRENT_AMOUNT = "inputtax";

    /**
     * Key of the entry grid control. The same key names the grid for its listeners, the model's
     * entry rows and the view refresh.
     */
    private static final String ENTRYENTITY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        // Hyperlink clicks on this grid are routed to hyperLinkClick below.
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void initialize() {
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        // packageData is called while the grid packages cell data for display. This lets it
        // replace the shown text without changing the model value.
        entryGrid.addPackageDataListener(this::packageData);
    }

    /**
     * 打包数据监听
     *
     * @param e
     */
    public void packageData(PackageDataEvent e) {
        FieldEdit columnDesc = (FieldEdit) e.getSource();
        String columnDescKey = columnDesc.getKey();
        // Only these three columns are masked, and only on rows whose jzjtlx is "jzjt", where they
        // show "--". Rows of any other type, and every other column, keep their formatted values.
        if (columnDescKey.equals("jzjtamount") || columnDescKey.equals("amountsum") || columnDescKey.equals("splitrate")) {
            DynamicObject d = e.getRowData();
            String jzjtlx = d.getString("jzjtlx");
            if ("jzjt".equals(jzjtlx)) {
                e.setFormatValue("--");
            }
        }
    }

    public void afterCreateNewData(EventObject e) {
        //查询草稿数据
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // 元数据
        DraftMetaDataInfo taxReductionMetaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParams).getJzjtjxse();
        // All inputs come from the custom parameters the caller set on the form. skssqq and skssqz
        // are date strings parsed by DateUtils.
        Object orgid = customParams.get("orgid");
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        Object deadLine = customParams.get("deadLine");

        // 纳税主体
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgid.toString()));
        // 截止日期
        QFilter deadLineFilter = new QFilter("deadline", "=", Objects.isNull(deadLine) ? "" : deadLine);
        // 税款所属期处于起期和止期之间
        QFilter taxPeriodFilter = new QFilter("taxperiod", "in", PeriodService.getPeriodList(skssqq, skssqz));

        IDataModel model = this.getModel();
        // Rows come back sorted by tax period and then by jzjtlx, and that order becomes the
        // grid's row order.
        DynamicObject[] genericObjects = BusinessDataServiceHelper.load(taxReductionMetaData.getAccountMetaDataName(),
                "id,taxperiod,serialno,bizname,deadline,jzjtlx,inputtax,jzjtamount,amountsum,splitrate,jzjtjxtax", new QFilter[]{orgFilter, taxPeriodFilter, deadLineFilter}, "taxperiod,jzjtlx");
        // When nothing matches, the grid is left as created and no refresh is issued.
        if (genericObjects.length > 0) {
            // Writes between beginInit and endInit count as initial loading, so the setValue calls
            // below do not raise field-change events.
            model.beginInit();
            // Creates one empty row per loaded record. rowIndex walks the rows in the same order,
            // so record i fills row i; for example, three records fill rows 0, 1 and 2.
            model.batchCreateNewEntryRow( ENTRYENTITY, genericObjects.length);
            int rowIndex = 0;
            for (DynamicObject dynamicObject : genericObjects) {
                model.setValue("id", dynamicObject.get("id"), rowIndex);
                model.setValue("taxperiod", dynamicObject.get("taxperiod"), rowIndex);
                model.setValue("serialno", dynamicObject.get("serialno"), rowIndex);
                model.setValue("bizname", dynamicObject.get("bizname"), rowIndex);
                model.setValue("jzjtlx", dynamicObject.get("jzjtlx"), rowIndex);
                model.setValue("inputtax", dynamicObject.get("inputtax"), rowIndex);
                model.setValue("jzjtamount", dynamicObject.get("jzjtamount"), rowIndex);
                model.setValue("amountsum", dynamicObject.get("amountsum"), rowIndex);
                model.setValue("splitrate", dynamicObject.get("splitrate"), rowIndex);
                model.setValue("jzjtjxtax", dynamicObject.get("jzjtjxtax"), rowIndex);
                // markEditCell, inherited from the base class, is applied to each row once its
                // values are set.
                this.markEditCell(model, rowIndex, ENTRYENTITY);
                rowIndex++;
            }
            model.endInit();
            // The grid must be refreshed after endInit for the loaded rows to appear.
            this.getView().updateView(ENTRYENTITY);
        }

        //截止日期为ajsb时才显示所属期间
        this.getView().setVisible("ajsb".equalsIgnoreCase(Objects.isNull(deadLine) ? "" : String.valueOf(deadLine)), "taxperiod");
        super.afterCreateData(null);
    }

    public void hyperLinkClick(HyperLinkClickEvent evt) {
        int rowIndex = evt.getRowIndex();
        // The serial number links the row to its detail records and is handed to the detail form
        // below.
        String serialno = (String) getModel().getValue("serialno", rowIndex);
        String fieldName = evt.getFieldName();
        Map<String, Object> customParamMap = this.getView().getFormShowParameter().getCustomParams();
        // 元数据
        DraftMetaDataDTO metaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParamMap);
        // Only the inputtax column opens a form; clicks on any other hyperlink column do nothing.
        if (FIELD_CURRENT_AMOUNT.equals(fieldName)) {
            String caption = ResManager.loadKDString("即征即退进项税额取数明细", "YbnsrJzjtJxseDraftFormPlugin_0", "taxc-tcvat", new Object[0]);
            FormShowParameter parameter = new FormShowParameter();
            parameter.setCaption(caption);
            parameter.setFormId("tcvat_income_invoice_tab");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam("taxaccountserialno", serialno);
            // The detail entity name is looked up in the jzjtjxse metadata under the
            // YBNSR_JZJT_JXSE_ACCDETAIL key. updateDraft carries the account entity name that
            // afterCreateNewData loads rows from.
            parameter.setCustomParam("entry", metaData.getJzjtjxse().getDetailMetaDataNameMap().get(DraftConstant.YBNSR_JZJT_JXSE_ACCDETAIL));
            parameter.setCustomParam("updateDraft", metaData.getJzjtjxse().getAccountMetaDataName());
            parameter.setCustomParam("orgid", customParamMap.get("orgid"));
            parameter.setCustomParam("id", this.getModel().getValue("id", rowIndex));
            parameter.setCustomParam("fieldName", fieldName);
            parameter.setCustomParam("cellName", ResManager.loadKDString("即征即退进项税额", "YbnsrJzjtJxseDraftFormPlugin_1", "taxc-tcvat", new Object[0]));
            parameter.setCustomParam("description", this.getModel().getValue("bizname", rowIndex));
            // The amount is read from the clicked column, which here can only be inputtax.
            parameter.setCustomParam("amount", this.getModel().getValue(fieldName, rowIndex));
            parameter.setCustomParam("draftnumber", customParamMap.get("draftnumber"));
            parameter.setCustomParam("drafttype", customParamMap.get("drafttype"));
            parameter.setCustomParam("billstatus", customParamMap.get("billstatus"));
            parameter.setCustomParam("draftpurpose", customParamMap.get("draftpurpose"));
            parameter.setCustomParam("taxPayerType", customParamMap.get("taxpayertype"));
            parameter.setCustomParam("skssqq", customParamMap.get("skssqq"));
            parameter.setCustomParam("skssqz", customParamMap.get("skssqz"));
            // The callback's action id "hyperLinkClick" names this plugin as the receiver when the
            // modal closes.
            CloseCallBack closeCallBack = new CloseCallBack(this, "hyperLinkClick");
            parameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(parameter);
        }
    }
}
