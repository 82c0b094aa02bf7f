/*
 * Loads account records for one organization, tax period and taxpayer type into the entryentity
 * grid of a draft form, and lets the user open a modal detail form from an inputtax cell. The
 * listeners are attached in registerListener and initialize. afterCreateNewData fills each row,
 * and hyperLinkClick later reads the serialno, suborg, id and bizname values stored there.
 * packageData only changes what three columns display; it does not alter the model. All query
 * inputs come from the form's custom parameters, so the caller must supply orgid, skssqq, skssqz
 * and taxpayertype.
 */
package kd.taxc.tcvat.formplugin.account.hzsb;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.formplugin.account.AbstractAccountingPlugin;

public class YbhzJzjtJxseDraftFormPlugin extends AbstractAccountingPlugin implements HyperLinkClickListener {

    private static final String FIELD_CURRENT_AMOUNT = "inputtax";
    private static final String ENTRYENTITY = "entryentity";
    private static final Log LOGGER = LogFactory.getLog(YbhzJzjtJxseDraftFormPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // Sends hyperlink clicks on grid cells to hyperLinkClick in this plugin.
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void initialize(){
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        // packageData runs while grid cells are packaged for display, so it can replace the text
        // shown in a cell.
        entryGrid.addPackageDataListener(this::packageData);
    }

    public void packageData(PackageDataEvent e) {

        // Each column source reaching this hook must be a FieldEdit, or the cast throws.
        FieldEdit columnDesc = (FieldEdit)e.getSource();
        String columnDescKey = columnDesc.getKey();

        // Only these three columns are masked. For example, a row whose jzjtlx is "jzjt" still
        // shows its inputtax value but shows "--" for jzjtamount, amountsum and splitrate.
        if(columnDescKey.equals("jzjtamount") || columnDescKey.equals("amountsum") || columnDescKey.equals("splitrate")){
            // 即征即退类型为 jzjt 的行，这几列显示为“--”
            DynamicObject rowData = e.getRowData();
            String jzjtlx = rowData.getString("jzjtlx");
            // Putting the constant first avoids a NullPointerException when a row has no jzjtlx.
            if("jzjt".equals(jzjtlx)){
                e.setFormatValue("--");
            }
        }
    }

    public void afterCreateNewData(EventObject e) {
        //初始化操作
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // Picks the metadata for this draft type from the custom parameters; its account entity
        // name decides which entity is loaded below.
        DraftMetaDataInfo taxReductionMetaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParams).getJzjtjxse();
        Object orgid = customParams.get("orgid");
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        //筛选条件
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgid.toString()));
        QFilter periodFilter = new QFilter("startdate", "=", skssqq).and(new QFilter("enddate", "=", skssqz));

        //筛选纳税人类型
        String taxPayerType = (String)customParams.get("taxpayertype");
        // Matches both the given type and the same text with "zzs" removed. For example, "xzzs"
        // matches records stored as "xzzs" or "x"; when "zzs" is absent, both list entries are
        // equal. A missing taxpayertype throws at replace.
        QFilter taxPayerTypeFilter = new QFilter("taxpayertype", "in", Arrays.asList(taxPayerType, taxPayerType.replace("zzs", "")));
        // Sorting by levelname and then suborg sets the order of the grid rows, because rows are
        // filled in load order.
        DynamicObject[] genericObjects = BusinessDataServiceHelper.load(taxReductionMetaData.getAccountMetaDataName(), "id,suborg,levelname,declaretype,org,startdate,serialno," +
                "bizname,jzjtlx,inputtax,jzjtamount,amountsum,splitrate,jzjtjxtax", new QFilter[]{orgFilter, periodFilter, taxPayerTypeFilter},
                "levelname,suborg");
        IDataModel model = this.getModel();
        // With no matching records the grid is left as it is, but the parent step below still
        // runs.
        if (genericObjects.length > 0) {
            // Collects the distinct sub-organization ids so that all taxpayer names come from one
            // query instead of one query per row.
            Set<Long> suborgs = Arrays.stream(genericObjects).map(o -> o.getLong("suborg.id")).collect(Collectors.toSet());
            QFilter suborgFilter = new QFilter("org", "in", suborgs);
            DynamicObjectCollection taxpayers = QueryServiceHelper.query("bastax_taxorg", "taxpayer,org", new QFilter[]{suborgFilter});
            // The rows are filled between beginInit and endInit, and updateView then pushes the
            // filled grid to the client.
            model.beginInit();
            // All rows are created first, and rowIndex then walks through them in step with
            // genericObjects.
            model.batchCreateNewEntryRow(ENTRYENTITY, genericObjects.length);
            int rowIndex = 0;
            for (DynamicObject dynamicObject : genericObjects) {
                model.setValue("suborg", dynamicObject.getLong("suborg.id"), rowIndex);
                // Takes the first taxpayer record whose org matches this row's suborg; when none
                // matches, the name is an empty string.
                DynamicObject orgDyn = taxpayers.stream().filter(o -> Objects.equals(o.getLong("org"), dynamicObject.getLong("suborg.id"))).findFirst().orElse(null);
                model.setValue("suborgname", orgDyn != null ? orgDyn.getString("taxpayer") : "", rowIndex);
                // Only the period start date is shown as the tax period.
                model.setValue("taxperiod", DateUtils.format(dynamicObject.getDate("startdate")), rowIndex);
                model.setValue("levelname", dynamicObject.get("levelname"), rowIndex);
                model.setValue("declaretype", dynamicObject.get("declaretype"), rowIndex);
                // id and serialno are stored in the row so that hyperLinkClick can pass them to
                // the detail form.
                model.setValue("id", dynamicObject.get("id"), rowIndex);
                model.setValue("org", dynamicObject.get("org"), rowIndex);
                model.setValue("serialno", dynamicObject.get("serialno"), rowIndex);
                model.setValue("bizname", dynamicObject.get("bizname"), rowIndex);
                model.setValue("jzjtlx", dynamicObject.get("jzjtlx"), rowIndex);
                model.setValue("inputtax", dynamicObject.get("inputtax"), rowIndex);
                model.setValue("jzjtamount", dynamicObject.get("jzjtamount"), rowIndex);
                model.setValue("amountsum", dynamicObject.get("amountsum"), rowIndex);
                model.setValue("splitrate", dynamicObject.get("splitrate"), rowIndex);
                model.setValue("jzjtjxtax", dynamicObject.get("jzjtjxtax"), rowIndex);
                markEditCell(model, rowIndex, ENTRYENTITY);
                rowIndex++;
            }
            model.endInit();
            getView().updateView(ENTRYENTITY);
        }
        // Runs the parent's post-create logic with a null event, whether or not any rows were
        // loaded.
        super.afterCreateData(null);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName;
        int rowIndex = evt.getRowIndex();
        // The row's serialno is the link between the detail form and this account row.
        String serialno = (String)getModel().getValue("serialno", rowIndex);
        fieldName = evt.getFieldName();
        Map<String, Object> customParamMap = getView().getFormShowParameter().getCustomParams();
        DraftMetaDataDTO metaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParamMap);
        // Only the inputtax column opens a form; clicks on other hyperlink fields do nothing.
        if ("inputtax".equals(fieldName)) {
            String caption = ResManager.loadKDString("即征即退进项税额取数明细", "YbnsrJzjtJxseDraftFormPlugin_0", "taxc-tcvat", new Object[0]);
            FormShowParameter parameter = new FormShowParameter();
            parameter.setCaption(caption);
            parameter.setFormId("tcvat_income_invoice_tab");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam("taxaccountserialno", serialno);
            // The detail entity name is looked up under the YBHZ_JZJT_JXSE_ACCDETAIL key.
            // updateDraft receives the account entity name that was loaded earlier.
            parameter.setCustomParam("entry", metaData.getJzjtjxse().getDetailMetaDataNameMap().get(DraftConstant.YBHZ_JZJT_JXSE_ACCDETAIL));
            parameter.setCustomParam("updateDraft", metaData.getJzjtjxse().getAccountMetaDataName());
            DynamicObject suborg = (DynamicObject) getModel().getValue("suborg", rowIndex);
            // The row's sub-organization id is sent as orgid, or the Long 0 when the row has none,
            // while mainorgid below carries the form's own orgid.
            parameter.setCustomParam("orgid", suborg == null ? 0L : suborg.getString("id"));
            parameter.setCustomParam("mainorgid", customParamMap.get("orgid"));
            parameter.setCustomParam("id", getModel().getValue("id", rowIndex));
            parameter.setCustomParam("fieldName", fieldName);
            parameter.setCustomParam("cellName", ResManager.loadKDString("即征即退进项税额", "YbnsrJzjtJxseDraftFormPlugin_1", "taxc-tcvat", new Object[0]));
            parameter.setCustomParam("description", getModel().getValue("bizname", rowIndex));
            // amount is the current inputtax value of the clicked row.
            parameter.setCustomParam("amount", getModel().getValue(fieldName, rowIndex));
            parameter.setCustomParam("draftnumber", customParamMap.get("draftnumber"));
            parameter.setCustomParam("drafttype", customParamMap.get("drafttype"));
            parameter.setCustomParam("billstatus", customParamMap.get("billstatus"));
            parameter.setCustomParam("draftpurpose", customParamMap.get("draftpurpose"));
            // The taxpayer type is sent under both key spellings, taxPayerType and taxpayertype.
            parameter.setCustomParam("taxPayerType", customParamMap.get("taxpayertype"));
            parameter.setCustomParam("taxpayertype", customParamMap.get("taxpayertype"));
            parameter.setCustomParam("skssqq", customParamMap.get("skssqq"));
            parameter.setCustomParam("skssqz", customParamMap.get("skssqz"));
            // When the modal form closes, control returns to this plugin with the action id
            // "hyperLinkClick".
            CloseCallBack closeCallBack = new CloseCallBack(this, "hyperLinkClick");
            parameter.setCloseCallBack(closeCallBack);
            getView().showForm(parameter);
        }
    }
}
