/*
 * Builds the general-taxpayer income draft for one organisation and reporting range. It loads the
 * income rules confirmed for the period, then for each tax period and each rule it runs parallel
 * fetch tasks that collect sales-amount and output-tax detail rows. Detail rows are grouped by
 * accounting org plus business dimension, and each group is summed into one summary row. That row
 * is then adjusted by any manual edits kept from the previous draft. Two shared concurrent maps
 * record which detail items the tasks have already claimed, one for sales amounts and one for tax
 * amounts. After all loops, the old income draft is deleted and the details, summaries and merged
 * summaries are saved through partition save tasks.
 */
package kd.taxc.tcvat.business.service.engine.impl.ybnsr;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.constant.TaxRateConstant;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tcvat.business.service.draft.TaxDeclarationService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.service.DraftEditService;
import kd.taxc.tcvat.business.service.engine.impl.utils.IncomeUtils;
import kd.taxc.tcvat.business.service.engine.task.PartitionSaveTask;
import kd.taxc.tcvat.business.service.engine.task.util.NewRuleSettingUtils;
import kd.taxc.tcvat.business.service.engine.task.ybnsr.YbnsrNewRuleSettingTask;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.constant.RuleSettingConstant;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;
import kd.taxc.tcvat.common.util.UUID;

/**
 * Engine task that does all its work through side effects on the draft tables and the engine
 * model; execute returns null on every path.
 */
public class YbnsrIncomeEngine extends EngineTask<TcvatEngineModel, DynamicObject> {

    private static Log logger = LogFactory.getLog(YbnsrIncomeEngine.class);

    /**
     * Control order matters here. The provision-plan check can stop the run before anything is
     * deleted. The old income draft is deleted only after all new rows are computed. The summary
     * rows are saved and waited on before their ids are mapped back onto earlier draft edits.
     */
    @Override
    protected DynamicObject execute() throws Exception {
        logger.info("{}开始执行分维度收入引擎", RequestContext.get().getRequestId());
        // Start time for the elapsed-time log lines below.
        long start = System.currentTimeMillis();

        TcvatEngineModel model = this.getEngineModel();
        DraftMetaDataDTO draftMetaDataDTO = model.getDraftMetaDataDTO();

        // The policy confirmation entity supplies the confirmed rule snapshot; the income entity's
        // type is used to create every summary row.
        String policyConfirm = draftMetaDataDTO.getPolicyConfirm().getAccountMetaDataName();
        String incomeSummary = draftMetaDataDTO.getIncome().getAccountMetaDataName();
        // 一般纳税人申报收入表子表名称<metaDataIdentify,metaDataName>
        Map<String, String> incomeSummaryDetailMap = draftMetaDataDTO.getIncome().getDetailMetaDataNameMap();

        String orgId = model.getOrgId();
        String ruleAndDraftPurpose = draftMetaDataDTO.getDraftPurpose();
        // deadLine is copied unchanged onto each summary row.
        Object deadLine = model.getCustom().get("deadLine");

        String taxPayerType = (String) model.getCustom().get("taxPayerType");

        // Widens the range to whole months so the reportperiod filter catches any date stored
        // inside them: a start in mid-month becomes the first of that month, and the end becomes
        // the last day of its month.
        Date endMonthLastDay = DateUtils.getLastDateOfMonth(DateUtils.stringToDate(model.getEndDate()));
        Date startMonthFirstDay = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(model.getStartDate()));

        // 校验是否已经配置了计提方案
        DynamicObject provisionSharePlanObj = DeclareServiceHelper.queryOneProvisionPlan(Collections.singletonList(Long.parseLong(orgId)), DateUtils.stringToDate(model.getEndDate())
                , DateUtils.stringToDate(model.getEndDate()), 1L, 1L, ruleAndDraftPurpose);
        // Without a provision plan the engine returns at once and leaves the existing income draft
        // untouched, unlike the no-rule branch at the end.
        if (null == provisionSharePlanObj) {
            return null;
        }

        // 根据组织和申报期间获取申报规则对应的规则数据
        QFilter orgidFilter = new QFilter("orgid", "=", Long.parseLong(orgId));
        // reportperiod must lie between the first day of the start month and the last day of the
        // end month, both ends inclusive.
        QFilter reportPeriodFilter = new QFilter("reportperiod", ">=", startMonthFirstDay)
                .and(new QFilter("reportperiod", "<=", endMonthLastDay));
        QFilter taxPayerTypeFilter = new QFilter("taxplayeraptitude", "=", taxPayerType);
        QFilter draftPurposeFilter = new QFilter("draftpurpose", "=", model.getDraftMetaDataDTO().getDraftPurpose());
        // Only the ruledata_tag field is loaded, filtered by org, period, taxpayer type and draft
        // purpose.
        DynamicObject[] confirmRecords = BusinessDataServiceHelper.load(policyConfirm,
                "ruledata_tag", new QFilter[]{orgidFilter, reportPeriodFilter, taxPayerTypeFilter, draftPurposeFilter});

        // When several confirmation records match, only the first is used.
        DynamicObject confirmRecord = new DynamicObject();
        if (confirmRecords != null && confirmRecords.length > 0) {
            confirmRecord = confirmRecords[0];
        }

        logger.info("收入引擎条件orgidFilter:" + JsonUtil.toJson(orgidFilter) + "reportPeriodFilter" + JsonUtil.toJson(reportPeriodFilter));

        // ruledata_tag holds a JSON object whose INCOME array lists the income rules confirmed for
        // the period. incomerules stays null when ruleData is null, which sends the engine to the
        // delete-only branch.
        String ruledata_tag = confirmRecord.getString("ruledata_tag");
        JSONArray incomerules = null;
        JSONObject ruleData = JSONObject.parseObject(ruledata_tag);
        if (ruleData != null) {
            incomerules = ruleData.getJSONArray(RuleTypeEnum.INCOME.name());
        }
        // 获取共享及本组织的收入规则
        List<DynamicObject> incomeRuleList = RuleUtils.getSharingAndOrgRules(Long.parseLong(model.getOrgId()), RuleTypeEnum.INCOME, taxPayerType.replace("zzs", ""), ruleAndDraftPurpose).get(RuleTypeEnum.INCOME);
        // 存在收入规则时生成收入台账
        if (incomerules != null && incomerules.size() > 0) {
            // summaryList gets one row per period, rule and dimension. summaryAccountingList
            // collects the other-invoice and uninvoiced detail rows, and summaryInvoiceList
            // collects the invoice detail rows; each list is saved separately.
            List<DynamicObject> summaryList = new ArrayList<DynamicObject>();// 生成的收入汇总台账
            List<DynamicObject> summaryAccountingList = new ArrayList<DynamicObject>();
            List<DynamicObject> summaryInvoiceList = new ArrayList<DynamicObject>();

            /* 记录已被收入规则使用的明细，避免重复取数 */
            Map<String, String> allInvoiceItemIdBeUsedByIncomeRuleXseMap = new ConcurrentHashMap<>(16);
            // The sales map above and this tax map are kept apart, so an item claimed for a sales
            // amount can still be claimed for an output-tax amount. Concurrent maps are needed
            // because the tasks fill them from pool threads.
            Map<String, String> allInvoiceItemIdBeUsedByIncomeRuleSeMap = new ConcurrentHashMap<>(16);
            // Filled by the tasks and handed to model.addErrorMap once all loops finish.
            Map<String, Map<String, Object>> repeatInvoiceDataMap = new ConcurrentHashMap<>(16);
            //取所有的纳税期间
            List<String> dateList = TaxDeclarationService.getRealQuarter(model.getDraftMetaDataDTO().getDraftPurpose(), model.getOrgId(), (String) model.getCustom().get("skssqq"), (String) model.getCustom().get("skssqz"));

            // Previous draft rows and their manual edits are read before the old draft is deleted.
            // This lets buildAccountSummary carry the edits onto the new rows, and lets
            // updateNewDraftId relink them afterwards.
            DynamicObjectCollection oldDraftList = DraftEditService.getDraftList(model, model.getDraftMetaDataDTO().getIncome());
            DynamicObject[] draftEditArr = DraftEditService.getDraftEditList(oldDraftList);
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(incomeSummary);
            // One serial number shared by every task in this run, distinct from the per-summary
            // serial numbers made in the dimension loop.
            String serialno = UUID.randomUUID();
            // Outer loop over tax periods, inner loop over rules, so each rule is fetched
            // separately for every period in dateList.
            for (String date : dateList) {
                // Reused across rules: it is cleared for each rule, and every grouping of that
                // rule's six detail lists adds to it. It ends up holding the union of their
                // accountorg#bizdimensionid keys.
                Map<String, String> dimensionMap = new HashMap<>(64);
                for (int i = 0; i < incomerules.size(); i++) {
                    dimensionMap.clear();
                    JSONObject incomerule = incomerules.getJSONObject(i);
                    // 基础信息
                    DynamicObject rule = IncomeUtils.getIncomeRule(incomerule.getLong("id"), incomeRuleList);
                    // A confirmed rule whose id is not in incomeRuleList yields no tasks and no
                    // summary rows.
                    if (null == rule) {
                        // 查不到申报规则，则跳过这条规则接下来的取数动作
                        continue;
                    }
                    // 税率格式： 17.00% 或 17%
                    String taxrate = incomerule.getJSONObject("taxrate").getJSONObject("name").getString("zh_CN");
                    // The trimmed string rate goes to each task. taxrateBig is the percentage with
                    // the percent sign removed, divided by ONE_HUNDRED, and is used only by
                    // buildTaxDetail below.
                    taxrate = NewRuleSettingUtils.trimTaxRate(taxrate);
                    BigDecimal taxrateBig = new BigDecimal(taxrate.replaceAll("%", "")).divide(NewRuleSettingUtils.ONE_HUNDRED);
                    // Each flag decides, per kind, whether output tax is fetched by its own task
                    // from entryentity2, entryentity11 or entryentity3, or is derived from the
                    // matching sales rows at taxrateBig.
                    boolean invoiceseqs = rule.getBoolean("invoiceseqs");
                    boolean qtfpseqs = rule.getBoolean("qtfpseqs");
                    boolean wkpseqs = rule.getBoolean("wkpseqs");
                    // 货物及劳务收入
                    YbnsrNewRuleSettingTask invoiceTask = new YbnsrNewRuleSettingTask(
                            allInvoiceItemIdBeUsedByIncomeRuleXseMap, repeatInvoiceDataMap,
                            rule, model, rule.getDynamicObjectCollection("invoiceentity"),
                            serialno, incomeSummaryDetailMap.get("tcvat_income_invoice"), taxrate, "12", RuleSettingConstant.GET_DATE_TYPE_ZYSR, date);
                    // The three sales tasks are always submitted and start at once. Each gets its
                    // own entry collection, target detail entity, type code and get-date type.
                    // Results are collected only after every task for the rule is submitted, so
                    // all the tasks overlap.
                    List<Future<Object>> invoiceFutures = ThreadPoolsService.getInstance().submitReturnFuture(invoiceTask);
                    // 其他发票收入
                    YbnsrNewRuleSettingTask otherInvoiceTask = new YbnsrNewRuleSettingTask(
                            allInvoiceItemIdBeUsedByIncomeRuleXseMap, repeatInvoiceDataMap,
                            rule, model, rule.getDynamicObjectCollection("entryentity1"),
                            serialno, incomeSummaryDetailMap.get("tcvat_accdetail_income"), taxrate, "1", RuleSettingConstant.GET_DATE_TYPE_QTSR, date);
                    List<Future<Object>> otherFutures = ThreadPoolsService.getInstance().submitReturnFuture(otherInvoiceTask);
                    // 未开票收入
                    YbnsrNewRuleSettingTask ruleSettingTask = new YbnsrNewRuleSettingTask(
                            allInvoiceItemIdBeUsedByIncomeRuleXseMap, repeatInvoiceDataMap,
                            rule, model, rule.getDynamicObjectCollection("entryentity"),
                            serialno, incomeSummaryDetailMap.get("tcvat_accdetail_income"), taxrate, "", RuleSettingConstant.GET_DATE_TYPE_WKPSR, date);
                    List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(ruleSettingTask);

                    /* 获取销项税额 */
                    // 货物及劳务销项税额
                    List<Future<Object>> invoiceTaxFutures = null;
                    // Tax tasks share the tax claim map, not the sales one.
                    if (invoiceseqs) {
                        YbnsrNewRuleSettingTask invoiceTaxTask = new YbnsrNewRuleSettingTask(
                                allInvoiceItemIdBeUsedByIncomeRuleSeMap, repeatInvoiceDataMap,
                                rule, model, rule.getDynamicObjectCollection("entryentity2"),
                                serialno, incomeSummaryDetailMap.get("tcvat_income_invoice"), taxrate, "2", RuleSettingConstant.GET_DATE_TYPE_ZYSE, date);
                        invoiceTaxFutures = ThreadPoolsService.getInstance().submitReturnFuture(invoiceTaxTask);
                    }
                    List<Future<Object>> otherTaxFutures = null;
                    // 其他发票销项税额
                    if (qtfpseqs) {
                        YbnsrNewRuleSettingTask otherInvoiceTaxTask = new YbnsrNewRuleSettingTask(
                                allInvoiceItemIdBeUsedByIncomeRuleSeMap, repeatInvoiceDataMap,
                                rule, model, rule.getDynamicObjectCollection("entryentity11"),
                                serialno, incomeSummaryDetailMap.get("tcvat_accdetail_income"), taxrate, "11", RuleSettingConstant.GET_DATE_TYPE_QTSE, date);
                        otherTaxFutures = ThreadPoolsService.getInstance().submitReturnFuture(otherInvoiceTaxTask);
                    }
                    List<Future<Object>> wkpseFutures = null;
                    // 未开票销项税额
                    if (wkpseqs) {
                        YbnsrNewRuleSettingTask wkpseTask = new YbnsrNewRuleSettingTask(
                                allInvoiceItemIdBeUsedByIncomeRuleSeMap, repeatInvoiceDataMap,
                                rule, model, rule.getDynamicObjectCollection("entryentity3"),
                                serialno, incomeSummaryDetailMap.get("tcvat_accdetail_income"), taxrate, "3", RuleSettingConstant.GET_DATE_TYPE_WKPSE, date);
                        wkpseFutures = ThreadPoolsService.getInstance().submitReturnFuture(wkpseTask);
                    }

                    // 按照组织+维度分组详情台账
                    List<DynamicObject> invoiceList = getFutureList(invoiceFutures);
                    // getFutureList waits for the task results. Grouping also adds each group key
                    // and its dimension name to dimensionMap.
                    Map<String, List<DynamicObject>> salesAmountDetailMap = groupByAccountOrgAndDimension(invoiceList, dimensionMap);
                    summaryInvoiceList.addAll(invoiceList);
                    /* 其他发票销售额 */
                    List<DynamicObject> otherAccountingList = getFutureList(otherFutures);
                    Map<String, List<DynamicObject>> otherSalesAmountDetailMap = groupByAccountOrgAndDimension(otherAccountingList, dimensionMap);
                    summaryAccountingList.addAll(otherAccountingList);
                    /* 未开票销售额 */
                    List<DynamicObject> accountingList = getFutureList(futures);
                    Map<String, List<DynamicObject>> wkpSalesAmountDetailMap = groupByAccountOrgAndDimension(accountingList, dimensionMap);
                    summaryAccountingList.addAll(accountingList);
                    BigDecimal accountingamount = IncomeUtils.getAccountingAmount(accountingList);
                    BigDecimal initaccountingamount = accountingamount;

                    Map<String, List<DynamicObject>> specialTaxDetailMap;
                    // When the rule fetches invoice tax itself, each row's invoiceamount is copied
                    // into taxamount so the sums below read one field for every tax group.
                    // Otherwise, tax rows are derived from the invoice sales rows by
                    // buildTaxDetail.
                    if (invoiceseqs && invoiceTaxFutures != null) {
                        // 货物及劳务销项税额
                        List<DynamicObject> invoiceTaxList = getFutureList(invoiceTaxFutures);
                        summaryInvoiceList.addAll(invoiceTaxList);
                        // 规则设置不计算，取发票金额作为税额
                        if (EmptyCheckUtils.isNotEmpty(invoiceTaxList)) {
                            invoiceTaxList.forEach(a -> a.set("taxamount", a.get("invoiceamount")));
                        }
                        specialTaxDetailMap = groupByAccountOrgAndDimension(invoiceTaxList, dimensionMap);
                    } else {
                        // Derived tax rows also go into summaryInvoiceList, so they are saved
                        // together with the fetched rows.
                        List<DynamicObject> invoiceTaxList = NewRuleSettingUtils.buildTaxDetail(invoiceList, taxrateBig, DraftConstant.YBNSR_INCOME_INVOICE_DETAIL, RuleSettingConstant.GET_DATE_TYPE_ZYSE);
                        specialTaxDetailMap = groupByAccountOrgAndDimension(invoiceTaxList, dimensionMap);
                        summaryInvoiceList.addAll(invoiceTaxList);
                    }

                    Map<String, List<DynamicObject>> otherTaxDetailMap;
                    if (qtfpseqs && otherTaxFutures != null) {
                        // 其他发票销项税额
                        List<DynamicObject> otherTaxList = getFutureList(otherTaxFutures);
                        summaryAccountingList.addAll(otherTaxList);
                        if (EmptyCheckUtils.isNotEmpty(otherTaxList)) {
                            // For accounting-based tax rows, the fetched amount field becomes
                            // taxamount.
                            otherTaxList.forEach(a -> a.set("taxamount", a.get("amount")));
                        }
                        otherTaxDetailMap = groupByAccountOrgAndDimension(otherTaxList, dimensionMap);
                    } else {
                        List<DynamicObject> otherTaxList = NewRuleSettingUtils.buildTaxDetail(otherAccountingList, taxrateBig, DraftConstant.YBNSR_INCOME_DETAIL, RuleSettingConstant.GET_DATE_TYPE_QTSE);
                        otherTaxDetailMap = groupByAccountOrgAndDimension(otherTaxList, dimensionMap);
                        summaryAccountingList.addAll(otherTaxList);
                    }

                    Map<String, List<DynamicObject>> wkpTaxDetailMap;
                    // Same choice for uninvoiced tax: fetched rows get taxamount from amount, and
                    // otherwise rows are derived from accountingList at taxrateBig.
                    if (wkpseqs && wkpseFutures != null) {
                        // 未开票销项税额
                        List<DynamicObject> wkpTaxList = getFutureList(wkpseFutures);
                        summaryAccountingList.addAll(wkpTaxList);
                        if (EmptyCheckUtils.isNotEmpty(wkpTaxList)) {
                            wkpTaxList.forEach(a -> a.set("taxamount", a.get("amount")));
                        }
                        wkpTaxDetailMap = groupByAccountOrgAndDimension(wkpTaxList, dimensionMap);
                    } else {
                        List<DynamicObject> wkpTaxList = NewRuleSettingUtils.buildTaxDetail(accountingList, taxrateBig, DraftConstant.YBNSR_INCOME_DETAIL, RuleSettingConstant.GET_DATE_TYPE_WKPSE);
                        wkpTaxDetailMap = groupByAccountOrgAndDimension(wkpTaxList, dimensionMap);
                        summaryAccountingList.addAll(wkpTaxList);
                    }

                    // The maps are serialised only when debug logging is enabled.
                    if (logger.isDebugEnabled()) {
                        logger.info("salesAmountDetailMap:{}", SerializationUtils.toJsonString(salesAmountDetailMap));
                        logger.info("otherSalesAmountDetailMap:{}", SerializationUtils.toJsonString(otherSalesAmountDetailMap));
                        logger.info("wkpSalesAmountDetailMap:{}", SerializationUtils.toJsonString(wkpSalesAmountDetailMap));
                        logger.info("specialTaxDetailMap:{}", SerializationUtils.toJsonString(specialTaxDetailMap));
                        logger.info("otherTaxDetailMap:{}", SerializationUtils.toJsonString(otherTaxDetailMap));
                        logger.info("wkpTaxDetailMap:{}", SerializationUtils.toJsonString(wkpTaxDetailMap));
                        logger.info("dimensionMap:{}", SerializationUtils.toJsonString(dimensionMap));
                    }

                    // Cleared for each dimension and filled by the six sums below. Every detail
                    // row visited overwrites it, so the summary takes the org and dimension fields
                    // of the last row seen.
                    Map<String, String> dimensionInfoMap = new HashMap<>(8);
                    // 按照维度生成汇总台账
                    for (Map.Entry<String, String> entry : dimensionMap.entrySet()) {
                        // 特殊发票开票金额
                        dimensionInfoMap.clear();
                        // A fresh serial for each summary row. The sums stamp it onto every
                        // contributing detail row as taxaccountserialno, linking detail to summary
                        // before either is saved.
                        String summaryAndDetailRelationSerialno = UUID.randomUUID();
                        BigDecimal specialSaleAmount = getSaleAmountOrTaxAmount(summaryAndDetailRelationSerialno, salesAmountDetailMap, entry, "invoiceamount", dimensionInfoMap);
                        // 其他发票开票金额
                        BigDecimal otherSaleAmount = getSaleAmountOrTaxAmount(summaryAndDetailRelationSerialno, otherSalesAmountDetailMap, entry, "amount", dimensionInfoMap);
                        // 未开票收入
                        BigDecimal wkpSaleAmount = getSaleAmountOrTaxAmount(summaryAndDetailRelationSerialno, wkpSalesAmountDetailMap, entry, "amount", dimensionInfoMap);
                        // 特殊发票销项税额
                        BigDecimal specialTaxAmount = getSaleAmountOrTaxAmount(summaryAndDetailRelationSerialno, specialTaxDetailMap, entry, "taxamount", dimensionInfoMap);
                        // 其他发票销项税额
                        BigDecimal otherTaxAmount = getSaleAmountOrTaxAmount(summaryAndDetailRelationSerialno, otherTaxDetailMap, entry, "taxamount", dimensionInfoMap);
                        // 未开票销项税额
                        BigDecimal wkpTaxAmount = getSaleAmountOrTaxAmount(summaryAndDetailRelationSerialno, wkpTaxDetailMap, entry, "taxamount", dimensionInfoMap);
                        // 未开票销项税额为0且规则勾选iswkpwscl时，未开票销售额置为0
                        BigDecimal initWkpSaleAmount = wkpSaleAmount;
                        // Example: uninvoiced sales 500 with uninvoiced tax 0 and iswkpwscl set
                        // gives the row 0 uninvoiced sales, while initWkpSaleAmount keeps 500 for
                        // initaccountingamount.
                        if (BigDecimal.ZERO.compareTo(wkpTaxAmount) == 0 && incomerule.getBoolean("iswkpwscl")) {
                            wkpSaleAmount = BigDecimal.ZERO;
                        }
                        // Arguments are positional: wkpSaleAmount and initWkpSaleAmount land in
                        // the accountingamount and initaccountingamount parameters.
                        DynamicObject newSummaryObject = buildAccountSummary(model, draftMetaDataDTO, orgId, date, rule, incomerule, summaryAndDetailRelationSerialno, entityType,
                                deadLine,
                                specialSaleAmount,
                                otherSaleAmount,
                                wkpSaleAmount, initWkpSaleAmount, specialTaxAmount, otherTaxAmount, wkpTaxAmount, oldDraftList, draftEditArr,
                                dimensionInfoMap);
                        summaryList.add(newSummaryObject);
                    }
                }
            }
            // Folding the tax-claimed ids into the sales map means setEntryIds receives every item
            // id claimed by either kind.
            model.addErrorMap(repeatInvoiceDataMap);
            allInvoiceItemIdBeUsedByIncomeRuleXseMap.putAll(allInvoiceItemIdBeUsedByIncomeRuleSeMap);
            model.setEntryIds(allInvoiceItemIdBeUsedByIncomeRuleXseMap.keySet());

            // 合并summaryList相同数据
            List<DynamicObject> groupSummaryDataList = IncomeUtils.groupSummaryData("IncomeEngine", model, summaryList);

            logger.info("exec IncomeEngine15，耗时：{}", System.currentTimeMillis() - start);

            //删除原有的底稿台账数据
            DraftEngineEnum.YBNSR.deleteIncome(model);
            logger.info("exec IncomeEngine16，耗时：{}", System.currentTimeMillis() - start);
            logger.info("summaryInvoiceList", SerializationUtils.toJsonString(summaryInvoiceList));
            // Only the summaryList save is awaited with get(); the other three saves are submitted
            // and left running. updateNewDraftId then runs after summaryList is stored.
            ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryAccountingList));
            ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryInvoiceList));
            ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryList)).get();
            ThreadPoolsService.getInstance().submit(new PartitionSaveTask(groupSummaryDataList));

            DraftEditService.updateNewDraftId(summaryList, oldDraftList, draftEditArr, "ruleid");
        } else {
            // With no confirmed income rules, the old income draft is deleted and nothing new is
            // written.
            DraftEngineEnum.YBNSR.deleteIncome(model);
        }

        logger.info("{}结束执行收入引擎，耗时：{}", RequestContext.get().getRequestId(), System.currentTimeMillis() - start);

        return null;
    }

    /**
     * Sums amountField over the rows grouped under entry's key, and returns zero when this map has
     * no group for that key, such as a dimension found only in invoice data. Rows lacking the
     * field are left out of the sum but are still stamped and still overwrite dimensionInfoMap.
     * Example: taxamount 13 and 6.5 give 19.5.
     */
    private BigDecimal getSaleAmountOrTaxAmount(String serialno, Map<String, List<DynamicObject>> amountDetailMap, Map.Entry<String, String> entry, String amountField, Map<String, String> dimensionInfoMap) {
        BigDecimal totalSaleAmountOrTaxAmount = BigDecimal.ZERO;
        if (null == amountDetailMap.get(entry.getKey())) {
            return totalSaleAmountOrTaxAmount;
        }

        for (DynamicObject ruleDetailObj : amountDetailMap.get(entry.getKey())) {
            if (ruleDetailObj.containsProperty(amountField)) {
                totalSaleAmountOrTaxAmount = totalSaleAmountOrTaxAmount.add(ruleDetailObj.getBigDecimal(amountField));
            }
            // An accountorg of the string "null" is stored as "0" so that Long.valueOf in
            // buildAccountSummary can parse it.
            dimensionInfoMap.put("accountorg", "null".equals(ruleDetailObj.getString("accountorg")) ? "0" : ruleDetailObj.getString("accountorg"));
            dimensionInfoMap.put("bizdimensionid", ruleDetailObj.getString("bizdimensionid"));
            dimensionInfoMap.put("bizdimensiontype", ruleDetailObj.getString("bizdimensiontype"));
            dimensionInfoMap.put("bizdimensionname", ruleDetailObj.getString("bizdimensionname"));
            ruleDetailObj.set("taxaccountserialno", serialno);
        }
        return totalSaleAmountOrTaxAmount;
    }

    /**
     * Groups rows by accountorg plus "#" plus bizdimensionid; for example, org 100 and dimension
     * D1 give "100#D1". Each key is put into the caller's dimensionMap with the first row's
     * bizdimensionname, and a later grouping with the same key overwrites that name. Empty input
     * returns an empty map and adds nothing.
     */
    private Map<String, List<DynamicObject>> groupByAccountOrgAndDimension(List<DynamicObject> invoiceList, Map<String, String> dimensionMap) {
        Map<String, List<DynamicObject>> resultMap = invoiceList.stream().collect(Collectors.groupingBy(a -> a.getString("accountorg") + "#" + a.getString("bizdimensionid")));
        for (Map.Entry<String, List<DynamicObject>> entry : resultMap.entrySet()) {
            String s = entry.getValue().size() > 0 ? entry.getValue().get(0).getString("bizdimensionname") : "";
            dimensionMap.put(entry.getKey(), s);
        }
        return resultMap;
    }


    /**
     * The amount pairs are special invoice (invoiceamount, invoiceTax), other invoice
     * (otherAccount, otherTax) and uninvoiced (accountingamount, wkpTax), plus the original
     * uninvoiced sales. The method writes the fetched values first, then adds the previous draft's
     * edit deltas, then computes the totals from the edited values.
     */
    private DynamicObject buildAccountSummary(TcvatEngineModel model, DraftMetaDataDTO draftMetaDataDTO, String orgId, String date, DynamicObject rule, JSONObject incomerule,
                                              String serialno, MainEntityType entityType,
                                              Object deadLine, BigDecimal invoiceamount, BigDecimal otherAccount, BigDecimal accountingamount, BigDecimal initaccountingamount,
                                              BigDecimal invoiceTax, BigDecimal otherTax, BigDecimal wkpTax,
                                              DynamicObjectCollection oldDraftList, DynamicObject[] draftEditArr, Map<String, String> dimensionInfoMap) {
        DynamicObject summary = new DynamicObject(entityType);
        summary.set("serialno", serialno);
        summary.set("jzjt", rule.get("jzjt"));
        summary.set("org", orgId);
        summary.set("taxperiod", date);
        // The defaults of 0 and empty strings apply only when no detail row filled
        // dimensionInfoMap.
        summary.set("accountorg", Long.valueOf(dimensionInfoMap.getOrDefault("accountorg", "0")));
        summary.set("bizdimensionid", dimensionInfoMap.get("bizdimensionid"));
        summary.set("bizdimensiontype", dimensionInfoMap.getOrDefault("bizdimensiontype", ""));
        summary.set("bizdimensionname", dimensionInfoMap.getOrDefault("bizdimensionname", ""));
        // 纳税申报时取税款所属期起写入扩展期间
        if ("nssb".equals(draftMetaDataDTO.getDraftPurpose())) {
            // Only for the nssb purpose, where skssqq from the model is parsed into
            // extendtaxperiod.
            summary.set("extendtaxperiod", DateUtils.stringToDate2((String) model.getCustom().get("skssqq")));
        }
        summary.set("ruleid", incomerule.getLong("id"));
        // 取不到业务类型时候为空
        DynamicObjectCollection businesstypeList = rule.getDynamicObjectCollection("businesstype");
        // Only the first business type entry is used; with none, the field stays unset.
        if (businesstypeList.size() > 0) {
            DynamicObject businesstype = businesstypeList.get(0);
            summary.set("businesstype", businesstype.getDynamicObject("fbasedataid"));
        }
        summary.set("description", incomerule.getJSONObject("name").getString("zh_CN"));
        JSONObject taxmethodValue = incomerule.getJSONObject("taxation");
        summary.set("taxmethod", taxmethodValue.getJSONObject("name").getString("zh_CN"));
        summary.set("taxmethodtype", taxmethodValue.get("id"));

        String taxrate = incomerule.getJSONObject("taxrate").getJSONObject("name").getString("zh_CN");
        summary.set("taxrate", taxrate);

        // 计税方法匹配时写入减免税信息
        if (StringUtils.equals(TaxRateConstant.getTaxmethodMap().get(TaxRateConstant.getExcludeTaxCN()), taxmethodValue.get("number").toString())) {
            DynamicObject deductionRule = rule.getDynamicObject("deductiontype");
            if (null != deductionRule) {
                summary.set("taxreductionid", deductionRule.get("id"));
                summary.set("taxreductioncode", deductionRule.get("number"));
                summary.set("taxreductionname", deductionRule.getString("name"));
                // 减免税类型
                summary.set("taxreductiontype", deductionRule.getString("deductiontype"));
            }
        }
        // invoiceamount and invoicetaxamount keep the fetched values and are not touched by the
        // edit deltas below. Example: fetched 1000 and tax 130 give 1130, even if an edit later
        // raises specialinvoiceamount.
        summary.set("invoiceamount", invoiceamount);
        summary.set("invoicetaxamount", BigDecimalUtil.addObject(invoiceamount, invoiceTax));
        summary.set("specialinvoiceamount", invoiceamount);
        summary.set("specialtaxamount", invoiceTax);
        summary.set("otherinvoiceamount", otherAccount);
        summary.set("othertaxamount", otherTax);
        summary.set("accountingamount", accountingamount);
        //原始金额
        summary.set("initaccountingamount", initaccountingamount);
        summary.set("nonetaxamount", wkpTax);
        summary.set("deadline", deadLine);


        // Edits from the previous draft are matched to this row by ruleid.
        // updateDraftEditOriginAmount runs while the row still holds the freshly fetched amounts,
        // before any delta is added.
        List<DynamicObject> editList = DraftEditService.matchDraftEditList(oldDraftList, draftEditArr, summary, "ruleid");
        Map<String, BigDecimal> rowEditAmountMap = DraftEditService.getEditAmountBeforeReFetch(editList);
        DraftEditService.updateDraftEditOriginAmount(summary, rowEditAmountMap, editList);
        // 叠加底稿编辑差额
        if (rowEditAmountMap.get("specialinvoiceamount") != null) {
            invoiceamount = invoiceamount.add(rowEditAmountMap.get("specialinvoiceamount"));
            summary.set("specialinvoiceamount", invoiceamount);
        }
        if (rowEditAmountMap.get("specialtaxamount") != null) {
            invoiceTax = invoiceTax.add(rowEditAmountMap.get("specialtaxamount"));
            summary.set("specialtaxamount", invoiceTax);
        }
        if (rowEditAmountMap.get("otherinvoiceamount") != null) {
            otherAccount = otherAccount.add(rowEditAmountMap.get("otherinvoiceamount"));
            summary.set("otherinvoiceamount", otherAccount);
        }
        if (rowEditAmountMap.get("othertaxamount") != null) {
            otherTax = otherTax.add(rowEditAmountMap.get("othertaxamount"));
            summary.set("othertaxamount", otherTax);
        }
        // The noneinvoiceamount delta is applied to both accountingamount and, in the next check,
        // initaccountingamount.
        if (rowEditAmountMap.get("noneinvoiceamount") != null) {
            accountingamount = accountingamount.add(rowEditAmountMap.get("noneinvoiceamount"));
            summary.set("accountingamount", accountingamount);
        }
        if (rowEditAmountMap.get("noneinvoiceamount") != null) {
            initaccountingamount = initaccountingamount.add(rowEditAmountMap.get("noneinvoiceamount"));
            summary.set("initaccountingamount", initaccountingamount);
        }
        if (rowEditAmountMap.get("nonetaxamount") != null) {
            wkpTax = wkpTax.add(rowEditAmountMap.get("nonetaxamount"));
            summary.set("nonetaxamount", wkpTax);
        }
        /* 不含税合计 */
        BigDecimal totalAmount = BigDecimalUtil.addWithHalfUp(invoiceamount, otherAccount, accountingamount);
        summary.set("taxamount", totalAmount);
        /* 销项税额合计 */
        BigDecimal totaltaxamount = BigDecimalUtil.addWithHalfUp(invoiceTax, otherTax, wkpTax);
        summary.set("totaltaxamount", totaltaxamount);
        /* 含税合计 */
        summary.set("pricetaxamount", BigDecimalUtil.addObject(totalAmount, totaltaxamount));

        return summary;
    }
}
