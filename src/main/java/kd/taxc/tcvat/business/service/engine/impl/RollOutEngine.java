/*
 * Builds the input-tax roll-out draft for one org. For each tax period in the real declaration
 * range and each sorted roll-out rule, it runs a RuleSettingTask on the thread pool to collect
 * accounting records. It then splits each record's jzjt roll-out amount, sums the records into a
 * new summary header and layers the existing unaudited draft edits on top. After the loops it
 * deletes the old roll-out draft, submits details and summaries for saving, and re-links draft
 * edits to the new summaries. Last, it deletes or creates the jzjtrolloutamount-row edits queued
 * by handleJzjtAmountFinal; with no rules it only deletes the old draft.
 */
package kd.taxc.tcvat.business.service.engine.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.bean.BeanCopyUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.draft.TaxDeclarationService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.service.DraftEditService;
import kd.taxc.tcvat.business.service.engine.task.PartitionSaveTask;
import kd.taxc.tcvat.business.service.engine.task.RuleSettingTask;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;
import kd.taxc.tcvat.common.util.UUID;

public class RollOutEngine extends EngineTask<TcvatEngineModel, DynamicObject> {
    private static Log logger = LogFactory.getLog(RollOutEngine.class);

    @Override
    protected DynamicObject execute() throws Exception {
        logger.info("开始执行进项转出引擎");
        long start = System.currentTimeMillis();
        TcvatEngineModel model = this.getEngineModel();
        DraftMetaDataInfo rolloutMetaData = model.getDraftMetaDataDTO().getRollOut();
        String taxpayertype = (String) model.getCustom().get("taxPayerType");
        // Strips the "zzs" prefix, so "zzsybnsr" becomes "ybnsr", the form RuleUtils is queried
        // with; a missing taxPayerType entry fails here with a NullPointerException.
        taxpayertype = taxpayertype.replace("zzs","");
        // Rules are looked up by org, roll-out rule type, stripped taxpayer type and draft
        // purpose; only the ROLL_OUT entry of the returned map is used below.
        Map<RuleTypeEnum, List<DynamicObject>> ruleTypeEnumListMap = RuleUtils.getSharingAndOrgRules(Long.parseLong(model.getOrgId()), RuleTypeEnum.ROLL_OUT,taxpayertype,model.getDraftMetaDataDTO().getDraftPurpose());
        List<DynamicObject> rules = ruleTypeEnumListMap.get(RuleTypeEnum.ROLL_OUT);
        List<DynamicObject> sortedRules = RuleUtils.sortRolloutRules(rules);
        List<DynamicObject> summaryList = new ArrayList<>(10);
        List<DynamicObject> summaryAccountingList = new ArrayList<>();
        // With no rules the else branch still removes the previous roll-out draft, so a stale
        // draft never survives a run.
        if (sortedRules != null && sortedRules.size() > 0) {
            // 获取按当前引擎季报\月报番组合
            List<String> dateList = TaxDeclarationService.getRealQuarter(model.getDraftMetaDataDTO().getDraftPurpose(), model.getOrgId(), (String) model.getCustom().get("skssqq"), (String) model.getCustom().get("skssqz"));
            // 获取未审核草稿
            DynamicObjectCollection oldDraftList = DraftEditService.getDraftList(model, model.getDraftMetaDataDTO().getRollOut());
            // These org and period filters select the income account records whose taxamount feeds
            // the jzjt sales ratio.
            QFilter orgFilter = new QFilter("org", "=", Long.parseLong(model.getOrgId()));
            QFilter periodFilter = new QFilter("taxperiod", "in", dateList);
            // 查询即征即退销售额和销售额合计，用于计算即征即退转出金额
            QFilter jzjtFilter = new QFilter("jzjt","=","1");
            DynamicObjectCollection incomeDraftJzjtCollection = QueryServiceHelper.query(model.getDraftMetaDataDTO().getIncome().getAccountMetaDataName(), "sum(taxamount) as taxamount", new QFilter[]{orgFilter, periodFilter,jzjtFilter});
            // Falls back to zero only when the aggregate query returns no row at all.
            BigDecimal jzjtSum = incomeDraftJzjtCollection.size() > 0 ? incomeDraftJzjtCollection.get(0).getBigDecimal(0) : BigDecimal.ZERO;
            DynamicObjectCollection incomeDraftCollection = QueryServiceHelper.query(model.getDraftMetaDataDTO().getIncome().getAccountMetaDataName(), "sum(taxamount) as taxamount", new QFilter[]{orgFilter, periodFilter});
            // jzjtSum and totalSum are the numerator and denominator of the split ratio applied to
            // rules whose jzjt flag is "2"; both cover every period in dateList, not just the one
            // being processed.
            BigDecimal totalSum = incomeDraftCollection.size() > 0 ? incomeDraftCollection.get(0).getBigDecimal(0) : BigDecimal.ZERO;
            // 获取未审核的草稿编辑列表
            DynamicObject[] draftEditArr = DraftEditService.getDraftEditList(oldDraftList);
            // Queued edits to add and edit ids to delete are gathered across all periods and rules
            // and applied only after the new summaries have been submitted.
            List<DynamicObject> addJzjtDraftEditList = new ArrayList<>();
            List<Long>  delJzjtDraftEditList = new ArrayList<>();
            // 服务过程，循环每个税款所属月份
            for (String date : dateList) {
                // 遍历rules，套用规则生成记录
                for (DynamicObject rule : sortedRules) {
                    // handleJzjtRolloutAmount acts on flags "0", "1" and "2";
                    // handleJzjtAmountFinal acts only on "0" and "1".
                    String jzjtflag = rule.getString("jzjt");
                    // 流水号
                    String serialno = UUID.randomUUID();
                    // 进项转出-draft-摘要
                    MainEntityType entityType = EntityMetadataCache.getDataEntityType(rolloutMetaData.getAccountMetaDataName());
                    DynamicObject summary = new DynamicObject(entityType);
                    String rollouttype = rule.getDynamicObject("rollouttype").getString("number");
                    RuleSettingTask ruleSettingTask = new RuleSettingTask(rule, model, rule.getDynamicObjectCollection("entryentity"), serialno, rolloutMetaData.getDetailMetaDataNameMap().get("tcvat_accdetail_rollout"), null, date);
                    // The task result is read back through getFutureList, so the detail records
                    // are complete before they are summed.
                    List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(ruleSettingTask);
                    // 获取进项转出记录
                    List<DynamicObject> accountingList = getFutureList(futures);
                    // Must run before setCommon, which sums the jzjtrolloutamount values this call
                    // writes into each record.
                    handleJzjtRolloutAmount(jzjtflag,accountingList,jzjtSum,totalSum);
                    summaryAccountingList.addAll(accountingList);
                    // 抬头信息
                    setCommon(model, accountingList, rule, serialno, rollouttype, summary, date);
                    // 取到对应规则的草稿编辑（匹配策略）
                    List<DynamicObject> editList = DraftEditService.matchDraftEditList(oldDraftList, draftEditArr, summary, "ruleid");
                    // 按规则采集时的金额，维护修改记录
                    Map<String, BigDecimal> rowEditAmountMap = DraftEditService.getEditAmountBeforeReFetch(editList);
                    // Edit amounts are read before re-fetch and applied here first, then added to
                    // the summary, so the edit's origin reflects the newly collected figures.
                    DraftEditService.updateDraftEditOriginAmount(summary, rowEditAmountMap, editList);
                    // 叠加编辑金额
                    DraftEditService.addEditAmount(summary, rowEditAmountMap);
                    // 处理即征即退转出金额及其草稿编辑
                    handleJzjtAmountFinal(jzjtflag,summary,editList,addJzjtDraftEditList,delJzjtDraftEditList);
                    summaryList.add(summary);
                }
            }
            // 删除原有草稿表数据，替换成新的
            DraftEngineEnum.YBNSR.deleteRollOut(model);
            // 账簿详细一次性存储
            ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryAccountingList));
            // 存储账簿抬头
            ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryList));
            // 根据新日志id更新草稿编辑（尽可能对其处理，如果找不到就不做）
            DraftEditService.updateNewDraftId(summaryList, oldDraftList, draftEditArr, "ruleid");
            // 删除即征即退草稿编辑
            if(!CollectionUtils.isEmpty(delJzjtDraftEditList)){
                // Deletes the jzjtrolloutamount-row edits queued for rules flagged "0", whose jzjt
                // amount is now forced to zero.
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(DraftConstant.TCVAT_DRAFT_EDIT), delJzjtDraftEditList.toArray());
            }
            // 生成即征即退草稿编辑
            if(!CollectionUtils.isEmpty(addJzjtDraftEditList)){
                // The copied edits are passed as the edit array so updateNewDraftId can attach
                // them to the matching new summaries by ruleid.
                DraftEditService.updateNewDraftId(summaryList, oldDraftList, addJzjtDraftEditList.toArray(new DynamicObject[]{}), "ruleid");
            }
        } else {
            // No rules apply, so the previous draft is removed and nothing new is written.
            DraftEngineEnum.YBNSR.deleteRollOut(model);
        }
        logger.info("结束执行进项转出引擎，耗时：" + (System.currentTimeMillis() - start));
        return null;
    }

    /**
     * Keeps the summary's jzjt roll-out amount consistent with the rule flag after edits are
     * applied. For "1", if the amounts differ and the accountingamount row has edits, each edit is
     * copied with rowcode switched to jzjtrolloutamount and queued for creation, and
     * jzjtrolloutamount is set to accountingamount. If no such edit exists, it returns and leaves
     * both amounts as they are. For "0", it forces the amount to zero and queues the ids of
     * jzjtrolloutamount-row edits for deletion.
     */
    private void handleJzjtAmountFinal(String jzjtFlag, DynamicObject summary, List<DynamicObject> editList, List<DynamicObject> addJzjtDraftEditList, List<Long> delJzjtDraftEditList) {
        if("1".equals(jzjtFlag)){
            BigDecimal accountingamount = summary.getBigDecimal("accountingamount");
            BigDecimal jzjtrolloutamount = summary.getBigDecimal("jzjtrolloutamount");
            // BigDecimal.equals also compares scale, so 100 and 100.00 count as different here and
            // take the sync path.
            if(!accountingamount.equals(jzjtrolloutamount)){
                List<DynamicObject> rowEditList = editList.stream().filter(e->"accountingamount".equals(e.getString("rowcode"))).collect(Collectors.toList());
                if(CollectionUtils.isEmpty(rowEditList)){
                    // 草稿没编辑过
                    return;
                }
                List<DynamicObject> newRowEditList = new ArrayList<>(rowEditList.size());
                rowEditList.forEach(r->{
                    DynamicObject t = BusinessDataServiceHelper.newDynamicObject(r.getDataEntityType().getName());
                    // The copy omits the entity id, so each one is saved as a new edit instead of
                    // overwriting the source edit.
                    BeanCopyUtils.copyDynamicObjectWithoutEntityid(r,t);
                    t.set("rowcode", "jzjtrolloutamount");
                    newRowEditList.add(t);
                });
                addJzjtDraftEditList.addAll(newRowEditList);
                // 即征即退转出金额同步为转出金额
                summary.set("jzjtrolloutamount",accountingamount);
            }
        }else if("0".equals(jzjtFlag)){
            // 自动改为0
            summary.set("jzjtrolloutamount",0);
            // Only edits on the jzjtrolloutamount row are removed; edits on other rows of the same
            // summary stay.
            List<Long> rowEditIdList = editList.stream().filter(e->"jzjtrolloutamount".equals(e.getString("rowcode"))).map(e->e.getLong("id")).collect(Collectors.toList());
            if(CollectionUtils.isEmpty(rowEditIdList)){
                // 草稿没编辑过
                return;
            }
            delJzjtDraftEditList.addAll(rowEditIdList);
        }
    }

    /**
     * 设置进项转出抬头标准字段
     *
     * @param model
     * @param accountingList
     * @param rule
     * @param serialno
     * @param rollouttype
     * @param summary
     * @param taxperiod
     */
    private void setCommon(EngineModel model, List<DynamicObject> accountingList, DynamicObject rule, String serialno, String rollouttype, DynamicObject summary, String taxperiod) {

        // The same serial number used by the RuleSettingTask links this header to its detail
        // records.
        summary.set("serialno", serialno);
        summary.set("org", model.getOrgId());
        summary.set("taxperiod", taxperiod);
        // taxperioddate is filled only when rulePurpose is "sjjt", as the last day of the month
        // parsed from taxperiod in yyyy-MM form.
        if (model.getCustom().get("rulePurpose").equals("sjjt"))
            summary.set("taxperioddate", DateUtils.getLastDateOfMonth(DateUtils.stringToDate2(taxperiod, "yyyy-MM")));
        summary.set("ruleid", rule.get("id"));
        summary.set("rollouttype", rollouttype);
        summary.set("description", rule.getString("name"));
        summary.set("jzjt",rule.getString("jzjt"));
        // accountingamount is the sum of the records' amount, and jzjtrolloutamount the sum of the
        // per-record split written by handleJzjtRolloutAmount.
        BigDecimal accountingamount = getTotalAmount(accountingList, "amount");
        BigDecimal jzjtRolloutAmount = getTotalAmount(accountingList, "jzjtrolloutamount");
        summary.set("accountingamount", accountingamount);
        summary.set("jzjtrolloutamount", jzjtRolloutAmount);
        Object deadLine = model.getCustom().get("deadLine");
        summary.set("deadline", deadLine);

    }

    /**
     * Adds the named field across the list, returning zero for a null or empty list; amounts 10
     * and 5.5 give 15.5.
     */
    private BigDecimal getTotalAmount(List<DynamicObject> list, String fieldName) {
        BigDecimal totalAmount = BigDecimal.ZERO;
        if (list != null) {
            for (DynamicObject accounting : list) {
                totalAmount = totalAmount.add(accounting.getBigDecimal(fieldName));
            }
        }
        return totalAmount;
    }

    /**
     * Writes jzjtxse, xsehe, hfbl and jzjtrolloutamount on every record according to the rule
     * flag; any other flag value leaves the records unchanged.
     */
    private void handleJzjtRolloutAmount(String jzjt,List<DynamicObject> accountingList,BigDecimal jzjtIncomeAccountSum,BigDecimal incomeAccountSum){
        for(DynamicObject t:accountingList){
            if(StringUtils.equals("2",jzjt)){
                // 按销售额比例划分
                t.set("jzjtxse",jzjtIncomeAccountSum);
                t.set("xsehe",incomeAccountSum);
                // intValue truncates, so a total between -1 and 1 exclusive, such as 0.5, also
                // takes this branch and yields a ratio and jzjt amount of zero.
                if(incomeAccountSum.intValue() == 0){
                    t.set("hfbl",0);
                    t.set("jzjtrolloutamount",0);
                }else{
                    // Scale 4, rounded half up. For jzjt sales 300 and total 900, the
                    // ratio is 0.3333. An amount of 1000.00 then yields 333.330000, because the
                    // product is not rounded.
                    t.set("hfbl",jzjtIncomeAccountSum.divide(incomeAccountSum,4,RoundingMode.HALF_UP));
                    // 即征即退转出金额 = 金额 * 划分比例
                    t.set("jzjtrolloutamount",t.getBigDecimal("amount").multiply(t.getBigDecimal("hfbl")));
                }
            }else if(StringUtils.equals("1",jzjt)){
                // 全部计入即征即退
                t.set("jzjtxse",0);
                // For flag "1" the ratio fields are zeroed and the whole amount counts as jzjt
                // roll-out.
                t.set("xsehe",0);
                t.set("hfbl",0);
                t.set("jzjtrolloutamount",t.getBigDecimal("amount"));
            }else if(StringUtils.equals("0",jzjt)){
                // 不计入即征即退
                t.set("jzjtxse",0);
                t.set("xsehe",0);
                t.set("hfbl",0);
                // For flag "0" no part of the amount counts as jzjt roll-out.
                t.set("jzjtrolloutamount",0);
            }
        }
    }
}
