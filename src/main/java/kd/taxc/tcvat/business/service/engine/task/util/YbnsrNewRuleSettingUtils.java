/*
 * Turns one rule setting into fetched amounts for general taxpayer VAT drafts. calAmount builds
 * query conditions from the setting's condition JSON, its data source and the tax rate. It queries
 * grouped business data through DimensionServiceHelper, then sums each group's detail rows into
 * one account detail object holding fetched amount, computed amount, optional tax amount and
 * exchange rate, and appends it to the caller's list. The caller's filterList is shared state:
 * calAmount adds conditions to it and clears it before returning. getResultByRule separately
 * queries a setting's table with org and condition filters.
 */
package kd.taxc.tcvat.business.service.engine.task.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.RuleTimeFilterDto;
import kd.taxc.bdtaxr.common.taxdeclare.draft.fi.GetGLBalanceCommonUtil;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.FilterBuilderUtils;
import kd.taxc.bdtaxr.common.util.RuleConfigUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.mservice.api.ruleEngine.RuleFilterService;
import kd.taxc.bdtaxr.mservice.ruleEngine.RuleFilterServiceImpl;
import kd.taxc.tcvat.business.service.engine.impl.utils.IncomeUtils;
import kd.taxc.tcvat.business.service.engine.task.util.dimension.DimensionServiceHelper;
import kd.taxc.tcvat.business.service.sql.SqlBuilder;
import kd.taxc.tcvat.common.constant.DraftConstant;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * 一般纳税人规则取数工具类
 */
public class YbnsrNewRuleSettingUtils extends RuleSettingUtils {

    private static Log logger = LogFactory.getLog(YbnsrNewRuleSettingUtils.class);
    /**
     * Multiplier of -1, used only to negate the document count when a "zjjs" setting has a
     * "reverse" data direction.
     */
    private static BigDecimal reverse = new BigDecimal(-1);
    /**
     * Taxpayer types for which invoice details of income rules go through the jzjt strategy; when
     * the model's custom data has no "taxpayertype", "zzsybnsr" is assumed, so that strategy still
     * applies.
     */
    private static Set<String> TEMPLATETYPE =  Sets.newHashSet("zzsybnsr","zzsybnsr_hz_zjg","zzsybnsr_ybhz","zzsybnsr_yz_zjg");

    /**
     * One shared helper instance, used for every grouped query in calAmount.
     */
    private static DimensionServiceHelper dimensionServiceHelper = new DimensionServiceHelper();
    /**
     * Save entities treated as other-invoice income; with setting suffix "1" or "11" they turn on
     * the invoice-usage tracking branch and the extra tax column.
     */
    public static Set<String> qtfpIncomeRuleList = Sets.newHashSet("tcvat_accdetail_income", "tcvat_hz_accdetail_income");
    /**
     * Save entities treated as special-invoice income; with setting suffix "12" or "2" they turn
     * on the branch that also sums the tax amount per group.
     */
    public static Set<String> zyfpIncomeRuleList = Sets.newHashSet("tcvat_income_invoice", "tcvat_hz_income_invoice");
    /**
     * Month-based entry point: it derives the first and last day of the month from taxperiod and
     * passes them on as start and end dates.
     */
    public static void calAmount(Map<String, String> allInvoiceItemIdBeUsedMap, Long orgid, DynamicObject setting, List<QFilter> filterList, DynamicObject rule, EngineModel model, Map<String, Map<String, Object>> repeatInvoiceDataMap, List<DynamicObject> list, RuleCalcDetailParam detailParam, String taxperiod) {
        // taxperiod must parse with the pattern "yyyy-MM", and the model's start and end dates
        // need at least seven characters, or the substring calls below throw.
        Date firstDayOfMonth = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(taxperiod,"yyyy-MM"));
        Date lastDayOfMonth = DateUtils.getLastDateOfMonth(DateUtils.stringToDate(taxperiod,"yyyy-MM"));
        calAmount(allInvoiceItemIdBeUsedMap, orgid,setting,filterList,rule,model,repeatInvoiceDataMap,list, DateUtils.format(firstDayOfMonth), DateUtils.format(lastDayOfMonth), taxperiod,Arrays.asList(model.getStartDate().substring(0,7), model.getEndDate().substring(0,7)),detailParam);
    }

    /**
     * Fetches data for one setting. The flags below pick the invoice branch, filters and select
     * fields are assembled, one grouped query runs, and each group becomes one account detail
     * added to accountDetailList.
     */
    public static void calAmount(Map<String, String> allInvoiceItemIdBeUsedMap, Long orgid, DynamicObject setting, List<QFilter> filterList, DynamicObject rule, EngineModel model, Map<String, Map<String, Object>> repeatInvoiceDataMap, List<DynamicObject> accountDetailList, String startDate, String endDate, String taxperiod, List<String> dateList, RuleCalcDetailParam detailParam) {
        String entryName = detailParam.getSettingTable();
        String entityType = detailParam.getSaveEntity();
        String taxRate = detailParam.getTaxRate();
        String rollout = detailParam.getRolloutEntity();
        String settingSuffix = detailParam.getSettingSuffix();
        // A missing exchange rate becomes zero, and zero later means the amount is not multiplied
        // by any rate.
        BigDecimal exrate = detailParam.getExrate() == null ? BigDecimal.ZERO : detailParam.getExrate();
        // Example: entityType "tcvat_income_invoice", suffix "2" and entryName "sim_vatinvoice"
        // make only isZyfpqsSim true; with "sim_vatinvoice_vehicles" only isZyfpqsSimVeh would be
        // true.
        boolean isZyfpqsSim = zyfpIncomeRuleList.contains(entityType) && Arrays.asList("12","2").contains(settingSuffix) && Objects.equals(entryName, "sim_vatinvoice");
        boolean isZyfpqsSimVeh = zyfpIncomeRuleList.contains(entityType) && Arrays.asList("12","2").contains(settingSuffix) && Objects.equals(entryName, "sim_vatinvoice_vehicles");
        boolean isQtfpqsSim = qtfpIncomeRuleList.contains(entityType) && Arrays.asList("1","11").contains(settingSuffix) && Objects.equals(entryName, "sim_vatinvoice");
        boolean isQtfpqsSimVeh = qtfpIncomeRuleList.contains(entityType) && Arrays.asList("1","11").contains(settingSuffix) && Objects.equals(entryName, "sim_vatinvoice_vehicles");
        // Chooses the target field at the end: special-invoice income writes "invoiceamount",
        // every other entity writes "amount".
        boolean isZyfp = ("tcvat_income_invoice".equals(entityType) || "tcvat_hz_income_invoice".equals(entityType));

        // Uses the map cached in the model's custom data when present; otherwise it loads system
        // invoice types into an id-to-number map for this call.
        Map<String, String> invoiceTypeIdMap = (Map<String, String>)model.getCustom().get("invoiceTypeIdMap");
        if(invoiceTypeIdMap == null){
            DynamicObject[] invoiceTypes = BusinessDataServiceHelper.load("bd_invoicetype", "id,name,number", new QFilter[]{new QFilter("issystem", "=", "1")});
            invoiceTypeIdMap = Arrays.stream(invoiceTypes).collect(Collectors.toMap(o -> o.getString("id"), o -> o.getString("number")));
        }

        // The setting must reference an amount field for this suffix; fieldname is the column read
        // and fieldsubname the entity or entry that owns it.
        String amountField = setting.getDynamicObject("amountfield" + settingSuffix).getString("fieldname");
        String fieldsubname = setting.getDynamicObject("amountfield" + settingSuffix).getString("fieldsubname");
        // Invoice entity settings keep one "invoiceconditionjson" whatever the suffix; all other
        // settings read the suffixed condition.
        String conditionjson = "invoiceentity".equals(setting.getDynamicObjectType().getName()) ? setting.getString("invoiceconditionjson") : setting.getString("conditionjson" + settingSuffix);
        taxRate = RuleSettingUtils.trimTaxRate(taxRate);
        // 规则配置条件
        QFilter conditionFilters = null;
        if(StringUtils.isNotBlank(conditionjson)){
            // Voucher and balance conditions that mention assgrp are first rewritten by the bdtaxr
            // RuleFilterService before a filter is built from them.
            if(("gl_voucher".equals(entryName) || "gl_balance".equals(entryName)) && conditionjson.contains("assgrp")){
                conditionjson = (String)DispatchServiceHelper.invokeBizService("taxc",
                        "bdtaxr", "RuleFilterService", "setAssgrpConditionJson", conditionjson);
            }
            // Conditions for the finance main source are built against the tdm_finance_lrb entity
            // rather than the source name.
            conditionFilters = FilterBuilderUtils.buildFilter(conditionjson, "tdm_finance_main".equalsIgnoreCase(entryName) ? "tdm_finance_lrb" : entryName);
            if(conditionFilters != null){
                // Invoice conditions on taxrate go through dealRate, and balance conditions go
                // through reBuildAccountFilter before they join filterList.
                if(("sim_vatinvoice".equals(entryName) || "sim_vatinvoice_vehicles".equals(entryName)) && conditionjson.contains("taxrate")){
                    conditionFilters = RuleSettingUtils.dealRate(conditionFilters);
                }else if("gl_balance".equals(entryName)){
                    conditionFilters = GetGLBalanceCommonUtil.reBuildAccountFilter(conditionFilters);
                }
                logger.info("0 规则配置条件" + JsonUtil.toJson(conditionFilters.toString()));
                filterList.add(conditionFilters);
            }
        }
        List<QFilter> noDetailFilters = new ArrayList<>();
        // 商品编码不能为空，或开具类型为1
        if ("sim_vatinvoice".equals(entryName)) {
            filterList.add(QFilter.isNotNull("items.goodscode").and("items.goodscode", "!=", " ").and("items.goodscode", "!=", "").or(new QFilter("issuetype", "=", "1")));
        }
        // 只取状态为0或3的发票
        if ("tdm_invoice_output".equals(entryName)) {
            filterList.add(new QFilter("invoicestatus", "in", Lists.newArrayList("0","3")));
        }

        // Example: entryName "sim_vatinvoice", fieldsubname "items" and amountField "amount" give
        // selectField "items.amount" and selectFieldwithid "items.id as id,items.amount"; when
        // fieldsubname equals entryName the result is "id,amount".
        String selectField = amountField ;
        String selectFieldwithid;
        if(!entryName.equals(fieldsubname)){
            selectField = fieldsubname +"." + amountField;
            // Trip reimbursement entries sit under "tripentry", so both the id and the amount path
            // take that prefix.
            if("er_tripreimbursebill".equals(entryName) && "entryentity".equals(fieldsubname)){
                selectFieldwithid = "tripentry."+fieldsubname+".id as id,"+"tripentry."+fieldsubname+"."+amountField;
            }else{
                selectFieldwithid = fieldsubname + ".id as id,"+fieldsubname +"." + amountField;
            }
        }else{
            selectFieldwithid = "id,"+amountField;
        }
        long dataSourceId = setting.getDynamicObject("table" + settingSuffix).getLong("id");
        // Entry configuration JSON is optional and stays null when the setting has no such
        // property for this suffix.
        String entryentityconf = setting.containsProperty("entryentityconfjson" + settingSuffix) ? setting.getString("entryentityconfjson" + settingSuffix) : null;
        // 其他发票收入取发票数据且取数字段不是税额时，同时查询税额
        boolean ybnsrIncomeNew = entryName.equals("sim_vatinvoice") && qtfpIncomeRuleList.contains(entityType) && !Objects.equals(amountField, "tax");
        // Adds the tax column so it can be summed into taxamount; header-level fields fall back to
        // "items.tax".
        if (ybnsrIncomeNew) {
            if (!entryName.equals(fieldsubname)) {
                selectFieldwithid = selectFieldwithid + ","+fieldsubname+".tax";
            } else {
                selectFieldwithid = selectFieldwithid + ",items.tax";
            }
        } 
        // Defaults to false when the setting has no differenceinvoice property for this suffix;
        // the flag is handed to setRateFilter.
        Boolean differenceinvoice = Boolean.FALSE;
        if(setting.containsProperty("differenceinvoice" + settingSuffix)){
            differenceinvoice = setting.getBoolean("differenceinvoice" + settingSuffix);
        }
        // 发票明细：追加查询字段并按税率过滤
        if(isQtfpqsSim || isZyfpqsSim){
            String selectFields = "orgid as org, issuetime as invoicedate,invoicecode,invoiceno,baseinvoicetype,items.id as itemsid ,items.id as itemid ,items.taxrate as taxrate,items.amount as amount,items.tax as taxamount1,items.goodsname as goodsname, items.goodscode as goodscode";
            selectFieldwithid = selectFieldwithid +","+ selectFields;
            // The rate string is trimmed first, then "%" is removed and the value divided by 100,
            // so "13%" becomes 0.13; a rate with more decimals, such as "1.5%", keeps them (0.015).
            BigDecimal rate = new BigDecimal(taxRate.replaceAll("%","")).divide(ONE_HUNDRED);
            // Keeps at least two decimals: "10%" divides to 0.1 with scale 1 and becomes 0.10,
            // while 0.015 keeps scale 3.
            rate = rate.setScale(Math.max(2, rate.scale()));
            InvoiceTaskUtils.setRateFilter(filterList,"items.taxrate",rate,differenceinvoice,entryName);
            InvoiceTaskUtils.setRateFilter(noDetailFilters,"items.taxrate",rate,differenceinvoice,entryName);
            logger.info("1 税率配置条件" + JsonUtil.toJson(filterList.toString()));
        }

        // 机动车发票：追加查询字段并按税率过滤
        if(isQtfpqsSimVeh || isZyfpqsSimVeh){
            // Vehicle invoices carry no item rows, so the header id stands in as item id and fixed
            // literals fill base invoice type and goods name. The aliases then match those of the
            // invoice detail branch, and the same usage tracking works on them.
            String selectFields = "orgid as org, issuetime as invoicedate,invoicecode,invoiceno, '961641829533496320' as baseinvoicetype, id as itemsid ,id as itemid , taxrate, invoiceamount as amount,totaltax as taxamount1,'' as goodsname, goodscode";
            selectFieldwithid = selectFieldwithid +","+ selectFields;
            BigDecimal rate = new BigDecimal(taxRate.replaceAll("%","")).divide(ONE_HUNDRED);
            rate = rate.setScale(Math.max(2, rate.scale()));
            InvoiceTaskUtils.setRateFilter(filterList,"taxrate",rate,differenceinvoice,entryName);
            logger.info("2 税率配置条件" + JsonUtil.toJson(filterList.toString()));
        }

        // 代扣代缴业务
        if("tdm_withholding_tax".equals(entryName) && !"taxcode".equals(amountField)){
            selectFieldwithid =selectFieldwithid+",taxcode";
        }
        // 转出业务只取已签收的数据
        if(StringUtils.equals(rollout, entityType) && StringUtils.equals("tcvat_input_invoice_sign", entryName)){
            QFilter signStatusFilter = new QFilter("signstatus", "=", "1");
            filterList.add(signStatusFilter);
        }

        logger.info("{} 数据源:" + entryName + " 过滤条件:"+JsonUtil.toJson(filterList.toString()), RequestContext.get().getRequestId());
        List<Map<String, Object>> groupByFieldsWithDetailList;
        // 判断是否取期初或期末余额
        boolean isBeginOrEnd = GetGLBalanceCommonUtil.conditionCheck(fieldsubname, amountField);

        if("tdm_finance_main".equals(entryName)){
            // 添加时间过滤条件
            String datatype = setting.getString("datatype" + settingSuffix);
            DynamicObject table = setting.getDynamicObject("table" + settingSuffix);
            Map<String, String> fieldMap = RuleConfigUtils.get(table.getLong("id"));
            RuleTimeFilterDto ruleTimeFilterDto = new RuleTimeFilterDto(entryentityconf,DateUtils.stringToDate(startDate),DateUtils.stringToDate(model.getEndDate()),filterList,fieldsubname,fieldMap,entryName);
            if ("zjqs".equals(datatype)) {
                RuleFilterService rulefilterservice = new RuleFilterServiceImpl();
                rulefilterservice.setQueryDateByAdvanceConf(ruleTimeFilterDto);
            }
            // 按取数期间内的申报表id过滤
            List<String> sbbids = getSbbIds(Collections.singletonList(orgid), ruleTimeFilterDto.getStartdate(), ruleTimeFilterDto.getEnddate(), setting.getDynamicObject("table" + settingSuffix), entryName);
            // This grouped query gets its own list, the sbbid condition plus the condition rebuilt
            // against fieldsubname, instead of filterList.
            List<QFilter> filters = new ArrayList<>(10);
            filters.add(new QFilter("sbbid", "in", sbbids));
            if (StringUtils.isNotBlank(conditionjson) && StringUtils.isNotBlank(fieldsubname)) {
                QFilter q = FilterBuilderUtils.buildFilter(conditionjson, fieldsubname);
                if(q != null)filters.add(q);
            }
            groupByFieldsWithDetailList = dimensionServiceHelper.queryGroupBizData(orgid, DateUtils.stringToDate(startDate), DateUtils.stringToDate(endDate), dataSourceId, selectFieldwithid, selectField, fieldsubname, filters, entryentityconf, 1L,(String) model.getCustom().getOrDefault("draftpurpose","nssb"));
            // Detail rows from this source are then read by the bare amount field name, without
            // the sub-entity prefix.
            selectField = amountField;
        } else {
            groupByFieldsWithDetailList = dimensionServiceHelper.queryGroupBizData(orgid, DateUtils.stringToDate(startDate), DateUtils.stringToDate(endDate), dataSourceId, selectFieldwithid, selectField, fieldsubname, filterList, entryentityconf, 1L,(String) model.getCustom().getOrDefault("draftpurpose","nssb"));
            isBeginOrEnd = GetGLBalanceCommonUtil.tdmBalanceNew(fieldsubname, amountField);
        }
        int dataCount = 0;
        for (Map<String, Object> ruleFetchMap : groupByFieldsWithDetailList){
            BigDecimal detailTotalAmount = BigDecimal.ZERO;
            BigDecimal detailTotalTaxAmount = BigDecimal.ZERO;
            // One account detail object is created per grouped result, whether or not the group
            // has detail rows.
            DynamicObject accountDetail = IncomeUtils.createAccountDetailDynamicObject(entityType, ruleFetchMap,detailParam.getTaxaccountserialno(),model,taxperiod,startDate,endDate,rule,setting,settingSuffix,detailParam.getType());
            List<DynamicObject> ruleListDetail = (List<DynamicObject>)ruleFetchMap.get("ruleListDetail");
            if(ruleListDetail != null){
                if("sim_vatinvoice".equals(entryName)) {
                    // The setting's parent is the rule; jzjt handling applies only to income rules
                    // of the listed taxpayer types that read one specific data source id.
                    String incomeRuleName = ((DynamicObject) setting.getParent()).getDynamicObjectType().getName();
                    String taxPayerType = (String) model.getCustom().getOrDefault("taxpayertype", "zzsybnsr");
                    if ("tcvat_rule_income".equals(incomeRuleName) && TEMPLATETYPE.contains(taxPayerType)) {
                        // 指定数据源的明细按jzjt策略处理
                        if (ObjectUtils.isNotEmpty(setting.getDynamicObject("table" + settingSuffix)) && "1835580761286481920".equals(setting.getDynamicObject("table" + settingSuffix).getString("id"))) {
                            ruleListDetail = InvoiceTaskUtils.jzjtStrategy(ruleListDetail, "id", "subinvoiceid", rule.getString("jzjt"));
                        }
                    }
                }
                // Count-type details use the number of detail rows, except for withholding, where
                // distinct tax codes are counted.
                dataCount = ruleListDetail.size();
                if("tdm_withholding_tax".equals(entryName)){
                    dataCount = (int) ruleListDetail.stream().map(s -> s.getString("taxcode")).distinct().count();
                }
                for (DynamicObject ruleDetail : ruleListDetail) {
                    if (ybnsrIncomeNew) {
                        // For other-invoice income the tax is read from the selected
                        // "<fieldsubname>.tax" column.
                        detailTotalTaxAmount = detailTotalTaxAmount.add(ruleDetail.getBigDecimal(fieldsubname + ".tax"));
                    }
                    // 记录发票明细的使用情况
                    if (isQtfpqsSim || isQtfpqsSimVeh) {
                        // Other-invoice income only records which invoice items were used and
                        // which were repeated; its tax was summed just above.
                        InvoiceTaskUtils.setInvoicedataMapAndErrorMap(ruleDetail, allInvoiceItemIdBeUsedMap, repeatInvoiceDataMap, rule, invoiceTypeIdMap);
                    } else if (isZyfpqsSim || isZyfpqsSimVeh) {
                        // 累加税额
                        detailTotalTaxAmount = detailTotalTaxAmount.add(ruleDetail.getBigDecimal("taxamount1"));
                        InvoiceTaskUtils.setInvoicedataMapAndErrorMap(ruleDetail, allInvoiceItemIdBeUsedMap, repeatInvoiceDataMap, rule, invoiceTypeIdMap);
                    }
                    if ("er_tripreimbursebill".equals(entryName) && "entryentity".equals(fieldsubname)) {
                        // The prefix check keeps "tripentry." from being added again on later
                        // rows. Only BigDecimal or Integer values are summed.
                        selectField = selectField.startsWith("tripentry.") ? selectField : "tripentry." + selectField;
                        Object o = ruleDetail.get(selectField);
                        Boolean flag = Objects.nonNull(o) && StringUtil.isNoneBlank(o.toString()) && (o instanceof BigDecimal || o instanceof Integer);
                        if (!flag) continue;
                    } else {
                        // Rows whose value is null or not a plain decimal are skipped: "-12.50"
                        // passes, while "1e3" or "" does not.
                        if (null == ruleDetail.getString(selectField) || !ruleDetail.getString(selectField).matches("-?\\d+(\\.\\d+)?"))
                            continue;
                    }
                    detailTotalAmount = detailTotalAmount.add(isBeginOrEnd ? ruleDetail.getBigDecimal(selectField) : NewRuleSettingUtils.getAbsAmount(setting.getBoolean("absolute" + settingSuffix), selectField, ruleDetail));
                }
            }
            // 转出税额减去已签收税额
            if (StringUtils.equals(rollout, entityType) && StringUtils.equals("tcvat_input_invoice_sign", entryName) && selectFieldwithid.contains("avaliabletaxamount")) {
                // Here the summed detail is replaced: rollout register tax minus signed tax for
                // the org, model and condition, computed by subtractObject with 2 as its scale
                // argument. For example, 500.00 minus 320.00 gives 180.00.
                BigDecimal sumRolloutTaxAmount = SqlBuilder.querySumTaxAmount(orgid, "rollouttaxamount", "tcvat_rollout_register", model, conditionFilters);
                BigDecimal sumSignedTaxAmount = SqlBuilder.querySumTaxAmount(orgid, "currentsigntaxamount", entryName, model, conditionFilters);
                detailTotalAmount = BigDecimalUtil.subtractObject(sumRolloutTaxAmount, sumSignedTaxAmount, 2);
            }
            // Example: begin or end rows of -30 and 10 sum to -20, which becomes 20 when the
            // absolute option is on.
            detailTotalAmount = isBeginOrEnd ? (setting.getBoolean("absolute" + settingSuffix) ? detailTotalAmount.abs() : detailTotalAmount) : detailTotalAmount;
            if (StringUtils.equals("count", accountDetail.getString("type"))) {
                accountDetail.set("fetchamount", dataCount);
            } else {
                accountDetail.set("fetchamount", detailTotalAmount);
            }
            //规则处理
            String datadirection = setting.getString("datadirection" + settingSuffix);
            String dataType = setting.getString("datatype" + settingSuffix);
            // 计算税率
            taxRate = RuleSettingUtils.getCalculateTaxRate(setting, rule, accountDetail, taxRate, settingSuffix);
            BigDecimal amount = RuleSettingUtils.getAmount(taxRate,dataType,detailTotalAmount,datadirection);
            // 设置汇率
            if (accountDetail.containsProperty("exrate")) {
                accountDetail.set("exrate", exrate);
                // Only a positive rate converts the amount: 100 at a rate of 7.1 becomes
                // 710.0000000000, kept at scale 10 with HALF_UP.
                if (BigDecimal.ZERO.compareTo(exrate) < 0) {
                    amount = amount.multiply(exrate).setScale(10, RoundingMode.HALF_UP);
                }
            }
            accountDetail.set(isZyfp ? "invoiceamount" : "amount", amount);

            // Pending-deduction details put the count into amount for the count type; otherwise
            // fetchamount is overwritten with the computed amount.
            if("tcvat_wait_deduction_det".equals(entityType) || "tcvat_hz_wait_deduct_det".equals(entityType)){
                if (StringUtils.equals("count", accountDetail.getString("type"))) {
                    accountDetail.set("amount", dataCount);
                }
                //抵扣明细，填充fetchamount
                else {
                    accountDetail.set("fetchamount", amount);
                }
            }
            // 抵扣明细表，金额字段特殊处理
            if (DraftConstant.YBNSR_DEDUCTION_DETAIL_BILL.equals(entityType) || DraftConstant.YBHZ_DEDUCT_DETAIL.equals(entityType) || DraftConstant.PAGE_WAIT_DEDUCTION_DETAIL.equals(entityType) || DraftConstant.YBHZ_HZ_WAIT_DEDUCT_DET.equals(entityType)) {
                accountDetail.set("amount", amount);
                // 按份数取数，反向时取负数
                if("zjjs".equals(dataType)){
                    if("reverse".equals(datadirection)){
                        dataCount = new BigDecimal(dataCount).multiply(reverse).intValue();
                    }
                    accountDetail.set("amount",dataCount);
                }
            }
            // Tax amount is stored only on the invoice paths that summed it; other details keep
            // their default.
            if (ybnsrIncomeNew || isZyfpqsSim || isZyfpqsSimVeh) {
                accountDetail.set("taxamount", detailTotalTaxAmount);
            }
            accountDetailList.add(accountDetail);
        }
        // Clears the caller's list so it can be reused for the next setting; callers cannot rely
        // on the conditions after this returns.
        filterList.clear();
    }

    /**
     * Reads the custom data source rows for the table and takes the first entry flagged as the org
     * field and the first flagged as the date field. It then returns ids of entryName records for
     * the orgs whose date lies between the start of startDate's day and the end of endDate's day,
     * or an empty list.
     */
    private static List<String> getSbbIds(List<Long> orgIds, Date startDate, Date endDate, DynamicObject table, String entryName) {
        List<String> sbbIds = new ArrayList<>();

        QFilter tableid = new QFilter("id", "=", table.getLong("id"));
        QFilter[] filters = {tableid};
        DynamicObjectCollection collection = QueryServiceHelper.query("tctb_custom_datasource", "name,subname,ischild,entryentity.id,entryentity.fieldname,entryentity.orgstate,entryentity.datastate,entryentity.yearstate,entryentity.monthstate", filters);
        DynamicObject orgstate = collection.stream().filter(s -> "true".equals(s.getString("entryentity.orgstate"))).findFirst().orElseGet(DynamicObject::new);
        DynamicObject datastate = collection.stream().filter(s -> "true".equals(s.getString("entryentity.datastate"))).findFirst().orElseGet(DynamicObject::new);
        QFilter orgFilter = new QFilter(orgstate.getString("entryentity.fieldname"), "in", orgIds);
        QFilter skssqqFilter = new QFilter(datastate.getString("entryentity.fieldname"), ">=", DateUtils.getDayFirst(startDate));
        QFilter skssqzFilter = new QFilter(datastate.getString("entryentity.fieldname"), "<=", DateUtils.getDayLast(endDate));
        DynamicObjectCollection sbbRows = QueryServiceHelper.query(entryName, "id", new QFilter[]{orgFilter, skssqqFilter, skssqzFilter});
        if (CollectionUtils.isNotEmpty(sbbRows)) {
            sbbIds = sbbRows.stream().map(s -> s.getString("id")).collect(Collectors.toList());
        }
        return sbbIds;
    }

    /**
     * Queries the setting's unsuffixed table with the given filter, the conditions setFilter
     * derives from the table's field map and the org id, and the setting's "conditionjson" when it
     * is not blank. It returns the requested fields as raw rows.
     */
    public static DynamicObjectCollection getResultByRule(Long orgid, DynamicObject setting, QFilter filter, String fields) {
        List<QFilter> filterList = new ArrayList<>();
        DynamicObject table = setting.getDynamicObject("table");
        String entryName = table.getString("name");
        filterList.add(filter);
        Map<String, String> fieldMap = RuleConfigUtils.get(table.getLong("id"));
        setFilter(fieldMap,filterList, String.valueOf(orgid), null);
        String conditionjson = setting.getString("conditionjson");
        if (StringUtils.isNotBlank(conditionjson)){
            QFilter invoiceSettingFilter = FilterBuilderUtils.buildFilter(conditionjson, entryName);
            filterList.add(invoiceSettingFilter);
        }
        return QueryServiceHelper.query(entryName, fields, filterList.toArray(new QFilter[0]));
    }

}
