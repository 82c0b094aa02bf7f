/*
 * Drives a tabbed overview form with two paths: afterCreateNewData sets up the tabs, and
 * clientCallBack fills the summary fields. afterCreateNewData picks which tabs are visible from
 * the taxPayerType, prelevyrate and draftpurpose custom params. It then either recalculates
 * through a draft strategy or saves risk items, opens the current tab's child page, and fills the
 * risk control. clientCallBack reads a formula result from a page cache, querying and caching it
 * when empty, and writes totals, a rate and head and branch amounts into the model. getCache
 * decides whether that cache belongs to the root page or to this page, so calculation and callback
 * share state only through it.
 */
package kd.taxc.tcvat.formplugin.zlb;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.service.DeclareService;
import kd.taxc.bdtaxr.common.draft.DraftService;
import kd.taxc.bdtaxr.common.formula.biz.FormulaService;
import kd.taxc.bdtaxr.common.formula.cache.CacheUtils;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.formplugin.pluginService.taxdeclare.TaxDeclarePluginService;
import kd.taxc.tcvat.business.service.draft.TcvatDraftService;
import kd.taxc.tcvat.business.service.draft.strategy.TcvatStrategy;
import kd.taxc.tcvat.business.service.zlb.ZlbService;
import kd.taxc.tcvat.common.dto.draft.DraftDto;

/**
 * Form plugin that also listens to tab selection; registerListener must add it as a listener
 * before tabSelected can lazily open child pages into the tab containers.
 */
public class TcvatZlbYbnsrYbhzPlugin extends AbstractFormPlugin implements TabSelectListener {

    private static final Log LOGGER = LogFactory.getLog(TcvatZlbYbnsrYbhzPlugin.class);


    /**
     * Key of the tab container whose tab keys are looked up in tabToPageMap and used as container
     * targets.
     */
    private static final String TABAP = "tabap";
    private static final String TCVAT_ZLB_YZ_APPORTION = "tcvat_zlb_yz_apportion";
    private static final String TCVAT_ZLB_APPORTBILL = "tcvat_zlb_apportbill";

    /**
     * Maps each tab key to the form id shown inside that tab; a key not in the map yields a null
     * form id in showFormInnerTabPage.
     */
    public static final Map<String, String> tabToPageMap = new HashMap<String, String>() {{
        put("taxcalculatetable", "tcvat_ybhz_tax_claculate");
        put("taxassigntable", "tcvat_ybhz_tax_assign");
        put("taxapportiontable", "tcvat_ybhz_tax_apportion");
        put("taxapportiontable3", "tcvat_ybhz_yz_apportion");
    }};
    /**
     * Key of the custom control that receives the risk map built in showRiskControl.
     */
    public static String CUSTOM_CONTROL = "customcontrolap";

    /**
     * Filled only when refreshData recalculates, and used only to choose the TcvatStrategy; it
     * keeps its values between refreshes on the same plugin instance.
     */
    private DraftDto draftDto = new DraftDto();

    /**
     * Saves and reads the risk items that refreshData stores and showRiskControl displays.
     */
    private DraftService draftService = new DraftService();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addTabSelectListener(this, TABAP);
    }

    /**
     * Registers the listener on each named control that exists; names with no control are skipped
     * instead of failing.
     */
    public void addTabSelectListener(TabSelectListener form, String... tabName) {
        Tab tab = null;
        for (int i = 0; i < tabName.length; i++) {
            tab = this.getControl(tabName[i]);
            if (tab != null) {
                tab.addTabSelectListener(form);
            }
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        try {
            String args = e.getEventArgs();
            String eventName = e.getEventName();
            Map<String, Object> argsMap = (Map<String, Object>) SerializationUtils.fromJsonString(args, Map.class);
            if ("jumptotctrcrisk".equals(eventName)) {
                String tctrcResultId = (String) argsMap.get("data");
                jumpToTctrcRisk(tctrcResultId);
            }
        }catch(Exception ex) {
            LOGGER.error(ex);
        }
    }

    /**
     * When the helper returns no parameter, nothing is opened.
     */
    private void jumpToTctrcRisk(String tctrcResultId) {
        FormShowParameter param = TaxDeclarePluginService.jumpToTctrcRiskParam(tctrcResultId);
        if(param == null){
            return;
        }
        this.getView().showForm(param);
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        this.showFormInnerTabPage(evt.getTabKey());
    }

    /**
     * Shows the child page for a tab, either by resending the cached page or by building a new
     * in-container form whose page id is cached under "loadtb-" plus the tab key.
     */
    private void showFormInnerTabPage(String tbName) {
        String cacheKey = "loadtb-" + tbName;
        String cachedPageId = this.getPageCache().get(cacheKey);
        String zlbChanged = this.getPageCache().get("zlbChanged");
        // Reuse the page already shown in this tab unless "zlbChanged" is set. The removal below
        // clears that flag after the first rebuild, so only the next tab opened is rebuilt;
        // other tabs with a cached page id are re-shown as they were.
        if (cachedPageId != null && zlbChanged == null) {
            this.getView().sendFormAction(this.getView().getView(cachedPageId));
        } else {
            FormShowParameter parameter = new FormShowParameter();
            // The page id is taken from the parameter before showForm, so the id cached below is
            // the one a later getView(cachedPageId) resolves.
            String pageId = parameter.getPageId();
            // The tab key is used both to choose the form id and as the container target key, so
            // every tab key must appear in tabToPageMap.
            parameter.setFormId(tabToPageMap.get(tbName));
            parameter.getOpenStyle().setShowType(ShowType.InContainer);
            parameter.getOpenStyle().setTargetKey(tbName);
            FormShowParameter upStepParameter = this.getView().getFormShowParameter();
            parameter.setCustomParam("orgid", upStepParameter.getCustomParam("orgid"));
            parameter.setCustomParam("readonly", upStepParameter.getCustomParam("readonly"));
            parameter.setCustomParam("status", upStepParameter.getCustomParam("status"));
            parameter.setCustomParam("deadLine", upStepParameter.getCustomParam("deadLine"));
            String skssqq = (String) upStepParameter.getCustomParam("skssqq");
            parameter.setCustomParam("skssqq", skssqq);
            String skssqz = (String) upStepParameter.getCustomParam("skssqz");
            parameter.setCustomParam("skssqz", skssqz);
            // Read as "taxPayerType" from this form but passed to the child as lowercase
            // "taxpayertype".
            parameter.setCustomParam("taxpayertype", upStepParameter.getCustomParam("taxPayerType"));
            parameter.setCustomParam("declaremap", upStepParameter.getCustomParam("declaremap"));
            parameter.setCustomParam("prelevyrate", upStepParameter.getCustomParam("prelevyrate"));
            parameter.setCustomParam("draftpurpose", upStepParameter.getCustomParam("draftpurpose"));
            this.getView().showForm(parameter);
            // The cache write and flag removal happen only after showForm, so a rebuild that
            // throws leaves the flag set for the next attempt.
            this.getPageCache().put(cacheKey, pageId);
            this.getPageCache().remove("zlbChanged");
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Tab visibility depends first on taxPayerType and, for "zzsybnsr_yz_zjg", on prelevyrate.
        // For example "zzsybnsr_yz_zjg" with prelevyrate "3" shows only taxapportiontable3 of the
        // three allocation tabs. Any other taxpayer type except "zzsybnsr_hz_zjg" shows only
        // taxassigntable.
        Tab tab = this.getControl(TABAP);
        Object taxPayerType = getView().getFormShowParameter().getCustomParam("taxPayerType");
        if ("zzsybnsr_yz_zjg".equals(taxPayerType)) {
            Object prelevyrate = getView().getFormShowParameter().getCustomParam("prelevyrate");
            // prelevyrate is compared as the string "3", so a numeric param or any other value
            // falls to the else branch.
            if ("3".equals(prelevyrate)) {
                getView().setVisible(Boolean.FALSE, new String[]{"taxassigntable", "taxapportiontable"});
                getView().setVisible(Boolean.TRUE, new String[]{"taxapportiontable3"});
            } else {
                getView().setVisible(Boolean.FALSE, new String[]{"taxassigntable", "taxapportiontable3"});
                getView().setVisible(Boolean.TRUE, new String[]{"taxapportiontable"});
            }

        } else if ("zzsybnsr_hz_zjg".equals(taxPayerType)) {
            // For this type every allocation tab is hidden, along with the flexpanelap51 panel.
            getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap51", "taxassigntable", "taxapportiontable", "taxapportiontable3"});
        } else {
            getView().setVisible(Boolean.FALSE, new String[]{"taxapportiontable", "taxapportiontable3"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"taxassigntable"});
        }

        // refresh is only honoured when it is exactly the string "true"; see refreshData.
        String refresh = (String) getView().getFormShowParameter().getCustomParam("refresh");
        String draftPurpose = (String) getView().getFormShowParameter().getCustomParam("draftpurpose");
        refreshData(getView().getFormShowParameter().getCustomParams(), refresh, draftPurpose);
        if("sjjt".equals(draftPurpose)){
            // Applied after the type-based block, so a "sjjt" draft hides all three allocation
            // tabs whatever the taxpayer type set.
            this.getView().setVisible(Boolean.FALSE, new String[]{"taxassigntable", "taxapportiontable", "taxapportiontable3"});
        }

        // Runs after refreshData, so the current tab's child page is opened only once any
        // recalculation or risk save has finished. Then the risk control is filled from the items
        // just saved.
        showFormInnerTabPage((String) tab.getCurrentTab());
        // 展示风险
        showRiskControl(getView().getFormShowParameter().getCustomParams());
    }


    /**
     * Either recalculates through a strategy chosen from draftDto, or, without refresh, stores
     * tctrc risk results against the draft.
     */
    private void refreshData(Map<String, Object> customParams, String refresh, String draftPurpose) {
        String orgId = (String) customParams.get("orgid");
        String startdate = (String) customParams.get("skssqq");
        String enddate = (String) customParams.get("skssqz");
        String templateType = (String) customParams.get("templatetype");
        if (StringUtil.isNotBlank(refresh) && refresh.equals("true")) {
            String taxPayerType = (String) customParams.get("taxPayerType");
            String prelevyrate = (String) customParams.get("prelevyrate");
            // A blank orgid becomes 0; a non-blank orgid must parse as a long.
            draftDto.setOrgId(StringUtils.isBlank(orgId) ? 0L : Long.parseLong(orgId));
            draftDto.setStartDate(DateUtils.stringToDate2(startdate));
            draftDto.setEndDate(DateUtils.stringToDate2(enddate));
            draftDto.setTaxPayerType(taxPayerType);
            draftDto.setPrelevyrate(prelevyrate);
            TcvatStrategy strategy = TcvatDraftService.getStrategy(draftDto);
            // Only the calculate call is inside the try; its failure is logged and shown as an
            // error notification, and the method then returns normally. The strategy writes into
            // the cache chosen by getCache, which clientCallBack later reads.
            try {
                strategy.calculate(orgId, startdate, enddate, templateType, getCache());
            } catch (Exception e) {
                LOGGER.error("TcvatZlbYbnsrYbhzPlugin -> 刷新总览表出错", e);
                getView().showErrorNotification(ResManager.loadKDString("刷新总览表出错", "TcvatZlbYbnsrYbhzPlugin_0", "taxc-tcvat", new Object[0]));
            }
        } else {
            // 查询风险信息
            String zlbsbbTemplateType = null;
            // Only "nssb" and "sjjt" map to a template type; any other purpose, including null,
            // stores no risk items.
            if("nssb".equals(draftPurpose)){
                zlbsbbTemplateType = "draft_zzsybnsr_ybhz";
            }else if("sjjt".equals(draftPurpose)){
                zlbsbbTemplateType = "draft_zzsybnsr_ybhz_sjjt";
            }
            if(zlbsbbTemplateType != null){
                List<Map<String, String>> tctrcResult = new DeclareService().queryTctrcResult(orgId, zlbsbbTemplateType, startdate, enddate);
                // Risk items are saved with sbbid "0" and the draftId from the custom params.
                String sbbid = "0";
                String draftId = (String) customParams.get("draftId");
                draftService.saveRiskItem(DraftService.getDraftTable(draftPurpose), draftId, sbbid, null, tctrcResult, 1);
            }
        }
    }

    /**
     * Builds the data map for the custom control; the keys present depend on orgid and on whether
     * risk info exists for the draft.
     */
    public void showRiskControl(Map<String, Object> customParams) {
        String draftPurpose = (String) customParams.get("draftpurpose");
        String orgId = (String) customParams.get("orgid");
        Map<String, Object> map = new HashMap<>(16);
        // A null orgid or the literal string "null" sends only an empty riskwarning list. No
        // tctrcwarning or haslicense key is sent, and no risk info is queried.
        if(orgId == null || "null".equals(orgId)){
            map.put("riskwarning", new ArrayList<>());
        }else{
            String draftId = (String) customParams.get("draftId");
            Map<String, List<Map<String, String>>> riskInfo = draftService.queryRiskInfo(draftId, DraftService.getDraftTable(draftPurpose));
            // When queryRiskInfo returns null, neither list nor haslicense is added; missing lists
            // inside a non-null result default to empty lists.
            if(riskInfo != null){
                List<Map<String, String>> checkFormulaList = riskInfo.getOrDefault("riskwarning", new ArrayList<>());
                List<Map<String, String>> tctrcwarningList = riskInfo.getOrDefault("tctrcwarning", new ArrayList<>());
                map.put("riskwarning", checkFormulaList);
                map.put("tctrcwarning", tctrcwarningList);
                // 设置是否有金税风险的权限 0 无权限 1有权限
                boolean isnothaslicense = LicenseCheckServiceHelper.check(orgId, null, "tctrc");
                // A true result from check is written as "0" and false as "1".
                map.put("haslicense", isnothaslicense ? "0" : "1");
            }
        }
        // The current time makes every map sent to the control differ from the one sent before,
        // even when the risk lists are unchanged.
        map.put("timeMillis", System.currentTimeMillis());
        map.put("onlyRiskWarning", "1");
        CustomControl control = getControl(CUSTOM_CONTROL);
        control.setData(map);
    }

    /**
     * Returns the page cache of the root page when a rootPageId is passed, otherwise this page's
     * own cache. Strategy calculation and clientCallBack both go through here, so they share one
     * cache.
     */
    private IPageCache getCache() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String parentpageId = (String) customParams.get("rootPageId");
        if (StringUtils.isNotEmpty(parentpageId)) {
            IFormView parentView = this.getView().getView(parentpageId);
            return parentView.getService(IPageCache.class);
        }
        return this.getPageCache();
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        // Fills the summary model from the cached formula result, computing and caching it first
        // when none is stored.
        IPageCache pageCache = getCache();
        // 获取取数结果
        Map<String, String> dataResult = CacheUtils.getInstance().getDataResult(pageCache);
        // Only an empty or absent result triggers the query; once stored, later callbacks reuse it
        // without querying again.
        if (dataResult == null || dataResult.isEmpty()) {
            FormShowParameter upStepParameter = this.getView().getFormShowParameter();
            Object draftpurpose = getView().getFormShowParameter().getCustomParams().get("draftpurpose");
            // The "sjjt" purpose selects the "_sjjt" template and every other purpose selects the
            // default one, matching the template names used in refreshData.
            String templateType = "draft_zzsybnsr_ybhz";
            if("sjjt".equals(draftpurpose)){
                templateType = "draft_zzsybnsr_ybhz_sjjt";
            }
            // 增值税申报表模板类型
            String originaltype = (String) this.getView().getFormShowParameter().getCustomParams().get("templatetype");
            // Stored in the same cache that FormulaService.query receives next, before the query
            // runs.
            pageCache.put("originaltype", originaltype);
            dataResult = FormulaService.query(pageCache, templateType, (String) upStepParameter.getCustomParam("orgid"), (String) upStepParameter.getCustomParam("skssqq"), (String) upStepParameter.getCustomParam("skssqz"), false);
            // 将结果放到缓存里
            CacheUtils.getInstance().setDataAndOrginalResult(pageCache, dataResult);
        }
        // 5 一般项目及即征即退项目栏次合计
        BigDecimal xsehj = ZlbService.calcTotalAmount(dataResult, "tcvat_zlb_zzsybnsr_ybhz#5#ybxm", "tcvat_zlb_zzsybnsr_ybhz#5#jzjtxm");
        // xsehj is kept in a local because it is the divisor of the rate below.
        this.getModel().setValue("xsehj", xsehj);
        // 8 一般项目及即征即退项目栏次合计
        this.getModel().setValue("xxsehj", ZlbService.calcTotalAmount(dataResult, "tcvat_zlb_zzsybnsr_ybhz#8#ybxm", "tcvat_zlb_zzsybnsr_ybhz#8#jzjtxm"));
        // 9 一般项目及即征即退项目栏次合计
        this.getModel().setValue("jxsehj", ZlbService.calcTotalAmount(dataResult, "tcvat_zlb_zzsybnsr_ybhz#9#ybxm", "tcvat_zlb_zzsybnsr_ybhz#9#jzjtxm"));
        // 10 一般项目及即征即退项目栏次合计
        this.getModel().setValue("jxsezc", ZlbService.calcTotalAmount(dataResult, "tcvat_zlb_zzsybnsr_ybhz#10#ybxm", "tcvat_zlb_zzsybnsr_ybhz#10#jzjtxm"));
        // 19 一般项目及即征即退项目栏次合计
        this.getModel().setValue("jjdjse", ZlbService.calcTotalAmount(dataResult, "tcvat_zlb_zzsybnsr_ybhz#19#ybxm", "tcvat_zlb_zzsybnsr_ybhz#19#jzjtxm"));
        // 24 一般项目及即征即退项目栏次合计
        this.getModel().setValue("jzse", ZlbService.calcTotalAmount(dataResult, "tcvat_zlb_zzsybnsr_ybhz#24#ybxm", "tcvat_zlb_zzsybnsr_ybhz#24#jzjtxm"));
        // 29 一般项目及即征即退项目栏次合计
        BigDecimal ynse = ZlbService.calcTotalAmount(dataResult, "tcvat_zlb_zzsybnsr_ybhz#29#ybxm", "tcvat_zlb_zzsybnsr_ybhz#29#jzjtxm");
        this.getModel().setValue("ynse", ynse);
        // 税负率=应纳税额合计/销售额合计
        if (xsehj.compareTo(BigDecimal.ZERO) != 0) {
            BigDecimal sfl = BigDecimalUtil.divideObject(ynse.multiply(new BigDecimal(100)), xsehj, 2);
            this.getModel().setValue("sfl", sfl.toPlainString() + "%");
        } else {
            this.getModel().setValue("sfl", "0.00%");
        }
        // 设置主机构和分支机构的金额
        // 总分机构，按规定预征方式缴纳增值税
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // orgid must be a numeric string here; unlike refreshData, there is no fallback for a
        // blank value.
        long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        // prelevyrate is read from the shared page cache here, while afterCreateNewData reads it
        // from the form params.
        if ("3".equals(pageCache.get("prelevyrate"))) {
            QFilter filter = new QFilter("org", "=", orgid).and(new QFilter("startdate", "=", skssqq)).and(new QFilter("enddate", "=", skssqz));
            // Rows are sorted by declaretype descending, but the two totals below do not depend on
            // row order.
            DynamicObjectCollection list = QueryServiceHelper.query(TCVAT_ZLB_YZ_APPORTION, "suborg,levelname,declaretype,normaltaxsale,normaltaxamount,simpletaxamount,totaltaxamount", new QFilter[]{filter}, "declaretype desc");
            if (null != list) {
                BigDecimal zjgTax = BigDecimal.ZERO;
                BigDecimal fzTax = BigDecimal.ZERO;
                for (DynamicObject obj : list) {
                    // Rows with declaretype "2" add to the head total and every other row adds to
                    // the branch total.
                    if ("2".equals(obj.getString("declaretype"))) {
                        // 总机构
                        zjgTax = zjgTax.add(obj.getBigDecimal("totaltaxamount").setScale(2, BigDecimal.ROUND_HALF_UP));
                        continue;
                    }
                    // 分支机构
                    fzTax = fzTax.add(obj.getBigDecimal("totaltaxamount").setScale(2, BigDecimal.ROUND_HALF_UP));
                }
                this.getModel().setValue("zjg", zjgTax);
                this.getModel().setValue("fzjg", fzTax);
            }
            // 总分机构，总机构汇总纳税
        } else if ("1".equals(pageCache.get("prelevyrate")) || "2".equals(pageCache.get("prelevyrate"))) {
            QFilter filter = new QFilter("org", "=", orgid).and(new QFilter("startdate", "=", skssqq)).and(new QFilter("enddate", "=", skssqz));
            // Gives the same figure as ynse above, recomputed from the same result keys.
            BigDecimal ynsehj = ZlbService.calcTotalAmount(dataResult, "tcvat_zlb_zzsybnsr_ybhz#29#ybxm", "tcvat_zlb_zzsybnsr_ybhz#29#jzjtxm");
            DynamicObject yzseObj = QueryServiceHelper.queryOne(TCVAT_ZLB_APPORTBILL, "sum(ynse) as yzse", new QFilter[]{filter});
            BigDecimal fjg = BigDecimal.ZERO;
            // With no row returned, the branch amount stays zero and the head amount equals the
            // whole total.
            if (yzseObj != null) {
                fjg = yzseObj.getBigDecimal("yzse");
            }
            // The head amount is the remainder after the branch amounts. For example a total of
            // 1000 with branch rows summing to 300 gives 700 for the head and 300 for branches.
            BigDecimal zjg = ynsehj.subtract(fjg);
            this.getModel().setValue("zjg", zjg);
            this.getModel().setValue("fzjg", fjg);

        } else {
            QFilter orgFilter = new QFilter("org", "=", orgid);
            QFilter periodFilter = new QFilter("startdate", "=", skssqq).and(new QFilter("enddate", "=", skssqz));
            DynamicObject[] assignCollection = BusinessDataServiceHelper.load("tcvat_ybhz_zlb_jgfpb", "id,org,xssr,fpbl,fpse,jzjtxssr,jzjtfpbl,jzjtfpse,ysfwxssr,ysfwfpbl,ysfwfpse,ysfwjzjtxssr,ysfwjzjtfpbl,ysfwjzjtfpse,pbsehj,suborgname,startdate,enddate,suborg,declaration,seqx", new QFilter[]{orgFilter, periodFilter});
            // Single-element arrays let the lambda below replace the running totals, since locals
            // captured by a lambda must be effectively final.
            BigDecimal[] zjg = {BigDecimal.ZERO};
            BigDecimal[] fzjg = {BigDecimal.ZERO};
            Arrays.stream(assignCollection).forEach(a -> {
                // For each record, the four allocated tax fields fpse, jzjtfpse, ysfwfpse and
                // ysfwjzjtfpse are added together. The sum goes to the head total when declaration
                // is "2" and to the branch total otherwise.
                if ("2".equals(a.getString("declaration"))) {
                    zjg[0] = zjg[0].add(a.getBigDecimal("fpse").add(a.getBigDecimal("jzjtfpse")).add(a.getBigDecimal("ysfwfpse")).add(a.getBigDecimal("ysfwjzjtfpse")));
                } else {
                    fzjg[0] = fzjg[0].add(a.getBigDecimal("fpse").add(a.getBigDecimal("jzjtfpse")).add(a.getBigDecimal("ysfwfpse")).add(a.getBigDecimal("ysfwjzjtfpse")));
                }
            });
            this.getModel().setValue("zjg", zjg[0]);
            this.getModel().setValue("fzjg", fzjg[0]);
        }

        String draftpurpose = (String) getView().getFormShowParameter().getCustomParam("draftpurpose");
        // The readonly param must be the string "true" to skip this. Only editable "sjjt" drafts
        // write the summed value back through updateJtynse.
        if(!"true".equals(getView().getFormShowParameter().getCustomParam("readonly")) && "sjjt".equals(draftpurpose)){
            String templatetype = (String) getView().getFormShowParameter().getCustomParam("templatetype");
            BigDecimal jtynsesum = ZlbService.calcHzSjjtYnseSum(dataResult);
            String orgidStr = (String) getView().getFormShowParameter().getCustomParam("orgid");
            String skssqqStr = (String) getView().getFormShowParameter().getCustomParam("skssqq");
            String skssqzStr = (String) getView().getFormShowParameter().getCustomParam("skssqz");
            ZlbService.updateJtynse(draftpurpose, templatetype, jtynsesum, orgidStr, skssqqStr, skssqzStr);
        }
        // 显示云风控信息
        showRiskControl(getView().getFormShowParameter().getCustomParams());
    }

}
