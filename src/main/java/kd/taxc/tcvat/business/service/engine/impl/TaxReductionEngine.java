/*
 * Builds the tax-reduction ledger draft for one org. For each period in the real declaration range
 * and each REDUCE rule whose taxpayer type matches, it runs a RuleSettingTask on the thread pool.
 * It fills a summary header through ReductionUtils.setCommon plus the period, and layers existing
 * unaudited draft edits on top. The summaries are then grouped by ReductionUtils.groupSummaryData
 * and the old tax-reduce draft is deleted. Details, summaries and grouped data are submitted for
 * saving and draft edits are re-linked by ruleid; with no rules it only deletes the old draft.
 */
package kd.taxc.tcvat.business.service.engine.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.draft.TaxDeclarationService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.service.DraftEditService;
import kd.taxc.tcvat.business.service.engine.impl.utils.ReductionUtils;
import kd.taxc.tcvat.business.service.engine.task.PartitionSaveTask;
import kd.taxc.tcvat.business.service.engine.task.RuleSettingTask;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;
import kd.taxc.tcvat.common.util.UUID;

public class TaxReductionEngine  extends EngineTask<TcvatEngineModel, DynamicObject> {
    private static Log logger = LogFactory.getLog(TaxReductionEngine.class);

    @Override
    protected DynamicObject execute() throws Exception {
        logger.info("开始执行减免税台账引擎");
        long start = System.currentTimeMillis();
        TcvatEngineModel model = this.getEngineModel();
        DraftMetaDataInfo taxReductionMetaData = model.getDraftMetaDataDTO().getTaxReduction();
        String rulePurpose = (String) model.getCustom().get("rulePurpose");
        String taxpayertype = (String) model.getCustom().get("taxPayerType");
        // Strips the "zzs" prefix so the value matches the rules' taxpayertype field compared
        // below.
        taxpayertype = taxpayertype.replace("zzs","");
        // Unlike the roll-out engine, rules are fetched with the rulePurpose custom value rather
        // than the draft purpose.
        Map<RuleTypeEnum, List<DynamicObject>> ruleTypeEnumListMap = RuleUtils.getSharingAndOrgRules(Long.parseLong(model.getOrgId()), RuleTypeEnum.REDUCE,taxpayertype,rulePurpose);
        List<DynamicObject> rules = ruleTypeEnumListMap.get(RuleTypeEnum.REDUCE);
        if (rules != null && rules.size() > 0) {
            List<DynamicObject> summaryList = new ArrayList<>(rules.size());
            List<DynamicObject> summaryAccountingList = new ArrayList<>();
            // 获取按实际季报番组合
            List<String> dateList = TaxDeclarationService.getRealQuarter(model.getDraftMetaDataDTO().getDraftPurpose(), model.getOrgId(), (String) model.getCustom().get("skssqq"), (String) model.getCustom().get("skssqz"));
            // 获取未审核草稿
            DynamicObjectCollection oldDraftList = DraftEditService.getDraftList(model, model.getDraftMetaDataDTO().getTaxReduction());
            // 获取未审核的草稿编辑列表
            DynamicObject[] draftEditArr = DraftEditService.getDraftEditList(oldDraftList);
            // 服务过程，循环每个税款所属月份
            for (String date : dateList) {
                // 遍历rules，套用规则生成记录
                for (DynamicObject rule : rules) {
                    // Rules for another taxpayer type are skipped, comparing the rule's field with
                    // the stripped value; a rule with a null taxpayertype fails here.
                    if(!rule.getString("taxpayertype").equals(taxpayertype)){
                        continue;
                    }
                    // 流水号
                    String serialno = UUID.randomUUID();
                    // 减免税-draft-摘要
                    MainEntityType entityType = EntityMetadataCache.getDataEntityType(taxReductionMetaData.getAccountMetaDataName());
                    DynamicObject summary = new DynamicObject(entityType);
                    RuleSettingTask ruleSettingTask = new RuleSettingTask(rule, model, rule.getDynamicObjectCollection("entryentity"), serialno, taxReductionMetaData.getDetailMetaDataNameMap().get("tcvat_taxreduce_detail"),null,date);
                    // One serial number and one summary are produced per period-rule pair, and the
                    // records are read back through getFutureList.
                    List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(ruleSettingTask);
                    // 获取减免税台账记录
                    List<DynamicObject> accountingList = getFutureList(futures);
                    summaryAccountingList.addAll(accountingList);
                    // 抬头信息
                    ReductionUtils.setCommon(model, accountingList,rule, serialno, summary);
                    // The period is set after ReductionUtils.setCommon and before edit matching,
                    // which receives this summary.
                    summary.set("taxperiod", date);
                    // Here the last-day-of-month date depends on the draft purpose being "sjjt",
                    // not on rulePurpose as in the roll-out engine.
                    if("sjjt".equals(model.getDraftMetaDataDTO().getDraftPurpose())){
                        summary.set("taxperioddate", DateUtils.getLastDateOfMonth(DateUtils.stringToDate2(date, "yyyy-MM")));
                    }
                    // 取到对应规则的草稿编辑（匹配策略）
                    List<DynamicObject> editList = DraftEditService.matchDraftEditList(oldDraftList, draftEditArr, summary, "ruleid");
                    // 按规则采集时的金额，维护修改记录
                    Map<String, BigDecimal> rowEditAmountMap = DraftEditService.getEditAmountBeforeReFetch(editList);
                    // Edit amounts are read before re-fetch and their origin updated before they
                    // are added onto the summary.
                    DraftEditService.updateDraftEditOriginAmount(summary, rowEditAmountMap, editList);
                    // 叠加编辑金额
                    DraftEditService.addEditAmount(summary, rowEditAmountMap);
                    summaryList.add(summary);
                }
            }
            // 合并汇总数据
            List<DynamicObject> groupSummaryDataList = ReductionUtils.groupSummaryData("zzsybnsr", model,summaryList);
            // 删除原有草稿表数据，替换成新的
            DraftEngineEnum.YBNSR.deleteTaxReduce(model);
            // 账簿详细一次性存储
            ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryAccountingList));
            // 存储账簿抬头
            ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryList));
            // 合并
            ThreadPoolsService.getInstance().submit(new PartitionSaveTask(groupSummaryDataList));
            // 根据新日志id更新草稿编辑（尽可能对其处理，如果找不到就不做）
            DraftEditService.updateNewDraftId(summaryList, oldDraftList, draftEditArr, "ruleid");
        } else {
            // No rules apply, so only the previous tax-reduce draft is removed.
            DraftEngineEnum.YBNSR.deleteTaxReduce(model);
        }
        logger.info("结束执行减免税台账引擎，耗时：" + (System.currentTimeMillis() - start));
        return null;
    }
}
