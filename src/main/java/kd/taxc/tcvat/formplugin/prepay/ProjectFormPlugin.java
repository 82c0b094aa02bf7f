/*
 * Form plugin for a prepayment project record that keeps its tax organization, required fields and
 * dependent fields in step with user edits. When a new record is created or the accounting org
 * changes, the tax organizations tied to that org on the current date are looked up and one is
 * written into taxorg. The same lookup, filtered through checkOrgPerm, also limits what the taxorg
 * picker shows. Each tax flag (cswhjss, personaltax, yhs, sljsjj, ghjf, hjbhs) decides whether its
 * ratio or basis fields are required: afterBindData sets this from stored values through
 * setMustInput, and propertyChanged updates it on each toggle. Changes to split, prepaytype and
 * baseproject clear or fill other fields, and imports are handed to ProjectService.
 */
package kd.taxc.tcvat.formplugin.prepay;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.AttachmentMarkListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;
import kd.taxc.tcvat.business.service.prepay.project.ProjectService;

import org.apache.commons.collections4.CollectionUtils;

public class ProjectFormPlugin extends AbstractFormPlugin  implements BeforeF7SelectListener, ClickListener, UploadListener, AttachmentMarkListener  {
	/**
	 * Field keys of tax flags shared by setMustInput and propertyChanged, so both places test the
	 * same checkbox names.
	 */
	public static final String CSWHJSS = "cswhjss";
	public static final String PERSONALTAX = "personaltax";
	public static final String YHS = "yhs";
	public static final String SLJSJJ = "sljsjj";

	/**
	 * 预缴项目类型
	 */
    private static final Set<String> BDCList = new HashSet<>(Arrays.asList("VAT_YJXMLX_004", "VAT_YJXMLX_005"));
    /**
     * Prepay type codes on the other side of the transition checked in propertyChanged: moving
     * from any of these three codes to one of the two BDCList codes resets the licence, period,
     * split and contract data.
     */
    private static final Set<String> JZList = new HashSet<>(Arrays.asList("VAT_YJXMLX_001", "VAT_YJXMLX_002", "VAT_YJXMLX_003"));
	/**
	 * Keys for the two attachment sections; registerListener looks up the panels and areas by
	 * these keys.
	 */
	private static String ATTACH_AREA = "attacharea";
	private static String ATTACH_AREA1 = "attacharea1";
	private static String ATTACH_LABEL = "attachlabel";
	private static String ATTACH_LABEL1 = "attachlabel1";
	private static String ATTACHMENT_PANELAP = "attachmentpanelap";
	private static String ATTACHMENT_PANELAP1 = "attachmentpanelap1";
	/**
	 * Tax organization field key, used both as the F7 field whose choices are filtered and as the
	 * target of automatic assignment.
	 */
	private static final String TAXORG = "taxorg";
    @Override
    public void registerListener(EventObject e) {
        // Both attachment panels and both attachment areas get the same listener, this plugin, for
        // mark, upload and click events.
        AttachmentPanel panel = getView().getControl(ATTACHMENT_PANELAP);
        panel.addMarkListener(this);
        panel.addUploadListener(this);
        AttachmentPanel panel2 = getView().getControl(ATTACHMENT_PANELAP1);
        panel2.addMarkListener(this);
        panel2.addUploadListener(this);
        addClickListeners(new String[]{ATTACH_AREA,ATTACH_AREA1});
        // 税务组织
        OrgEdit taxOrgEdit = this.getView().getControl(TAXORG);
        // Registering here is what makes beforeF7Select run for the taxorg picker.
        taxOrgEdit.addBeforeF7SelectListener(this);
        // 不动产适用项目
        BasedataEdit baseprojectEdit = this.getControl("baseproject");
        // baseproject also reports to beforeF7Select, but that method acts only on taxorg, so this
        // picker opens without an added filter.
        baseprojectEdit.addBeforeF7SelectListener(this);
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        // Prefills taxorg from the accounting org already on a new record; with no org nothing
        // happens and no message shows.
        DynamicObject accountingOrg = (DynamicObject) this.getModel().getValue("org");
        if (accountingOrg != null) {
            // Looks up the tax organizations related to the accounting org as of the current time.
            List<Long> taxOrgID = TaxOrgTakeRelationServiceHelper.getTaxOrgByAccountingOrg(accountingOrg.getLong("id"), new Date());
            if (CollectionUtils.isNotEmpty(taxOrgID)) {
                List<Long> taxOrgIds = checkOrgPerm(taxOrgID);
                if (CollectionUtils.isNotEmpty(taxOrgIds)) {
                    // The first permitted org is taken when several pass the checks.
                    this.getModel().setValue(TAXORG, taxOrgIds.get(0));
                } else if (taxOrgID.size() > 1) {
                    this.getView().showErrorNotification(ResManager.loadKDString("未找到合适的税务组织，请确认是否建立了可用的税务组织或者税务组织是否开启了增值税卡片。", "ProjectFormPlugin_4", "taxc-tcvat", new Object[0]));
                }
            } else {
            	// An empty relation list means no tax org is maintained for this accounting org.
            	this.getView().showErrorNotification(ResManager.loadKDString("请在业务单元协作中维护税务组织信息。", "ProjectFormPlugin_5", "taxc-tcvat", new Object[0]));
            }
        }
    }
    /**
     * Rebuilds the required state of each dependent field from the flags stored in the record,
     * without touching field values. propertyChanged applies the same rules on each toggle and
     * also clears values, so a change to one rule belongs in both places. Both the view control
     * and the model property are set so the two agree.
     */
    private void setMustInput() {
        boolean cswhjss = this.getModel().getDataEntity().getBoolean(CSWHJSS);
        ComboEdit zoneCtrl  = getControl("zone");
        FieldProp zoneProperty = (FieldProp) this.getModel().getProperty("zone");
        if (!cswhjss) {
            zoneCtrl.setMustInput(false);
            zoneProperty.setMustInput(false);
        } else {
            zoneCtrl.setMustInput(true);
            zoneProperty.setMustInput(true);
        }
        boolean personaltax = this.getModel().getDataEntity().getBoolean(PERSONALTAX);
        TextEdit personalratioCtrl  = getControl("personalratio");
        FieldProp personalratioProperty = (FieldProp) this.getModel().getProperty("personalratio");
        if (!personaltax) {
            personalratioCtrl.setMustInput(false);
            personalratioProperty.setMustInput(false);
        } else {
            personalratioCtrl.setMustInput(true);
            personalratioProperty.setMustInput(true);
        }
        // yhs governs two fields at once, yhstaxbasis and yhsratio.
        boolean yhs = this.getModel().getDataEntity().getBoolean(YHS);
        ComboEdit yhstaxbasisCtrl  = getControl("yhstaxbasis");
        TextEdit yhsratioCtrl  = getControl("yhsratio");
        FieldProp yhstaxbasisProperty = (FieldProp) this.getModel().getProperty("yhstaxbasis");
        FieldProp yhsratioProperty = (FieldProp) this.getModel().getProperty("yhsratio");
        if (!yhs) {
            yhstaxbasisCtrl.setMustInput(false);
            yhsratioCtrl.setMustInput(false);
            yhstaxbasisProperty.setMustInput(false);
            yhsratioProperty.setMustInput(false);
        }else{
            yhstaxbasisCtrl.setMustInput(true);
            yhsratioCtrl.setMustInput(true);
            yhstaxbasisProperty.setMustInput(true);
            yhsratioProperty.setMustInput(true);
        }
        boolean sljsjj = this.getModel().getDataEntity().getBoolean(SLJSJJ);
        TextEdit sljsjjratioCtrl  = getControl("sljsjjratio");
        FieldProp sljsjjratioProperty = (FieldProp) this.getModel().getProperty("sljsjjratio");
        ComboEdit sljsjjbillingbasisCtrl = getControl("sljsjjbillingbasis");
        FieldProp sljsjjbillingbasisProperty = (FieldProp) this.getModel().getProperty("sljsjjbillingbasis");
        if (!sljsjj) {
            sljsjjratioCtrl.setMustInput(false);
            sljsjjbillingbasisCtrl.setMustInput(false);
            sljsjjbillingbasisProperty.setMustInput(false);
            sljsjjratioProperty.setMustInput(false);
        }else{
            sljsjjratioCtrl.setMustInput(true);
            sljsjjbillingbasisCtrl.setMustInput(true);
            sljsjjbillingbasisProperty.setMustInput(true);
            sljsjjratioProperty.setMustInput(true);
        }
        // ghjf and hjbhs are read by literal keys rather than by the constants above.
        boolean ghjf = this.getModel().getDataEntity().getBoolean("ghjf");
        TextEdit ghjfratioCtrl  = getControl("ghjfratio");
        FieldProp ghjfratioProperty = (FieldProp) this.getModel().getProperty("ghjfratio");
        if (!ghjf) {
            ghjfratioCtrl.setMustInput(false);
            ghjfratioProperty.setMustInput(false);
        }else{
            ghjfratioCtrl.setMustInput(true);
            ghjfratioProperty.setMustInput(true);
        }
        boolean hjbhs = this.getModel().getDataEntity().getBoolean("hjbhs");
        TextEdit hjbhsratioCtrl  = getControl("hjbhsratio");
        FieldProp hjbhsratioProperty = (FieldProp) this.getModel().getProperty("hjbhsratio");
        if (!hjbhs) {
            hjbhsratioCtrl.setMustInput(false);
            hjbhsratioProperty.setMustInput(false);
        }else{
            hjbhsratioCtrl.setMustInput(true);
            hjbhsratioProperty.setMustInput(true);
        }
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Dispatches on the changed field name; each branch reads the new value from the first
        // change entry.
        String name = e.getProperty().getName();
        if ("org".equals(name)){
            // Reads the org id as a string so that a cleared org ends the handler early, before
            // any lookup.
            String orgId = Optional.ofNullable((DynamicObject) this.getModel().getValue("org"))
                    .map(s -> s.getString("id"))
                    .orElse(null);
            if(orgId == null){
                return;
            }
            List<Long> taxOrgID = TaxOrgTakeRelationServiceHelper.getTaxOrgByAccountingOrg(Long.valueOf(orgId), new Date());
            if (CollectionUtils.isNotEmpty(taxOrgID)) {
                // This branch does not filter through checkOrgPerm: it passes the first related
                // tax org id to OrgCheckUtil.withoutLicenseCheck with the view and then writes
                // that same org into taxorg.
                OrgCheckUtil.withoutLicenseCheck(getView(), String.valueOf(taxOrgID.get(0).longValue()), "tcvat", "zzs");
                this.getModel().setValue(TAXORG,taxOrgID.get(0));
            }else {
            	this.getView().showErrorNotification(ResManager.loadKDString("请在业务单元协作中维护税务组织信息。", "ProjectFormPlugin_5", "taxc-tcvat", new Object[0]));
            }
        }else if("split".equals(name)) {
            ChangeData[] changeData = e.getChangeSet();
            // The new split value is compared as a string; only "1" resets the contract entries,
            // and any other value leaves existing rows in place.
            String splitFlag = (String)changeData[0].getNewValue();
            // 选择拆分时，清空合同分录并新建一行
            if ("1".equals(splitFlag)) {
            	this.getModel().deleteEntryData("scontractentity");
            	// One blank contract row is created right after clearing, so the entry holds
            	// exactly one empty row after switching to split.
            	this.getModel().createNewEntryRow("scontractentity");
			}
        } else if(CSWHJSS.equals(name)) {
            ChangeData[] changeData = e.getChangeSet();
            Boolean selected = (Boolean)changeData[0].getNewValue();
            ComboEdit zoneCtrl = getControl("zone");
            FieldProp zoneProperty = (FieldProp) this.getModel().getProperty("zone");
            // Unchecking clears zone as well as its required flag, so a stale region is not kept
            // once the flag is off.
            if (!selected) {
                this.getModel().setValue("zone", null);
                zoneCtrl.setMustInput(false);
                zoneProperty.setMustInput(false);
            }else{
                zoneCtrl.setMustInput(true);
                zoneProperty.setMustInput(true);
            }
        }else if(PERSONALTAX.equals(name)) {
            ChangeData[] changeData = e.getChangeSet();
            Boolean selected = (Boolean)changeData[0].getNewValue();
            TextEdit personalratioCtrl  = getControl("personalratio");
            FieldProp personalratioProperty = (FieldProp) this.getModel().getProperty("personalratio");
            if (!selected) {
                this.getModel().setValue("personalratio", null);
                personalratioCtrl.setMustInput(false);
                personalratioProperty.setMustInput(false);
            }else{
                personalratioCtrl.setMustInput(true);
                personalratioProperty.setMustInput(true);
            }
        }else if(YHS.equals(name)) {
            ChangeData[] changeData = e.getChangeSet();
            Boolean selected = (Boolean)changeData[0].getNewValue();
            ComboEdit yhstaxbasisCtrl = getControl("yhstaxbasis");
            TextEdit yhsratioCtrl  = getControl("yhsratio");
            FieldProp yhstaxbasisProperty = (FieldProp) this.getModel().getProperty("yhstaxbasis");
            FieldProp yhsratioProperty = (FieldProp) this.getModel().getProperty("yhsratio");
            if (!selected) {
                this.getModel().setValue("yhsratio", null);
                this.getModel().setValue("yhstaxbasis", null);
                yhstaxbasisCtrl.setMustInput(false);
                yhsratioCtrl.setMustInput(false);
                yhstaxbasisProperty.setMustInput(false);
                yhsratioProperty.setMustInput(false);
            }else{
                // Checking yhs prefills yhstaxbasis with "0", while yhsratio stays empty for the
                // user to enter.
                this.getModel().setValue("yhstaxbasis", "0");
                yhstaxbasisCtrl.setMustInput(true);
                yhsratioCtrl.setMustInput(true);
                yhstaxbasisProperty.setMustInput(true);
                yhsratioProperty.setMustInput(true);
            }
        }else if(SLJSJJ.equals(name)) {
            ChangeData[] changeData = e.getChangeSet();
            Boolean selected = (Boolean)changeData[0].getNewValue();
            TextEdit sljsjjratioCtrl  = getControl("sljsjjratio");
            FieldProp sljsjjratioProperty = (FieldProp) this.getModel().getProperty("sljsjjratio");
            ComboEdit sljsjjbillingbasisCtrl = getControl("sljsjjbillingbasis");
            FieldProp sljsjjbillingbasisProperty = (FieldProp) this.getModel().getProperty("sljsjjbillingbasis");
            if (!selected) {
                this.getModel().setValue("sljsjjbillingbasis", null);
                sljsjjratioCtrl.setMustInput(false);
                sljsjjbillingbasisCtrl.setMustInput(false);
                sljsjjbillingbasisProperty.setMustInput(false);
                sljsjjratioProperty.setMustInput(false);
            }else{
                this.getModel().setValue("sljsjjbillingbasis", null);
                sljsjjratioCtrl.setMustInput(true);
                sljsjjbillingbasisCtrl.setMustInput(true);
                sljsjjbillingbasisProperty.setMustInput(true);
                sljsjjratioProperty.setMustInput(true);
            }
        }else if("ghjf".equals(name)) {
            ChangeData[] changeData = e.getChangeSet();
            Boolean selected = (Boolean)changeData[0].getNewValue();
            TextEdit ghjfratioCtrl  = getControl("ghjfratio");
            FieldProp ghjfratioProperty = (FieldProp) this.getModel().getProperty("ghjfratio");
            // Unchecking ghjf only drops the required flag; ghjfratio keeps its value, unlike the
            // zone, personalratio and yhs fields above.
            if (!selected) {
                ghjfratioCtrl.setMustInput(false);
                ghjfratioProperty.setMustInput(false);
            }else{
                ghjfratioCtrl.setMustInput(true);
                ghjfratioProperty.setMustInput(true);
            }
        }else if("hjbhs".equals(name)) {
            ChangeData[] changeData = e.getChangeSet();
            Boolean selected = (Boolean)changeData[0].getNewValue();
            TextEdit hjbhsratioCtrl  = getControl("hjbhsratio");
            FieldProp hjbhsratioProperty = (FieldProp) this.getModel().getProperty("hjbhsratio");
            if (!selected) {
                hjbhsratioCtrl.setMustInput(false);
                hjbhsratioProperty.setMustInput(false);
            }else{
                hjbhsratioCtrl.setMustInput(true);
                hjbhsratioProperty.setMustInput(true);
            }
        } else if ("prepaytype".equals(name)) {
            ChangeData data = e.getChangeSet()[0];
            Object newValue = data.getNewValue();
            Object oldValue = data.getOldValue();
            // Only a switch from a JZList code to a BDCList code resets the fields below; e.g.
            // VAT_YJXMLX_001 to VAT_YJXMLX_004 clears them, while VAT_YJXMLX_004 to
            // VAT_YJXMLX_001, or a change within one set, leaves them. A null old or new value
            // matches neither set.
            if (JZList.contains(oldValue) && BDCList.contains(newValue)) {
                this.getModel().setValue("licensecode", null);
                this.getModel().setValue("cross", "0");
                this.getModel().setValue("start", null);
                this.getModel().setValue("end", null);
                this.getModel().setValue("split", "0");
                // All contract rows are removed, matching split being reset to "0".
                this.getModel().deleteEntryData("scontractentity");
            }
        }else if ("baseproject".equals(name)) {// 不动产适用项目
        	// Copies name and proaddress from the chosen baseproject into the record; clearing
        	// baseproject leaves name and address as they were.
        	DynamicObject baseproject = (DynamicObject)this.getModel().getValue("baseproject");
        	if (baseproject != null) {
            	this.getModel().setValue("name", baseproject.getString("name"));
            	this.getModel().setValue("address", baseproject.getString("proaddress"));
            }
        }
    }
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after data is bound so the required flags reflect the loaded record's saved
        // checkboxes, not only later toggles.
        this.setMustInput();
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e){
        // Import handling is passed to ProjectService with the same event arguments.
        ProjectService.beforeImportData(e);
    }
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
    	// 选择税务组织
        if (evt.getProperty().getName().equals(TAXORG)){
            DynamicObject accountingOrg = (DynamicObject) this.getModel().getValue("org");
            // 如果核算组织为空
            if (Objects.isNull(accountingOrg)){
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择核算组织！","ProjectFormPlugin_9",
                        "taxc-tcvat",new Object[0] ));
                // Cancelling stops the picker from opening until an accounting org is chosen.
                evt.setCancel(Boolean.TRUE);
                return;
            }
            // 查询当前核算组织关联的税务组织
            List<Long> orgList = TaxOrgTakeRelationServiceHelper.getTaxOrgByAccountingOrg(accountingOrg.getLong("id"), new Date());
            if (CollectionUtils.isNotEmpty(orgList)){
                List<Long> taxOrgIds = checkOrgPerm(orgList);
                if (CollectionUtils.isNotEmpty(taxOrgIds)){
                	ListShowParameter parameter = (ListShowParameter) evt.getFormShowParameter();
                    // The picker list is limited to the ids that passed checkOrgPerm.
                    parameter.getListFilterParameter().setFilter(new QFilter("id", "in", taxOrgIds));
                }else if (orgList.size() > 1){
                	this.getView().showErrorNotification(ResManager.loadKDString("未找到合适的税务组织，请确认是否建立了可用的税务组织或者税务组织是否开启了增值税卡片。", "ProjectFormPlugin_4", "taxc-tcvat", new Object[0]));
                	evt.setCancel(Boolean.TRUE);
                }else {
                	// With exactly one candidate that failed, checkOrgPerm has already shown its
                	// specific message, so the picker is cancelled here without another one.
                	evt.setCancel(Boolean.TRUE);
                }
            }else{
            	this.getView().showErrorNotification(ResManager.loadKDString("请在业务单元协作中维护税务组织信息。", "ProjectFormPlugin_5", "taxc-tcvat", new Object[0]));
            	evt.setCancel(Boolean.TRUE);
            }
        }
    }
    /**
     * 校验组织
     */
    private List<Long> checkOrgPerm(List<Long> taxorgs){
        // flag is true only for a single candidate; then each failed check shows its own message,
        // whereas with several candidates a failure just drops that org without a message. An org
        // is kept only when the licence, main-data and VAT card checks all return false.
        Boolean flag = CollectionUtils.isNotEmpty(taxorgs) && taxorgs.size() == 1;
        List<Long> result = Lists.newArrayList();
        // The returns inside the lambda end processing of the current org only, so the first
        // failed check skips the remaining checks for it and the loop goes on with the next id.
        taxorgs.forEach(taxorg->{
            // License
            Boolean license = LicenseCheckServiceHelper.check(taxorg,null,"tcvat");
            if (license && flag){
            	this.getView().showErrorNotification(ResManager.loadKDString("请维护有许可的税务组织", "ProjectFormPlugin_6", "taxc-tcvat", new Object[0]));
                return;
            }
            // 审核
            Boolean approve = !(Boolean)TaxcMainDataServiceHelper.isTaxcMainByOrgId(taxorg).getData();
            if (approve && flag){
            	this.getView().showErrorNotification(ResManager.loadKDString("请确认税务组织是否审核通过。", "ProjectFormPlugin_7", "taxc-tcvat", new Object[0]));
                return;
            }
            // 增值税卡片是否启用
            boolean taxCategoryEnable = OrgCheckUtil.taxCategoryEnable(String.valueOf(taxorg), this.getView(), "tcvat", "zzs", false);
            if (taxCategoryEnable && flag){
            	this.getView().showErrorNotification(ResManager.loadKDString("未找到启用了增值税卡片的税务组织", "ProjectFormPlugin_8", "taxc-tcvat", new Object[0]));
                return;
            }
            // Worked case: for ids [A, B] where only B's licence check returns true, flag is
            // false, no message shows, and the result is [A].
            if (!license && !approve && !taxCategoryEnable){
                result.add(taxorg);
            }
        });
        // Input order is kept, so callers that take get(0) pick the earliest passing id.
        return result;
    }
}
