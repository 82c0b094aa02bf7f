/*
 * Maps summary draft form keys to the bill field that feeds each draft's summed amount, covering
 * general, summary and provincial-level variants. A draft key may appear under several constants
 * with different fields, for example tcvat_roll_out_summary with accountingamount and
 * jzjtrolloutamount. Constants with an empty field mark drafts that are mapped as a whole rather
 * than through one named field. The static mapping check looks only at the draft key, so callers
 * can ask whether any mapping exists for a draft before processing it.
 */
package kd.taxc.tcvat.common.enums;

import kd.taxc.tcvat.common.constant.DraftConstant;

/**
 * 新增抵扣信息加和字段与草稿的字段映射关系
 */
public enum AddDeductionRelateEnum {

    /**
     * An empty field means the constant links only a draft, so lookups that need a field name get
     * an empty string here.
     */
    JZJTJXSE_HZ_DRAFT_SJJT("", "tcvat_hz_jzjt_jxse_sum_jt"), // 即征即退进项税额汇总
    JZJTJXSE_HZ_DRAFT("", "tcvat_hz_jzjt_jxse_sum"), // 即征即退进项税额汇总
    INCOME_HZ_DRAFT_SJJT("", "tcvat_hz_account_sum_sjjt"),//收入栏次-汇总底稿
    INCOME_HZ_DRAFT("", "tcvat_hz_account_summary"),//收入栏次-汇总底稿
    ROLLOUT_ACCOUNTINGAMOUNT("accountingamount", "tcvat_roll_out_summary"), // 发票转出_
    ROLLOUT_JZJT("jzjtrolloutamount", "tcvat_roll_out_summary"), // 即征即退发票转出_
    ROLLOUT_ACCOUNTINGAMOUNT_SJJT("accountingamount", "tcvat_roll_out_sum_sjjt"), // 省级发票转出_
    ROLLOUT_JZJT__SJJT("jzjtrolloutamount", "tcvat_roll_out_sum_sjjt"), // 省级即征即退发票转出_
    DEDUCTION_AMOUNT("amount", "tcvat_deduction_summary"), // 其他扣减_
    DEDUCTION_TAXAMOUNT("taxamount", "tcvat_deduction_summary"), // 其他扣减_
    deduction_inputtaxamount("inputtaxamount", "tcvat_deduction_summary"), // 进项税额金额_
    DEDUCTION_AMOUNT_SJJT("amount", "tcvat_deduction_sum_sjjt"), // 其他扣减_
    DEDUCTION_TAXAMOUNT_SJJT("taxamount", "tcvat_deduction_sum_sjjt"),  // 其他扣减_
    deduction_inputtaxamount_SJJT("inputtaxamount", "tcvat_deduction_sum_sjjt"), // 进项税额金额_
    XGMNSR_INCOME_DRAFT("","tcvat_xgm_account_summary"),//小规模纳税人收入栏次
    XGMNSR_INCOME_DRAFT_SJJT("","tcvat_xgm_account_sum_jt"),//小规模纳税人收入栏次汇总底稿
    XGMNSR_DIFF_DRAFT("","tcvat_diffdeduct_temp"),//小规模纳税人差额扣除
    XGMNSR_DIFF_DRAFT_SJJT("","tcvat_diffdeduct_sjjt"),//小规模纳税人差额扣除省级汇总底稿

    HZ_ROLLOUT("","tcvat_hz_roll_out_sum"),//发票转出-底稿
    HZ_DEDUCTION("","tcvat_hz_deduction_sum"),//税额扣除-底稿
    HZ_ROLLOUT_SJJT("",DraftConstant.YBHZ_ROLLOUT_SUMMARY_SJJT),//发票转出-底稿
    HZ_DEDUCTION_SJJT("",DraftConstant.YBHZ_DEDUCTION_SUMMARY_SJJT) //税额扣除-底稿
     ;


    /**
     * 单据字段
     */
    String field;
    /**
     * 草稿底稿
     */
    String draft;

    /**
     * Enum constants are single shared instances, so calling setField or setDraft changes the
     * value every later caller of that constant sees, including mapping().
     */
    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getDraft() {
        return draft;
    }

    public void setDraft(String draft) {
        this.draft = draft;
    }

    AddDeductionRelateEnum(String field, String draft) {
        this.field = field;
        this.draft = draft;
    }

    /**
     * 判断底稿是否存在映射关系
     */
    public static boolean mapping(String draft) {
        for (AddDeductionRelateEnum value : AddDeductionRelateEnum.values()) {
            if (value.draft.equals(draft)) {
                return true;
            }
        }

        return false;
    }

}
