/*
 * Builds the VAT income draft for one organisation and period: it reads the income rules confirmed
 * for the period, and for every month and rule it runs pooled tasks that collect invoice,
 * other-invoice and uninvoiced amounts and their tax, then writes one summary row per rule and
 * month. Tax lines come from the rule's own tax filters when the rule enables them; otherwise they
 * are derived from the amount lines at the rule's rate. Amounts from draft edits made before the
 * re-fetch are added back onto each row. Existing income data is then deleted, and the detail,
 * summary and grouped rows are saved on the shared thread pool. When the share-plan query returns
 * a plan, nothing is computed, deleted or saved.
 */
package kd.taxc.tcvat.business.service.engine.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
import kd.taxc.tcvat.business.service.engine.task.NewRuleSettingTask;
import kd.taxc.tcvat.business.service.engine.task.PartitionSaveTask;
import kd.taxc.tcvat.business.service.engine.task.util.NewRuleSettingUtils;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.constant.RuleSettingConstant;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;
import kd.taxc.tcvat.common.util.UUID;

/**
 * 收入引擎
 *
 */
public class IncomeEngine extends EngineTask<TcvatEngineModel, DynamicObject> {

	private static Log logger = LogFactory.getLog(IncomeEngine.class);

	/**
	 * Returns null on every path. Its results are the rows it saves and the error map and entry
	 * ids it sets on the model. With no confirmed income rules, it only deletes existing income
	 * data.
	 */
	@Override
	protected DynamicObject execute() throws Exception {
		logger.info("{}开始执行收入引擎", RequestContext.get().getRequestId());
		long start = System.currentTimeMillis();
		TcvatEngineModel model = getEngineModel();
		DraftMetaDataDTO draftMetaDataDTO = model.getDraftMetaDataDTO();
		// 原准则确认
		String policyConfirm = draftMetaDataDTO.getPolicyConfirm().getAccountMetaDataName();
		String incomeSummary = draftMetaDataDTO.getIncome().getAccountMetaDataName();
		Map<String, String> incomeSummaryDetailMap = draftMetaDataDTO.getIncome().getDetailMetaDataNameMap();
		String orgId = model.getOrgId();
		//预缴企所使用 规则类型
		String ruleAndDraftPurpose = draftMetaDataDTO.getDraftPurpose();
		// 获取截止条件
		Object deadLine = model.getCustom().get("deadLine");

		// Used as a filter on the confirm record and, with the text "zzs" removed, as the type
		// argument when loading the rule objects.
		String taxPayerType = (String) model.getCustom().get("taxPayerType");

		//判断是否使用 预缴企所 分摊方案，如果使用分摊方案需要走维度计算
		boolean needDimension = needDimension(model, ruleAndDraftPurpose);
		// Returns before any delete or save, so earlier income data stays untouched when a share
		// plan is found.
		if (needDimension) {
			return null;
		}
		JSONArray incomerules = getPolicyConfirmRuleTag(model, policyConfirm);

		// 未选定税目规则则为空
		if (incomerules != null && incomerules.size() > 0) {
			// 获取所有的规则数据
			List<DynamicObject> incomeRuleList = RuleUtils.getSharingAndOrgRules(Long.parseLong(model.getOrgId()), RuleTypeEnum.INCOME, taxPayerType.replace("zzs", "")
					,ruleAndDraftPurpose).get(RuleTypeEnum.INCOME);
			// summaryList gets one row per rule and month. The other two lists gather detail lines
			// from all tasks so they can be saved in bulk at the end.
			List<DynamicObject> summaryList = new ArrayList<>();
			List<DynamicObject> summaryAccountingList = new ArrayList<>();
			List<DynamicObject> summaryInvoiceList = new ArrayList<>();
			// 根据规则id区分重复的发票列表
			Map<String, String> allInvoiceItemIdBeUsedByIncomeRuleXseMap = new ConcurrentHashMap<>(16);
			Map<String, String> allInvoiceItemIdBeUsedByIncomeRuleSeMap = new ConcurrentHashMap<>(16);
			Map<String, Map<String, Object>> repeatInvoiceDataMap = new ConcurrentHashMap<>(16);
			// 获取所属期月份列表
			List<String> dateList = TaxDeclarationService.getRealQuarter(model.getDraftMetaDataDTO().getDraftPurpose(),
				model.getOrgId(),
				(String) model.getCustom().get("skssqq"),
				(String) model.getCustom().get("skssqz"));

			// 查询当前存在暂估的修改数据
			DynamicObjectCollection oldDraftList = DraftEditService.getDraftList(model, draftMetaDataDTO.getIncome());
			// The edit records of the old draft are read once here. Each new summary row is later
			// matched to them by ruleid.
			DynamicObject[] draftEditArr = DraftEditService.getDraftEditList(oldDraftList);

			MainEntityType entityType = EntityMetadataCache.getDataEntityType(incomeSummary);
			// Months form the outer loop, so a rule confirmed for a three-month period yields
			// three separate summary rows, each with its own serial number.
			for (String date : dateList) {
				for (int i = 0; i < incomerules.size(); i++) {
					JSONObject incomerule = incomerules.getJSONObject(i);
					DynamicObject rule = IncomeUtils.getIncomeRule(incomerule.getLong("id"), incomeRuleList);
					// A rule id in the confirm tag with no matching object in incomeRuleList
					// produces no row.
					if (rule == null) {
						continue;
					}
					// 流水号
					String serialno = UUID.randomUUID();
					DynamicObject summary = new DynamicObject(entityType);
					summary.set("serialno", serialno);
					summary.set("jzjt", rule.get("jzjt"));
					summary.set("nrjzjtjs", rule.get("nrjzjtjs"));
					summary.set("org", orgId);
					summary.set("taxperiod", date);
					if ("sjjt".equals(model.getDraftMetaDataDTO().getDraftPurpose())) {
						summary.set("taxperioddate", DateUtils.getLastDateOfMonth(DateUtils.stringToDate2(date, "yyyy-MM")));
					}
					if ("nssb".equals(draftMetaDataDTO.getDraftPurpose())) {
						summary.set("extendtaxperiod", DateUtils.stringToDate2((String) model.getCustom().get("skssqq")));
					}
					summary.set("ruleid", incomerule.getLong("id"));
					// 业务类型
					DynamicObjectCollection businesstypeList = rule.getDynamicObjectCollection("businesstype");
					// Only the first business type entry is copied. A rule with none leaves the
					// field empty.
					if (businesstypeList.size() > 0) {
						DynamicObject businesstype = businesstypeList.get(0);
						summary.set("businesstype", businesstype.getDynamicObject("fbasedataid"));
					}
					summary.set("description", incomerule.getJSONObject("name").getString("zh_CN"));
					JSONObject taxmethodValue = incomerule.getJSONObject("taxation");
					summary.set("taxmethod", taxmethodValue.getJSONObject("name").getString("zh_CN"));// 征收方式
					summary.set("taxmethodtype", taxmethodValue.get("id"));// 征收方式id
					String taxrate = incomerule.getJSONObject("taxrate").getJSONObject("name").getString("zh_CN");
					summary.set("taxrate", taxrate);
					// 减免税额
					if (StringUtils.equals((CharSequence) TaxRateConstant.getTaxmethodMap().get(TaxRateConstant.getExcludeTaxCN()), taxmethodValue.get("number")
						.toString())) {
						// 减免性质代码
						DynamicObject deductionRule = rule.getDynamicObject("deductiontype");
						if (null != deductionRule) {
							summary.set("taxreductionid", deductionRule.get("id"));
							summary.set("taxreductioncode", deductionRule.get("number"));
							summary.set("taxreductionname", deductionRule.getString("name"));
							summary.set("taxreductiontype", deductionRule.getString("deductiontype"));
						}
					}
					// 税率转换为小数
					taxrate = NewRuleSettingUtils.trimTaxRate(taxrate);
					// The percent sign is stripped first, so "13%" parses as 13 before the
					// division by ONE_HUNDRED. taxrateBig is only used where tax lines are derived
					// from amount lines.
					BigDecimal taxrateBig = new BigDecimal(taxrate.replaceAll("%", "")).divide(NewRuleSettingUtils.ONE_HUNDRED);
					boolean invoiceseqs = rule.getBoolean("invoiceseqs");
					boolean qtfpseqs = rule.getBoolean("qtfpseqs");
					boolean wkpseqs = rule.getBoolean("wkpseqs");
					// 获取开票性质
					NewRuleSettingTask invoiceTask = new NewRuleSettingTask(allInvoiceItemIdBeUsedByIncomeRuleXseMap, repeatInvoiceDataMap, rule,
						model,
						rule.getDynamicObjectCollection("invoiceentity"),
						serialno,
						incomeSummaryDetailMap.get("tcvat_income_invoice"),
						taxrate,
						"12", RuleSettingConstant.GET_DATE_TYPE_ZYSR, date);
					List<Future<Object>> invoiceFutures = ThreadPoolsService.getInstance().submitReturnFuture(invoiceTask);
					// 会计科目-其他发票
					NewRuleSettingTask otherInvoiceTask = new NewRuleSettingTask(allInvoiceItemIdBeUsedByIncomeRuleXseMap, repeatInvoiceDataMap, rule,
						model,
						rule.getDynamicObjectCollection("entryentity1"),
						serialno,
						incomeSummaryDetailMap.get("tcvat_accdetail_income"),
						taxrate,
						"1", RuleSettingConstant.GET_DATE_TYPE_QTSR, date);
					List<Future<Object>> otherFutures = ThreadPoolsService.getInstance().submitReturnFuture(otherInvoiceTask);
					// 会计科目-无税价款
					NewRuleSettingTask ruleSettingTask = new NewRuleSettingTask(allInvoiceItemIdBeUsedByIncomeRuleXseMap, repeatInvoiceDataMap, rule,
						model,
						rule.getDynamicObjectCollection("entryentity"),
						serialno,
						incomeSummaryDetailMap.get("tcvat_accdetail_income"),
						taxrate,
						"", RuleSettingConstant.GET_DATE_TYPE_WKPSR, date);
					List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(ruleSettingTask);
					List<Future<Object>> invoiceTaxFutures = null;

					List<Future<Object>> otherTaxFutures = null;
					List<Future<Object>> wkpseFutures = null;
					// A tax task is submitted only when its rule flag is set. Otherwise the
					// matching tax list is derived from the amount lines further down.
					if (invoiceseqs) {
						// 按规则筛选开票税额
						NewRuleSettingTask invoiceTaxTask = new NewRuleSettingTask(allInvoiceItemIdBeUsedByIncomeRuleSeMap, repeatInvoiceDataMap, rule,
							model,
							rule.getDynamicObjectCollection("entryentity2"),
							serialno,
							incomeSummaryDetailMap.get("tcvat_income_invoice"),
							taxrate,
							"2", RuleSettingConstant.GET_DATE_TYPE_ZYSE, date);
						invoiceTaxFutures = ThreadPoolsService.getInstance().submitReturnFuture(invoiceTaxTask);
					}
					if (qtfpseqs) {
						// 按规则筛选其他发票中的税额
						NewRuleSettingTask otherInvoiceTaxTask = new NewRuleSettingTask(allInvoiceItemIdBeUsedByIncomeRuleSeMap, repeatInvoiceDataMap, rule,
							model,
							rule.getDynamicObjectCollection("entryentity11"),
							serialno,
							incomeSummaryDetailMap.get("tcvat_accdetail_income"),
							taxrate,
							"11", RuleSettingConstant.GET_DATE_TYPE_QTSE, date);

						otherTaxFutures = ThreadPoolsService.getInstance().submitReturnFuture(otherInvoiceTaxTask);
					}
					if (wkpseqs) {
						// 按规则筛选未开票税额
						NewRuleSettingTask wkpseTask =
							new NewRuleSettingTask(allInvoiceItemIdBeUsedByIncomeRuleSeMap, repeatInvoiceDataMap, rule, model, rule.getDynamicObjectCollection("entryentity3"), serialno, incomeSummaryDetailMap.get(
								"tcvat_accdetail_income"), taxrate, "3", RuleSettingConstant.GET_DATE_TYPE_WKPSE, date);
						wkpseFutures = ThreadPoolsService.getInstance().submitReturnFuture(wkpseTask);
					}
					// Each getFutureList call blocks until that task finishes. The amount lists
					// are collected first because the derived tax lines are built from them.
					List<DynamicObject> invoiceList = getFutureList(invoiceFutures);
					summaryInvoiceList.addAll(invoiceList);
					BigDecimal invoiceamount = IncomeUtils.getInvoiceTotalAmount(invoiceList, "invoiceamount");
					// 其他发票
					List<DynamicObject> otherAccountingList = getFutureList(otherFutures);
					summaryAccountingList.addAll(otherAccountingList);
					BigDecimal otherAccount = IncomeUtils.getAccountingAmount(otherAccountingList);
					// 无票明细
					List<DynamicObject> accountingList = getFutureList(futures);
					summaryAccountingList.addAll(accountingList);
					BigDecimal accountingamount = IncomeUtils.getAccountingAmount(accountingList);

					BigDecimal invoiceTax, otherTax, wkpTax, initaccountingamount = accountingamount;
					// 开票税额明细
					if (invoiceseqs && invoiceTaxFutures != null) {
						List<DynamicObject> invoiceTaxList = getFutureList(invoiceTaxFutures);
						summaryInvoiceList.addAll(invoiceTaxList);
						invoiceTax = IncomeUtils.getInvoiceTotalAmount(invoiceTaxList, "invoiceamount");
					} else {
						// No own invoice-tax filter: tax lines are built from the invoice lines at
						// taxrateBig, and the tax is summed from those built lines.
						List<DynamicObject> invoiceTaxList = NewRuleSettingUtils.buildTaxDetail(invoiceList, taxrateBig, DraftConstant.YBNSR_INCOME_INVOICE_DETAIL,

								RuleSettingConstant.GET_DATE_TYPE_ZYSE);
						summaryInvoiceList.addAll(invoiceTaxList);
						invoiceTax = IncomeUtils.getAccountingTaxAmount(invoiceTaxList);
					}
					// 其他发票税额明细
					if (qtfpseqs && otherTaxFutures != null) {
						List<DynamicObject> otherTaxList = getFutureList(otherTaxFutures);
						summaryAccountingList.addAll(otherTaxList);

						// The fetched other-tax lines carry the tax in their amount field. Copying
						// it into taxamount makes the saved line show it as tax.
						if (EmptyCheckUtils.isNotEmpty(otherTaxList)) {
							otherTaxList.forEach(item -> item.set("taxamount", item.get("amount")));
						}

						otherTax = IncomeUtils.getAccountingAmount(otherTaxList);
					} else {
						List<DynamicObject> otherTaxList = NewRuleSettingUtils.buildTaxDetail(otherAccountingList, taxrateBig, DraftConstant.YBNSR_INCOME_DETAIL,

								RuleSettingConstant.GET_DATE_TYPE_QTSE);
						summaryAccountingList.addAll(otherTaxList);
						otherTax = IncomeUtils.getAccountingTaxAmount(otherTaxList);
					}
					// 未开票税额明细
					if (wkpseqs && wkpseFutures != null) {
						List<DynamicObject> wkpTaxList = getFutureList(wkpseFutures);
						summaryAccountingList.addAll(wkpTaxList);
						// The total is summed before amount is copied into taxamount on each line.
						wkpTax = IncomeUtils.getAccountingAmount(wkpTaxList);
						if (EmptyCheckUtils.isNotEmpty(wkpTaxList)) {
							wkpTaxList.forEach(item -> item.set("taxamount", item.get("amount")));
						}
					} else {
						List<DynamicObject> wkpTaxList = NewRuleSettingUtils.buildTaxDetail(accountingList, taxrateBig, DraftConstant.YBNSR_INCOME_DETAIL,

								RuleSettingConstant.GET_DATE_TYPE_WKPSE);
						summaryAccountingList.addAll(wkpTaxList);
						wkpTax = IncomeUtils.getAccountingTaxAmount(wkpTaxList);
					}

					// 未开票税额为零且规则勾选iswkpwscl时，未开票金额置为0
					if (BigDecimal.ZERO.compareTo(wkpTax) == 0 && incomerule.getBoolean("iswkpwscl")) {
						accountingamount = BigDecimal.ZERO;
					}

					
					// 设置基本信息
					summary.set("invoiceamount", invoiceamount);
					// This total uses the amounts from before any edits, and the edit handling
					// below does not recompute it.
					summary.set("invoicetaxamount", BigDecimalUtil.addObject(invoiceamount, invoiceTax));
					summary.set("specialinvoiceamount", invoiceamount);
					summary.set("specialtaxamount", invoiceTax);

					summary.set("otherinvoiceamount", otherAccount);
					summary.set("othertaxamount", otherTax);
					summary.set("accountingamount", accountingamount);
					summary.set("initaccountingamount", initaccountingamount);
					summary.set("nonetaxamount", wkpTax);
					summary.set("deadline", deadLine); // 截止条件
					// The row is added now, but later sets on the same object still show in the
					// list that gets saved.
					summaryList.add(summary);
					List<DynamicObject> editList = DraftEditService.matchDraftEditList(oldDraftList, draftEditArr, summary, "ruleid");
					// 获取修改前金额
					Map<String, BigDecimal> rowEditAmountMap = DraftEditService.getEditAmountBeforeReFetch(editList);

					// The edit records are updated while the row still holds the freshly fetched
					// amounts, before the edit amounts are added on.
					DraftEditService.updateDraftEditOriginAmount(summary, rowEditAmountMap, editList);

					// Each edit amount present in the map is added to the fetched value and
					// overwrites the field. A missing key leaves the field as fetched.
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
					if (rowEditAmountMap.get("noneinvoiceamount") != null) {
						accountingamount = accountingamount.add(rowEditAmountMap.get("noneinvoiceamount"));
						summary.set("accountingamount", accountingamount);
					}

					// The same noneinvoiceamount edit is also added to initaccountingamount, so
					// both uninvoiced fields move by the same edit amount.
					if (rowEditAmountMap.get("noneinvoiceamount") != null) {
						initaccountingamount = initaccountingamount.add(rowEditAmountMap.get("noneinvoiceamount"));
						summary.set("initaccountingamount", initaccountingamount);
					}
					if (rowEditAmountMap.get("nonetaxamount") != null) {
						wkpTax = wkpTax.add(rowEditAmountMap.get("nonetaxamount"));
						summary.set("nonetaxamount", wkpTax);
					}



					// Example: invoice 1000, other 200, uninvoiced 300 gives taxamount 1500. Taxes
					// of 130, 26 and 39 give totaltaxamount 195, and pricetaxamount is then 1695.
					BigDecimal totalAmount = BigDecimalUtil.addWithHalfUp(invoiceamount, otherAccount, accountingamount);
					summary.set("taxamount", totalAmount);
					// 总税额
					BigDecimal totaltaxamount = BigDecimalUtil.addWithHalfUp(invoiceTax, otherTax, wkpTax);
					summary.set("totaltaxamount", totaltaxamount);
					// 价税合计
					summary.set("pricetaxamount", BigDecimalUtil.addObject(totalAmount, totaltaxamount));

				}
			}
			model.addErrorMap(repeatInvoiceDataMap);
			// This merge runs only after every future has been collected, so the entry ids cover
			// both amount and tax lines. If a key is in both maps, the Se value wins.
			allInvoiceItemIdBeUsedByIncomeRuleXseMap.putAll(allInvoiceItemIdBeUsedByIncomeRuleSeMap);
			model.setEntryIds(allInvoiceItemIdBeUsedByIncomeRuleXseMap.keySet());
			// 分组汇总
			List<DynamicObject> groupSummaryDataList = IncomeUtils.groupSummaryData("IncomeEngine", model, summaryList);
			logger.info("exec IncomeEngine15，耗时：{}", System.currentTimeMillis() - start);
			// Old income data is deleted before any save is submitted, so the new rows are written
			// after the deletion.
			DraftEngineEnum.YBNSR.deleteIncome(model);
			logger.info("exec IncomeEngine16，耗时：{}", System.currentTimeMillis() - start);
			ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryAccountingList));
			ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryInvoiceList));
			// Only the summaryList save is awaited, so updateNewDraftId runs after it completes.
			// The other three saves are not awaited and may still be running when execute returns.
			ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryList)).get();
			ThreadPoolsService.getInstance().submit(new PartitionSaveTask(groupSummaryDataList));
			//处理修改暂估移动的数据 新的summaryList上增加旧id
			DraftEditService.updateNewDraftId(summaryList, oldDraftList, draftEditArr, "ruleid");
		} else {
			// No confirmed income rules: the old income data is still cleared, so no stale rows
			// remain for the period.
			DraftEngineEnum.YBNSR.deleteIncome(model);
		}
		logger.info("{}结束执行收入引擎，耗时：{}", RequestContext.get().getRequestId(), System.currentTimeMillis() - start);
		return null;
	}

	/**
	 * Reads the INCOME rule array from the first confirm record whose org, taxpayer type and draft
	 * purpose match and whose report period falls within the whole months spanned by the model's
	 * start and end dates. Only ruledata_tag is loaded. The method returns null when the tag
	 * parses to null or has no INCOME key.
	 */
	private JSONArray getPolicyConfirmRuleTag(TcvatEngineModel model, String policyConfirm) {
		// The bounds are widened to whole months, so a period that starts or ends mid-month still
		// matches a record stamped anywhere in those months.
		Date endMonthLastDay = DateUtils.getLastDateOfMonth(DateUtils.stringToDate(model.getEndDate()));
		Date startMonthFirstDay = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(model.getStartDate()));
		String taxPayerType = (String) model.getCustom().get("taxPayerType");
		String orgId = model.getOrgId();
		QFilter orgidFilter = new QFilter("orgid", "=", Long.parseLong(orgId));
		QFilter reportPeriodFilter = new QFilter("reportperiod", ">=", startMonthFirstDay)
			.and(new QFilter("reportperiod", "<=", endMonthLastDay));
		QFilter taxPayerTypeFilter = new QFilter("taxplayeraptitude", "=", taxPayerType);
		//预缴企所使用 规则类型 区分是预缴企所还是申报
		QFilter draftPurposeFilter = new QFilter("draftpurpose", "=", model.getDraftMetaDataDTO().getDraftPurpose());
		DynamicObject[] confirmRecords =
			BusinessDataServiceHelper.load(policyConfirm, "ruledata_tag", new QFilter[] {orgidFilter, reportPeriodFilter, taxPayerTypeFilter, draftPurposeFilter});

		// When no record matches, an empty object stands in so the lookup below needs no separate
		// branch.
		DynamicObject confirmRecord = new DynamicObject();
		if ((confirmRecords != null) && (confirmRecords.length > 0)) {
			confirmRecord = confirmRecords[0];
		}
		logger.info("收入引擎条件orgidFilter:" + JsonUtil.toJson(orgidFilter) + "reportPeriodFilter" + JsonUtil.toJson(reportPeriodFilter));
		String ruledata_tag = confirmRecord.getString("ruledata_tag");
		JSONObject ruleData = JSONObject.parseObject(ruledata_tag);
		JSONArray incomerules = null;
		if (ruleData != null) {
			incomerules = ruleData.getJSONArray(RuleTypeEnum.INCOME.name());
		}
		return incomerules;
	}

	/**
	 * 分摊方案是否需要维度拆分
	 */
	private boolean needDimension(TcvatEngineModel model, String ruleAndDraftPurpose) {
		//获取激活的分摊方案
		DynamicObject provisionSharePlanObj = DeclareServiceHelper.queryOneProvisionPlan(Collections.singletonList(Long.valueOf(model.getOrgId())),
			DateUtils.stringToDate(model.getEndDate()), DateUtils.stringToDate(model.getEndDate()), 1L, 1L, ruleAndDraftPurpose);
		// The model's end date is passed as both date arguments, so the answer depends only on
		// whether this query finds a plan for the organisation on that date.
		if (null != provisionSharePlanObj) {
			return true;
		}
		return false;
	}
}
