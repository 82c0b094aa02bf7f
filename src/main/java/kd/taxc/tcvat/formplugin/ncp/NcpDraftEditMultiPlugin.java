/*
 * Drives the edit form for a draft that applies verified deduction to consumed agricultural
 * products, keyed by tax organisation, tax period (skssqq to skssqz) and the consumed product
 * (hyncpmcid). It first vets the organisation: taxpayer status, general-taxpayer status, the farm
 * deduction type, and that NCPXM rules exist for it. Whenever the organisation, either period date
 * or the product changes, it refreshes the bill number and reloads the draft. The page cache keys
 * orgid, skssqq, skssqz, billno, hyncpmcid and needMsg carry state between these handlers and the
 * inherited base-class flow. The product and draft purpose also feed the unique key, the
 * declare-main lookup and the request parameters.
 */
package kd.taxc.tcvat.formplugin.ncp;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.constant.TaxAppEnum;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportMultiPlugin;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.common.dto.base.ResponseDto;
import kd.taxc.tcvat.common.dto.draft.DraftDto;
import kd.taxc.tcvat.common.util.TcvatCommonUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 农产品核定扣除底稿编辑插件
 */
public class NcpDraftEditMultiPlugin extends AbstractDeclareReportMultiPlugin implements BeforeF7SelectListener {

    /**
     * Used only by getUniKey, to log that it was entered.
     */
    private static Log logger = LogFactory.getLog(NcpDraftEditMultiPlugin.class);
    /**
     * Shared keys: ID is the id property read from DynamicObjects, and ORG is the model field that
     * holds the tax organisation.
     */
    private static String ID = "id";
    private static String ORG = "org";

    /**
     * A single instance reused by each isValidDates call; its org and dates are overwritten before
     * every TaxDeclareHelper.validByTaxLimit check.
     */
    protected DraftDto draftDto = new DraftDto();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin as the lookup listener, so beforeF7Select runs each time the
        // consumed-product lookup opens.
        BasedataEdit hyncpmcid = this.getControl("hyncpmcid");
        hyncpmcid.addBeforeF7SelectListener(this);
    }

    /**
     * Narrows the product lookup to the products named by the organisation's NCPXM rules. With no
     * organisation selected, the lookup is cancelled and an error is shown instead.
     */
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        if ("hyncpmcid".equals(name)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
            if (org != null) {
                //查询是否维护耗用农产品核定扣除规则
                List<DynamicObject> ncpxmRuleList = RuleUtils.getSharingAndOrgRules(org.getLong("id"), RuleTypeEnum.NCPXM, null, "nssb").get(RuleTypeEnum.NCPXM);
                // Collects the hyncp id of each rule with duplicates removed, so rules pointing at
                // products 7, 7 and 9 yield the filter id in [7, 9].
                List<Long> hyncpmcidList = ncpxmRuleList.stream().map(n -> n.getDynamicObject("hyncp").getLong("id")).distinct().collect(Collectors.toList());
                beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "in", hyncpmcidList));
            } else {
                beforeF7SelectEvent.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择税务组织", "NcpDraftEditMultiPlugin_4", "taxc-tcvat", new Object[0]));
            }
        }
    }

    /**
     * Defaults the period to the previous tax period, relative to today, for the draftpurpose
     * custom parameter ("nssb" when absent). The end date is pushed to the last day of its month.
     * Both dates are written to this form's model and also cached as formatted strings.
     */
    public void initPeriod(IDataModel model, IPageCache pageCache, String orgId, Map<String, Object> customParams) {
        //默认取上期的期间
        Map<String, Date> map = PeriodService.getPreTaxPeriod((String) customParams.getOrDefault("draftpurpose", "nssb"), orgId, new Date());
        Date skssqq = map.get("startDate");
        Date skssqz = DateUtils.getLastDateOfMonth2(map.get("endDate"));
        this.getModel().setValue("skssqq", skssqq);
        this.getPageCache().put("skssqq", DateUtils.format(skssqq));
        this.getModel().setValue("skssqz", skssqz);
        this.getPageCache().put("skssqz", DateUtils.format(skssqz));
    }

    /**
     * Blocks opening the inner page when orgExtendCheck rejects the cached orgid. The cache must
     * hold a numeric id, because it is parsed with Long.valueOf.
     */
    protected boolean checkArgsBeforeOpenInnerPage() {
        String orgid = this.getPageCache().get("orgid");
        if (orgExtendCheck(orgid)) return false;
        return true;
    }

    /**
     * Returns true when the organisation is rejected, after showing the reason. Checks run in
     * order and stop at the first failure: it must be an approved tax entity and taxpayer, then a
     * general taxpayer, then its first VAT category entry must not be "none" for farmdeducttype.
     * An organisation with no VAT main data passes the third check; one whose VAT data has no
     * category entries fails it.
     */
    private boolean orgExtendCheck(String orgid) {
        //校验组织审核是否通过
        if (!TaxcMainDataServiceHelper.isTaxcMainByOrgIdAndIsTaxpayer(Long.valueOf(orgid)).isSuccess()) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "NcpDraftEditMultiPlugin_3", "taxc-tcvat", new Object[0]));
            return true;
        }
        ResponseDto<String> isybnsr = TcvatCommonUtil.isYbnsr(orgid);
        if (!isybnsr.getSuccess()) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前税务组织为小规模纳税人，不适用农产品核定扣除方法，无法执行当前操作。",
                    "NcpDraftEditMultiPlugin_2", "taxc-tcvat", new Object[0]));
            return true;
        }
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainZzsByOrgId(Collections.singletonList(Long.valueOf(orgid)));
        if (EmptyCheckUtils.isNotEmpty(result.getData())) {
            DynamicObjectCollection categoryentryentity = result.getData().get(0).getDynamicObjectCollection("categoryentryentity");
            if (EmptyCheckUtils.isEmpty(categoryentryentity) || "none".equals(categoryentryentity.get(0).get("farmdeducttype"))) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("当前税务组织【%s】不适用农产品核定扣除方法，无法执行当前操作。",
                        "NcpDraftEditMultiPlugin_6", "taxc-tcvat", new Object[0]), result.getData().get(0).getDynamicObject("orgid").getString("name")));
                return true;
            }
        }
        return false;
    }


    /**
     * Returns true without touching the model when datatype is "2" or a product is already chosen.
     * Otherwise it picks the product of the first NCPXM rule and refreshes the bill number. With
     * no rules, it clears the product, still refreshes the bill number, shows an error and returns
     * false; a blank orgid returns false at once.
     */
    public boolean checkOrgTaxConfig(String orgid, String skssqq, String skssqz) {
        if (StringUtil.isBlank(orgid)) {
            return false;
        }
        if ("2".equals(this.getView().getFormShowParameter().getCustomParams().get("datatype"))) {//datatype为2时不做校验
            return true;
        }
        if (this.getModel().getValue("hyncpmcid") != null) {
            return true;
        }
        //查询是否维护耗用农产品核定扣除规则
        List<DynamicObject> ncpxmRuleList = RuleUtils.getSharingAndOrgRules(Long.valueOf(orgid), RuleTypeEnum.NCPXM, null, "nssb").get(RuleTypeEnum.NCPXM);
        if (CollectionUtils.isNotEmpty(ncpxmRuleList)) {
            DynamicObject ncpRule = ncpxmRuleList.get(0);
            this.getModel().setValue("hyncpmcid", ncpRule.getDynamicObject("hyncp").getLong("id"));
            //赋值单据编号
            getDraftNumber(DateUtils.format(getModel().getDataEntity().getDate("skssqq")
                    ), DateUtils.format(getModel().getDataEntity().getDate("skssqz")));
            return true;
        }
        this.getModel().setValue("hyncpmcid", null);
        //赋值单据编号
        getDraftNumber(DateUtils.format(getModel().getDataEntity().getDate("skssqq")
        ), DateUtils.format(getModel().getDataEntity().getDate("skssqz")));
        this.getView().showErrorNotification(ResManager.loadKDString("请先选择耗用农产品", "NcpDraftEditMultiPlugin_0", "taxc-tcvat", new Object[0]));
        return false;

    }

    /**
     * 是否设置默认组织
     */
    protected boolean isDefaultOrg() {
        return false;
    }

    /**
     * 获取当前系统模块模型
     */
    protected String getModelNumber() {
        // This model decides which declare main table isNeedRefresh and getBillNumber query.
        return MultiTableEnum.TSD001.getModel();
    }

    /**
     * Monthly and quarterly tax periods are the ones offered.
     */
    protected String[] getTaxLimits() {
        String pDate = "month";
        String jDate = "season";
        return new String[]{pDate, jDate};
    }

    /**
     * Empty hook, invoked at the end of propertyChanged unless a branch returned early.
     */
    public void init() {

    }

    /**
     * 值改变事件。
     */
    public void propertyChanged(PropertyChangedArgs e) {
        // Reacts to edits of org, skssqq, skssqz and hyncpmcid; only the branch matching the
        // changed property runs. An organisation must already be in the model, even when another
        // field changed. Early returns skip the needMsg cleanup and init at the end.
        String appid = this.getView().getFormShowParameter().getFormConfig().getAppId();

        ChangeData[] changeData = e.getChangeSet();
        if (appid == null || changeData == null || changeData.length == 0) {
            return;
        }

        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (null == org) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择税务组织", "NcpDraftEditMultiPlugin_4", "taxc-tcvat", new Object[0]));
            return;
        }

        if (e.getProperty().getName().equals(ORG)) {
            Object object = changeData[0].getNewValue();
            if (Objects.nonNull(object)) {
                // If the organisation's system parameter says this draft is produced by import,
                // the change is refused and the org field is cleared.
                boolean isImport = SystemParamUtil.getZeroDeclareParameter("tcvat", "ncpjzjtsbbyr", ((DynamicObject) object).getLong("id"));
                if (isImport) {
                    this.getView().showErrorNotification(ResManager.loadKDString("当前组织设置为通过引入方式生成农产品核定扣除计算抵扣底稿，如需变更请前往【基础服务云】→【公共设置】→【参数配置】→【系统参数】增值税应用中修改参数设置。", "NcpDraftEditMultiPlugin_8", "taxc-tcvat", new Object[0]));
                    this.getModel().setValue(ORG, null);
                    return;
                }
            }

            // Until both period dates exist, only the org id is cached; validation and loading
            // wait for a later change.
            if (getModel().getDataEntity().getDate("skssqq") == null
                    || getModel().getDataEntity().getDate("skssqz") == null) {
                getPageCache().put("orgid", getModel().getDataEntity().getString("org.id"));
                return;
            }

            // When the new value is blank and an old one exists, the old organisation's id is
            // validated; otherwise the current model org is used.
            String orgid = StringUtils.isBlank(object) && null != changeData[0].getOldValue() ?
                    // 清空时，取旧值
                    ((DynamicObject) changeData[0].getOldValue()).get("id").toString() : org.getString(ID);

            // A true result from either OrgCheckUtil.check or orgExtendCheck rejects the
            // organisation.
            boolean checkResult = OrgCheckUtil.check(this.getView(), orgid, appid, TaxAppEnum.getEnumInstanceByAppid(appid).getCategoryCode());
            if (orgExtendCheck(orgid) || checkResult) {
                // The reset is made inside beginInit/endInit, and updateView then pushes the
                // cleared field to the client.
                this.getModel().beginInit();
                this.getModel().setValue(ORG, null);
                this.getModel().endInit();
                this.getView().updateView(ORG);
                return;
            }
            // The accepted org and the previous one, or null, are cached for later handlers and
            // the base class.
            orgid = org.getString(ID);
            getPageCache().put("orgid", orgid);
            DynamicObject oldValueObj = (DynamicObject) changeData[0].getOldValue();
            getPageCache().put("oldorgid", Objects.isNull(oldValueObj) ? null : oldValueObj.getString(ID));

            //查询是否维护耗用农产品核定扣除规则
            List<DynamicObject> ncpxmRuleList = RuleUtils.getSharingAndOrgRules(Long.valueOf(orgid), RuleTypeEnum.NCPXM, null, "nssb").get(RuleTypeEnum.NCPXM);
            // Without NCPXM rules, the previous organisation is restored and the user is told to
            // configure the rules.
            if (!CollectionUtils.isNotEmpty(ncpxmRuleList)) {
                this.getModel().setValue(ORG, changeData[0].getOldValue());
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("组织【%s】未维护农产品核定扣除规则，请在增值税申报项配置中进行配置",
                        "NcpDraftEditMultiPlugin_1", "taxc-tcvat", new Object[0]), org.getString("name")));
                return;
            }
            // The first rule's product becomes the default, then the bill number and data are
            // refreshed without validation messages. isNeedRefresh is true when no saved main
            // record matches.
            DynamicObject ncpRule = ncpxmRuleList.get(0);
            this.getModel().setValue("hyncpmcid", ncpRule.getDynamicObject("hyncp").getLong("id"));
            //赋值单据编号
            getDraftNumber(DateUtils.format(getModel().getDataEntity().getDate("skssqq")
            ), DateUtils.format(getModel().getDataEntity().getDate("skssqz")));
            this.loadData(getModel().getDataEntity().getDate("skssqq"),
                    getModel().getDataEntity().getDate("skssqz"),
                    Boolean.FALSE, isNeedRefresh());//加载底稿数据
        }
        // A product must be chosen first. Clearing the start date restores the old value instead
        // of reloading.
        if (e.getProperty().getName().equals("skssqq")) {
            if (null == this.getModel().getValue("hyncpmcid")) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择耗用农产品", "NcpDraftEditMultiPlugin_0", "taxc-tcvat", new Object[0]));
                return;
            }
            if (this.getModel().getValue("skssqq") == null) {
                this.getModel().setValue("skssqq", changeData[0].getOldValue());
                return;
            }
            //是否需要提示信息，默认需要
            Boolean needMsg = StringUtil.isNotBlank(getPageCache().get("needMsg")) ? Boolean.valueOf(getPageCache().get("needMsg")) : Boolean.TRUE;
            //判断所选期间，获取周期
            final String taxlimit = TaxDeclareHelper.getDeadLine("nssb", org.getString(ID),
                    (Date) changeData[0].getNewValue(), getModel().getDataEntity().getDate("skssqz"));
            // The tax period type is derived from the new start and current end, then both dates
            // are snapped to that period around the new start date before numbering and loading
            // use them.
            beforeLoadData((Date) changeData[0].getNewValue(), taxlimit);
            //赋值单据编号
            getDraftNumber(DateUtils.format((Date) getModel().getValue("skssqq")
            ), DateUtils.format((Date) getModel().getValue("skssqz")));
            this.loadData(getModel().getDataEntity().getDate("skssqq"),
                    getModel().getDataEntity().getDate("skssqz"), needMsg, isNeedRefresh());
        }

        // Mirrors the start-date branch, except the period is snapped around the new end date.
        if (e.getProperty().getName().equals("skssqz")) {
            if (null == this.getModel().getValue("hyncpmcid")) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择耗用农产品", "NcpDraftEditMultiPlugin_0", "taxc-tcvat", new Object[0]));
                return;
            }
            if (this.getModel().getValue("skssqz") == null) {
                this.getModel().setValue("skssqz", changeData[0].getOldValue());
                return;
            }
            //是否需要提示信息，默认需要
            Boolean needMsg = StringUtil.isNotBlank(getPageCache().get("needMsg")) ? Boolean.valueOf(getPageCache().get("needMsg")) : Boolean.TRUE;
            //判断所选期间，获取周期
            final String taxlimit = TaxDeclareHelper.getDeadLine("nssb", org.getString(ID),
                    getModel().getDataEntity().getDate("skssqq"), (Date) changeData[0].getNewValue());
            beforeLoadData((Date) changeData[0].getNewValue(), taxlimit);
            //赋值单据编号
            getDraftNumber(DateUtils.format((Date) getModel().getValue("skssqq")
            ), DateUtils.format((Date) getModel().getValue("skssqz")));
            this.loadData(getModel().getDataEntity().getDate("skssqq"),
                    getModel().getDataEntity().getDate("skssqz"),
                    needMsg, isNeedRefresh());
        }
        //耗用农产品变更，刷新数据
        if (e.getProperty().getName().equals("hyncpmcid")) {
            // A cleared product stops here with an error; the cached product id is left unchanged.
            if (null == changeData[0].getNewValue()) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择耗用农产品", "NcpDraftEditMultiPlugin_0", "taxc-tcvat", new Object[0]));
                return;
            }
            getPageCache().put("hyncpmcid", ((DynamicObject) changeData[0].getNewValue()).getString("id"));
            //赋值单据编号
            getDraftNumber(DateUtils.format(getModel().getDataEntity().getDate("skssqq")
            ), DateUtils.format(getModel().getDataEntity().getDate("skssqz")));
            this.loadData(getModel().getDataEntity().getDate("skssqq"),
                    getModel().getDataEntity().getDate("skssqz"),
                    Boolean.FALSE, isNeedRefresh());
        }
        // needMsg is a one-shot flag, so it is removed once any change has been handled.
        getPageCache().remove("needMsg");
        init();
    }

    /**
     * 按缴纳期限调整税款所属期
     */
    protected void beforeLoadData(Date date, String taxlimit) {
        // Both dates are set in init mode, then the model cache, the client view and the page
        // cache are updated, in that order, so all three hold the same snapped period.
        Map<String, Date> dateMap = PeriodService.provisionPeriod(date, TaxDeclareHelper.getPreTaxLimitType(taxlimit), DateUtils::getPeriodByTaxLimit);
        getModel().beginInit();
        getModel().setValue("skssqq", dateMap.get("startDate"));
        getModel().setValue("skssqz", dateMap.get("endDate"));
        getModel().endInit();
        getModel().updateCache();
        getView().updateView("skssqq");
        getView().updateView("skssqz");
        getPageCache().put("skssqq", DateUtils.format(dateMap.get("startDate")));
        getPageCache().put("skssqz", DateUtils.format(dateMap.get("endDate")));
    }

    @Override
    protected Boolean isValidDates(Date startDate, Date endDate, Boolean needMsg) {
        if (!super.isValidDates(startDate, endDate, needMsg)) {
            return Boolean.FALSE;
        }
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        draftDto.setOrgId(org.getLong(ID));
        draftDto.setStartDate(startDate);
        draftDto.setEndDate(endDate);
        //校验所选日期与纳税申报期限是否相匹配
        if (!TaxDeclareHelper.validByTaxLimit(draftDto)) {
            this.getView().showTipNotification(ResManager.loadKDString("所选择的期间与缴纳期限不符，请重新选择。", "NcpDraftEditMultiPlugin_7", "taxc-tcvat", new Object[0]));
            return Boolean.FALSE;
        }
        return true;
    }

    /**
     * 赋值申报单据编号
     */
    private void getDraftNumber(String sksqq, String sksqz) {
        // setDataChanged(false) keeps the assignment of a bill number alone from marking the form
        // as modified.
        String billno = getBillNumber(sksqq, sksqz);
        this.getModel().setValue("billno", billno);
        this.getModel().setDataChanged(false);
        this.getPageCache().put("billno", billno);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
    }

    private boolean isNeedRefresh() {
        // True when no declare main record matches the current org, period, template, purpose and
        // product. It needs a product in the model, because setDefaultQfilter reads its id
        // directly.
        return !QueryServiceHelper.exists(MultiTableEnum.getMultiTableByModelNumber(getModelNumber()).getDeclareMainTable(), new QFilter[]{this.setDefaultQfilter()});
    }

    private QFilter setDefaultQfilter() {
        Long hyncpmcid = ((DynamicObject) this.getModel().getValue("hyncpmcid")).getLong("id");
        String draftpurpose = (String)getModel().getValue("draftpurpose");
        // Both dates are formatted and parsed back, so the stored and current values are compared
        // at the precision DateUtils.format keeps.
        return new QFilter(ORG, "=", Long.valueOf(getModel().getDataEntity().getString("org.id")))
                .and("skssqq", "=", DateUtils.stringToDate(DateUtils.format(getModel().getDataEntity().getDate("skssqq"))))
                .and("skssqz", "=", DateUtils.stringToDate(DateUtils.format(getModel().getDataEntity().getDate("skssqz"))))
                .and("templatetype", "=", this.getTemplateType())
                .and("draftpurpose", "=", draftpurpose)
                .and("hyncpmcid", "=", hyncpmcid);
    }

    public String getTaxType() {
        return null;
    }

    /**
     * Only datatype "2" selects the import template; "1", any other value and an absent value all
     * give "ncpdg".
     */
    public String getTemplateType() {
        if ("2".equals(this.getView().getFormShowParameter().getCustomParams().get("datatype"))) {
            return "ncpdg_import";
        }
        if ("1".equals(this.getView().getFormShowParameter().getCustomParams().get("datatype"))) {
            return "ncpdg";
        }
        return "ncpdg";
    }

    public void clientCallBackMethod(Map<String, String> dataMap, String sheetid) {

    }

    /**
     * The bill number, product id (null when none is chosen) and draft purpose are sent with each
     * declare request.
     */
    protected Map<String, String> getBizParams() {
        Map<String, String> bizParamsMap = new HashMap<>(1);
        bizParamsMap.put("billno", getModel().getDataEntity().getString("billno"));
        DynamicObject hyncp = (DynamicObject) this.getModel().getValue("hyncpmcid");
        bizParamsMap.put("hyncpmcid", null != hyncp ? hyncp.getString("id") : null);
        bizParamsMap.put("draftpurpose", (String) getModel().getValue("draftpurpose"));
        return bizParamsMap;
    }

    /**
     * Merges the business params into any existing extend params; keys present in both take the
     * values from getBizParams.
     */
    protected DeclareRequestModel setRequestModel(DeclareRequestModel requestModel) {
        Map<String, Object> extendParams = requestModel.getExtendParams();
        if (extendParams == null) {
            extendParams = new HashMap<>(1);
        }
        extendParams.putAll(getBizParams());
        requestModel.setExtendParams(extendParams);
        return requestModel;
    }

    protected Long getCustomOrg(Map<String, Object> customParams) {
        // Ignores the custom params and uses the request context's org, caching it as orgid for
        // later lookups.
        Long orgId = RequestContext.get().getOrgId();
        getPageCache().put("orgid", String.valueOf(orgId));
        return orgId;
    }

    /**
     * Returns true, after showing an error, when the organisation is set to produce this draft by
     * import.
     */
    protected boolean checkNcpOrgConfig(Long orgid) {
        if (SystemParamUtil.getZeroDeclareParameter("tcvat", "ncpjzjtsbbyr", orgid)) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前组织设置为通过引入方式生成农产品核定扣除计算抵扣底稿，如需变更请前往【基础服务云】→【公共设置】→【参数配置】→【系统参数】增值税应用中修改参数设置。", "NcpDraftEditMultiPlugin_8", "taxc-tcvat", new Object[0]));
            return true;
        }
        return false;
    }

    protected Map<String, Object> paraCustomParams(Map<String, Object> customParams) {
        // Takes billno from the opening params, or null when absent, and mirrors it into the model
        // and the cache.
        String billno = customParams.get("billno") == null ? null : customParams.get("billno").toString();
        getModel().setValue("billno", billno);
        getPageCache().put("billno", billno);
        return customParams;
    }

    protected QFilter getDeclareMainQueryParams() {
        // Adds purpose and product conditions to the declare main lookup, so drafts for different
        // products in the same period stay apart. It returns null when no product is chosen.
        if (this.getModel().getValue("hyncpmcid") != null) {
            String draftpurpose = (String) getModel().getValue("draftpurpose");
            QFilter filter = new QFilter("draftpurpose", "=", draftpurpose);
            Long hyncpmcid = ((DynamicObject) this.getModel().getValue("hyncpmcid")).getLong("id");
            filter.and("hyncpmcid", "=", hyncpmcid);
            return filter;
        }
        return null;
    }

    /**
     * With orgid 100, product 7 and purpose nssb, the key is "100_<start>_<end>_7_nssb_ncpdg". In
     * import mode it is "100_<start>_<end>_ncpdg_import". A null value prints as "null".
     */
    protected String getUniKey() {
        logger.info("getUniKey");
        String orgId = this.getPageCache().get("orgid");
        String skssq = DateUtils.format((Date) this.getModel().getValue("skssqq"));
        String skssz = DateUtils.format((Date) this.getModel().getValue("skssqz"));
        // Outside import mode a product must be chosen, since its id is read without a null check.
        if (!"2".equals(this.getView().getFormShowParameter().getCustomParams().get("datatype"))) {
            String hyncpmcid = ((DynamicObject) this.getModel().getValue("hyncpmcid")).getString("id");
            String draftpurpose = (String) getModel().getValue("draftpurpose");
            return String.format("%1$s_%2$s_%3$s_%4$s_%5$s_%6$s", orgId, skssq, skssz, hyncpmcid, draftpurpose, getTemplateType());
        } else {
            return String.format("%1$s_%2$s_%3$s_%4$s", orgId, skssq, skssz, getTemplateType());
        }
    }

    protected boolean viewDialog() {
        return false;
    }

    private String getBillNumber(String skssqq, String skssqz) {
        // Reuses the bill number of an existing main record for the cached org, template and
        // period (narrowed by product and purpose when a product is set). A new number is
        // generated only when none exists, so reopening the same period keeps its number.
        DynamicObject dynamicObject = checkRecordIsexist(MultiTableEnum.getMultiTableByModelNumber(getModelNumber()).getDeclareMainTable(), getPageCache().get("orgid"), getTemplateType(), skssqq, skssqz);
        if (dynamicObject == null) {
            return createNumber();
        } else {
            return dynamicObject.getString("billno");
        }
    }

    private String createNumber() {
        // Draws the next number from the tcvat_ncp_draft_main series.
        return DeclareServiceHelper.generateSBBNo("tcvat_ncp_draft_main");
    }

    private DynamicObject checkRecordIsexist(String maintable, String orgid, String type, String startDate, String endDate) {
        // The cached orgid must be numeric; Long.parseLong throws on a null or non-numeric value.
        return YbnsrService.queryMultiDeclareMain(maintable, Long.parseLong(orgid), type, startDate, endDate, getDeclareMainQueryParams());
    }

    @Override
    protected void beforeLoadFromHyperLinkClick(Map<String, Object> customParams) {
        // When opened from a link that carries a product id, the id is cached and set on the
        // model. Otherwise the product field is made optional and hidden.
        if (Objects.nonNull(customParams.get("hyncpmcid"))) {
            getPageCache().put("hyncpmcid", (String) customParams.get("hyncpmcid"));
            getModel().setValue("hyncpmcid", Long.valueOf(getPageCache().get("hyncpmcid")));
        } else {
            BasedataEdit control = this.getView().getControl("hyncpmcid");
            control.setMustInput(false);
            control.setVisible("hyncpmcid", false);
        }
    }
}
