/*
 * Drives the VAT prepayment application bill form: it fills the bill's defaults, fills its invoice
 * grids and works out its amounts, from the accounting organization down to the surcharge rows. On
 * a new bill, setProject picks a tax organization and the newest in-progress project. init then
 * rebuilds the cross-region report fields, sales invoice rows, subcontract deduction rows, the VAT
 * prepayment and the surcharge rows, each step reading totals written by the one before. A
 * page-cache flag named "propertyChanged" decides whether field edits cascade into recalculation.
 * Modal pickers return chosen invoices through closedCallBack, which appends rows and re-totals.
 * The toolbar close button compares the form with the saved bill and asks before discarding
 * changes.
 */
package kd.taxc.tcvat.formplugin.prepay.application;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcvat.business.dao.prepay.application.PrepayApplicationDao;
import kd.taxc.tcvat.business.service.prepay.application.PrepayApplicationService;

/**
 * Serves as both the bill plugin and the F7 listener that registerListener attaches, so
 * beforeF7Select receives lookups for the project and tax organization fields.
 */
public class PrepayApplicationFormPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    private static Log logger = LogFactory.getLog(PrepayApplicationFormPlugin.class);

    private static final String ORG = "org";
    private static final String TAX_ORG = "taxorg";
    private static final String PREPAY_PROJECT = "prepayproject";
    private static final String START_DATE = "startdate";
    private static final String END_DATE = "enddate";
    /**
     * Operation keys checked in afterDoOperation: the two add keys open the invoice pickers, and
     * the two delete keys re-total the matching bill amount after rows are removed.
     */
    private static final String ADD_SALES = "addsales";
    private static final String DELETE_SALES = "deletesalesentry";
    private static final String DELETE_DEDUCT = "deletedeductentry";
    private static final String ADD_DEDUCT = "adddeduct";
    /**
     * Form keys of the two modal pickers; closedCallBack matches the returned action id against
     * these same strings to decide which grid receives the result.
     */
    private static final String TAX_SALES_DETAIL = "tcvat_prepay_taxsales_det";
    private static final String TAX_DEDUCT_DETAIL = "tcvat_prepay_deduct_det";
    /**
     * Service and DAO used for the bill's saved deduction history, the validation messages and the
     * per-invoice deduction totals.
     */
    private PrepayApplicationService prepayApplicationService = new PrepayApplicationService();

    private PrepayApplicationDao prepayApplicationDao = new PrepayApplicationDao();

    @Override
    public void registerListener(EventObject e) {
        // Both lookup fields route to this plugin's beforeF7Select, which branches on the property
        // name to build a different filter for each.
        BasedataEdit projectEdit = this.getControl(PREPAY_PROJECT);
        BasedataEdit taxOrgEdit = this.getControl(TAX_ORG);
        projectEdit.addBeforeF7SelectListener(this);
        taxOrgEdit.addBeforeF7SelectListener(this);
        // 给工具栏按钮绑定监听
        this.addItemClickListeners("tbmain");
    }

    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // A true result from the license check clears the bound tax organization, leaving the user
        // to pick another one.
        DynamicObject org = (DynamicObject) this.getModel().getValue(TAX_ORG);
        // 判断组织是否授权
        if (org != null) {
            boolean notAuthorize = LicenseCheckServiceHelper.check(org.getLong("id"), this.getView(), this.getView().getFormShowParameter().getAppId());
             if (notAuthorize) {
                this.getModel().setValue(TAX_ORG, null);
            }
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // Loaded bills turn cascading recalculation on straight away, whereas afterCreateNewData
        // holds it off until its defaults are written.
        this.getPageCache().put("propertyChanged", "true");

        DynamicObjectCollection deductentry = (DynamicObjectCollection) this.getModel().getValue("deductentry");
        // Saved deduction rows under this bill number supply the invoice ids, and the same id list
        // is passed for all three invoice categories of the lookup.
        DynamicObjectCollection historyCollection = prepayApplicationService.getDeductInvoiceCollection((String) this.getModel().getValue("billno"));
        List<Long> historyList = historyCollection.stream().map(o -> o.getLong("dinvoiceid")).collect(Collectors.toList());
        DynamicObjectCollection collection = PrepayApplicationService.queryInvoiceData(historyList, historyList, historyList);
        changedDeduct(deductentry, collection);

    }

    /**
     * For each deduction row, available deduction first defaults to the row's current deduction.
     * If the row's invoice is in invoiceDatas, the row is recomputed from the total already
     * deducted for that invoice. Example: total amount 1000, already deducted 600, current 200
     * gives available 600, remaining 400 and total deducted 600.
     */
    private void changedDeduct(DynamicObjectCollection deductentry, DynamicObjectCollection invoiceDatas) {
        for (int i = 0; i < deductentry.size(); i++) {
            long dinvoiceid = deductentry.get(i).getLong("dinvoiceid");
            BigDecimal dcurrentdeduct = deductentry.get(i).getBigDecimal("dcurrentdeduct");
            BigDecimal dtotalamount = deductentry.get(i).getBigDecimal("dtotalamount");
            this.getModel().setValue("davaildeduct", dcurrentdeduct, i);
            for (DynamicObject invoiceData : invoiceDatas) {
                long invoiceid = invoiceData.getLong("id");
                if(dinvoiceid != invoiceid){
                    continue;
                }
                // The deducted total is queried once for each matched row, not once for the whole
                // grid.
                BigDecimal totaldeduct = prepayApplicationDao.getTotaldeduct(dinvoiceid);
                this.getModel().setValue("davaildeduct", BigDecimalUtil.addObject(BigDecimalUtil.subtractObject(dtotalamount,totaldeduct),dcurrentdeduct), i);
                this.getModel().setValue("dremaindeduct", BigDecimalUtil.subtractObject(dtotalamount,totaldeduct), i);

                this.getModel().setValue("dtotaldeduct", totaldeduct, i);
                // Stops at the first invoice with a matching id, so later duplicates in
                // invoiceDatas are not used.
                break;
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The flag is off while defaults are written, so the setValue calls in setProject and init
        // do not re-enter init through propertyChanged. It is set to "true" at the end of the
        // method.
        this.getPageCache().put("propertyChanged", "false");
        DynamicObject org = (DynamicObject)this.getModel().getValue(ORG);
        DynamicObject taxOrg = (DynamicObject) this.getModel().getValue(TAX_ORG);
        // Without an accounting organization nothing is filled and the method returns before the
        // flag is set back, so it stays "false".
        if (null == org) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "PrepayApplicationFormPlugin_5", "taxc-tcvat"));
            return;
        }
        
        // When the zero-declaration parameter is on for the organization, every input except the
        // accounting organization is disabled and defaulting stops, again leaving the flag at
        // "false".
        boolean zerodeclare = SystemParamUtil.getZeroDeclareParameter("tcvat", "zerodeclare", org.getLong("id"));
        if (zerodeclare) {
            this.getView().setEnable(false, "taxorg", "prepayproject", "startdate", "enddate", "zzs", "othertax", "salesdetail","deductdetail","forminfo");
            this.getView().setEnable(true, ORG);
            String orgName = OrgUtils.getOrgNameById(org.getString("id"));
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("“%s”为核定零申报组织，不支持编制预缴申请单。", "PrepayApplicationFormPlugin_4", "taxc-tcvat"), orgName));
            return;
        }else {
            this.getView().setEnable(true, "taxorg", "prepayproject", "startdate", "enddate", "zzs", "othertax", "salesdetail","deductdetail","forminfo");
        }

        // init runs only when setProject found a tax organization, passed the license check and
        // found a project, because every init step reads the project.
        boolean success = setProject();
        if(success){
            init();
        }

        this.getPageCache().put("propertyChanged", "true");

    }

    /**
     * The order matters. salesEntry writes salesamount and deductEntry writes deductionamount.
     * setPrepayZZS derives taxbase, taxrate and zzsprepay from those two totals. prepayOther then
     * builds the surcharge rows on zzsprepay and taxrate.
     */
    private void init() {
        setCrossInfo();
        salesEntry();
        deductEntry();
        this.setPrepayZZS();
        this.prepayOther();
    }

    /**
     * 跨地综合分析表查询
     */
    private void setCrossInfo() {
        // Reads the project id without a null check; it is reached only through init, which runs
        // only after a project is set.
        QFilter baseprojectFilter = new QFilter("baseproject","=",((DynamicObject) getModel().getValue(PREPAY_PROJECT)).getLong("id"));
        Date startdate = (Date) this.getModel().getValue(START_DATE);
        Date enddate = (Date) this.getModel().getValue(END_DATE);
        // Matches a report whose period overlaps the bill's months: it starts by the last day of
        // the start month and ends on or after the first day of the end month. Example: a March to
        // May bill matches a report running from mid-April to June.
        QFilter dateFilter = new QFilter("datestart", "<=", DateUtils.getLastDateOfMonth(startdate)).and(new QFilter("dateend", ">=", DateUtils.getFirstDateOfMonth(enddate)));
        DynamicObject cross = BusinessDataServiceHelper.loadSingle("tcvat_cross_tax_report", "checkno, contractentry.contractno", new QFilter[]{baseprojectFilter, dateFilter});
        if(null != cross){
            this.getModel().setValue("crossnumber", cross.getString("checkno"));
            // The contract amount comes from the record that the report's first contract row
            // references; any further contract rows are not read.
            BigDecimal contractAmount = cross.getDynamicObjectCollection("contractentry").get(0).getDynamicObject("contractno").getBigDecimal("amount");
            getModel().setValue("amount",contractAmount);
        }else{
            // With no matching report both fields are cleared, so values left by a previous
            // project do not remain.
            this.getModel().setValue("crossnumber", null);
            this.getModel().setValue("amount",null);
        }
    }


    /**
     * 根据核算组织查询出税务组织。并根据税务组织和核算组织查询出项目信息
     */
    private boolean setProject(){
        // 默认本期期起止日期
        this.getModel().setValue(START_DATE, DateUtils.getFirstDateOfMonth(new Date()));
        // Both dates default to the whole current month, from its first day to its last day.
        this.getModel().setValue(END_DATE, DateUtils.getLastDateOfMonth(new Date()));

        /*
         * 设置税务组织 获取核算组织对应的税务组织。若是核算组织时单个税务组织。则直接选中且不可编辑；若是多个税务组织原selectd第一项。若没有则selected=null
         * 找税务组织后找项目
         */
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        if (null == org) {
            this.getModel().setValue(TAX_ORG, null);
            this.getModel().setValue(PREPAY_PROJECT, null);
            return false;
        }

        // Each map in the result carries "orgId" and, for some entries, an "isDefault" flag.
        TaxResult<List<Map<String, Object>>> taxcOrgs = OrgRelationDataServiceHelper.getTaxOrgByAccountingOrgId(org.getLong("id"));
        logger.info("PrepayApplicationFormPlugin query result:{},param orgid={}", SerializationUtils.toJsonString(taxcOrgs), org.getLong("id"));
        Long newTaxOrgId = null;
        if(taxcOrgs.isSuccess() && !CollectionUtils.isEmpty(taxcOrgs.getData())){
            // Default candidates are the maps whose isDefault value is Boolean true.
            List<Long> defaultOrgId = (List) taxcOrgs.getData().stream().filter(map -> map.containsKey("isDefault") && Boolean.TRUE.equals(map.get("isDefault"))).map(map -> map.get("orgId")).collect(Collectors.toList());
            List<Long> allOrgIds = (List) taxcOrgs.getData().stream().filter(map -> map.containsKey("orgId")).map(map -> map.get("orgId")).collect(Collectors.toList());
            if(!CollectionUtils.isEmpty(defaultOrgId)){
                // The first default organization that survives checkPrePayOrg is chosen before any
                // other candidate is considered.
                List<Long> defaultOrgIds = checkPrePayOrg(defaultOrgId);
                if(!CollectionUtils.isEmpty(defaultOrgIds)) {
                    newTaxOrgId = defaultOrgIds.get(0);
                }
            }
            // The field is disabled first and re-enabled below only when more than one candidate
            // survives the check.
            this.getView().setEnable(false, "taxorg");
            if(!CollectionUtils.isEmpty(allOrgIds)){
                List<Long> defaultOrgIds = checkPrePayOrg(allOrgIds);
                // Falls back to the first surviving candidate from all organizations only when no
                // default survived.
                if(!CollectionUtils.isEmpty(defaultOrgIds) && Objects.isNull(newTaxOrgId)) {
                    newTaxOrgId = defaultOrgIds.get(0);
                }
                this.getView().setEnable(defaultOrgIds.size() > 1, "taxorg");
            }
        }
        // Reached when the lookup failed, returned nothing, or every candidate was filtered out by
        // checkPrePayOrg.
        if (Objects.isNull(newTaxOrgId)) {
            this.getView().showErrorNotification(ResManager.loadKDString("未找到符合条件的税务组织，请确认“预缴项目”的“税务组织”状态。", "PrepayApplicationFormPlugin_8", "taxc-tcvat"));
            this.getView().setEnable(false, "taxorg");
            return false;
        }
        // Setting the id makes the model resolve the organization object that the license check
        // below reads back.
        this.getModel().setValue(TAX_ORG, newTaxOrgId);

        // 判断组织是否授权
        String taxOrgId = Optional.ofNullable((DynamicObject)this.getModel().getValue(TAX_ORG))
                .map(s->s.getString("id")).orElseGet(()-> "0");
        // A true result clears the organization, the tax organization and the project, and
        // defaulting stops.
        boolean notAuthorize = LicenseCheckServiceHelper.check(taxOrgId, this.getView(), "tcvat");
        if (notAuthorize) {
            this.getModel().setValue(ORG, null);
            this.getModel().setValue(TAX_ORG, null);
            this.getModel().setValue(PREPAY_PROJECT, null);
            return false;
        }

        if (Objects.isNull(newTaxOrgId)){
            return false;
        }

        //设置预缴项目
        QFilter filter = new QFilter("org", "=", org.getLong("id")).and(new QFilter(TAX_ORG, "=", newTaxOrgId)).and(new QFilter("projectstatus", "=", "going"))
                .and(new QFilter("prepaytype","in",Arrays.asList("VAT_YJXMLX_001","VAT_YJXMLX_002","VAT_YJXMLX_005"))).and(new QFilter("status", "=", "C")).and(new QFilter("enable", "=", "1"));
        // A project must match the organization and tax organization, be in progress, be of one of
        // three prepay types, and have status C and enable 1. Only the newest one by create time
        // is loaded.
        DynamicObject[] projectInfo = BusinessDataServiceHelper.load("tcvat_prepay_project_info", "id", new QFilter[]{filter}, "createtime desc", 1);
        if(projectInfo.length == 0){
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("组织%s没有正在进行中的项目, 请前往预缴项目进行维护", "PrepayApplicationFormPlugin_1",
                "taxc-tcvat"), org.getString("name")));
            return false;
        }

        this.getModel().setValue(PREPAY_PROJECT, projectInfo[0].getLong("id"));
        // The chosen project id is also stored in the page cache under "project".
        this.getPageCache().put("project", ((DynamicObject)getModel().getValue(PREPAY_PROJECT)).getString("id"));
        return true;

    }

    /**
     * Rebuilds the surcharge rows from the project's tax switches. Each rate is applied to
     * zzsprepay as a percentage, rounded to 2 places HALF_UP. For example, 2000.00
     * at 7 gives 140.00.
     */
    private void prepayOther() {
        // 本期预缴附加
        DynamicObject project = (DynamicObject)this.getModel().getValue(PREPAY_PROJECT);
        // A full load of the project supplies the per-tax switch fields checked below, while the
        // ratios and zone are read from the field's own object.
        DynamicObject projectInfo = BusinessDataServiceHelper.loadSingle(project.getLong("id"), "tcvat_prepay_project_info");
        DynamicObject taxorg = (DynamicObject)this.getModel().getValue(TAX_ORG);

        // Surcharge rows are rebuilt from scratch on each call, so rerunning init does not add
        // duplicate rows.
        clearEntry("entryentity");
        IDataModel model = this.getModel();

        BigDecimal taxBase = (BigDecimal)getModel().getValue("zzsprepay");
        Date startDate = (Date) getModel().getValue("startdate");
        Date endDate = (Date) getModel().getValue("enddate");
        String rate = "";
        BigDecimal taxAmount = BigDecimal.ZERO;

        // 根据当前税务组织ID获取组织编辑附加税费信息
        DynamicObject category = OrgCheckUtil.getFJSFCategory(taxorg.getLong("id"));

        // 城市维护建设税
        if("true".equals(projectInfo.getString("cswhjss"))){
            // City maintenance tax is charged only when the category flag equals "1". If the zone
            // has no rate for the period, the row keeps the empty rate string.
            if(null != category && Objects.equals("1",category.getString("cswhjssenable"))){
                BigDecimal bigRate = PrepayApplicationService.getTaxRate("CSWHJSS", project.getString("zone"), startDate, endDate);
                if (null != bigRate){
                    taxAmount = taxBase.multiply(bigRate).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP);
                    rate = bigRate.setScale(2, RoundingMode.HALF_UP).toString() + "%";
                }
            }else{
                rate = "0.00%";
                taxAmount = BigDecimal.ZERO;
            }

            this.createTaxTypeList(model, "cswhjss", taxBase, rate, taxAmount);
        }

        // 教育费附加
        if("true". equals(projectInfo.getString("edufjsf"))){
            rate = "";
            // The education surcharge is enabled by the value "2" in its own category flag.
            if(null != category && Objects.equals("2",category.getString("jyffjenable"))){
                // The education surcharge rate is looked up for the bill's start and end dates, as
                // the other surcharges are.
                DynamicObject assist = PrepayApplicationService.queryAssistData("JYFFJ", startDate, endDate);
                if( null != assist){
                    // The rate is read from fvalue1 of the assist data's entry.
                    BigDecimal bigRate = assist.getBigDecimal("entryentity.fvalue1");
                    taxAmount = taxBase.multiply(bigRate).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP);
                    rate =  bigRate.setScale(2, RoundingMode.HALF_UP).toString() + "%";
                }
            }else{
                rate = "0.00%";
                taxAmount = BigDecimal.ZERO;
            }
            this.createTaxTypeList(model, "edufjsf", taxBase, rate, taxAmount);
        }

        // 地方教育费附加
        if("true".equals(projectInfo.getString("localedufjsfs"))){
            rate = "";
            // The local education surcharge is enabled by the value "3" in its category flag.
            if(null != category && Objects.equals("3",category.getString("dfjyffjenable"))){
                BigDecimal bigRate = PrepayApplicationService.getTaxRate("DFJYFJ", project.getString("zone"), startDate, endDate);
                if(null != bigRate){
                    taxAmount = taxBase.multiply(bigRate).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP);
                    rate = bigRate.setScale(2, RoundingMode.HALF_UP).toString() + "%";
                }
            }else{
                rate = "0.00%";
                taxAmount = BigDecimal.ZERO;
            }

            this.createTaxTypeList(model, "localedufjsfs", taxBase, rate, taxAmount);
        }

        // tccit 按固定比例0.20%计算
        if ("true".equals(projectInfo.getString("tccit"))) {
            // This row always uses a fixed 0.20% rate, whatever the organization's category.
            createTaxTypeList(model, "tccit", taxBase, "0.20%", taxBase.multiply(new BigDecimal("0.002")));
        }

        // 其余税费按项目上维护的比例计算
        if("true".equals(projectInfo.getString("yhs"))){
            // The project's ratio is rounded to two places before use, so a ratio of 0.035 becomes
            // 0.04 and displays as "0.04%".
            BigDecimal prepayrate = project.getBigDecimal("yhsratio").setScale(2, RoundingMode.HALF_UP);
            createTaxTypeList(model, "yhs", taxBase, prepayrate.toString() + "%", taxBase.multiply(prepayrate).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP));
        }
        if("true".equals(projectInfo.getString("personaltax"))){
            BigDecimal prepayrate = project.getBigDecimal("personalratio").setScale(2, RoundingMode.HALF_UP);
            createTaxTypeList(model, "personaltax", taxBase, prepayrate.toString() + "%", taxBase.multiply(prepayrate).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP));
        }
        if("true".equals(projectInfo.getString("ghjf"))){
            BigDecimal prepayrate = project.getBigDecimal("ghjfratio").setScale(2, RoundingMode.HALF_UP);
            createTaxTypeList(model, "ghjf", taxBase, prepayrate.toString() + "%", taxBase.multiply(prepayrate).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP));
        }
        if("true".equals(projectInfo.getString("hjbhs"))){
            BigDecimal prepayrate = project.getBigDecimal("hjbhsratio").setScale(2, RoundingMode.HALF_UP);
            createTaxTypeList(model, "hjbhs", taxBase, prepayrate.toString() + "%", taxBase.multiply(prepayrate).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP));
        }
        if("true".equals(projectInfo.getString("sljsjj"))){
            BigDecimal prepayrate = project.getBigDecimal("sljsjjratio").setScale(2, RoundingMode.HALF_UP);
            createTaxTypeList(model, "sljsjj", taxBase, prepayrate.toString() + "%", taxBase.multiply(prepayrate).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP));
        }

        // The grid is refreshed before the loop below reads the rows back from the model.
        getView().updateView("entryentity");

        // 设置计税依据
        DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
        // Every row's base starts from the VAT prepayment, and setBasetax may replace it for the
        // current row and all later rows.
        BigDecimal zzsprepay = (BigDecimal)model.getValue("zzsprepay");
        for(int i = 0; i < entryentity.size(); i++){
            // Rows are created in a fixed order: the three surcharges, tccit, yhs, personaltax,
            // ghjf, hjbhs, sljsjj. If yhs has basis "0", its tax-exclusive sales base becomes the
            // base for personaltax, ghjf, hjbhs and sljsjj as well.
            zzsprepay = setBasetax(model, project, entryentity, zzsprepay, i);
            String rateStr = (String)model.getValue("rate", i);
            BigDecimal rateAmount = PrepayApplicationService.getRateAmount(rateStr);
            // The tax amount is the row's rate string, parsed by the service, times the current
            // base.
            model.setValue("taxamount", BigDecimalUtil.multiplyObject(zzsprepay,rateAmount, 2, 4), i);
        }
    }

    /**
     * 设置附加税费分录第i行的计税依据，返回后续行使用的计税依据
     */
    private BigDecimal setBasetax(IDataModel model, DynamicObject project, DynamicObjectCollection entryentity, BigDecimal zzsprepay, int i) {
        // yhs and sljsjj rows with basis "0" use salesamount divided by one plus taxrate, rounded
        // to two places HALF_UP. Example: 10900 at "0.09" gives 10000.00, which is also returned.
        // Otherwise yhs uses salesamount and sljsjj the passed base. taxrate must already be
        // written, which setPrepayZZS does earlier in init.
        DynamicObject object = entryentity.get(i);
        String taxtype = object.getString("taxtype");
        BigDecimal salesamount = (BigDecimal) model.getValue("salesamount");
        String taxrate = (String) model.getValue("taxrate");
        if("yhs".equals(taxtype)){
            String yhstaxbasis = project.getString("yhstaxbasis");
            if("0".equals(yhstaxbasis)){
                BigDecimal divide = salesamount.divide(BigDecimal.ONE.add(new BigDecimal(taxrate)), 2, RoundingMode.HALF_UP);
                model.setValue("basetax", divide, i);
                zzsprepay = divide;
            }else{
                model.setValue("basetax", salesamount, i);
            }
        } else if ("sljsjj".equals(taxtype)){
            String sljsjjbillingbasis = project.getString("sljsjjbillingbasis");
            if("0".equals(sljsjjbillingbasis)){
                BigDecimal divide = salesamount.divide(BigDecimal.ONE.add(new BigDecimal(taxrate)), 2, RoundingMode.HALF_UP);
                model.setValue("basetax", divide, i);
                zzsprepay = divide;
            }else{
                model.setValue("basetax", zzsprepay, i);
            }
        } else{
            model.setValue("basetax", zzsprepay, i);
        }
        return zzsprepay;
    }

    /**
     * Appends a row to entryentity with its tax type and display rate; the loop at the end of
     * prepayOther then sets basetax and taxamount.
     */
    private void createTaxTypeList(IDataModel model, String taxType, BigDecimal baseTax, String rate, BigDecimal taxAmount) {
        int index = model.createNewEntryRow("entryentity");
        model.setValue("taxtype",taxType,index);
        model.setValue("rate",rate,index);
    }

    /**
     * 获取预缴项目下的销项发票，填充到销售明细分录
     */
    private void salesEntry() {
        DynamicObject project = (DynamicObject)this.getModel().getValue(PREPAY_PROJECT);
        QFilter projectFilter = new QFilter("project","=",project.getLong("id"));
        // An invoice qualifies when its advance payment status is "20", a single space or null.
        QFilter statusFilter = new QFilter("advancepaymentstatus", "in", Arrays.asList("20", " ", null));
        // Only invoices with status "0" or "3" are included.
        QFilter invoicestatusFilter = new QFilter("invoicestatus", "in", Arrays.asList("0", "3"));

        DynamicObject[] simVatinvoice = BusinessDataServiceHelper.load(
                "sim_vatinvoice_output_sig",
                "id,invoicecode,invoiceno,taxorg,baseinvoicetype,issuetime,buyername,invoiceamount,totaltax,totalamount,remark,advancepaymentstatus",
                new QFilter[]{projectFilter, statusFilter,  invoicestatusFilter});
        // The grid is cleared so that setSalesEntry writes its rows starting at row 0.
        clearEntry("salesentry");
        setSalesEntry(simVatinvoice);
    }

    private void setSalesEntry(DynamicObject[] simVatinvoice) {
        // With no invoices, the sales total is set to zero and no rows are added.
        if(simVatinvoice.length <= 0){
            getModel().setValue("salesamount", BigDecimal.ZERO);
            return;
        }

        // New rows go after the current rows. The picker callback therefore keeps rows already in
        // the grid, while salesEntry clears the grid first.
        int salesentrySize = this.getModel().getEntryEntity("salesentry").size();
        IDataModel model = this.getModel();
        // beginInit and endInit bracket the bulk writes, and then updateCache and updateView push
        // the rows to the client.
        model.beginInit();
        model.batchCreateNewEntryRow("salesentry", simVatinvoice.length);
        for(int i = 0,j = salesentrySize; i < simVatinvoice.length; i++,j++){
            DynamicObject object = simVatinvoice[i];
            model.setValue("sinvoiceid",object.getLong("id"),j);
            model.setValue("sinvoicecode",object.getString("invoicecode"),j);
            model.setValue("sinvoiceno",object.getString("invoiceno"),j);
            // A missing tax organization or invoice type is written as id 0.
            model.setValue("staxorg",null != object.getDynamicObject(TAX_ORG) ? object.getDynamicObject(TAX_ORG).getLong("id") : 0L,j);
            model.setValue("sinvoicetype",null != object.getDynamicObject("baseinvoicetype") ? object.getDynamicObject("baseinvoicetype").getLong("id") : 0L,j);
            model.setValue("sissuetime",object.getDate("issuetime"),j);
            model.setValue("sbuyername",object.getString("buyername"),j);
            model.setValue("sinvoiceamount",object.getBigDecimal("invoiceamount"),j);
            model.setValue("stotaltax",object.getBigDecimal("totaltax"),j);
            model.setValue("stotalamount",object.getBigDecimal("totalamount"),j);
            model.setValue("sremark",object.getString("remark"),j);
            model.setValue("sadvancepaymentstatus",object.getString("advancepaymentstatus"),j);
        }
        model.endInit();
        this.getView().getModel().updateCache();
        getView().updateView("salesentry");

        // The sales total is recomputed from the stotalamount column of the whole grid, so it
        // covers both the earlier rows and the new ones.
        getModel().setValue("salesamount",PrepayApplicationService.getSalesOrDeductionAmount(this.getView(), "salesentry", "stotalamount"));
    }

    /**
     * 获取预缴项目下的进项发票，填充到分包扣除明细分录
     */
    private void deductEntry() {
        // getDeductByProject fills these three lists by invoice category and caches them; the
        // deduction data is then queried for all three.
        List<Long> specialList = new ArrayList<>();
        List<Long> ordinaryList = new ArrayList<>();
        List<Long> electricList = new ArrayList<>();
        getDeductByProject(specialList, ordinaryList, electricList);
        clearEntry("deductentry");
        DynamicObjectCollection invoiceCollection = PrepayApplicationService.queryDeductEntryData(specialList, ordinaryList, electricList);
        setDeductEntry(invoiceCollection);
    }

    private void getDeductByProject(List<Long> specialList, List<Long> ordinaryList, List<Long> electricList) {
        DynamicObject project = (DynamicObject)this.getModel().getValue(PREPAY_PROJECT);
        QFilter projectFilter = new QFilter("project","=", project.getLong("id"));
        // The project's invoices are found by serial number in the special, ordinary and electric
        // invoice tables.
        DynamicObject[] invoiceProject = BusinessDataServiceHelper.load("rim_invoice", "serial_no,invoice_type", new QFilter[]{projectFilter});
        List<String> serials = Arrays.stream(invoiceProject).map(e -> e.getString("serial_no")).collect(Collectors.toList());
        DynamicObjectCollection specialInvoices = QueryServiceHelper.query("rim_inv_special", "id", new QFilter[] {new QFilter("serial_no", "in", serials)});
        DynamicObjectCollection ordinaryInvoices = QueryServiceHelper.query("rim_inv_ordinary", "id", new QFilter[] {new QFilter("serial_no", "in", serials)});
        DynamicObjectCollection electricInvoices = QueryServiceHelper.query("rim_inv_electric", "id", new QFilter[] {new QFilter("serial_no", "in", serials)});
        specialList.addAll(specialInvoices.stream().map(e -> e.getLong("id")).collect(Collectors.toList()));
        ordinaryList.addAll(ordinaryInvoices.stream().map(e -> e.getLong("id")).collect(Collectors.toList()));
        electricList.addAll(electricInvoices.stream().map(e -> e.getLong("id")).collect(Collectors.toList()));
        // The lists are cached as JSON, and getDeductPageParam reads them back to build the
        // picker's candidates.
        getPageCache().put("specialList", JsonUtil.toJson(specialList));
        getPageCache().put("ordinaryList", JsonUtil.toJson(ordinaryList));
        getPageCache().put("electricOrdinaryList", JsonUtil.toJson(electricList));
    }

    private void setDeductEntry(DynamicObjectCollection invoiceCollection) {
        IDataModel model = this.getModel();
        // With no deduction invoices, the deduction total is set to zero and no rows are added.
        if(invoiceCollection.size() <= 0){
            getModel().setValue("deductionamount",BigDecimal.ZERO);
            return;
        }
        List<Long> specialidList = new ArrayList<>();
        List<Long> ordinaryidList = new ArrayList<>();
        List<Long> electricList = new ArrayList<>();
        int deductentrySize = this.getModel().getEntryEntity("deductentry").size();
        model.beginInit();
        model.batchCreateNewEntryRow("deductentry",invoiceCollection.size());
        for(int i = 0,j = deductentrySize; i < invoiceCollection.size(); i++,j++){
            DynamicObject object = invoiceCollection.get(i);

            // Rows are sorted into the three id lists by invoice type id. A type id outside the
            // listed pairs still gets a grid row but joins no list.
            String invoiceTypeId = object.getDynamicObject("invoice_type").getString("id");
            if("961639304377984000".equals(invoiceTypeId) || "961640097369875456".equals(invoiceTypeId)){

                specialidList.add(object.getLong("id"));
            }
            if("961634333825754112".equals(invoiceTypeId) || "961639799666521088".equals(invoiceTypeId)){

                ordinaryidList.add(object.getLong("id"));
            }
            if("1376129501813207040".equals(invoiceTypeId) || "1376129725579325440".equals(invoiceTypeId)){
                electricList.add(object.getLong("id"));
            }
            model.setValue("dinvoiceid",object.getLong("id"),j);
            // For invoice type numbers "26" and "27" the invoice code is left null.
            if("26".equals(object.getDynamicObject("invoice_type").getString("number")) || "27".equals(object.getDynamicObject("invoice_type").getString("number"))){
                model.setValue("dinvoicecode",null,j);
            }else{
                model.setValue("dinvoicecode",object.getString("invoice_code"),j);
            }
            model.setValue("dinvoiceno",object.getString("invoice_no"),j);
            model.setValue("dissuetime",object.getDate("invoice_date"),j);
            model.setValue("dsalername",object.getString("saler_name"),j);
            model.setValue("maingoodsname",object.getString("main_goods_name"),j);
            model.setValue("dinvoicetype",object.getDynamicObject("invoice_type").getLong("id"),j);
            model.setValue("dinvoiceamount",object.getBigDecimal("invoice_amount"),j);
            model.setValue("dtotaltaxamount",object.getBigDecimal("total_tax_amount"),j);
            model.setValue("dtotalamount",object.getBigDecimal("total_amount"),j);
            // Total deducted starts as the invoice's total amount. The available and current
            // deductions come from the query's avail_deduct and remain_deduct.
            model.setValue("dtotaldeduct",object.getBigDecimal("total_amount"),j);
            model.setValue("davaildeduct", object.getBigDecimal("avail_deduct"),  j);
            model.setValue("dcurrentdeduct", object.getBigDecimal("remain_deduct"),  j);

            // 剩余扣除额默认为0
            model.setValue("dremaindeduct",BigDecimal.ZERO,j);
            model.setValue("dremark",object.getString("remark"),j);
        }
        model.endInit();
        this.getView().getModel().updateCache();
        getView().updateView("deductentry");
        // The ids of this batch's rows, by category, are cached as JSON under the entry* keys.
        this.getPageCache().put("entrySpecialList", JsonUtil.toJson(specialidList));
        this.getPageCache().put("entryOrdinaryList", JsonUtil.toJson(ordinaryidList));
        this.getPageCache().put("entryElectricList", JsonUtil.toJson(electricList));
        // The deduction total is the sum of the dcurrentdeduct column over the whole grid.
        getModel().setValue("deductionamount", PrepayApplicationService.getSalesOrDeductionAmount(this.getView(), "deductentry", "dcurrentdeduct"));
    }

    /**
     * 删除后更新主单-销售额字段
     * @param e
     */
    @Override
    public void afterDeleteEntry(AfterDeleteEntryEventArgs e) {
        // Only deletions from the sales grid re-total here. The deduction total is re-totalled on
        // the deletedeductentry operation in afterDoOperation.
        if ("salesentry".equals(e.getEntryProp().getName())) {
            getModel().setValue("salesamount", PrepayApplicationService.getSalesOrDeductionAmount(this.getView(), "salesentry", "stotalamount"));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        DynamicObject project = (DynamicObject)this.getModel().getValue(PREPAY_PROJECT);
        // Any operation other than Refresh is cancelled while no project is set, because the
        // pickers and the calculations need the project id.
        if(null == project && !(args.getSource() instanceof Refresh)){
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择预缴项目。", "PrepayApplicationFormPlugin_3", "taxc-tcvat"));
            args.setCancel(true);
            return;
        }
        super.beforeDoOperation(args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String itemKey = afterDoOperationEventArgs.getOperateKey();

        if(ADD_SALES.equals(itemKey)){
            long id = this.getModel().getDataEntity().getLong("id");
            List<Long> existData = PrepayApplicationService.getExistData(id);

            // The sales picker gets the project id, the invoice ids already in the grid and the
            // saved ones. Passing this plugin routes the picker's result to closedCallBack.
            Map<String, Object> params = getSalesPageParam("salesentry", "sinvoiceid");
            params.put("existData",existData);
            PageShowCommon.showForm(ShowType.Modal, TAX_SALES_DETAIL, this.getView(), params, this);
        }

        if(DELETE_SALES.equals(itemKey)){
            getModel().setValue("salesamount", PrepayApplicationService.getSalesOrDeductionAmount(this.getView(), "salesentry", "stotalamount"));
        }

        if(ADD_DEDUCT.equals(itemKey)){
            // The deduction picker gets the project plus the candidate and history lists built by
            // getDeductPageParam.
            PageShowCommon.showForm(ShowType.Modal, TAX_DEDUCT_DETAIL, this.getView(), getDeductPageParam("deductentry", "dinvoiceid"), this);
        }

        if(DELETE_DEDUCT.equals(itemKey)){
            getModel().setValue("deductionamount", PrepayApplicationService.getSalesOrDeductionAmount(this.getView(), "deductentry", "dcurrentdeduct"));
        }

    }

    private Map<String, Object> getSalesPageParam(String entry, String invoiceid) {
        Map<String, Object> commonParam = getCommonParam();
        DynamicObjectCollection entryCollection = this.getModel().getEntryEntity(entry);
        // The ids of every row now in the grid are passed under "invoiceIdList".
        List<Long> invoiceIdList = entryCollection.parallelStream().map(s -> s.getLong(invoiceid)).collect(Collectors.toList());
        commonParam.put("invoiceIdList", invoiceIdList);
        return commonParam;
    }

    private Map<String, Object> getDeductPageParam(String entry, String invoiceid) {
        Map<String, Object> commonParam = getCommonParam();
        DynamicObjectCollection entryCollection = this.getModel().getEntryEntity(entry);
        // Called with throwaway lists only to refresh the three cached id lists, which are read
        // back just below.
        getDeductByProject(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());

        DynamicObjectCollection historyCollection = prepayApplicationService.getDeductInvoiceCollection((String) this.getModel().getValue("billno"));
        // nowData is built from the full history before historyList is pruned below.
        Map<String, String> nowData = getNowData(historyCollection, entryCollection);

        List<Long> historyList = historyCollection.stream().map(e -> e.getLong("dinvoiceid")).collect(Collectors.toList());
        List<Long> specialList = JsonUtil.fromJsonList(this.getPageCache().get("specialList"),Long.class);
        List<Long> ordinaryList = JsonUtil.fromJsonList(this.getPageCache().get("ordinaryList"),Long.class);
        List<Long> electricList = JsonUtil.fromJsonList(this.getPageCache().get("electricOrdinaryList"),Long.class);

        // Each id already in the grid is removed from all four lists, so the picker offers only
        // invoices not yet on the form. Long.valueOf makes List.remove take the object, not an
        // index, and it drops the first match.
        entryCollection.stream().forEach(e -> {
            historyList.remove(Long.valueOf(e.getLong(invoiceid)));
            specialList.remove(Long.valueOf(e.getLong(invoiceid)));
            ordinaryList.remove(Long.valueOf(e.getLong(invoiceid)));
            electricList.remove(Long.valueOf(e.getLong(invoiceid)));

        });
        commonParam.put("historyIdList", historyList);
        commonParam.put("specialIdList", specialList);
        commonParam.put("ordinaryIdList", ordinaryList);
        commonParam.put("electricIdList", electricList);
        commonParam.put("nowData", nowData);
        return commonParam;
    }

    /**
     * 获取已保存但不在当前页面分录中的发票的本次扣除额
     * @param historyCollection
     * @param entryCollection
     * @return
     */
    private Map<String,String> getNowData(DynamicObjectCollection historyCollection, DynamicObjectCollection entryCollection) {
        // Keys and values are strings. Example: saved rows 101 with a deduction of 50 and 102 with
        // 30, and a grid holding 101, give {"102":"30"}.
        Map<String, String> result = new HashMap<>();

        Set<Long> dinvoiceids = entryCollection.stream().map(o1 -> o1.getLong("dinvoiceid")).collect(Collectors.toSet());

        for (DynamicObject his : historyCollection) {
            long dinvoiceid = his.getLong("dinvoiceid");

            if(!dinvoiceids.contains(dinvoiceid)){
                result.put(his.getString("dinvoiceid"),his.getString("dcurrentdeduct"));
            }

        }

        return result;
    }

    private Map<String,Object> getCommonParam(){
        Map<String, Object> params = new HashMap<>();
        DynamicObject project = (DynamicObject) this.getModel().getValue(PREPAY_PROJECT);
        // With no project an error is shown and an empty map is returned; callers still add their
        // own lists to it.
        if (null == project) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前组织没有正在进行中的项目, 请前往预缴项目进行维护",
                    "PrepayApplicationFormPlugin_2", "taxc-tcvat"));
            return params;
        }
        params.put("project", project.getLong("id"));
        return params;
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent){

        // Sales picker results are handled only when the picker returns data.
        if(closedCallBackEvent.getActionId().equals(TAX_SALES_DETAIL) && closedCallBackEvent.getReturnData() != null){
            Map<String, Object> callBackMap = (Map<String, Object>) closedCallBackEvent.getReturnData();
            // "pkid" holds the chosen primary keys, which are loaded through the sim_vatinvoice
            // entity and appended to the sales grid.
            Object[] pkid = (Object[]) callBackMap.get("pkid");

            MainEntityType type = EntityMetadataCache.getDataEntityType("sim_vatinvoice");
            DynamicObject[] simVatinvoice = BusinessDataServiceHelper.load(pkid, type);
            setSalesEntry(simVatinvoice);
        }

        if(closedCallBackEvent.getActionId().equals(TAX_DEDUCT_DETAIL) && closedCallBackEvent.getReturnData() != null){
            Map<String, Object> callBackMap = (Map<String, Object>) closedCallBackEvent.getReturnData();
            // The deduction picker returns one id list per category. The service handles the data
            // against the bill number before the rows are appended.
            List<Long> specialList = (List<Long>) callBackMap.get("specialList");
            List<Long> ordinaryList = (List<Long>) callBackMap.get("ordinaryList");
            List<Long> electricList = (List<Long>) callBackMap.get("electricList");
            DynamicObjectCollection invoiceCollection = PrepayApplicationService.queryInvoiceData(specialList, ordinaryList, electricList);
            prepayApplicationService.deductentryHandle((String) getModel().getValue("billno"),invoiceCollection);
            setDeductEntry(invoiceCollection);

        }
    }

    /**
     * 设置增值税预缴计算公式
     */
    private void setPrepayZZS() {
        IDataModel model = this.getModel();
        DynamicObject prepayproject = (DynamicObject) model.getValue(PREPAY_PROJECT);
        // Without a project no rates or amounts are written.
        if(prepayproject == null){
            return;
        }
        Object salesamount = model.getValue("salesamount");

        Object deductionamount = model.getValue("deductionamount");
        // The local taxbase is rounded to two places, and the model field receives the unrounded
        // difference.
        BigDecimal taxbase = BigDecimalUtil.subtractObject(salesamount, deductionamount).setScale(2, RoundingMode.HALF_UP);

        model.setValue("taxbase", BigDecimalUtil.subtractObject(salesamount, deductionamount));

        String prepaytype = prepayproject.getString("prepaytype");
        String levytype = prepayproject.getString("levytype");

        List<String> prepaytypeList = Arrays.asList("VAT_YJXMLX_001", "VAT_YJXMLX_002");
        String taxrateStr = null;
        String prepayrateStr = null;

        // Types 001 and 002 with normal levy use 9% and 2%. Type 005 uses 9% and 3% with normal
        // levy, otherwise 5% and 5%. Every other case, including 001 or 002 with a non-normal
        // levy, uses 3% and 3%.
        if(prepaytypeList.contains(prepaytype) && "normal".equals(levytype)){
            taxrateStr = "0.09";
            prepayrateStr = "0.02";
        }else if("VAT_YJXMLX_005".equals(prepaytype)){
            if("normal".equals(levytype)){
                taxrateStr = "0.09";
                prepayrateStr = "0.03";
            }else {
                taxrateStr = "0.05";
                prepayrateStr = "0.05";
            }
        }else{
            taxrateStr = "0.03";
            prepayrateStr = "0.03";
        }

        model.setValue("taxrate", taxrateStr);
        model.setValue("prepayrate", prepayrateStr);
        BigDecimal taxrate = BigDecimalUtil.toBigDecimal(taxrateStr);
        BigDecimal prepayrate = BigDecimalUtil.toBigDecimal(prepayrateStr);

        // The prepayment is the base without tax times the prepay rate. Example: base 10900 at 9%
        // and 2% gives 10900 / 1.09 = 10000.00, then 200.00.
        BigDecimal zzsprepay = taxbase.divide(BigDecimal.ONE.add(taxrate), 2, RoundingMode.HALF_UP).multiply(prepayrate).setScale(2, RoundingMode.HALF_UP);

        model.setValue("zzsprepay", zzsprepay);

        // Validation runs after zzsprepay is written and only shows a message; nothing is rolled
        // back.
        validDeductionAmount();
    }

    /**
     * 服务端校验扣除额
     */
    private void validDeductionAmount() {
        BigDecimal taxbase = (BigDecimal) getModel().getValue("taxbase");
        // The service gets the model's taxbase with zero as the second amount, and any message it
        // returns is shown as an error.
        String message = prepayApplicationService.validDeductionAmount(taxbase, BigDecimal.ZERO);
        // 提示消息
        if(null != message){
            getView().showErrorNotification(message);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        if (PREPAY_PROJECT.equals(name)) {
            //设置预缴项目基础资料过滤条件
            this.setPrepayProjectFilter(evt);
        } else if (TAX_ORG.equals(name)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
            if (null == org) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择核算组织", "PrepayApplicationFormPlugin_0", "taxc-tcvat"));
                evt.setCancel(true);
                return;
            } else {
                Date startdate = (Date) this.getModel().getValue(START_DATE);
                // Candidates are the tax organizations linked to the accounting organization as of
                // the start date, narrowed by checkPrePayOrg.
                List<Long> taxOrgList =  TaxOrgTakeRelationServiceHelper.getTaxOrgByAccountingOrg(org.getLong("id"), startdate);
                logger.info("PrepayApplicationFormPlugin F7query result:{},param orgid={}", SerializationUtils.toJsonString(taxOrgList), org.getLong("id"));
                // 过滤已维护增值税的税务组织
                taxOrgList = checkPrePayOrg(taxOrgList);
                ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
                formShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", taxOrgList));
            }
        }
    }

    /**
     * Keeps the ids that the VAT main-data query returns, then those whose batch license result is
     * false. A failed or empty step gives an empty list. The ids pass through a set, so their
     * order need not follow the input order.
     */
    private List<Long> checkPrePayOrg(List<Long> taxorgs) {
        List<Long> result = Lists.newArrayList();
        TaxResult<List<Long>> listTaxResult = TaxcMainDataServiceHelper.queryTaxcMainOrgIdsByOrgIdsForZzs(taxorgs);
        if (listTaxResult != null && listTaxResult.isSuccess() && !CollectionUtils.isEmpty(listTaxResult.getData())) {
            TaxResult<Map<Long, Boolean>> taxResult = TaxcLicenseCheckDataServiceHelper.checkBatch(listTaxResult.getData(), "tcvat");
            if (taxResult != null && taxResult.isSuccess() && taxResult.getData() != null) {
                Map<Long, Boolean> data = taxResult.getData();
                result.addAll(data.entrySet().stream().filter(one -> !one.getValue()).map(Map.Entry::getKey).collect(Collectors.toSet()));
            }
        }
        return result;
    }

    /**
     * 设置预缴项目的只显示核算组织、税务组织和状态为进行中且为增值税预缴的数据
     * @param evt
     */
    private void setPrepayProjectFilter(BeforeF7SelectEvent evt) {
        DynamicObject accountOrg = (DynamicObject) this.getModel().getValue(ORG);
        DynamicObject taxOrg = (DynamicObject) this.getModel().getValue(TAX_ORG);
        // Both organizations must be chosen before the project list opens; otherwise the lookup is
        // cancelled.
        if(ObjectUtils.isEmpty(accountOrg) || ObjectUtils.isEmpty(taxOrg)){
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择核算组织和税务组织。",
                    "PrepayApplicationFormPlugin_9", "taxc-tcvat"));
            evt.setCancel(true);
            return;
        }
        ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
        QFilter filter =
                new QFilter("org", "=", accountOrg.getLong("id")).and(new QFilter(TAX_ORG, "=", taxOrg.getLong("id"))).and(new QFilter("projectstatus", "=", "going"))
                        .and(new QFilter("prepaytype", "in", Arrays.asList("VAT_YJXMLX_001", "VAT_YJXMLX_002","VAT_YJXMLX_005")));
        // Lists only projects of this organization pair that are in progress and of the three VAT
        // prepay types.
        formShowParameter.getListFilterParameter().setFilter(filter);
    }

    /**
     *  字段值改变时联动处理日期、税务组织、预缴项目和各金额
     * @param e 值改变时
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if (name.equals(END_DATE)) {
            // The end date snaps to the last day of its month and the start date to the first day.
            // Example: picking 14 May as the end stores 31 May. Writing the field re-enters this
            // method, and the second pass writes the same date.
            this.getModel().setValue(END_DATE, DateUtils.getLastDateOfMonth((Date) e.getChangeSet()[0].getNewValue()));
        }
        if (name.equals(START_DATE)) {
            this.getModel().setValue(START_DATE, DateUtils.getFirstDateOfMonth((Date) e.getChangeSet()[0].getNewValue()));
        }
        if (name.equals(START_DATE) || name.equals(END_DATE)) {
            Date end = (Date) this.getModel().getValue(END_DATE);
            Date start = (Date) this.getModel().getValue(START_DATE);
            if(start != null && end != null){
                // A range that fails the month check shows an error and returns, which also skips
                // all recalculation below.
                if(!DateUtils.validDateRange("month", start, end)){
                    this.getView().showErrorNotification(ResManager.loadKDString("所属税期起/止必须为整月", "PrepayApplicationFormPlugin_6", "taxc-tcvat"));
                    return;
                }
            }
        }
        // A tax organization change selects the newest matching project with the same criteria as
        // setProject, or clears the project when there is none.
        if ("taxorg".equals(name)) {
            Object org = this.getModel().getValue(ORG);
            DynamicObject newTaxOrg = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newTaxOrg == null || Objects.isNull(org)) {
                return;
            }
            // 查询预缴项目
            QFilter filter =
                    new QFilter("org", "=", ((DynamicObject) org).getLong("id")).and(new QFilter(TAX_ORG, "=", newTaxOrg.getLong("id")))
                            .and(new QFilter("projectstatus", "=", "going"))
                            .and(new QFilter("prepaytype", "in", Arrays.asList("VAT_YJXMLX_001", "VAT_YJXMLX_002","VAT_YJXMLX_005"))).and(new QFilter("status", "=", "C")).and(
                            new QFilter("enable", "=", "1"));
            DynamicObject[] projectInfo = BusinessDataServiceHelper.load("tcvat_prepay_project_info",
                    "id", new QFilter[]{filter}, "createtime desc", 1);

            if (projectInfo.length == 0) {
                this.getView().showErrorNotification(
                        String.format(ResManager.loadKDString("组织%s没有正在进行中的项目, 请前往预缴项目进行维护", "PrepayApplicationFormPlugin_1", "taxc-tcvat"),
                                ((DynamicObject) org).getString("name")));
                this.getModel().setValue(PREPAY_PROJECT, null);
                return;
            }
            this.getModel().setValue(PREPAY_PROJECT, projectInfo[0].getLong("id"));
        }

        // 页面缓存字段“propertyChanged”值不为true时不做联动计算
        String propertyChanged = this.getPageCache().get("propertyChanged");
        // While the flag is not "true", edits change only the fields themselves and trigger no
        // recalculation.
        if ("true".equals(propertyChanged)) {
            // 切换项目或税期后重新加载分录并计算
            if (name.equals(PREPAY_PROJECT) || "enddate".equals(name) || "startdate".equals(name)) {
                DynamicObject project = (DynamicObject) this.getModel().getValue(PREPAY_PROJECT);
                if (null != project) {
                    clearEntry("deductentry");
                    clearEntry("salesentry");
                    init();
                }
            }

            // 销售额变化重设计税依据
            if(name.equals("salesamount")){
                DynamicObjectCollection salesentryCollection = this.getView().getModel().getEntryEntity("salesentry");
                // The typed sales amount is checked against the grid total only when sales rows
                // exist. On a message the old value is written back, which re-enters this method
                // with that value.
                if(salesentryCollection.size() > 0){
                    BigDecimal stotalamount = PrepayApplicationService.getSalesOrDeductionAmount(this.getView(), "salesentry", "stotalamount");
                    String message = prepayApplicationService.validSalesAmount(stotalamount, (BigDecimal) e.getChangeSet()[0].getNewValue());
                    if(null != message){
                        getModel().setValue("salesamount", e.getChangeSet()[0].getOldValue());
                        this.getView().showErrorNotification(message);
                    }
                }

                DynamicObject project = (DynamicObject) this.getModel().getValue(PREPAY_PROJECT);
                IDataModel model = this.getModel();
                DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
                // Each surcharge row's base is recomputed from the model's zzsprepay, re-read for
                // every row.
                for(int i = 0; i < entryentity.size(); i++){
                    BigDecimal zzsprepay = (BigDecimal)model.getValue("zzsprepay");
                    setBasetax(model, project, entryentity, zzsprepay, i);
                }
            }
            //预收款扣除额（不含税）	变更修改城建 城建/地教需要计算
            if (name.equals("predeductamount")){
                // A change to the prepayment deduction resets the surcharge rows' bases in the
                // same way as a sales amount change.
                DynamicObject project = (DynamicObject) this.getModel().getValue(PREPAY_PROJECT);
                IDataModel model = this.getModel();
                DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
                for(int i = 0; i < entryentity.size(); i++){
                    BigDecimal zzsprepay = (BigDecimal)model.getValue("zzsprepay");
                    setBasetax(model, project, entryentity, zzsprepay, i);
                }
            }

            // 计税依据变化时校验扣除额
            if(name.equals("taxbase")){
                // Any change to taxbase re-runs the deduction check against zero and shows its
                // message.
                String message = prepayApplicationService.validDeductionAmount((BigDecimal) getModel().getValue("taxbase"), BigDecimal.ZERO);
                // 提示消息
                if(null != message){
                    getView().showErrorNotification(message);
                }
            }

            //分摊扣除额联动
            if(name.equals("dremaindeduct")){
                // A negative remaining deduction is reported with the row's seq but kept. The
                // deduction total is recomputed either way.
                if(((BigDecimal) e.getChangeSet()[0].getNewValue()).compareTo(BigDecimal.ZERO) < 0){
                    String seq = e.getChangeSet()[0].getDataEntity().getString("seq");
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("分包扣除明细第【%s】行,剩余扣除额不能为负数, 请重新修改", "PrepayApplicationFormPlugin_7", "taxc-tcvat"), seq));
                }
                this.getModel().setValue("deductionamount", PrepayApplicationService.getSalesOrDeductionAmount(this.getView(), "deductentry", "dcurrentdeduct"));
            }
        }
        // Outside the flag gate, choosing a type 005 project always zeroes the prepayment
        // deduction and the deduction total.
        if(PREPAY_PROJECT.equals(name)){
            DynamicObject project = (DynamicObject) this.getModel().getValue(PREPAY_PROJECT);
            if(project!=null&&"VAT_YJXMLX_005".equals(project.getString("prepaytype"))){
                this.getModel().setValue("predeductamount",0);
                this.getModel().setValue("deductionamount",0);
            }
        }
    }

    /**
     * 清空表格数据
     * @param entryName
     */
    private void clearEntry(String entryName){
        // Both the collection and the model's entry data are cleared, so later row indexes start
        // at zero.
        DynamicObjectCollection entryentity = getModel().getEntryEntity(entryName);
        entryentity.clear();
        getModel().deleteEntryData(entryName);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // The toolbar close button does its own comparison in beforeItemClick instead.
        e.setCheckDataChange(false);//关闭时不进行数据变更校验
    }

    /**
     *  重写关闭按钮，使得判断数据是否进行了修改
     * @param evt
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        // Only the toolbar close button is intercepted here.
        if (key.equals("bar_close")) {
            Object billno = this.getModel().getValue("billno");

            // The saved bill is loaded by bill number; when none is found, the model's
            // data-changed flag is used instead.
            DynamicObject[] prepayApplications = BusinessDataServiceHelper.load("tcvat_prepay_application", "salesamount,predeductamount,deductentry.dinvoicecode,deductentry.dinvoiceno,deductentry.dcurrentdeduct", new QFilter[]{new QFilter("billno", "=", billno)});
            if (prepayApplications!=null && prepayApplications.length > 0){
                DynamicObject object = prepayApplications[0];
                StringBuilder mes = new StringBuilder("");
                // The sales amount is compared at ten decimal places and the prepayment deduction
                // at two.
                if(!Objects.equals(BigDecimalUtil.setScale(this.getModel().getValue("salesamount"),10),
                        BigDecimalUtil.setScale(object.getBigDecimal("salesamount"),10))){
                    mes.append(ResManager.loadKDString("本次应税销售额（含税），", "PrepayApplicationFormPlugin_10", "taxc-tcvat"));
                }
                if(!Objects.equals(BigDecimalUtil.setScale(this.getModel().getValue("predeductamount"),2),
                        BigDecimalUtil.setScale(object.getBigDecimal("predeductamount"),2))){
                    mes.append(ResManager.loadKDString("预收款扣除额，", "PrepayApplicationFormPlugin_11", "taxc-tcvat"));
                }


                DynamicObjectCollection deductentry = object.getDynamicObjectCollection("deductentry");

                DynamicObjectCollection currentDeductentry = this.getModel().getEntryEntity("deductentry");
                // Deduction rows are compared by position on invoice code plus number and on
                // current deduction at two places. A different row count, or the same rows in a
                // new order, counts as a change.
                if(deductentry.size() == currentDeductentry.size()){
                    for(int i = 0; i < deductentry.size(); i++){
                        String savedInvoiceNo = deductentry.get(i).getString("dinvoicecode") + deductentry.get(i).getString("dinvoiceno");
                        String currentInvoiceNo = currentDeductentry.get(i).getString("dinvoicecode") + currentDeductentry.get(i).getString("dinvoiceno");

                        boolean sameDeduct = Objects.equals(BigDecimalUtil.setScale(deductentry.get(i).getBigDecimal("dcurrentdeduct"), 2),
                                BigDecimalUtil.setScale(currentDeductentry.get(i).getBigDecimal("dcurrentdeduct"), 2));
                        if(!savedInvoiceNo.equals(currentInvoiceNo) || !sameDeduct){
                            mes.append(ResManager.loadKDString("分包扣除额明细，", "PrepayApplicationFormPlugin_12", "taxc-tcvat"));
                            break;
                        }
                    }
                }else{
                    mes.append(ResManager.loadKDString("分包扣除额明细，", "PrepayApplicationFormPlugin_12", "taxc-tcvat"));
                }
                String mesStr = mes.toString();
                if(StringUtil.isNoneBlank(mesStr)){
                    // The substring drops the trailing separator left by the last appended label.
                    mesStr = String.format(ResManager.loadKDString("变动内容：%s", "PrepayApplicationFormPlugin_13", "taxc-tcvat"), mesStr.substring(0, mesStr.length() - 1));
                    ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("bar_close", this);
                    // The confirmation lists what changed and cancels the click; closing then
                    // depends on confirmCallBack.
                    this.getView().showConfirm(ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\n若不保存，将丢失这些更改。", "PrepayApplicationFormPlugin_14", "taxc-tcvat"), mesStr, MessageBoxOptions.OKCancel,
                            ConfirmTypes.Save, confirmCallBackListener);
                    evt.setCancel(true);
                }

            }else if (this.getModel().getDataChanged()) {
                // For a bill not yet saved, only the model's data-changed flag decides whether to
                // ask.
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("bar_close", this);
                this.getView().showConfirm(ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\n若不保存，将丢失这些更改。", "PrepayApplicationFormPlugin_14", "taxc-tcvat"),
                        MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBackListener);
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only the bar_close confirmation with a Yes result closes the view. Since beforeClosed
        // turns off the change check, no second prompt appears.
        if ("bar_close".equals(messageBoxClosedEvent.getCallBackId()) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            this.getView().close();
        }
    }
}
