/*
 * Keeps roll-out drafts in step with income and adjustment data. updateRollOutDate sets a ratio on
 * each roll-out detail from income totals and adds the results onto the detail's summary.
 * updateJzjtJxseDraft and updateAddDeductionDraft rerun two engines for an org and period.
 * updateFiled mirrors an edited value between accountingamount and jzjtrolloutamount.
 * addRollOutRecord adds rule and manual adjustment rows for that mirrored field to a caller's
 * saveList, with getTaxcAmount supplying the previous value. The static ROLLOUTSET limits these
 * last two methods to four draft types.
 */
package kd.taxc.tcvat.business.service.draft;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.AddDeductionEngine;
import kd.taxc.tcvat.business.service.engine.impl.YbnsrJzjtJxseEngine;
import kd.taxc.tcvat.business.service.engine.impl.utils.DeductEngineService;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.enums.DraftFieldEnum;

/**
 * 更新(即征即退、增值税加计抵减) 进项转出单据
 */
public class DeductionRolloutService {
    /**
     * Used only to log engine failures in updateJzjtJxseDraft.
     */
    private static Log logger = LogFactory.getLog(DeductionRolloutService.class);
    /**
     * One shared instance serves every call to getIncomeJzjtAmount.
     */
    private static DeductEngineService deductEngineService = new DeductEngineService();

    /**
     * Sets hfbl = invoiceJzjtSum / taxAmountSum, rounded half-up to 4 places, then target = amount
     * × hfbl. Example: 30 / 120 gives 0.2500, and 1000 × 0.2500 gives 250.0000. A zero total
     * takes the zero branch instead.
     */
    public void updateDeductDynam(DynamicObject detail, BigDecimal invoiceJzjtSum, BigDecimal taxAmountSum, String amount, String jzjtxse) {
        // Both totals are stored on the detail in either branch.
        detail.set("jzjtxse", invoiceJzjtSum);
        detail.set("xsehe", taxAmountSum);
        // A zero total would make divide throw ArithmeticException, so the ratio and the target
        // field are set to 0 instead.
        if (taxAmountSum.signum() == 0) {
            detail.set("hfbl", 0);
            detail.set(jzjtxse, 0);
        } else {
            detail.set("hfbl", invoiceJzjtSum.divide(taxAmountSum, 4, RoundingMode.HALF_UP));
            // The product is not rounded, so its scale is the scale of amount plus the four from
            // hfbl.
            detail.set(jzjtxse, detail.getBigDecimal(amount).multiply(detail.getBigDecimal("hfbl")));
        }
    }

    /**
     * Queries the org's income account rows for the given periods, using metadata chosen by
     * draftpurpose and taxPayerType, and has deductEngineService total them. updateRollOutDate
     * reads the keys invoiceJzjtSum and taxAmountSum from the result. orgid must parse as a long.
     */
    public Map<String, BigDecimal> getIncomeJzjtAmount(Map<String, Object> params, List<String> dateList) {
        String incomeMeta = DraftMetaDataDTO.getMetaData((String) params.get("draftpurpose"), (String) params.get("taxPayerType")).getIncome().getAccountMetaDataName();
        DynamicObjectCollection incomedata = QueryServiceHelper.query(incomeMeta, "taxperiod,taxamount, jzjt"
                , new QFilter[]{new QFilter("org", "=", Long.valueOf(params.get("orgid").toString())), new QFilter("taxperiod", "in", dateList)});
        return deductEngineService.incomeJzjtAmount(incomedata);
    }

    public void updateRollOutDate(Map<String, Object> params) {
        // The periods from getRealQuarter filter both the roll-out query and the income query.
        List<String> dateList = TaxDeclarationService.getRealQuarter(params.get("draftpurpose").toString(), params.get("orgid").toString(),
                params.get("skssqq").toString(), params.get("skssqz").toString());
        DraftMetaDataInfo rollOutMetaData = DraftMetaDataDTO.getMetaDataByCustomParam(params).getRollOut();
        // Only summaries whose jzjt is "2" are recalculated here.
        QFilter filter = new QFilter("org", "=", Long.valueOf(params.get("orgid").toString())).and("taxperiod", "in", dateList).and("jzjt", "=", "2");
        DynamicObject[] rollOut = BusinessDataServiceHelper.load(rollOutMetaData.getAccountMetaDataName(), "id,serialno,jzjtrolloutamount", new QFilter[]{filter});
        // With no matching summary, the income query is skipped and nothing is saved.
        if (rollOut == null || rollOut.length == 0) {
            return;
        }
        // The totals cover all periods at once, so every detail gets the same ratio.
        Map<String, BigDecimal> incomeJzjtAmount = getIncomeJzjtAmount(params, dateList);
        List<DynamicObject> needWcRollOut = Lists.newArrayList();
        List<DynamicObject> needNcRollOut = Lists.newArrayList();
        Set<String> serialnos = Arrays.stream(rollOut).map(o -> o.getString("serialno")).collect(Collectors.toSet());
        QFilter detailFilter = new QFilter("taxaccountserialno", "in", serialnos).and("org", "=", Long.valueOf(params.get("orgid").toString()));
        // All details of all matched summaries load in one query. The loop then groups them per
        // summary where taxaccountserialno equals serialno.
        DynamicObject[] details = BusinessDataServiceHelper.load("tcvat_accdetail_rollout", "id,amount,jzjtxse,xsehe,hfbl,jzjtrolloutamount,taxaccountserialno", new QFilter[]{detailFilter});
        for (DynamicObject roll : rollOut) {
            List<DynamicObject> rollDetails = Arrays.stream(details).filter(a -> roll.getString("serialno").equals(a.getString("taxaccountserialno"))).collect(Collectors.toList());
            // A summary with no details keeps its stored jzjtrolloutamount and is not saved.
            if (!CollectionUtils.isEmpty(rollDetails)) {
                BigDecimal jzjtjxse = BigDecimal.ZERO;
                for (DynamicObject detail : rollDetails) {
                    this.updateDeductDynam(detail, incomeJzjtAmount.get("invoiceJzjtSum"), incomeJzjtAmount.get("taxAmountSum"), "amount", "jzjtrolloutamount");
                    // Example: details with amount 1000 and 200 at ratio 0.2500 give 250 and 50,
                    // so the summary gets 300.
                    jzjtjxse = jzjtjxse.add(detail.getBigDecimal("jzjtrolloutamount"));
                }
                Collections.addAll(needNcRollOut, rollDetails.toArray(new DynamicObject[0]));
                roll.set("jzjtrolloutamount", jzjtjxse);
                needWcRollOut.add(roll);
            }
        }
        // 保存明细和汇总单据
        if (CollectionUtils.isNotEmpty(needNcRollOut)) {
            SaveServiceHelper.update(needNcRollOut.toArray(new DynamicObject[0]));
            SaveServiceHelper.update(needWcRollOut.toArray(new DynamicObject[0]));
        }
    }

    /**
     * orgid is cast to String here, so callers must pass it as a String rather than a number.
     */
    public static void updateJzjtJxseDraft(Map<String, Object> params) {
        String orgid = (String) params.get("orgid");
        String start = params.get("skssqq").toString();
        String last = params.get("skssqz").toString();
        TcvatEngineModel engineModel = TaxDeclareHelper.buildEngineModel(orgid, start, last, (String) params.get("taxPayerType"),
                null, (String) params.get("draftpurpose"));
        // calcType refetch goes into the model's custom map before the engine runs.
        engineModel.getCustom().put("calcType", "refetch");
        YbnsrJzjtJxseEngine engine = new YbnsrJzjtJxseEngine();
        try {
            engine.calcData(engineModel);
        } catch (Exception e) {
            logger.error(e);
            String sgtzBizname = ResManager.loadKDString("联动刷新即征即退进项税额底稿，发生错误，请联系开发人员分析。", "DeductionRolloutService_0", "taxc-tcvat");
            throw new KDBizException(sgtzBizname);
        }
    }

    /**
     * Builds the same engine model as updateJzjtJxseDraft but sets no calcType and catches no
     * errors, so engine exceptions reach the caller unchanged.
     */
    public static void updateAddDeductionDraft(Map<String, Object> params) {
        String orgid = (String) params.get("orgid");
        String start = params.get("skssqq").toString();
        String last = params.get("skssqz").toString();
        TcvatEngineModel engineModel = TaxDeclareHelper.buildEngineModel(orgid, start, last, (String) params.get("taxPayerType"),
                null, (String) params.get("draftpurpose"));
        AddDeductionEngine engine = new AddDeductionEngine();
        engine.insertData(orgid, engineModel);
    }

    /**
     * Draft entity names accepted by addRollOutRecord and updateFiled. Any other updateDraft makes
     * them return at once.
     */
    private static final Set<String> ROLLOUTSET = Sets.newHashSet("tcvat_roll_out_summary", "tcvat_hz_roll_out_sum",
            "tcvat_roll_out_sum_sjjt", "tcvat_hz_rollout_sum_sjjt");


    public static void addRollOutRecord(String tzsm0, String tzsm1, Object oldRuleTzsm, Object oldManualTzsm, Map<String, Object> customParams, List<DynamicObject> saveList, Map<String, Object> modelParam) {
        // These four amounts are read before any guard. modelParam must therefore hold both old
        // amounts as decimal strings and both new ones as BigDecimal on every call, even for
        // drafts that are then skipped.
        BigDecimal oldRuleAdjustAmount = new BigDecimal((String) modelParam.get("oldRuleAdjustAmount"));
        BigDecimal ruleAdjustAmount = (BigDecimal) modelParam.get(DraftConstant.CARDADJUSTAMOUNT);
        BigDecimal oldManualAdjustAmount = new BigDecimal((String) modelParam.get("oldManualAdjustAmount"));
        BigDecimal manualAdjustAmount = (BigDecimal) modelParam.get("manualAdjustAmount");
        Object updateDraft = customParams.get("updateDraft");
        if (!ROLLOUTSET.contains(updateDraft)) {
            return;
        }
        // Only edits to the two paired fields produce records.
        if (!"jzjtrolloutamount".equals(customParams.get("fieldName")) && !"accountingamount".equals(customParams.get("fieldName"))) {
            return;
        }
        DynamicObject draftObj = BusinessDataServiceHelper.loadSingle(customParams.get("id"), updateDraft.toString());
        Object fieldName = customParams.get("fieldName");
        // The stored draft must exist and have jzjt "1", the same condition updateFiled checks
        // before mirroring.
        if (Objects.isNull(draftObj) || Objects.isNull(fieldName) || !("1".equals(draftObj.get("jzjt")))) {
            return;
        }
        String goalField;
        // The record targets the other field of the pair, the one updateFiled copies the value
        // into. Editing jzjtrolloutamount records against accountingamount, and the reverse.
        if ("jzjtrolloutamount".equals(fieldName)) {
            goalField = "accountingamount";
        } else {
            goalField = "jzjtrolloutamount";
        }
        // Newest-first order matters because getTaxcAmount takes the first match as the previous
        // value.
        QFilter draftTypeFilter = new QFilter("drafttype", "=", customParams.get("drafttype"));
        QFilter draftIdFilter = new QFilter("draftid", "=", customParams.get("id"));
        // 查询该底稿已有的调整记录，按创建时间倒序
        DynamicObjectCollection editList = QueryServiceHelper.query(DraftConstant.TCVAT_DRAFT_EDIT
                , "rowcode,tzszh,adjusttype"
                , new QFilter[]{draftTypeFilter, draftIdFilter}, "createtime desc");
        // A rule record is added when the rule amount changes, compared with compareTo so 10.0 and
        // 10.00 count as equal. It is also added when an earlier explanation exists and tzsm0
        // differs from it. With no earlier explanation, only an amount change counts.
        if (ruleAdjustAmount.compareTo(oldRuleAdjustAmount) != 0 || (oldRuleTzsm != null && !Objects.equals(tzsm0, oldRuleTzsm))) {
            // 记录调整内容
            DynamicObject adjustObj = BusinessDataServiceHelper.newDynamicObject(DraftConstant.TCVAT_DRAFT_EDIT);
            adjustObj.set("adjusttype", "1");
            adjustObj.set("itemname", customParams.get("description"));
            adjustObj.set("taxorg", customParams.get("orgid"));
            // tzszq takes the previous value. If the newest editList row with rowcode equal to
            // goalField and adjusttype "1" has tzszh 500, tzszq is 500; with no such row it is 0.
            adjustObj.set("tzszq", getTaxcAmount(goalField, editList, "1"));
            adjustObj.set("tzszh", ruleAdjustAmount);
            adjustObj.set("tzsm", tzsm0);
            adjustObj.set("draftid", customParams.get("id"));
            adjustObj.set("drafttype", customParams.get("drafttype"));
            adjustObj.set("rowcode", DraftFieldEnum.mapping((String) customParams.get("drafttype"), goalField));
            adjustObj.set("originamount", modelParam.get(DraftConstant.CARDORIGINAMOUNT));
            adjustObj.set("draftnumber", customParams.get("draftnumber"));
            adjustObj.set("creator", RequestContext.get().getUserId());
            adjustObj.set("createtime", new Date());
            adjustObj.set("isrefreshmodify", Boolean.FALSE);
            // Nothing is saved here; records reach the database only if the caller saves saveList.
            saveList.add(adjustObj);
        }
        // The manual record follows the same rules using adjusttype "2", manualAdjustAmount and
        // tzsm1. It puts "--" in itemname and taxorg instead of the description and org.
        if (manualAdjustAmount.compareTo(oldManualAdjustAmount) != 0 || (oldManualTzsm != null && !Objects.equals(tzsm1, oldManualTzsm))) {
            DynamicObject adjustObj = BusinessDataServiceHelper.newDynamicObject(DraftConstant.TCVAT_DRAFT_EDIT);
            adjustObj.set("adjusttype", "2");
            adjustObj.set("itemname", "--");
            adjustObj.set("taxorg", "--");
            adjustObj.set("tzszq", getTaxcAmount(goalField, editList, "2"));
            adjustObj.set("tzszh", manualAdjustAmount);
            adjustObj.set("tzsm", tzsm1);
            adjustObj.set("draftid", customParams.get("id"));
            adjustObj.set("drafttype", customParams.get("drafttype"));
            adjustObj.set("rowcode", DraftFieldEnum.mapping((String) customParams.get("drafttype"), goalField));
            adjustObj.set("originamount", modelParam.get(DraftConstant.CARDORIGINAMOUNT));
            adjustObj.set("draftnumber", customParams.get("draftnumber"));
            adjustObj.set("creator", RequestContext.get().getUserId());
            adjustObj.set("createtime", new Date());
            adjustObj.set("isrefreshmodify", Boolean.FALSE);
            saveList.add(adjustObj);
        }
    }

    /**
     * Copies adjustsumamount into the paired field on draftObj without saving it. Drafts outside
     * ROLLOUTSET, drafts whose jzjt is not "1", and any field other than the two paired ones leave
     * draftObj unchanged.
     */
    public static void updateFiled(DynamicObject draftObj, String fieldName, Object adjustsumamount, String updateDraft) {
        if (!ROLLOUTSET.contains(updateDraft)) {
            return;
        }
        if (!"1".equals(draftObj.get("jzjt"))) {
            return;
        }
        if ("accountingamount".equals(fieldName)) {
            draftObj.set("jzjtrolloutamount", adjustsumamount);
        } else if ("jzjtrolloutamount".equals(fieldName)) {
            draftObj.set("accountingamount", adjustsumamount);
        }
    }

    /**
     * Returns tzszh of the first editList row with the given rowcode and adjusttype, or Integer 0
     * when none matches. The result's type therefore depends on whether a match exists.
     */
    private static Object getTaxcAmount(String goalField, DynamicObjectCollection editList, String type) {
        Object result = 0;
        Optional<DynamicObject> latestEdit = editList.stream().filter(o -> goalField.equals(o.getString("rowcode")) && type.equals(o.getString("adjusttype"))).findFirst();
        if (latestEdit.isPresent()) {
            result = latestEdit.get().get("tzszh");
        }
        return result;
    }
}
