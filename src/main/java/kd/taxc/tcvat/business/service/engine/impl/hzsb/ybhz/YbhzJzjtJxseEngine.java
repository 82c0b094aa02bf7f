/*
 * Builds the summary rows, and the detail rows behind them, for the 即征即退进项税额 step of a
 * consolidated VAT draft. It works across every organization the declaration covers. execute takes
 * the engine model and hands it to calcData. calcData reads the previously edited draft rows
 * before deleting the existing data, so that those edits can be reapplied later. It then resolves
 * the organization list, loads the policy confirmation and derives sales amounts and a split rate
 * from income account rows. For each organization and each matching rule it creates one summary
 * row whose inputtax is the sum of the detail rows made by getExecuteCalculateTask, merges the
 * earlier edits and recalculates. Finally it submits both row lists to the thread pool for saving.
 */
package kd.taxc.tcvat.business.service.engine.impl.hzsb.ybhz;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.tcvat.business.service.draft.TaxDeclarationService;
import kd.taxc.tcvat.business.service.draft.TcvatDraftService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.service.DraftEditService;
import kd.taxc.tcvat.business.service.engine.impl.service.JzjtJxseEngineService;
import kd.taxc.tcvat.business.service.engine.task.PartitionSaveTask;
import kd.taxc.tcvat.business.service.engine.task.hzsb.NewHzRuleSettingTask;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;
import kd.taxc.tcvat.common.util.UUID;

/**
 * 一般汇总--即征即退进项税额
 *
 */
public class YbhzJzjtJxseEngine extends EngineTask<TcvatEngineModel, DynamicObject> {
    private static Log logger = LogFactory.getLog(YbhzJzjtJxseEngine.class);
    /**
     * This one service instance serves both purposes here: it derives the income period amounts
     * and it recalculates each summary row after edits are merged.
     */
    private JzjtJxseEngineService engineService = new JzjtJxseEngineService();

    @Override
    protected DynamicObject execute() throws Exception {
        logger.info("开始执行即征即退进项税额引擎");
        TcvatEngineModel model = getEngineModel();
        calcData(model);
        // Nothing is returned, because the results leave this class only through the save tasks
        // submitted in calcData.
        return null;
    }


    public void calcData(TcvatEngineModel model) throws Exception {
        DraftMetaDataDTO draftMetaDataDTO = model.getDraftMetaDataDTO();
        List<DynamicObject> summaryList = new ArrayList<>();
        // Detail rows for every organization and rule collect here through getExecuteCalculateTask
        // and are saved as one batch at the end.
        List<DynamicObject> detailList = new ArrayList<>();
        //查询上次编辑数据
        DynamicObjectCollection oldDraftList = DraftEditService
                .getDraftList(model, draftMetaDataDTO.getJzjtjxse());
        //编辑过的数据
        DynamicObject[] draftEditArr = DraftEditService.getDraftEditList(oldDraftList);
        //删除已有的即征即退进项税额数据
        DraftEngineEnum.YBHZ.deleteJzjtJxse(model);
        // This is the same metadata used to read the old drafts; its account metadata name gives
        // the entity type of each new summary row.
        DraftMetaDataInfo deductionMetaData = draftMetaDataDTO.getJzjtjxse();
        String rulePurpose = draftMetaDataDTO.getDraftPurpose();
        Object taxPayerType = model.getCustom().get("taxPayerType");
        Long orgid = Long.parseLong(model.getOrgId());
        List<Long> orglist = new ArrayList<>();
        // For these three taxpayer types the organizations come from the JSON array in the custom
        // "orglist" value, with duplicates removed; for example "[101,102,101]" becomes [101,102],
        // so no organization gets two sets of rows. Every other type uses only the model's own
        // organization.
        if ("zzsybnsr_ybhz".equals(taxPayerType) || "zzsybnsr_hz_zjg".equals(taxPayerType) || "zzsybnsr_yz_zjg".equals(taxPayerType)) {
            //汇总组织
            String orglistStr = model.getCustom().get("orglist").toString();
            orglist = JSON.parseArray(orglistStr, Long.class).stream().distinct().collect(Collectors.toList());
        } else {
            orglist.add(Long.parseLong(model.getOrgId()));
        }
        // The deletion has already run at this point, so an empty list leaves the period with no
        // rows for this step.
        if (orglist.isEmpty()) {
            return;
        }
        //查询方案主子公司关系
        DynamicObject policyConfirm = TcvatDraftService.loadPolicyConfirm(draftMetaDataDTO.getDraftPurpose(), draftMetaDataDTO.getTaxPayerType(), draftMetaDataDTO.getTemplateType(),
                model.getOrgId(), model.getStartDate(), model.getEndDate());
        // As with an empty organization list, a missing policy confirmation returns after the old
        // data was deleted and saves nothing new.
        if (policyConfirm == null) {
            return;
        }
        DynamicObjectCollection hzPlanCollection = policyConfirm.getDynamicObjectCollection("hzentryentity");
        // Keys are assignorg ids held as strings, and when an id repeats the first levelname wins;
        // this is why the lookup in the loop converts suborg with toString.
        Map<String, String> orgToLeveMap = hzPlanCollection.stream().collect(Collectors.toMap(k -> k.getDynamicObject("assignorg").getString("id"), v -> v.getString("levelname"), (k1, k2) -> k1));
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(model.getOrgId()));
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        Date endDate = DateUtils.stringToDate(model.getEndDate());
        // Income rows must match the model's organization and both period dates exactly, not just
        // overlap the period.
        QFilter dateFilter = new QFilter("startdate", "=", startDate).and(new QFilter("enddate", "=", endDate));
        QFilter taxpayertypeFilter = new QFilter("taxpayertype", "=", model.getCustom().get("taxpayertype"));
        DynamicObjectCollection incomeAccountCollection = QueryServiceHelper
                .query(model.getDraftMetaDataDTO().getIncome().getAccountMetaDataName(), "startdate,taxamount,jzjt,nrjzjtjs,suborg",
                        new QFilter[]{orgFilter.and(dateFilter), taxpayertypeFilter});
        // The "jzjttscl" parameter is fetched for every organization in the list, including any
        // skipped below, and is passed with the income rows to the service.
        Map<Long, Object> jzjttsclBatch = SystemParamUtil.getAppParameterBatch("tcvat", "jzjttscl", orglist);
        int splitRateScale = TaxDeclarationService.getJzjtJxseSplitRateScale(orgid);
        Map<String, BigDecimal> resultMap=engineService.getHzIncomePeriodAmount(incomeAccountCollection, jzjttsclBatch, splitRateScale);
        // These three values are written only onto rows whose jzjtlx is "wfhf".
        BigDecimal jzjtSellAmount = resultMap.get("jzjtSellAmount");
        BigDecimal totalSellAmount = resultMap.get("totalSellAmount");
        BigDecimal splitRate = resultMap.get("splitRate");
        //排除不纳入汇总申报的组织
        Set<Long> skipSuborg=new HashSet<>();
        // Only for zzsybnsr_ybhz are organizations skipped, namely those whose entryentity row has
        // nrhzsb false; for the other types the set stays empty.
        if ("zzsybnsr_ybhz".equals(taxPayerType)){
            DynamicObjectCollection srEntryentity = policyConfirm.getDynamicObjectCollection("entryentity");
            skipSuborg = srEntryentity.stream().filter(a -> !a.getBoolean("nrhzsb")).map(a -> a.getLong("suborg.id")).collect(Collectors.toSet());
        }
        for (Long suborg : orglist) {
            if (skipSuborg.contains(suborg)){
                continue;
            }
            List<DynamicObject> ruleList = RuleUtils.
                    getSharingAndOrgRules(suborg, RuleTypeEnum.JZJTSE, "ybnsr", rulePurpose)
                    .get(RuleTypeEnum.JZJTSE);
            for (DynamicObject rule : ruleList) {
                // One uuid is shared by a summary row, as its serialno, and by the detail rows the
                // task creates for it, which links the two.
                String uuid = UUID.randomUUID();
                DynamicObject summary = new DynamicObject(EntityMetadataCache
                        .getDataEntityType(deductionMetaData.getAccountMetaDataName()));
                String jzjtlx = rule.getString("jzjtlx");
                BigDecimal inputTax = getExecuteCalculateTask(suborg, model, detailList, uuid, rule,jzjtlx);
                // org always holds the declaring organization, while suborg below holds the
                // organization the rule was evaluated for.
                summary.set("org", orgid);
                summary.set("serialno", uuid);
                summary.set("ruleid", rule.get("id"));
                summary.set("bizname", rule.getString("name"));
                summary.set("jzjtlx", jzjtlx);
                summary.set("inputtax", inputTax);
                if ("wfhf".equals(jzjtlx)){
                    summary.set("jzjtamount", jzjtSellAmount);
                    summary.set("amountsum", totalSellAmount);
                    summary.set("splitrate", splitRate);
                }
                summary.set("suborg", suborg);
                String level = orgToLeveMap.get(suborg.toString());
                summary.set("levelname", level);
                // declaretype is "2" only when levelname is "1". Any other level, including an
                // organization missing from the plan (a null level), gives "1".
                summary.set("declaretype", "1".equals(level) ? "2" : "1");
                summary.set("startdate", DateUtils.stringToDate(model.getStartDate()));
                summary.set("enddate", DateUtils.stringToDate(model.getEndDate()));
                summary.set("taxpayertype", taxPayerType);
                //合并上次编辑数据
                List<DynamicObject> editList = DraftEditService.matchDraftEditList(oldDraftList, draftEditArr, summary, "ruleid");
                Map<String, BigDecimal> rowEditAmountMap = DraftEditService.getEditAmountBeforeReFetch(editList);
                DraftEditService.updateDraftEditOriginAmount(summary, rowEditAmountMap, editList);
                //获取当前行在编辑界面修改的金额
                DraftEditService.addEditAmount(summary, rowEditAmountMap);
                // inputtax is read again because adding the edit amounts may have changed it; the
                // recalculation must use the merged value.
                inputTax = summary.getBigDecimal("inputtax");
                // 按合并编辑后的进项税额重新计算
                engineService.calcJzjtjxTax(summary, inputTax);
                summaryList.add(summary);
            }
        }
        // Both saves are submitted without waiting for them to finish, and updateNewDraftId runs
        // right after the submission.
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryList));
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(detailList));
        //匹配编辑数据并更新上次编辑主键id
        DraftEditService.updateNewDraftId(summaryList, oldDraftList, draftEditArr, "ruleid");
    }

    /**
     * Returns the input tax for one rule and organization by running a rule-setting task, waiting
     * for its detail rows, adding them to detailList and summing their amounts.
     */
    private BigDecimal getExecuteCalculateTask(Long suborgid, TcvatEngineModel model,List<DynamicObject> detailList, String uuid, DynamicObject rule, String jzjtlx) throws Exception {
        String entryentity="entryentity";
        String suffix="";
        // Rules of type "wfhf" read their settings from entryentity1 and pass the suffix "1" to
        // the task; all other types use entryentity with no suffix.
        if ("wfhf".equals(jzjtlx)){
            entryentity="entryentity1";
            suffix="1";
        }
        // The detail rows use the entity name stored under DraftConstant.YBHZ_JZJT_JXSE_ACCDETAIL
        // in the detail metadata map.
        String meta = model.getDraftMetaDataDTO().getJzjtjxse().getDetailMetaDataNameMap().get(DraftConstant.YBHZ_JZJT_JXSE_ACCDETAIL);
        NewHzRuleSettingTask settingTask = new NewHzRuleSettingTask(new ConcurrentHashMap(1),suborgid, new ConcurrentHashMap(1), rule, model, rule.getDynamicObjectCollection(entryentity), uuid, meta,null,suffix,null);
        List<Future<Object>> futureList = ThreadPoolsService.getInstance().submitReturnFuture(settingTask);
        // getFutureList waits on the submitted future, so each rule is computed in turn even
        // though the task runs on the pool.
        List<DynamicObject> draftDetailList = getFutureList(futureList);
        detailList.addAll(draftDetailList);
        // An empty detail list gives BigDecimal.ZERO; for example, detail amounts of 10.00 and
        // 5.50 give an input tax of 15.50.
        return draftDetailList.stream().map(s -> s.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
    }


}
