/*
 * Rebuilds the immediate-refund input-tax summaries and detail ledgers for an organisation. First
 * it captures the old drafts and their edit records, then deletes the old data. For each real
 * month and each applicable rule, it runs a rule-fetch task and totals the details into a summary.
 * Before computing tax, it replays earlier edits onto that summary. Summaries and details are
 * saved through the thread pool, and the edits are then relinked to the new summaries.
 */
package kd.taxc.tcvat.business.service.engine.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.tcvat.business.service.draft.TaxDeclarationService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.service.DraftEditService;
import kd.taxc.tcvat.business.service.engine.impl.service.JzjtJxseEngineService;
import kd.taxc.tcvat.business.service.engine.task.NewRuleSettingTask;
import kd.taxc.tcvat.business.service.engine.task.PartitionSaveTask;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;
import kd.taxc.tcvat.common.util.UUID;

/**
 * 一般纳税人--即征即退进项税额：按月、按即征即退进项税额规则取进项税额，未分开核算(wfhf)的按即征即退销售额占比拆分
 */
public class YbnsrJzjtJxseEngine extends EngineTask<TcvatEngineModel, DynamicObject> {

    /**
     * One instance per engine, used for both the monthly income split and the tax calculation.
     */
    private final JzjtJxseEngineService engineService = new JzjtJxseEngineService();

    @Override
    protected DynamicObject execute() throws Exception {
        // Results are persisted inside calcData, so nothing is handed back to the engine
        // framework.
        calcData(getEngineModel());
        return null;
    }

    public void calcData(TcvatEngineModel model) throws Exception {
        DraftMetaDataDTO draftMetaDataDTO = model.getDraftMetaDataDTO();
        DraftMetaDataInfo jzjtjxse = draftMetaDataDTO.getJzjtjxse();
        // Old drafts and edits must be read before the delete below; reversing the order would
        // lose the manual adjustments to be replayed.
        DynamicObjectCollection oldDraftList = DraftEditService.getDraftList(model, jzjtjxse);
        DynamicObject[] draftEditArr = DraftEditService.getDraftEditList(oldDraftList);
        DraftEngineEnum.YBNSR.deleteJzjtJxse(model);
        Long orgid = Long.parseLong(model.getOrgId());
        // The months actually covered by the period for this draft purpose. Each month gets its
        // own summary per rule.
        List<String> dateList = TaxDeclarationService.getRealQuarter(draftMetaDataDTO.getDraftPurpose(), model.getOrgId(),
                (String) model.getCustom().get("skssqq"), (String) model.getCustom().get("skssqz"));
        // Income is queried once for all months and split per month inside the loop.
        DynamicObjectCollection incomeAccountCollection = QueryServiceHelper.query(draftMetaDataDTO.getIncome().getAccountMetaDataName(),
                "taxperiod,taxamount,jzjt,nrjzjtjs", new QFilter[]{new QFilter("org", "=", orgid), new QFilter("taxperiod", "in", dateList)});
        // True only when the parameter value is Boolean.TRUE; a missing entry for the organisation
        // counts as false.
        boolean jzjttscl = Boolean.TRUE.equals(SystemParamUtil.getAppParameterBatch("tcvat", "jzjttscl", Collections.singletonList(orgid)).get(orgid));
        int splitRateScale = TaxDeclarationService.getJzjtJxseSplitRateScale(orgid);
        List<DynamicObject> rules = RuleUtils.getSharingAndOrgRules(orgid, RuleTypeEnum.JZJTSE, "ybnsr", draftMetaDataDTO.getDraftPurpose()).get(RuleTypeEnum.JZJTSE);
        List<DynamicObject> summaryList = new ArrayList<>();
        List<DynamicObject> detailList = new ArrayList<>();
        for (String date : dateList) {
            // Per-month figures for the sales split: immediate-refund sales, total sales and split
            // rate.
            Map<String, BigDecimal> resultMap = engineService.getIncomePeriodAmount(incomeAccountCollection, jzjttscl, splitRateScale, Collections.singletonList(date));
            for (DynamicObject rule : rules) {
                // A fresh serial number per rule and month links the summary to the detail rows
                // its task creates.
                String serialno = UUID.randomUUID();
                String jzjtlx = rule.getString("jzjtlx");
                // Rules of type wfhf take their fetch settings from entryentity1 and pass type
                // "1"; other rules use entryentity and an empty type.
                boolean wfhf = "wfhf".equals(jzjtlx);
                NewRuleSettingTask task = new NewRuleSettingTask(new ConcurrentHashMap<>(), new ConcurrentHashMap<>(), rule, model,
                        rule.getDynamicObjectCollection(wfhf ? "entryentity1" : "entryentity"), serialno,
                        jzjtjxse.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_JZJT_JXSE_ACCDETAIL), null, wfhf ? "1" : "", null, date);
                // Waits for this task's detail list before building the summary, so the rule tasks
                // complete one after another.
                List<DynamicObject> details = getFutureList(ThreadPoolsService.getInstance().submitReturnFuture(task));
                detailList.addAll(details);
                DynamicObject summary = new DynamicObject(EntityMetadataCache.getDataEntityType(jzjtjxse.getAccountMetaDataName()));
                summary.set("org", orgid);
                summary.set("serialno", serialno);
                summary.set("ruleid", rule.get("id"));
                summary.set("bizname", rule.getString("name"));
                summary.set("jzjtlx", jzjtlx);
                summary.set("taxperiod", date);
                summary.set("deadline", model.getCustom().get("deadLine"));
                // Input tax is the sum of the details' amounts, for example details of 100, 200
                // and 50 give 350.
                summary.set("inputtax", details.stream().map(d -> d.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add));
                // Only wfhf rules carry the sales split, since only they are apportioned by the
                // immediate-refund sales share.
                if (wfhf) {
                    summary.set("jzjtamount", resultMap.get("jzjtSellAmount"));
                    summary.set("amountsum", resultMap.get("totalSellAmount"));
                    summary.set("splitrate", resultMap.get("splitRate"));
                }
                // Order matters here. The edit amounts are read first, then originamount is set
                // from the freshly fetched value, and only then are the edits added. For example,
                // fetched 350 with a +50 edit stores originamount 350 and inputtax 400.
                List<DynamicObject> editList = DraftEditService.matchDraftEditList(oldDraftList, draftEditArr, summary, "ruleid");
                Map<String, BigDecimal> rowEditAmountMap = DraftEditService.getEditAmountBeforeReFetch(editList);
                DraftEditService.updateDraftEditOriginAmount(summary, rowEditAmountMap, editList);
                DraftEditService.addEditAmount(summary, rowEditAmountMap);
                // Runs after the edits are added, so the tax reflects the adjusted input tax.
                engineService.calcJzjtjxTax(summary, summary.getBigDecimal("inputtax"));
                summaryList.add(summary);
            }
        }
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryList));
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(detailList));
        // Moves each old edit record onto the new summary that matches its old draft by rule id
        // and dimensions.
        DraftEditService.updateNewDraftId(summaryList, oldDraftList, draftEditArr, "ruleid");
    }
}
