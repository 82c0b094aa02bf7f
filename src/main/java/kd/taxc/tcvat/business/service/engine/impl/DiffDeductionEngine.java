/*
 * Builds the differential-deduction draft data for one organisation and tax period. execute loads
 * the organisation's DIFF rules, sorts them, and for every period returned by getRealQuarter and
 * every rule creates a summary row. The summary amounts come from NewRuleSettingTask runs made
 * through doCalRuleAmount, and the detail rows those tasks return are gathered in a separate list.
 * When at least one rule uses 'bqsjkce', execute then builds one deduction row per ybnsr diff
 * type. Each deduction row combines income account totals, the prior declaration's fb3 closing
 * balances, and sums over the rule summaries. Every row is reconciled with manual edits from the
 * old drafts; the old drafts are then deleted and the three lists are handed to the thread pool
 * for saving.
 */
package kd.taxc.tcvat.business.service.engine.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.helper.YbnsrServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.draft.TaxDeclarationService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.service.DiffDeductionEngineService;
import kd.taxc.tcvat.business.service.engine.impl.service.DraftEditService;
import kd.taxc.tcvat.business.service.engine.impl.utils.IncomeUtils;
import kd.taxc.tcvat.business.service.engine.task.NewRuleSettingTask;
import kd.taxc.tcvat.business.service.engine.task.PartitionSaveTask;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.enums.DiffRuleTypeEnum;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;
import kd.taxc.tcvat.common.util.UUID;

import org.apache.commons.collections.CollectionUtils;

/**
 * Engine task whose useful result is the drafts it deletes and saves; execute itself hands back no
 * object.
 */
public class DiffDeductionEngine extends EngineTask<TcvatEngineModel, DynamicObject> {

    private static Log logger = LogFactory.getLog(DiffDeductionEngine.class);

    /**
     * Reads rulePurpose, taxPayerType and deadLine from the model's custom map, so these keys must
     * be filled before the engine runs.
     */
    @Override
    protected DynamicObject execute() throws Exception {
        logger.info("开始执行差额扣除引擎");
        // Start time for the elapsed-milliseconds figure logged at the end of execute.
        long start = System.currentTimeMillis();
        TcvatEngineModel model = getEngineModel();
        DraftMetaDataInfo diffDraftMetaData = model.getDraftMetaDataDTO().getDiff();
        String rulePurpose = (String)model.getCustom().get("rulePurpose");
        // Every occurrence of 'zzs' is removed before the value is used to select rules; the
        // unstripped value is still used later for queryYbnsrPre.
        String taxpayertype = ((String)model.getCustom().get("taxPayerType")).replace("zzs","");
        // 截止期限
        String deadLine = (String)model.getCustom().get("deadLine");
        // 获取可用规则
        List<DynamicObject> rules = RuleUtils
            .getSharingAndOrgRules(Long.parseLong(model.getOrgId()), RuleTypeEnum.DIFF, taxpayertype, rulePurpose).get(RuleTypeEnum.DIFF);
        // The sorted order decides the order of summaries within each period, and also which rule
        // findFirst picks for a diff type in the deduction stage.
        List<DynamicObject> sortedRules = RuleUtils.sortDiffRules(rules);
        // With no rules (null or empty), nothing is calculated and only the existing diff drafts
        // are deleted.
        if (CollectionUtils.isNotEmpty(sortedRules)) {
            List<DynamicObject> summaryList = new ArrayList<>(sortedRules.size());
            List<DynamicObject> summaryAccountingList = new ArrayList<>();
            // All rules run for one period before the next period starts, so summaryList is
            // grouped by period.
            List<String> dateList = TaxDeclarationService.getRealQuarter(model.getDraftMetaDataDTO().getDraftPurpose(), model.getOrgId(),
                (String)model.getCustom().get("skssqq"), (String)model.getCustom().get("skssqz"));
            // 获取旧的草稿集合
            DynamicObjectCollection oldDraftList = DraftEditService.getDraftList(model, model.getDraftMetaDataDTO().getDiff());
            // 获取要覆盖的草稿明细
            DynamicObject[] draftEditArr = DraftEditService.getDraftEditList(oldDraftList);
            //一个期间的规则全部执行完之后再进行下一个期间的操作
            for (String date : dateList) {
                // One summary row is created per rule per period, so two periods and three rules
                // give six rows.
                for (DynamicObject rule : sortedRules) {//执行规则
                    // The same serialno is passed to every task of this rule, which ties their
                    // detail rows to this summary.
                    String serialno = UUID.randomUUID();
                    MainEntityType entityType = EntityMetadataCache.getDataEntityType(diffDraftMetaData.getAccountMetaDataName());
                    DynamicObject summary = new DynamicObject(entityType);
                    summary.set("serialno", serialno);
                    // rowno holds the difftype number; sumCurrentAmount and the deduct helpers
                    // find a type's summaries by comparing rowno with diffType.getNumber().
                    summary.set("rowno", rule.getDynamicObject("difftype").get("number"));
                    summary.set("org", model.getOrgId());
                    summary.set("project", rule.get("name"));
                    // ruleid is set only when the account entity defines it; matchDraftEditList
                    // and updateNewDraftId key on this field.
                    if (summary.containsProperty("ruleid")) {
                        summary.set("ruleid", rule.getLong("id"));
                    }
                    summary.set("difftype", rule.get("difftype"));
                    summary.set("deductproject", rule.get("deductproject"));
                    summary.set("deductiontype", rule.get("deductiontype"));
                    summary.set("taxperiod", date);
                    summary.set("deadline", deadLine);
                    summary.set("jzjt", rule.get("jzjt"));
                    // diffType picks the rate handed to each task from IncomeUtils.getDiffRates().
                    String diffType = rule.getDynamicObject("difftype").getString("number");
                    // 本期发生额
                    if ("bqfse".equals(rule.getString("deductproject"))) {
                        // For 'bqfse', one task over entryentity, with suffix "", fills
                        // currentamount.
                        NewRuleSettingTask ruleSettingTask =
                            new NewRuleSettingTask(new ConcurrentHashMap<>(), new ConcurrentHashMap<>(), rule, model,
                                rule.getDynamicObjectCollection("entryentity"), serialno,
                                diffDraftMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_DIFF_DETAIL),
                                IncomeUtils.getDiffRates().get(diffType), "", "currentamount", date);
                        doCalRuleAmount(summaryAccountingList, summary, ruleSettingTask, "currentamount");
                    }
                    // 本期实际扣除额
                    else if ("bqsjkce".equals(rule.getString("deductproject"))) {
                        // For 'bqsjkce', deductamount comes from entryentity1 only when minswitch
                        // is off. jzjtdeductamount comes from entryentity11 when equalsjkce is
                        // off, or else from entryentity1 when minswitch is off. When both flags
                        // are on, no task runs for this rule.
                        if (!rule.getBoolean("minswitch")) {
                            NewRuleSettingTask deductRuleSettingTask = new NewRuleSettingTask(new ConcurrentHashMap<>(),
                                new ConcurrentHashMap<>(), rule, model, rule.getDynamicObjectCollection("entryentity1"), serialno,
                                diffDraftMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_DIFF_DETAIL),
                                IncomeUtils.getDiffRates().get(diffType), "1", "deductamount", date);
                            doCalRuleAmount(summaryAccountingList, summary, deductRuleSettingTask, "deductamount");
                        }
                        if (!rule.getBoolean("equalsjkce")) {
                            NewRuleSettingTask deductRuleSettingTask = new NewRuleSettingTask(new ConcurrentHashMap<>(),
                                new ConcurrentHashMap<>(), rule, model, rule.getDynamicObjectCollection("entryentity11"), serialno,
                                diffDraftMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_DIFF_DETAIL),
                                IncomeUtils.getDiffRates().get(diffType), "11", "jzjtdeductamount", date);
                            doCalRuleAmount(summaryAccountingList, summary, deductRuleSettingTask, "jzjtdeductamount");
                        }
                        else if (!rule.getBoolean("minswitch")) {
                            NewRuleSettingTask deductRuleSettingTask = new NewRuleSettingTask(new ConcurrentHashMap<>(),
                                new ConcurrentHashMap<>(), rule, model, rule.getDynamicObjectCollection("entryentity1"), serialno,
                                diffDraftMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_DIFF_DETAIL),
                                IncomeUtils.getDiffRates().get(diffType), "1", "jzjtdeductamount", date);
                            doCalRuleAmount(summaryAccountingList, summary, deductRuleSettingTask, "jzjtdeductamount");
                        }
                    }
                    // 发生额和扣除额
                    else if ("fseandkce".equals(rule.getString("deductproject"))) {
                        // For 'fseandkce', currentamount is always computed from entryentity.
                        // deductamount then comes from entryentity1, or from entryentity again
                        // when qzkce is on. In that second case deductamount keeps full scale
                        // while currentamount is rounded, e.g. 10.005 versus 10.01.
                        NewRuleSettingTask ruleSettingTask =
                            new NewRuleSettingTask(new ConcurrentHashMap<>(), new ConcurrentHashMap<>(), rule, model,
                                rule.getDynamicObjectCollection("entryentity"), serialno,
                                diffDraftMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_DIFF_DETAIL),
                                IncomeUtils.getDiffRates().get(diffType), "", "currentamount", date);
                        doCalRuleAmount(summaryAccountingList, summary, ruleSettingTask, "currentamount");
                        if (!rule.getBoolean("qzkce")) {
                            NewRuleSettingTask deductRuleSettingTask = new NewRuleSettingTask(new ConcurrentHashMap<>(),
                                new ConcurrentHashMap<>(), rule, model, rule.getDynamicObjectCollection("entryentity1"), serialno,
                                diffDraftMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_DIFF_DETAIL),
                                IncomeUtils.getDiffRates().get(diffType), "1", "deductamount", date);
                            doCalRuleAmount(summaryAccountingList, summary, deductRuleSettingTask, "deductamount");
                        } else {
                            NewRuleSettingTask deductRuleSettingTask = new NewRuleSettingTask(new ConcurrentHashMap<>(),
                                new ConcurrentHashMap<>(), rule, model, rule.getDynamicObjectCollection("entryentity"), serialno,
                                diffDraftMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_DIFF_DETAIL),
                                IncomeUtils.getDiffRates().get(diffType), "", "deductamount", date);
                            doCalRuleAmount(summaryAccountingList, summary, deductRuleSettingTask, "deductamount");
                        }
                    }

                    // 匹配对应规则草稿明细
                    List<DynamicObject> editList = DraftEditService.matchDraftEditList(oldDraftList, draftEditArr, summary, "ruleid");
                    // 获取日变更前的旧备注及金额
                    Map<String, BigDecimal> rowEditAmountMap = DraftEditService.getEditAmountBeforeReFetch(editList);
                    // 更新上次日变更时原始数据
                    DraftEditService.updateDraftEditOriginAmount(summary, rowEditAmountMap, editList);
                    // 追加编辑明细差异金额
                    DraftEditService.addEditAmount(summary, rowEditAmountMap);
                    // The summary is added only after the edit calls, so later sums read whatever
                    // values those calls left on it.
                    summaryList.add(summary);
                }
            }
            // Stays empty when no rule uses 'bqsjkce', yet it is still submitted for saving and id
            // syncing below.
            List<DynamicObject> deductSummaryList = new ArrayList<>(16);
            // Only 'bqsjkce' rules enable the deduction stage; a set made up only of 'fseandkce'
            // rules produces no deduction rows.
            long sjkceRuleCount = sortedRules.stream().filter(s -> "bqsjkce".equals(s.getString("deductproject"))).count();
            // The old deduct drafts are loaded even when the deduction stage is skipped, because
            // the id sync at the end reads them.
            DynamicObjectCollection oldDeductDraftList = DraftEditService.getDraftList(model, model.getDraftMetaDataDTO().getDiffDeduct());
            // 获取要覆盖的草稿明细
            DynamicObject[] deductDraftEditArr = DraftEditService.getDraftEditList(oldDeductDraftList);
            if (sjkceRuleCount > 0) {
                // Loads income account rows of this organisation for every period in dateList,
                // with only the fields the income filters and sums read.
                DynamicObject[] incomeAccountCollection = BusinessDataServiceHelper.load(
                    model.getDraftMetaDataDTO().getIncome().getAccountMetaDataName(), "businesstype,taxrate,taxmethodtype,pricetaxamount,jzjt,totaltaxamount",
                    new QFilter[] {new QFilter("org", "=", Long.parseLong(model.getOrgId())), new QFilter("taxperiod", "in", dateList)});
                // The previous declaration is looked up with the month offset between the model's
                // start and end dates.
                String preSbbid = YbnsrServiceHelper.queryYbnsrPre(model.getOrgId(), (String)model.getCustom().get("taxPayerType"), model.getStartDate(), model.getEndDate(),
                        getMonthOffset(model));
                // The ewblxh and qmye values of that declaration's fb3 rows give each diff type's
                // opening balance.
                DynamicObjectCollection fb3List = QueryServiceHelper.query("tcvat_ybnsr_fb3", "ewblxh,qmye", new QFilter[] {new QFilter("sbbid", "=", preSbbid)});
                List<DiffRuleTypeEnum> ybnsrDiffTypeList = DiffRuleTypeEnum.getYbnsrDiffTypeList();
                // Position i in the enum list is matched to fb3 row ewblxh i+1, so the list order
                // must follow the fb3 row numbering.
                for (int i = 0; i < ybnsrDiffTypeList.size(); i++) {
                    DiffRuleTypeEnum diffType = ybnsrDiffTypeList.get(i);
                    MainEntityType entityType = EntityMetadataCache.getDataEntityType(model.getDraftMetaDataDTO().getDiffDeduct().getAccountMetaDataName());
                    DynamicObject deductSummary = new DynamicObject(entityType);
                    // ruleid starts as the enum id and is replaced with the rule's id when a
                    // matching rule exists; the draft edit matching uses whichever value is left.
                    deductSummary.set("ruleid", diffType.getId());
                    deductSummary.set("org", model.getOrgId());
                    // The first seven characters of the start date form a single period, even when
                    // dateList holds several.
                    deductSummary.set("taxperiod", model.getStartDate().substring(0, 7));
                    deductSummary.set("difftype", diffType.getId());
                    deductSummary.set("deadline", deadLine);
                    // Passing false selects the income rows that are not 'jzjt'; passing true
                    // later selects the 'jzjt' rows.
                    List<DynamicObject> incomeList = DiffDeductionEngineService.doGetIncomeList(incomeAccountCollection, diffType, false);
                    if (CollectionUtils.isNotEmpty(incomeList)) {
                        // notaxamount is the sum of pricetaxamount and is left unset when no
                        // income row matches.
                        deductSummary.set("notaxamount", incomeList.stream().map(e -> e.getBigDecimal("pricetaxamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO));
                    }
                    // 期初余额（取上期附表三期末余额）
                    deductSummary.set("beginamount", doGetQcyeFromFb3(fb3List, i));
                    // 本期扣除（本期发生额合计）
                    deductSummary.set("currentamount", sumCurrentAmount(summaryList, diffType));
                    // Pre-deduction amount is the opening balance plus the current amount, e.g.
                    // 100 + 250 = 350.
                    deductSummary.set("predeductamount", deductSummary.getBigDecimal("beginamount").add(deductSummary.getBigDecimal("currentamount")));
                    // 期末余额默认等于预抵减金额
                    deductSummary.set("endamount", deductSummary.getBigDecimal("predeductamount"));
                    // Only the first matching rule in sorted order is used, and only rules whose
                    // deductproject is 'fseandkce' or 'bqsjkce' qualify.
                    Optional<DynamicObject> ruleOp = sortedRules.stream().filter(
                        s -> s.getDynamicObject("difftype").get("number").equals(diffType.getNumber()) && Arrays.asList("fseandkce", "bqsjkce").contains(s.getString("deductproject")))
                        .findFirst();
                    // Without a matching rule, deductamount stays unset and endamount keeps the
                    // pre-deduction amount.
                    if (ruleOp.isPresent()) {
                        DynamicObject rule = ruleOp.get();
                        // 本期抵减
                        deductSummary.set("deductamount", doGetDeductAmount(rule, summaryList, deductSummary, diffType));
                        // Overrides the enum id with the real rule id so that edit matching and id
                        // syncing follow the rule.
                        deductSummary.set("ruleid", rule.getLong("id"));
                        // 期末余额 = 预抵减金额 - 本期抵减
                        deductSummary.set("endamount", deductSummary.getBigDecimal("predeductamount").subtract(deductSummary.getBigDecimal("deductamount")));
                        // Must run after deductamount is set, since the equalsjkce path returns
                        // that value; with 350 pre-deducted and 200 deducted, endamount is 150.
                        deductSummary.set("jzjtdeductamount", doGetJzjtDeductAmount(rule, summaryList, deductSummary, diffType));
                    }
                    // 应纳税额按税额合计计算
                    deductSummary.set("ynse", DiffDeductionEngineService.calYnse(incomeList.stream().map(e -> e.getBigDecimal("totaltaxamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO), deductSummary, diffType));
                    // 即征即退
                    List<DynamicObject> jzjtIncomeList = DiffDeductionEngineService.doGetIncomeList(incomeAccountCollection, diffType, true);
                    // The 'jzjt' income total is likewise left unset when no row matches.
                    if (CollectionUtils.isNotEmpty(jzjtIncomeList)) {
                        deductSummary.set("jzjtsumamount", jzjtIncomeList.stream().map(e -> e.getBigDecimal("pricetaxamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO));
                    }
                    // 应纳税额按税额合计计算
                    deductSummary.set("jzjtynse", DiffDeductionEngineService.calJzjtYnse(jzjtIncomeList.stream().map(e -> e.getBigDecimal("totaltaxamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO), deductSummary, diffType));
                    // 匹配对应规则草稿明细
                    List<DynamicObject> editList = DraftEditService.matchDraftEditList(oldDeductDraftList, deductDraftEditArr, deductSummary, "ruleid");
                    // 获取日变更前的旧备注及金额
                    Map<String, BigDecimal> rowEditAmountMap = DraftEditService.getEditAmountBeforeReFetch(editList);
                    // 更新上次日变更时原始数据
                    DraftEditService.updateDraftEditOriginAmount(deductSummary, rowEditAmountMap, editList);
                    // 追加编辑明细差异金额
                    DraftEditService.addEditAmount(deductSummary, rowEditAmountMap);
                    // One deduction row per diff type in the enum list, whether or not it has any
                    // income or rule.
                    deductSummaryList.add(deductSummary);
                }

            }
            // 先执行删除
            DraftEngineEnum.YBNSR.deleteDiff(model);
            // 分别保存数据
            ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryAccountingList));
            // Each list goes to its own PartitionSaveTask after the deletion; execute moves on
            // without waiting for these submissions.
            ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryList));
            ThreadPoolsService.getInstance().submit(new PartitionSaveTask(deductSummaryList));
            // 同步草稿明细表id
            DraftEditService.updateNewDraftId(summaryList, oldDraftList, draftEditArr, "ruleid");
            // Re-links the old deduct draft edits to the new rows through ruleid, as was just done
            // for the rule summaries.
            DraftEditService.updateNewDraftId(deductSummaryList, oldDeductDraftList, deductDraftEditArr, "ruleid");
        } else {
            //没有可用规则，直接删除
            DraftEngineEnum.YBNSR.deleteDiff(model);
        }
        // Logs the elapsed time in milliseconds since start.
        logger.info("结束执行差额扣除引擎，耗时：" + (System.currentTimeMillis() - start));
        return null;
    }

    /**
     * 取即征即退抵减金额
     * @param rule
     * @param summaryList
     * @param deductSummary
     * @param diffType
     * @return
     */
    private BigDecimal doGetJzjtDeductAmount(DynamicObject rule, List<DynamicObject> summaryList, DynamicObject deductSummary, DiffRuleTypeEnum diffType) {
        // MDTS and MS types always get zero 'jzjt' deduction, before any rule flag is checked.
        if (diffType == DiffRuleTypeEnum.TYPE_MDTS || diffType == DiffRuleTypeEnum.TYPE_MS) {
            return BigDecimal.ZERO;
        }
        // Collects the 'bqsjkce' summaries of this type from every period.
        List<DynamicObject> kceList = summaryList.stream()
            .filter(s -> s.getString("rowno").equals(diffType.getNumber()) && s.getString("deductproject").equals("bqsjkce")).collect(Collectors.toList());
        // When equalsjkce is on, the 'jzjt' deduction mirrors the deductamount already on the
        // deduction row.
        if (rule.getBoolean("equalsjkce")) {
            return deductSummary.getBigDecimal("deductamount");
        }
        if (CollectionUtils.isNotEmpty(kceList)) {
            // Otherwise the per-period values are summed, e.g. 30 and 45 give 75.
            return kceList.stream().map(kce -> kce.getBigDecimal("jzjtdeductamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        }
        return BigDecimal.ZERO;
    }
    /**
     * 取抵减金额
     * @param rule
     * @param summaryList
     * @param deductSummary
     * @param diffType
     * @return
     */
    private BigDecimal doGetDeductAmount(DynamicObject rule, List<DynamicObject> summaryList, DynamicObject deductSummary, DiffRuleTypeEnum diffType) {
        // 取不含税金额与预抵减金额的较小值
        if (rule.getBoolean("minswitch")) {
            // When minswitch is on, the smaller of notaxamount and predeductamount is returned;
            // 300 and 350 give 300, and summaries are not read.
            BigDecimal notaxamount = deductSummary.getBigDecimal("notaxamount");
            BigDecimal predeductamount = deductSummary.getBigDecimal("predeductamount");
            return notaxamount.min(predeductamount);
        }
        // 'bqsjkce' summaries take priority; 'fseandkce' summaries are summed only when this type
        // has none.
        List<DynamicObject> kceList = summaryList.stream()
            .filter(s -> s.getString("rowno").equals(diffType.getNumber()) && s.getString("deductproject").equals("bqsjkce")).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(kceList)) {
            return kceList.stream().map(kce -> kce.getBigDecimal("deductamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        }
        List<DynamicObject> msKceList = summaryList.stream()
            .filter(s -> s.getString("rowno").equals(diffType.getNumber()) && s.getString("deductproject").equals("fseandkce")).collect(Collectors.toList());
        // Fallback for types whose rules are 'fseandkce' only; with neither kind the result is
        // zero.
        if (CollectionUtils.isNotEmpty(msKceList)) {
            return msKceList.stream().map(kce -> kce.getBigDecimal("deductamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        }
        return BigDecimal.ZERO;
    }

    /**
     * 获取一个差额类型下本期扣除总额
     * @param summaryList
     * @param diffType
     * @return
     */
    private BigDecimal sumCurrentAmount(List<DynamicObject> summaryList, DiffRuleTypeEnum diffType) {
        // Sums currentamount across every period and rule of the type, e.g. 120.50 and 80.25 give
        // 200.75; zero when nothing matches.
        return summaryList.stream().filter(s -> s.getString("rowno").equals(diffType.getNumber())).map(s -> s.getBigDecimal("currentamount")).reduce(BigDecimal::add).orElse(
            BigDecimal.ZERO);
    }

    /**
     * 从FB03中获取上期期末余额
     * @param fb3List
     * @param index
     * @return
     */
    private BigDecimal doGetQcyeFromFb3(DynamicObjectCollection fb3List, int index) {
        // Linear search that returns the first row whose ewblxh equals index + 1; when there is no
        // such row, for instance with no previous declaration, the balance is zero.
        for (DynamicObject fb3 : fb3List) {
            if (fb3.getInt("ewblxh") == index + 1) {
                return fb3.getBigDecimal("qmye");
            }
        }
        return BigDecimal.ZERO;
    }

    private int getMonthOffset(TcvatEngineModel model) {
        // Passes the start date as the first argument and the end date as the second to
        // DateUtils.monthOfD1MinusD2.
        return DateUtils.monthOfD1MinusD2(DateUtils.stringToDate2(model.getStartDate()), DateUtils.stringToDate2(model.getEndDate()));
    }

    /**
     * Runs one rule task, keeps its detail rows, and writes their total into the named summary
     * field.
     */
    private void doCalRuleAmount(List<DynamicObject> summaryAccountingList, DynamicObject summary, NewRuleSettingTask ruleSettingTask, String amountField)
        throws Exception {

        // The task is submitted to the shared pool and its futures are resolved by getFutureList,
        // so this call blocks until the task's results are back.
        List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(ruleSettingTask);
        List<DynamicObject> accountingList = getFutureList(futures);
        // Detail rows from every task go into the shared list, whatever the target field.
        summaryAccountingList.addAll(accountingList);
        BigDecimal accountingamount = IncomeUtils.getAccountingAmount(accountingList);
        summary.set(amountField, accountingamount);
        // Only currentamount is rounded to 2 places HALF_UP, e.g. 12.345 becomes 12.35;
        // deductamount and jzjtdeductamount keep full scale.
        if ("currentamount".equals(amountField)) {
            summary.set(amountField, accountingamount.setScale(2, RoundingMode.HALF_UP));
        }
    }

}
