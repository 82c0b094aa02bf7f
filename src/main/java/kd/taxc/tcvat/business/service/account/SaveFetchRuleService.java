/*
 * Applies a user's adjustment of one draft cell and carries it through to dependent figures and
 * audit records. txUpdate first runs the cell write and the edit-record step together in a new
 * transaction. After that transaction closes, it starts follow-up recalculations: the
 * difference-deduction draft and the small-scale current-payment draft. The constructor picks a
 * form-specific delegate whose updateFiled and addRollOutRecord hooks run inside those two steps.
 * customParams identifies the draft, organisation, period and taxpayer type. modelParam carries
 * the new cell value and the old and new rule and manual adjustment amounts with their
 * explanations.
 */
package kd.taxc.tcvat.business.service.account;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.account.hzsb.HzRolloutAmountDetailsService;
import kd.taxc.tcvat.business.service.account.hzsb.YbHzAccountingDetailsService;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.AddDeductionEngine;
import kd.taxc.tcvat.business.service.engine.impl.DiffDeductionEngine;
import kd.taxc.tcvat.business.service.engine.impl.SmallScaleCurrentPaymentEngine;
import kd.taxc.tcvat.business.service.engine.impl.hzsb.ybhz.YbhzAddDeductionEngine;
import kd.taxc.tcvat.business.service.engine.impl.hzsb.ybhz.YbhzJzjtJxseEngine;
import kd.taxc.tcvat.business.service.engine.impl.service.DiffDeductionEngineService;
import kd.taxc.tcvat.business.service.prepay.engine.impl.AccountEngineService;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.enums.AddDeductionRelateEnum;
import kd.taxc.tcvat.common.enums.DiffRuleTypeEnum;
import kd.taxc.tcvat.common.enums.DraftFieldEnum;

/**
 * Entry point for saving a fetch-rule adjustment; form-specific behaviour is delegated, and the
 * shared draft recalculation lives here.
 */
public class SaveFetchRuleService implements SaveFetchRuleExtensionService {

    private static final Log LOGGER = LogFactory.getLog(SaveFetchRuleService.class);

    // 按表单委托的扩展实现
    private SaveFetchRuleExtensionService saveFetchRuleExtensionService;

    /**
     * Five form ids each select a dedicated delegate; any other id, including null, matches none
     * of them.
     */
    public SaveFetchRuleService(String formId) {
        if (formId != null && "tcvat_accdetail_list".equals(formId)) {
            saveFetchRuleExtensionService = new AccountingDetailFormService();
        } else if (formId != null && "tcvat_hz_rollout_amo_list".equals(formId)) {
            saveFetchRuleExtensionService = new HzRolloutAmountDetailsService();
        } else if (formId != null && "tcvat_rollout_amount_list".equals(formId)) {
            saveFetchRuleExtensionService = new RolloutAmountDetailsService();
        } else if (formId != null && "tcvat_ybhz_accdetail_list".equals(formId)) {
            saveFetchRuleExtensionService = new YbHzAccountingDetailsService();
        } else if (formId != null && "tcvat_income_invoice_list".equals(formId)) {
            saveFetchRuleExtensionService = new InvoiceDetailsService();
        }
        // 若未匹配到具体实现，使用自身作为委托，确保接口方法仍能被调用
        if (saveFetchRuleExtensionService == null) {
            // Falling back to this instance means the delegate is never null after construction,
            // so updateFiled and addRollOutRecord can always be called through it.
            saveFetchRuleExtensionService = this;
        }
    }

    @Override
    public void afterSave(Map<String, Object> customParams) {
        // The self check stops afterSave from calling itself endlessly when no dedicated delegate
        // was chosen.
        if (saveFetchRuleExtensionService != null && saveFetchRuleExtensionService != this) {
            saveFetchRuleExtensionService.afterSave(customParams);
        }
    }

    /**
     * Order matters: the cell update and edit records commit or roll back together in their own
     * transaction, independent of any caller transaction. The follow-up engines below run only
     * after that block has closed without an exception, because a failure is rethrown before they
     * are reached.
     */
    public void txUpdate(Map<String, Object> customParams, Map<String, Object> modelParam) {
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                // 更新草稿表对应字段
                updateDraftCell(customParams, modelParam);
                // 存储修改记录
                saveEditRecordAndMarkDraftModified(customParams, modelParam);
            } catch (Throwable e) {
                // Any Throwable, including the KDBizException from the add-deduction step, rolls
                // back both the cell write and the edit records.
                txHandle.markRollback();
                LOGGER.error("DATA UPGRADE FAILURE!!!!", e);
                throw new RuntimeException(e);
            }
        }
        String updateDraft = (String) customParams.get("updateDraft");
        // 重算差额扣除底稿
        if (DraftConstant.YBNSR_INCOME_SUMMARY_SJJT.equals(updateDraft) || DraftConstant.YBNSR_INCOME_SUMMARY.equals(updateDraft)){
            reCalDiffDraft(customParams);
        }
        String draftpurpose = (String) customParams.get("draftpurpose");
        // The taxpayer type is read from the lower-case key first, falling back to the camel-case
        // key. The four drafts listed here are the same four that handleAddDeductionDraft skips,
        // so for small-scale taxpayers they refresh the current-payment draft instead.
        if ("zzsxgmnsr".equals(customParams.getOrDefault("taxpayertype", customParams.get("taxPayerType"))) && AddDeductionRelateEnum.mapping(updateDraft) && (updateDraft.equals("tcvat_xgm_account_summary") || updateDraft.equals("tcvat_diffdeduct_temp") || updateDraft.equals("tcvat_xgm_account_sum_jt") || updateDraft.equals("tcvat_diffdeduct_sjjt"))) {
            SmallScaleCurrentPaymentEngine smallScaleCurrentPaymentEngine = new SmallScaleCurrentPaymentEngine();
            smallScaleCurrentPaymentEngine.createDraft((String) customParams.get("orgid"), (String) customParams.get("skssqq"), (String) customParams.get("skssqz"), (String) customParams.get("deadline"), draftpurpose, new PageCache(""));
        }
    }

    /**
     * Loads the draft row by id from the entity named in updateDraft and overwrites the edited
     * field with the adjusted amount. It then recomputes totals or linked rows depending on the
     * draft kind, saves the draft, and starts the add-deduction recalculation.
     */
    private void updateDraftCell(Map<String, Object> customParams, Map<String, Object> modelParam) {
        String updateDraft = (String) customParams.get("updateDraft");
        DynamicObject draftObj = BusinessDataServiceHelper.loadSingle(customParams.get("id"), updateDraft);
        String fieldName = (String) customParams.get("fieldName");
        // 汇总核算汇总表的未开票金额写入核算金额字段
        if (("tcvat_hz_account_summary".equals(updateDraft) || DraftConstant.YBHZ_HZ_ACCOUNT_SUMMARY_SJJT.equals(updateDraft))
                && "noneinvoiceamount".equals(fieldName)) {
            // On the summary-accounting summary drafts, an edit to the uninvoiced amount is stored
            // in the accounting amount field instead, and every later step uses the remapped name.
            fieldName = "accountingamount";
        }
        Object adjustsumamount = modelParam.get(DraftConstant.ADJUSTSUMAMOUNT);
        // The value before overwriting is kept as the base for the deltas pushed to the
        // actual-deductible summary.
        BigDecimal original = draftObj.getBigDecimal(fieldName);
        draftObj.set(fieldName, adjustsumamount);
        // 存储不同草稿表特有逻辑
        saveFetchRuleExtensionService.updateFiled(draftObj, fieldName, adjustsumamount, updateDraft);
        
        if (DraftConstant.YBHZ_HZ_ACCOUNT_SUMMARY_SJJT.equals(updateDraft)
        		|| DraftConstant.YBNSR_INCOME_SUMMARY_SJJT.equals(updateDraft)
                || "tcvat_account_summary".equals(updateDraft)
                || "tcvat_hz_account_summary".equals(updateDraft)
                || "tcvat_xgm_account_summary".equals(updateDraft)
                || DraftConstant.XGMNSR_ACCOUNT_SUMMARY_SJJT.equals(updateDraft)) {
            // Recomputes row totals after the edit. Example: special 100, other 50, accounting 30
            // gives taxamount 180; with taxes 13, 6 and 3, totaltaxamount is 22 and pricetaxamount
            // is 202. The small-scale drafts named in the ternary use noneinvoiceamount and write
            // totalinvoiceamount instead.
            BigDecimal totalAmount = BigDecimalUtil.addWithHalfUp(draftObj.getBigDecimal("specialinvoiceamount")
                    , draftObj.getBigDecimal("otherinvoiceamount")
                    , !"tcvat_xgm_account_summary".equals(updateDraft) && !"tcvat_xgm_account_sum_jt".equals(updateDraft) ?
                            draftObj.getBigDecimal("accountingamount") :
                    		draftObj.getBigDecimal("noneinvoiceamount"));
            draftObj.set(!"tcvat_xgm_account_summary".equals(updateDraft) && !"tcvat_xgm_account_sum_jt".equals(updateDraft) ? "taxamount" : "totalinvoiceamount", totalAmount);
            BigDecimal totaltaxamount = BigDecimalUtil.addWithHalfUp(draftObj.getBigDecimal("specialtaxamount")
                    , draftObj.getBigDecimal("othertaxamount")
                    , draftObj.getBigDecimal("nonetaxamount"));
            draftObj.set("totaltaxamount", totaltaxamount);
            draftObj.set("pricetaxamount", BigDecimalUtil.addObject(totalAmount, totaltaxamount));
        }
        if ("tcvat_project_account".equals(updateDraft)) {
            // The taxpayer type comes from the organisation's tax registration for the draft
            // period and stays null when none is found.
            DynamicObject taxOrgObject = OrgCheckUtil.getTaxOrgNsrxx(draftObj.getDynamicObject("orgid").getLong("id"), draftObj.getDate("startdate"), draftObj.getDate("enddate"), "tcvat");
            String taxPayerType = taxOrgObject == null ? null : taxOrgObject.getString("taxpayertype");
            DynamicObject project = BusinessDataServiceHelper.loadSingle(draftObj.get("projectid"), "tcvat_prepay_project_info");
            DynamicObjectCollection entryCollection = draftObj.getDynamicObjectCollection("entryentity");
            String prepayProjectType = draftObj.getString("prepaytype");
            BigDecimal prepayAmount = BigDecimal.ZERO;
            // Entries are calculated in collection order. prepayAmount starts at zero and takes
            // the seq-1 row's result once that row is calculated. Later rows, including water
            // conservancy fund rows, therefore use the seq-1 amount as their base.
            for (DynamicObject object : entryCollection) {
                // The rate text must be numeric once the percent sign is removed, or BigDecimal
                // parsing throws and the transaction rolls back.
                AccountEngineService.calculateEntryAmount(object.getInt("seq"), new BigDecimal(object.getString("prepayrate").replace("%", "")), prepayProjectType, taxPayerType, draftObj, object, prepayAmount);
                if (object.getInt("seq") == 1) {
                    prepayAmount = object.getBigDecimal("prepayamount");
                }
                otherTaxTypeEntry(object, project, prepayAmount, draftObj.getBigDecimal("salesamount"));
            }
        }
        // Edits on the difference-deduction summary are pushed as deltas into the matching
        // actual-deductible summary row.
        if (DraftConstant.YBNSR_DIFF_SUMMARY.equals(updateDraft)|| DraftConstant.YBNSR_DIFF_SUMMARY_SJJT.equals(updateDraft)) {
            //发生额修改同步更新上游月可得额
            if ("currentamount".equals(fieldName)) {
                updateRelateCellWhileFseChange(draftObj, updateDraft, original, customParams);
            }
            //免税可抵扣修改同步更新免抵扣可抵扣额
            if ("deductamount".equals(fieldName)) {
                updateRelateCellWhileMsKceChange(draftObj, updateDraft, original, customParams);
            }
        }
        // Edits on the actual-deductible summary change this same in-memory row, which the update
        // below then saves.
        if (DraftConstant.YBNSR_SJKCE_SUMMARY.equals(updateDraft)|| DraftConstant.YBNSR_SJKCE_SUMMARY_SJJT.equals(updateDraft)) {
            updateRelateCellWhileKceChange(draftObj, updateDraft, fieldName, customParams);
        }
        // Saved inside the transaction before the add-deduction recalculation, so a failure there
        // also undoes this write.
        SaveServiceHelper.update(draftObj);
        // 处理加计抵减草稿变动
        String taxperiod = draftObj.containsProperty("taxperiod") ? draftObj.getString("taxperiod") : draftObj.getString("startdate").substring(0, 7);
        // mainorgid takes precedence over orgid; one of them must be present, because toString is
        // called on the result.
        handleAddDeductionDraft(updateDraft, customParams.getOrDefault("mainorgid", customParams.get("orgid")).toString(), taxperiod, (String) customParams.getOrDefault("taxpayertype", ""), customParams);

    }

    /**
     * Builds at most two edit records, one for the rule-filled amount and one for the manual
     * amount, then lets the delegate append more. A record is written when the amount changed, or
     * when an earlier explanation exists and the new one differs from it. Example: rule amount 100
     * before and after, with the explanation changed from "a" to "b", yields one type-1 record.
     */
    private void saveEditRecordAndMarkDraftModified(Map<String, Object> customParams, Map<String, Object> modelParam) {
        List<DynamicObject> saveList = new ArrayList<>();
        // The old amounts arrive as numeric strings and must be present, because the string
        // constructor rejects null and non-numeric text.
        BigDecimal oldRuleAdjustAmount = new BigDecimal((String) modelParam.get("oldRuleAdjustAmount"));
        BigDecimal ruleAdjustAmount = (BigDecimal) modelParam.get(DraftConstant.CARDADJUSTAMOUNT);
        BigDecimal oldManualAdjustAmount = new BigDecimal((String) modelParam.get("oldManualAdjustAmount"));
        BigDecimal manualAdjustAmount = (BigDecimal) modelParam.get("manualAdjustAmount");
        String tzsm0 = (String) modelParam.get("tzsm0");
        Object oldRuleTzsm = modelParam.get("oldRuleTzsm");
        Object oldManualTzsm = modelParam.get("oldManualTzsm");
        // compareTo ignores scale, so 1.0 and 1.00 count as unchanged. If there was no earlier
        // explanation, a new explanation alone creates no record.
        if (ruleAdjustAmount.compareTo(oldRuleAdjustAmount) != 0
                || (oldRuleTzsm!=null && !Objects.equals(tzsm0,oldRuleTzsm))) {
            DynamicObject adjustObj = BusinessDataServiceHelper.newDynamicObject(DraftConstant.TCVAT_DRAFT_EDIT);
            // 调整类型 规则表填写 1
            adjustObj.set("adjusttype", "1");
            adjustObj.set("itemname", customParams.get("description"));
            adjustObj.set("taxorg", customParams.get("orgid"));
            adjustObj.set("tzszq", oldRuleAdjustAmount);
            adjustObj.set("tzszh", ruleAdjustAmount);
            adjustObj.set("tzsm", tzsm0);
            adjustObj.set("draftid", customParams.get("id"));
            adjustObj.set("drafttype", customParams.get("drafttype"));
            adjustObj.set("rowcode", DraftFieldEnum.mapping((String) customParams.get("drafttype"), (String) customParams.get("fieldName")));
            adjustObj.set("originamount", modelParam.get(DraftConstant.CARDORIGINAMOUNT));
            adjustObj.set("draftnumber", customParams.get("draftnumber"));
            adjustObj.set("creator", RequestContext.get().getUserId());
            adjustObj.set("createtime", new Date());
            adjustObj.set("isrefreshmodify", Boolean.FALSE);
            saveList.add(adjustObj);
        }
        String tzsm1 = (String) modelParam.get("tzsm1");
        if (manualAdjustAmount.compareTo(oldManualAdjustAmount) != 0
                || (oldManualTzsm!=null && !Objects.equals(tzsm1,oldManualTzsm))) {
            DynamicObject adjustObj = BusinessDataServiceHelper.newDynamicObject(DraftConstant.TCVAT_DRAFT_EDIT);
            // 调整类型 手工填写 2
            adjustObj.set("adjusttype", "2");
            // Manual adjustments are not tied to a rule item or tax organisation, so both columns
            // hold a placeholder.
            adjustObj.set("itemname", "--");
            adjustObj.set("taxorg", "--");
            adjustObj.set("tzszq", oldManualAdjustAmount);
            adjustObj.set("tzszh", manualAdjustAmount);
            adjustObj.set("tzsm", tzsm1);
            adjustObj.set("draftid", customParams.get("id"));
            adjustObj.set("drafttype", customParams.get("drafttype"));
            adjustObj.set("rowcode", DraftFieldEnum.mapping((String) customParams.get("drafttype"), (String) customParams.get("fieldName")));
            adjustObj.set("originamount", modelParam.get(DraftConstant.CARDORIGINAMOUNT));
            adjustObj.set("draftnumber", customParams.get("draftnumber"));
            adjustObj.set("creator", RequestContext.get().getUserId());
            adjustObj.set("createtime", new Date());
            adjustObj.set("isrefreshmodify", Boolean.FALSE);
            saveList.add(adjustObj);
        }
        // Called even when no record was built yet, so the delegate can add its own records to the
        // same batch.
        saveFetchRuleExtensionService.addRollOutRecord(tzsm0, tzsm1, oldRuleTzsm, oldManualTzsm, customParams, saveList, modelParam);

        // The draft is flagged as modified only when at least one record was actually saved.
        if (saveList.size() > 0) {
            SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
            markDraftModified((String) customParams.get("draftnumber"));
        }
    }


    /**
     * 重新计算差额扣除底稿
     *
     * @param customParams
     */
    private void reCalDiffDraft(Map<String, Object> customParams) {
        // Draft numbers with the VATACCURE prefix are looked up in the declaration header entity.
        // Their period columns are aliased to startdate and enddate, so the code below reads both
        // header kinds the same way.
        String entryName = ((String) customParams.get("draftnumber")).startsWith("VATACCURE") ? "tpo_declare_main_tsd" : "tctb_draft_main";
        String selectFileds = ((String) customParams.get("draftnumber")).startsWith("VATACCURE") ? "skssqq as startdate,skssqz as enddate,templatetype,draftpurpose" : "startdate,enddate,templatetype,draftpurpose";
        DynamicObject draft = QueryServiceHelper.queryOne(entryName, selectFileds, new QFilter[]{new QFilter("billno", "=", customParams.get("draftnumber"))});
        if (draft != null) {
            String startdateStr = DateUtils.format(draft.getDate("startdate"));
            String enddateStr = DateUtils.format(draft.getDate("enddate"));
            // The template type is stripped of its draft_ prefix and _sjjt suffix to form the
            // engine's type key; for example, draft_x_sjjt becomes x.
            TcvatEngineModel engineModel = TaxDeclareHelper.buildEngineModel((String) customParams.get("orgid"), startdateStr, enddateStr, draft.getString("templatetype").replace("draft_", "").replace("_sjjt", ""), null, draft.getString("draftpurpose"));
            // The refetch calc type is set on the model before the engine runs.
            engineModel.getCustom().put("calcType", "refetch");
            DiffDeductionEngine diffDeductionEngine = new DiffDeductionEngine();
            diffDeductionEngine.setCtx(RequestContext.getOrCreate());
            diffDeductionEngine.setEngineModel(engineModel);
            // A failed difference recalculation is logged and does not fail the save.
            try {
                diffDeductionEngine.call();
            } catch (Exception e) {
                LOGGER.error("reCalDiffDraft failure", e);
            }
        }
    }

    /**
     * Overrides the prepayment base for stamp duty and water conservancy fund entries when the
     * project's basis flag is "1". Tax types are matched against their localized names. The amount
     * is base × rate / 100, rounded half-up to two decimals; for example, base 10000 at "1%" gives
     * 100.00. Other basis values keep the figures from calculateEntryAmount.
     */
    private void otherTaxTypeEntry(DynamicObject object, DynamicObject project, BigDecimal prepayAmount, BigDecimal salesamount) {
        String sljsjj = ResManager.loadKDString("水利建设基金", "AbstractEditPopFormPlugin_8", "taxc-tcvat", new Object[0]);
        String yhs = ResManager.loadKDString("印花税", "AbstractEditPopFormPlugin_10", "taxc-tcvat", new Object[0]);
        String taxtype = object.getString("taxtype");
        if (yhs.equals(taxtype)) {
            String yhstaxbasis = project.getString("yhstaxbasis");
            if ("1".equals(yhstaxbasis)) {
                object.set("prepaybase", salesamount);
                BigDecimal prepayrate = new BigDecimal(object.getString("prepayrate").replace("%", ""));
                object.set("prepayamount", object.getBigDecimal("prepaybase").multiply(prepayrate).divide(BigDecimal.valueOf(100L), 2, RoundingMode.HALF_UP));
            }
        }
        if (sljsjj.equals(taxtype)) {
            String sljsjjbillingbasis = project.getString("sljsjjbillingbasis");
            if ("1".equals(sljsjjbillingbasis)) {
                object.set("prepaybase", prepayAmount);
                BigDecimal prepayrate = new BigDecimal(object.getString("prepayrate").replace("%", ""));
                object.set("prepayamount", object.getBigDecimal("prepaybase").multiply(prepayrate).divide(BigDecimal.valueOf(100L), 2, RoundingMode.HALF_UP));
            }
        }
    }

    /**
     * Finds the actual-deductible summary row with the same organisation and difference type
     * within the declaration period; the sjjt variant is chosen by substring. Returns quietly when
     * no row matches.
     */
    private void updateRelateCellWhileFseChange(DynamicObject upperDraft, String upperDraftName, BigDecimal original, Map<String, Object> customParams) {
        DynamicObject draftObj = BusinessDataServiceHelper
                .loadSingle(upperDraftName.contains("sjjt") ? DraftConstant.YBNSR_SJKCE_SUMMARY_SJJT : DraftConstant.YBNSR_SJKCE_SUMMARY, new QFilter[]{
                        new QFilter("org", "=", upperDraft.get("org.id")),
                        new QFilter("taxperiod", "in", PeriodService.getPeriodList(DateUtils.stringToDate2((String) customParams.get("skssqq")), DateUtils.stringToDate2((String) customParams.get("skssqz")))),
                        new QFilter("difftype", "=", upperDraft.get("difftype.id"))
                });
        if (draftObj == null) {
            return;
        }
        // Example: original 500 edited to 800 gives a delta of 300, so a related currentamount of
        // 1000 becomes 1300 and a predeductamount of 1200 becomes 1500.
        BigDecimal amount = upperDraft.getBigDecimal("currentamount").subtract(original);
        draftObj.set("currentamount", draftObj.getBigDecimal("currentamount").add(amount));
        draftObj.set("predeductamount", draftObj.getBigDecimal("predeductamount").add(amount));
        DynamicObject diffRule = QueryServiceHelper.queryOne("tcvat_rule_diff", "minswitch,equalsjkce", new QFilter[]{new QFilter("id", "=", draftObj.getLong("ruleid"))});
        if (diffRule != null) {
            // With the minimum switch on, the deductible amount is capped at the lower of the
            // non-taxable amount and the pre-deduction amount; for example, min(1400, 1500) is
            // 1400.
            if (diffRule.getBoolean("minswitch")) {
                BigDecimal notaxamount = draftObj.getBigDecimal("notaxamount");
                BigDecimal predeductamount = draftObj.getBigDecimal("predeductamount");
                draftObj.set("deductamount", notaxamount.min(predeductamount));
            }
            if (diffRule.getBoolean("equalsjkce")) {
                draftObj.set("jzjtdeductamount", draftObj.get("deductamount"));
            }
        }
        // The closing balance is always recomputed as predeductamount minus deductamount, for
        // example 1500 − 1400 = 100.
        draftObj.set("endamount", draftObj.getBigDecimal("predeductamount").subtract(draftObj.getBigDecimal("deductamount")));
        SaveServiceHelper.update(draftObj);
    }

    /**
     * Same lookup as the current-amount case. Here only the deductible amount moves by the delta,
     * and the pre-deduction amount stays unchanged.
     */
    private void updateRelateCellWhileMsKceChange(DynamicObject upperDraft, String upperDraftName, BigDecimal original, Map<String, Object> customParams) {
        DynamicObject draftObj = BusinessDataServiceHelper
                .loadSingle(upperDraftName.contains("sjjt") ? DraftConstant.YBNSR_SJKCE_SUMMARY_SJJT : DraftConstant.YBNSR_SJKCE_SUMMARY, new QFilter[]{
                        new QFilter("org", "=", upperDraft.get("org.id")),
                        new QFilter("taxperiod", "in", PeriodService.getPeriodList(DateUtils.stringToDate2((String) customParams.get("skssqq")), DateUtils.stringToDate2((String) customParams.get("skssqz")))),
                        new QFilter("difftype", "=", upperDraft.get("difftype.id"))
                });
        if (draftObj == null) {
            return;
        }
        // Example: original 200 edited to 250 adds 50 to the related deductamount, and endamount
        // falls by the same 50.
        BigDecimal amount = upperDraft.getBigDecimal("deductamount").subtract(original);
        draftObj.set("deductamount", draftObj.getBigDecimal("deductamount").add(amount));
        draftObj.set("endamount", draftObj.getBigDecimal("predeductamount").subtract(draftObj.getBigDecimal("deductamount")));
        SaveServiceHelper.update(draftObj);
    }

    /**
     * Changes the edited actual-deductible row in memory; updateDraftCell saves it afterwards.
     * Income summary rows for the same organisation and period are split by difference type into
     * general and immediate-refund lists. Edits to fields other than the two handled below change
     * nothing here.
     */
    private void updateRelateCellWhileKceChange(DynamicObject draftObj, String updateDraftName, String fieldName, Map<String, Object> customParams) {
        DynamicObject[] incomeAccountCollection = BusinessDataServiceHelper
                .load(updateDraftName.contains("sjjt") ? DraftConstant.YBNSR_INCOME_SUMMARY_SJJT : DraftConstant.YBNSR_INCOME_SUMMARY, "businesstype,taxrate,taxmethodtype,pricetaxamount,jzjt,totaltaxamount", new QFilter[]{
                        new QFilter("org", "=", draftObj.getLong("org.id")),
                        new QFilter("taxperiod", "in", PeriodService.getPeriodList(DateUtils.stringToDate2((String) customParams.get("skssqq")), DateUtils.stringToDate2((String) customParams.get("skssqz"))))
                });
        //过滤出差异类型的销项发票
        DiffRuleTypeEnum diffTypeEnum = DiffRuleTypeEnum.getEnumById(draftObj.getLong("difftype.id"));
        List<DynamicObject> incomeList = DiffDeductionEngineService.doGetIncomeList(incomeAccountCollection, diffTypeEnum, false);
        List<DynamicObject> jzjtIncomeList = DiffDeductionEngineService.doGetIncomeList(incomeAccountCollection, diffTypeEnum, true);
        if ("deductamount".equals(fieldName)) {
            draftObj.set("endamount", draftObj.getBigDecimal("predeductamount").subtract(draftObj.getBigDecimal("deductamount")));
            // The taxable base is the sum of totaltaxamount over the general list, or zero when
            // the list is empty.
            draftObj.set("ynse", DiffDeductionEngineService.calYnse(
                    incomeList.stream()
                            .map(e -> e.getBigDecimal("totaltaxamount"))
                            .reduce(BigDecimal::add)
                            .orElse(BigDecimal.ZERO), draftObj, diffTypeEnum));
            //判断是否选中了等于实际可抵扣额
            DynamicObject diffRule = QueryServiceHelper.queryOne("tcvat_rule_diff",
                    "equalsjkce", new QFilter[]{new QFilter("id", "=", draftObj.getLong("ruleid"))});
            if (diffRule != null && diffRule.getBoolean("equalsjkce")) {
                //开具加计抵减实际可抵扣额---也要从免税可抵扣额那里同步过来
                draftObj.set("jzjtdeductamount", draftObj.get("deductamount"));
            }
        }
        if ("jzjtdeductamount".equals(fieldName)) {
            // Only the immediate-refund list feeds this figure, with the same zero default for an
            // empty list.
            draftObj.set("jzjtynse", DiffDeductionEngineService.calJzjtYnse(
                    jzjtIncomeList.stream()
                            .map(e -> e.getBigDecimal("totaltaxamount"))
                            .reduce(BigDecimal::add)
                            .orElse(BigDecimal.ZERO),
                    draftObj, diffTypeEnum));
        }
    }

    /**
     * Recalculates add-deduction drafts after a draft save, but only for drafts
     * AddDeductionRelateEnum maps. Summary-accounting drafts, identified by "hz" in the name, use
     * a one-month window built from taxperiod, and only three taxpayer types go on to the engines.
     * Other drafts take the period and type from the draft header, in the same way reCalDiffDraft
     * does.
     */
    private void handleAddDeductionDraft(String updateDraft, String orgid, String taxperiod, String taxpayerType, Map<String, Object> customParams) {
        if (AddDeductionRelateEnum.mapping(updateDraft)) {
            // 以下草稿不触发加计抵减重算
            if (updateDraft.equals("tcvat_xgm_account_summary") || updateDraft.equals("tcvat_diffdeduct_temp")|| updateDraft.equals("tcvat_xgm_account_sum_jt") || updateDraft.equals("tcvat_diffdeduct_sjjt")) {
                // These four drafts are handled by the small-scale current-payment refresh in
                // txUpdate instead.
                return;
            }
            if (updateDraft.contains("hz")) {
                Date skssqq = DateUtils.stringToDate(taxperiod + "-01");
                // The end date is the first moment of the month's last day; for example, a
                // taxperiod with 30 days runs from day 1 to day 30.
                Date skssqz = DateUtils.getDayFirst(DateUtils.getLastDateOfMonth(skssqq));
                TcvatEngineModel engineModel = TaxDeclareHelper.buildEngineModel(orgid, DateUtils.format(skssqq), DateUtils.format(skssqz), taxpayerType, null, (String) customParams.get("draftpurpose"));
                if ("zzsybnsr_yz_zjg".equals(taxpayerType) || "zzsybnsr_ybhz".equals(taxpayerType) || "zzsybnsr_hz_zjg".equals(taxpayerType)) {
                    // Income summary-accounting edits first refresh the immediate-refund input-tax
                    // draft, so it is updated before the add-deduction engine runs.
                    if (AddDeductionRelateEnum.INCOME_HZ_DRAFT.getDraft().equals(updateDraft)||AddDeductionRelateEnum.INCOME_HZ_DRAFT_SJJT.getDraft().equals(updateDraft)) {
                        try {
                            YbhzJzjtJxseEngine jzjtJxseEngine = new YbhzJzjtJxseEngine();
                            engineModel.getCustom().put("calcType", "refetch");
                            jzjtJxseEngine.calcData(engineModel);
                        } catch (Exception e) {
                            LOGGER.error(e);
                            String sgtzBizname = ResManager.loadKDString("联动刷新即征即退进项税额底稿，发生错误，请联系开发人员分析。", "AbstractEditPopFormPlugin_9", "taxc-tcvat", new Object[0]);
                            // The failure is rethrown as a business exception with a localized
                            // message, which makes txUpdate roll back the whole save.
                            throw new KDBizException(sgtzBizname);
                        }
                    }
                    YbhzAddDeductionEngine ybhzAddDeductionEngine = new YbhzAddDeductionEngine();
                    ybhzAddDeductionEngine.insertData(engineModel, orgid, skssqq, skssqz);
                }
            } else {
                // Uses the same header lookup and aliasing as reCalDiffDraft; when no header
                // matches the draft number, nothing is recalculated.
                String entryName = ((String) customParams.get("draftnumber")).startsWith("VATACCURE") ? "tpo_declare_main_tsd" : "tctb_draft_main";
                String selectFileds = ((String) customParams.get("draftnumber")).startsWith("VATACCURE") ? "skssqq as startdate,skssqz as enddate,templatetype,draftpurpose" : "startdate,enddate,templatetype,draftpurpose";
                DynamicObject draft = QueryServiceHelper.queryOne(entryName, selectFileds, new QFilter[]{new QFilter("billno", "=", customParams.get("draftnumber"))});
                if (draft != null) {
                    String startdateStr = DateUtils.format(draft.getDate("startdate"));
                    String enddateStr = DateUtils.format(draft.getDate("enddate"));
                    TcvatEngineModel engineModel = TaxDeclareHelper.buildEngineModel(orgid, startdateStr, enddateStr, draft.getString("templatetype").replace("draft_", "").replace("_sjjt", ""), null, draft.getString("draftpurpose"));
                    AddDeductionEngine engine = new AddDeductionEngine();
                    engine.insertData(orgid, engineModel);
                }
            }
        }
    }

    /**
     * Sets the draft's modified flag to 1 through the shared helper.
     */
    private void markDraftModified(String draftnumber) {
        TaxDeclareHelper.markDraftModified(draftnumber, 1);
    }


}
