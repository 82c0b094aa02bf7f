/*
 * Maps a draft purpose and a taxpayer type to the summary and detail entities of each kind of
 * working paper. Instances come only from the static factories, and fields are set only inside
 * getMetaData. A null purpose defaults to nssb. Each kind is stored as a DraftMetaDataInfo. The
 * sjjt purpose swaps in the _SJJT variants of summaries and of some details. Types starting with
 * zzsybnsr_ use the summary-declaration entities.
 */
package kd.taxc.tcvat.business.service.draft.metadata.dto;

import static kd.taxc.tcvat.common.constant.DraftConstant.*;

import java.util.Map;

/**
 * 底稿元数据：按草稿用途(nssb 申报 / sjjt 实际缴纳)与纳税人类型确定各类底稿的汇总表与明细表
 */
public class DraftMetaDataDTO {

    /**
     * Purpose after null has been replaced with nssb.
     */
    private final String draftPurpose;
    /**
     * Type as passed in, and it may be null.
     */
    private final String taxPayerType;
    private DraftMetaDataInfo policyConfirm;
    private DraftMetaDataInfo income;
    private DraftMetaDataInfo diff;
    private DraftMetaDataInfo diffDeduct;
    private DraftMetaDataInfo rollOut;
    private DraftMetaDataInfo taxReduction;
    private DraftMetaDataInfo jzjtjxse;

    private DraftMetaDataDTO(String draftPurpose, String taxPayerType) {
        this.draftPurpose = draftPurpose;
        this.taxPayerType = taxPayerType;
    }

    /**
     * Reads the keys written by TaxDeclareHelper.buildEngineModel. taxPayerType is preferred over
     * taxpayertype, and a missing purpose becomes nssb. Both values must be Strings, or the casts
     * throw.
     */
    public static DraftMetaDataDTO getMetaDataByCustomParam(Map<String, Object> customParams) {
        Object taxPayerType = customParams.get("taxPayerType") != null ? customParams.get("taxPayerType") : customParams.get("taxpayertype");
        Object draftPurpose = customParams.get("draftpurpose") != null ? customParams.get("draftpurpose") : DRAFT_PURPOSE_NSSB;
        return getMetaData((String) draftPurpose, (String) taxPayerType);
    }

    public static DraftMetaDataDTO getMetaData(String draftPurpose, String taxPayerType) {
        String purpose = draftPurpose == null ? DRAFT_PURPOSE_NSSB : draftPurpose;
        boolean sjjt = DRAFT_PURPOSE_SJJT.equals(purpose);
        DraftMetaDataDTO dto = new DraftMetaDataDTO(purpose, taxPayerType);
        // Only types beginning with zzsybnsr_ take this branch; every other type, null included,
        // takes the else branch.
        if (taxPayerType != null && taxPayerType.startsWith("zzsybnsr_")) {
            // 汇总申报
            dto.policyConfirm = new DraftMetaDataInfo(YBHZ_HZ_POLICY_CONFIRM);
            // Detail arguments pair a detail key with the entity used for this purpose. Here the
            // accounting and invoice details are the same for both purposes, and only the
            // tax-deduction sum switches to _SJJT.
            dto.income = new DraftMetaDataInfo(sjjt ? YBHZ_HZ_ACCOUNT_SUMMARY_SJJT : YBHZ_HZ_ACCOUNT_SUMMARY,
                    YBHZ_HZ_ACCOUNTING_DETAIL, YBHZ_HZ_ACCOUNTING_DETAIL, YBHZ_HZ_INVOICE_DETAIL, YBHZ_HZ_INVOICE_DETAIL,
                    YBHZ_HZ_TAX_DEDUCTION_SUM, sjjt ? YBHZ_HZ_TAX_DEDUCTION_SUM_SJJT : YBHZ_HZ_TAX_DEDUCTION_SUM);
            dto.diff = new DraftMetaDataInfo(sjjt ? YBHZ_DIFF_SUMMARY_SJJT : YBHZ_DIFF_SUMMARY, YBHZ_DIFF_DETAIL, YBHZ_DIFF_DETAIL);
            // The roll-out detail uses the YBHZ_ACCOUNTING_DETAIL entity, not the HZ-prefixed one,
            // under both purposes.
            dto.rollOut = new DraftMetaDataInfo(sjjt ? YBHZ_ROLLOUT_SUMMARY_SJJT : YBHZ_ROLLOUT_SUMMARY, YBHZ_ACCOUNTING_DETAIL, YBHZ_ACCOUNTING_DETAIL);
            dto.taxReduction = new DraftMetaDataInfo(sjjt ? YBHZ_TAX_REDUCTION_SUMMARY_SJJT : YBHZ_TAX_REDUCTION_SUMMARY,
                    YBHZ_TAX_REDUCTION_DETAIL, YBHZ_TAX_REDUCTION_DETAIL, YBHZ_TAX_REDUCETION_SUM, sjjt ? YBHZ_TAX_REDUCETION_SUM_SJJT : YBHZ_TAX_REDUCETION_SUM);
            // The accounting detail for this kind does not change with the purpose.
            dto.jzjtjxse = new DraftMetaDataInfo(sjjt ? YBHZ_JZJT_JXSE_SUMMARY_SJJT : YBHZ_JZJT_JXSE_SUMMARY, YBHZ_JZJT_JXSE_ACCDETAIL, YBHZ_JZJT_JXSE_ACCDETAIL);
        } else {
            // 一般纳税人、小规模纳税人(两者共用明细表)
            boolean xgm = "zzsxgmnsr".equals(taxPayerType);
            // The policy confirmation has no sjjt variant.
            dto.policyConfirm = new DraftMetaDataInfo(xgm ? XGMNSR_POLICY_CONFIRM : YBNSR_POLICY_CONFIRM);
            String income = xgm ? (sjjt ? XGMNSR_ACCOUNT_SUMMARY_SJJT : XGMNSR_ACCOUNT_SUMMARY) : (sjjt ? YBNSR_INCOME_SUMMARY_SJJT : YBNSR_INCOME_SUMMARY);
            // Keys are always the nssb detail names, so callers look up by the same key for either
            // purpose and get the sjjt entity when it applies.
            dto.income = new DraftMetaDataInfo(income,
                    YBNSR_INCOME_DETAIL, sjjt ? YBNSR_INCOME_DETAIL_SJJT : YBNSR_INCOME_DETAIL,
                    YBNSR_INCOME_INVOICE_DETAIL, sjjt ? YBNSR_INCOME_INVOICE_DETAIL_SJJT : YBNSR_INCOME_INVOICE_DETAIL,
                    YBNSR_INCOME_TAX_DEDUCTION_SUM, sjjt ? YBNSR_INCOME_TAX_DEDUCTION_SUM_SJJT : YBNSR_INCOME_TAX_DEDUCTION_SUM);
            dto.diff = new DraftMetaDataInfo(sjjt ? YBNSR_DIFF_SUMMARY_SJJT : YBNSR_DIFF_SUMMARY, YBNSR_DIFF_DETAIL, sjjt ? YBNSR_DIFF_DETAIL_SJJT : YBNSR_DIFF_DETAIL);
            dto.rollOut = new DraftMetaDataInfo(sjjt ? YBNSR_ROLLOUT_SUMMARY_SJJT : YBNSR_ROLLOUT_SUMMARY,
                    YBNSR_ROLLOUT_DETAIL, sjjt ? YBNSR_ROLLOUT_DETAIL_SJJT : YBNSR_ROLLOUT_DETAIL);
            dto.taxReduction = new DraftMetaDataInfo(sjjt ? YBNSR_TAX_REDUCTION_SUMMARY_SJJT : YBNSR_TAX_REDUCTION_SUMMARY,
                    YBNSR_TAX_REDUCTION_DETAIL, sjjt ? YBNSR_TAX_REDUCTION_DETAIL_SJJT : YBNSR_TAX_REDUCTION_DETAIL,
                    YBNSR_TAX_REDUCETION_SUM, sjjt ? YBNSR_TAX_REDUCETION_SUM_SJJT : YBNSR_TAX_REDUCETION_SUM);
            dto.jzjtjxse = new DraftMetaDataInfo(sjjt ? YBNSR_JZJT_JXSE_SUMMARY_SJJT : YBNSR_JZJT_JXSE_SUMMARY, YBNSR_JZJT_JXSE_ACCDETAIL, YBNSR_JZJT_JXSE_ACCDETAIL);
        }
        // Set after both branches, so every type gets the YBNSR_SJKCE summary, with no detail
        // entities.
        dto.diffDeduct = new DraftMetaDataInfo(sjjt ? YBNSR_SJKCE_SUMMARY_SJJT : YBNSR_SJKCE_SUMMARY);
        return dto;
    }

    public String getDraftPurpose() {
        return draftPurpose;
    }

    public String getTaxPayerType() {
        return taxPayerType;
    }

    /** 报表模板类型，如 draft_zzsybnsr、draft_zzsybnsr_sjjt */
    public String getTemplateType() {
        // Built the same way as TcvatDraftService.getDraftTemplateType.
        return "draft_" + taxPayerType + (DRAFT_PURPOSE_SJJT.equals(draftPurpose) ? "_sjjt" : "");
    }

    public DraftMetaDataInfo getPolicyConfirm() {
        return policyConfirm;
    }

    public DraftMetaDataInfo getIncome() {
        return income;
    }

    public DraftMetaDataInfo getDiff() {
        return diff;
    }

    public DraftMetaDataInfo getDiffDeduct() {
        return diffDeduct;
    }

    public DraftMetaDataInfo getRollOut() {
        return rollOut;
    }

    public DraftMetaDataInfo getTaxReduction() {
        return taxReduction;
    }

    public DraftMetaDataInfo getJzjtjxse() {
        return jzjtjxse;
    }
}
