/*
 * Prepares and calculates a general summary VAT draft for one org and period. It supplies the
 * declare step map, checks the template type of a newly picked org, builds an engine model with
 * the summarised sub-orgs, declare plan and policy confirm, runs the summary engine, rewrites
 * check data and calculates the summary tables. Model building and calculation share the page
 * cache: "planid" and "declaremap" are put while the model is built, and calculate reads
 * "taxPayerType", "draftId" and "draftpurpose" and writes "originaltype". insertCheckData reads
 * the model's entry ids and draft purpose, and needs a numeric plan id.
 */
package kd.taxc.tcvat.business.service.draft.strategy.impl;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.formula.biz.FormulaService;
import kd.taxc.bdtaxr.common.taxdeclare.DeclarePageType;
import kd.taxc.bdtaxr.common.taxdeclare.TaxStepsConstant;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.draft.TcvatDraftService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.strategy.TcvatStrategy;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.util.YbhzEngineUtils;
import kd.taxc.tcvat.business.service.zlb.YbhzTaxCalculateService;
import kd.taxc.tcvat.business.service.zlb.YbhzZlbCalculateService;
import kd.taxc.tcvat.common.dto.draft.DraftDto;

public class Ybhzyz3StrategyImpl extends TcvatStrategy {


    @Override
    public Map<String, DeclarePageType> getDeclareMapAndStatusMap() {
        return TaxStepsConstant.getTcvatYbnsrYBHz();
    }

    @Override
    public Boolean propertyChangedCheck(Object value, IPageCache pageCache, IFormView view) {
        // The org id defaults to the cached one. A non-null value is cast to the picked org object
        // and its "id" replaces the default, so the template check runs against the newly chosen
        // org.
        String orgId = pageCache.get("orgid");
        if (value != null) {
            orgId = ((DynamicObject) value).get("id").toString();
        }
        String startDate = pageCache.get("skssqq");
        String endDate = pageCache.get("skssqz");
        //纳税申报
        Map<String, Object> cache = TaxDeclareHelper.getTemplateType("draft", orgId, startDate, endDate, "nssb");
        String templatetype = (String) cache.get("templatetype");
        // Only the "draft_zzsybnsr_yz_fzjg" template type is flagged: the helper's
        // "taxpayertypemsg" is shown in an OK confirm box and true is returned. Any other type,
        // including a null one, returns false and shows nothing.
        boolean result = "draft_zzsybnsr_yz_fzjg".equals(templatetype);
        if (result) {
            view.showConfirm((String) cache.get("taxpayertypemsg"), MessageBoxOptions.OK, ConfirmTypes.Save, null);
        }
        return result;
    }

    @Override
    public EngineModel buildEngineModel(String orgId, String skssqq, String skssqz, String taxPayerType, IPageCache pageCache, String draftPurpose) {
        TcvatEngineModel engineModel = (TcvatEngineModel) super.buildEngineModel(orgId, skssqq, skssqz, taxPayerType, pageCache, draftPurpose);

        // Defaults to an immutable one-element list of the current org, and Long.parseLong throws
        // NumberFormatException if orgId is not numeric. When the org has summarised sub-orgs the
        // list is replaced below, and the resulting list feeds both "orglist" and the take-over
        // relation lookup at the end.
        List<Long> curOrgList = Collections.singletonList(Long.parseLong(orgId));
        // From here on the model's own page cache is used, so the puts below and the final
        // "planid" read go through the cache the model carries.
        pageCache = engineModel.getPageCache();
        Date startDate = DateUtils.stringToDate(skssqq);
        Date endDate = DateUtils.stringToDate(skssqz);
        // 保存集团申报类型、被汇总orgId
        DynamicObjectCollection collection = OrgUtils.queryOrgGroupDetailForCollectedOrg("zzs", orgId, skssqz);
        // When a declare plan exists for the org and period, its "prelevyrate" goes to the model
        // and its id is cached as "planid". Without a plan nothing is written, and "planid" keeps
        // whatever the cache already held.
        DynamicObject hzplan = OrgUtils.getOrgDeclarePlan(Long.parseLong(orgId), startDate, endDate);
        if (hzplan != null) {
            engineModel.addCustom("prelevyrate", hzplan.getString("prelevyrate"));
            pageCache.put("planid", hzplan.getString("id"));
        }
        // With no summarised sub-orgs, the JSON text "{}" is cached as "declaremap" and no
        // "declaremap" custom value is added to the model.
        if (collection.isEmpty()) {
            pageCache.put("declaremap", JSON.toJSONString(new HashMap<>()));
        } else {
            //查询出计算范围当前汇总下本期所有的子公司列表
            curOrgList = collection.stream().map(o -> o.getLong("orgid")).collect(Collectors.toList());
            // Maps each sub-org id to its level name, and the first row wins on a duplicate id.
            // For example, rows (101,"L1"), (101,"L2") and (102,"L2") give {101=L1, 102=L2}, while
            // curOrgList above keeps both 101 entries.
            Map<String, String> declareMap = collection.stream().collect(Collectors.toMap(o -> o.getString("orgid"), o -> o.getString("levelname"), (k1, k2) -> k1));
            pageCache.put("declaremap", JSON.toJSONString(declareMap));
            engineModel.addCustom("declaremap", declareMap);
        }
        engineModel.addCustom("orglist", curOrgList);
        //一般汇总需包含被汇总公司的申报数据
        DraftMetaDataDTO dto = engineModel.getDraftMetaDataDTO();
        DynamicObject confirm = TcvatDraftService.loadPolicyConfirm(dto.getDraftPurpose(), dto.getTaxPayerType(), dto.getTemplateType(), orgId, skssqq, skssqz);
        if (null == confirm) {
            // Without a policy confirm, planid is taken from the declare plan again, when there is
            // one, overwriting any value put earlier.
            DynamicObject declarePlanObject = OrgUtils.getOrgDeclarePlan(Long.parseLong(orgId), startDate, endDate);
            if (declarePlanObject != null) {
                pageCache.put("planid", declarePlanObject.getString("id"));
            }
        } else {
            DynamicObjectCollection list = confirm.getDynamicObjectCollection("entryentity");
            //先查询出所有被汇总的公司
            Set<Long> hzsbOrgList = list.stream().map(confirmRule -> confirmRule.getLong("suborg.id")).collect(Collectors.toSet());
            //过滤出不被汇总的公司
            for (DynamicObject confirmRule : list) {
                //是否纳入汇总申报，否则这个公司要从hzsbOrgList清除
                boolean nrhzsb = confirmRule.getBoolean("nrhzsb");
                if (!nrhzsb) {
                    hzsbOrgList.remove(confirmRule.getLong("suborg.id"));
                }
            }
            // The set is added only when a policy confirm exists. It holds every confirm sub-org
            // except those with an entry whose nrhzsb is false. For example, entries A(true),
            // B(false) and C(true) give {A, C}, and an org listed twice with one false flag is
            // dropped.
            engineModel.addCustom("hzsbOrgList", hzsbOrgList);
        }
        // Both keys are added on either branch. "planid" is null when neither a declare plan nor
        // an earlier cache value supplied one.
        engineModel.addCustom("policyconfirmentry", dto.getPolicyConfirm().getAccountMetaDataName());
        engineModel.addCustom("planid", pageCache.get("planid"));
        //根据申报汇总公司id、申报起始日期、申报结束日取留抵承受公司信息
        Map<String, List<Long>> orgRelationMap = TaxOrgTakeRelationServiceHelper.getOrgRelationMapByTaxOrgs(curOrgList, DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz));
        // The relation map is looked up for the sub-org list when the org summarises others, and
        // for the current org alone when it does not.
        engineModel.addCustom("OrgRelationMap", orgRelationMap);
        return engineModel;
    }

    @Override
    public TcvatEngineModel engineExecute(TcvatEngineModel engineModel) throws InterruptedException, ExecutionException, TimeoutException {
        // Runs the summary engine under the current request context, creating one if none exists.
        // The same model instance that was passed in is returned.
        YbhzEngineUtils.execute(RequestContext.getOrCreate(), engineModel);
        return engineModel;
    }

    @Override
    public void insertCheckData(TcvatEngineModel engineModel, String orgId, String startdate, String enddate, String planid) {
        // Base check data is written first. The three check entities are then cleared for this
        // org, period and draft purpose, so a rerun replaces the earlier rows instead of adding to
        // them.
        super.insertCheckData(engineModel, orgId, startdate, enddate, planid);
        Map<String, String> invoiceTypeMap = getInvoiceTypeMap();
        String draftPurpose = engineModel.getDraftMetaDataDTO().getDraftPurpose();
        QFilter filter = getDeleteCheckDataFilter(orgId, startdate, enddate, draftPurpose);
        DeleteServiceHelper.delete("tcvat_checkdata_rule", new QFilter[]{filter});
        DeleteServiceHelper.delete("tcvat_checkdata_invoice", new QFilter[]{filter});
        DeleteServiceHelper.delete("tcvat_ybnsr_rule_invoice", new QFilter[]{filter});
        // Long.valueOf(planid) throws NumberFormatException on a null or non-numeric plan id. The
        // matched group-detail rows become an org-id to declaration map, keeping the first value
        // per org, and this map is passed to both save steps below.
        DynamicObjectCollection declarePlanObject = QueryServiceHelper.query("tctb_org_group_detail", "orgid, declaration",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(planid))});
        Map<String, String> declareTypeMap = declarePlanObject.stream().collect(
                Collectors.toMap(k -> k.getString("orgid"), v -> v.getString("declaration"), (k1, k2) -> k1));

        //1、报表勾稽关系
        saveRepInvoiceData(orgId, engineModel, DateUtils.stringToDate(startdate), DateUtils.stringToDate(enddate), invoiceTypeMap, "tcvat_checkdata_rule", declareTypeMap);
        //2、发票勾稽关系
        saveInvoiceNotConfigData(engineModel, orgId, engineModel.getEntryIds(), DateUtils.stringToDate(startdate), DateUtils.stringToDate(enddate), invoiceTypeMap, "tcvat_checkdata_invoice", declareTypeMap);
    }

    @Override
    public void calculate(String orgId, String startdate, String enddate, String templateType, IPageCache pageCache) {
        //生成申报表主表
        Map<String, String> dataMap = new HashMap<>();
        String zlbsbbTemplateType = templateType;
        // The requested template type is cached as "originaltype" before it is swapped for a
        // summary template, so the cache keeps what was asked for while the risk step below gets
        // the summary type.
        pageCache.put("originaltype", templateType);
        // Only these two template types compute anything. For any other type dataMap stays empty
        // and the risk step receives the original template type unchanged.
        if ("draft_zzsybnsr_yz_zjg".equals(templateType)) {
            // Main-table formulas are evaluated under the "draft_zzsybnsr_ybhz" template. The
            // resulting map is then passed in turn to the summary tax calculation, the tax
            // apportion attachment and the self attachment.
            dataMap = FormulaService.query(pageCache, "draft_zzsybnsr_ybhz", orgId, startdate, enddate, true);
            zlbsbbTemplateType = "draft_zzsybnsr_ybhz";
            // 计算汇总增值税主表公式
            YbhzTaxCalculateService.calculate(dataMap, orgId, startdate, enddate,templateType);
            String taxPayerType = pageCache.get("taxPayerType");
            //计算增值税分摊附列资料
            YbhzZlbCalculateService.calculateYZTaxApportionZlb(dataMap, orgId, startdate, enddate, taxPayerType);
            String draftId = pageCache.get("draftId");
            String draftpurpose = pageCache.get("draftpurpose");
            // pagecache里没有draftId时，按组织和期间查询对应的草稿id
            if (draftId == null) {
                // With no cached draft id, the draft is found by purpose, by the template type
                // derived from purpose and taxpayer type, and by org and period; if none is found
                // the id stays null. The id found here feeds only calculateYZEjjgSeftZlb, because
                // the risk step below reads "draftId" from the cache again.
                String draftTemplateType = TcvatDraftService.getDraftTemplateType(draftpurpose, taxPayerType);
                DynamicObject draftData = TcvatDraftService.queryDraftData(draftpurpose, Collections.singletonList(draftTemplateType), Long.parseLong(orgId), DateUtils.stringToDate(startdate), DateUtils.stringToDate(enddate));
                if (draftData != null) {
                    draftId = draftData.getString("id");
                }
            }
            YbhzZlbCalculateService.calculateYZEjjgSeftZlb(dataMap, draftId, draftpurpose, orgId, startdate, enddate, taxPayerType);
        } else if ("draft_zzsybnsr_yz_zjg_sjjt".equals(templateType)) {
            // For the sjjt template, formulas are evaluated under "draft_zzsybnsr_ybhz_sjjt" and
            // no summary tax or attachment calculation runs.
            dataMap = FormulaService.query(pageCache,"draft_zzsybnsr_ybhz_sjjt", orgId, startdate, enddate, true);
            zlbsbbTemplateType = "draft_zzsybnsr_ybhz_sjjt";
        }
        String draftId = pageCache.get("draftId");
        String draftpurpose = pageCache.get("draftpurpose");
        // Risk info is computed from the cache's draft id and purpose, using the summary template
        // type when a branch above chose one. For example, "draft_zzsybnsr_yz_zjg" is passed on as
        // "draft_zzsybnsr_ybhz".
        draftService.calcDraftRiskInfoHasDraft(draftId, draftpurpose, orgId, startdate,enddate, zlbsbbTemplateType, dataMap, pageCache);
    }

    @Override
    public Boolean validDeductionDraft(DraftDto draftDto) {
        // This strategy returns false for every draft passed in.
        return Boolean.FALSE;
    }

}
