/*
 * Holds string identifiers for VAT draft pages, entities and fields, plus the two draft purpose
 * codes that ZlbService compares against. Most identifiers come in pairs: a plain name and one
 * ending in _SJJT. The paired values follow no single suffix rule, since some end in _sjjt and
 * others in _jt. Every field except the two purpose codes is public static but not final, so an
 * assignment anywhere changes the value every later reader sees. Several different names hold the
 * same string, and those shared values are noted where they occur.
 */
package kd.taxc.tcvat.common.constant;

/**
 * Everything here is static and read through the class name, so nothing in the class needs an
 * instance.
 */
public class DraftConstant {
    
    /**
     * Each card-prefixed value is its constant name in lower case, the same pattern used by
     * SUMAMOUNT and ADJUSTSUMAMOUNT below.
     */
    public static String TCVAT_DRAFT_EDIT = "tcvat_draft_edit"; //附表编辑界面
    public static String CARDCELLNAME = "cardcellname";//编辑界面项目列
    public static String CARDITEMNAME = "carditemname";//编辑界面单元格项目列
    public static String CARDTAXORG = "cardtaxorg";//编辑界面税收归属列
    public static String CARDORIGINAMOUNT = "cardoriginamount";//编辑界面本期金额列
    public static String CARDADJUSTAMOUNT = "cardadjustamount";//编辑界面调整金额列
    public static String CARDTOTALAMOUNT = "cardtotalamount";//编辑界面合计列
    public static String CARDTZSM = "cardtzsm";//编辑界面调整说明列

    /**
     * These values carry no tcvat_ table prefix, unlike the entity keys that follow.
     */
    public static String SUMAMOUNT = "sumamount";
    public static String ADJUSTSUMAMOUNT = "adjustsumamount";

    /**
     * Shares its value with YBNSR_POLICY_CONFIRM_SJJT, so choosing between the two by draft
     * purpose opens the same entity either way.
     */
    public static String YBNSR_POLICY_CONFIRM = "tcvat_policy_confirm";// 优惠政策确认表
    public static String YBNSR_POLICY_CONFIRM_SJJT = "tcvat_policy_confirm";// 优惠政策确认表
    public static String YBNSR_INCOME_SUMMARY = "tcvat_account_summary";// 增值税纳税申报表主表_销售额汇总
    public static String YBNSR_INCOME_SUMMARY_SJJT = "tcvat_account_sum_sjjt";// 实际缴纳_销售额汇总
    /**
     * The same string is held by XGMNSR_ACCOUNTING_DETAIL and by
     * ZlbService.PAGE_ACCOUNTING_DETAIL. These are independent fields, so a change here does not
     * reach them.
     */
    public static String YBNSR_INCOME_DETAIL = "tcvat_accdetail_income"; // 增值税纳税申报表主表_销售额明细台账
    public static String YBNSR_INCOME_DETAIL_SJJT = "tcvat_detail_income_sjjt";//实际缴纳_销售额明细台账
    /**
     * Shares its value with XGMNSR_INVOICE_DETAIL.
     */
    public static String YBNSR_INCOME_INVOICE_DETAIL = "tcvat_income_invoice"; // 增值税纳税申报表主表_销售额对应发票明细表
    public static String YBNSR_INCOME_INVOICE_DETAIL_SJJT = "tcvat_income_invoice_sjjt"; // 实际缴纳_销售额对应发票明细表
    /**
     * This key and its _SJJT partner hold the same strings as XGMNSR_TAX_DEDUCTION_SUM and
     * XGMNSR_TAX_DEDUCTION_SUM_SJJT.
     */
    public static String YBNSR_INCOME_TAX_DEDUCTION_SUM = "tcvat_taxdeduce_sum"; // 增值税纳税申报表主表_销项（应税劳务）税额抵减情况表汇总
    public static String YBNSR_INCOME_TAX_DEDUCTION_SUM_SJJT = "tcvat_taxdeduce_sum_sjjt"; // 实际缴纳_销项（应税劳务）税额抵减情况表汇总
    /**
     * Shares its value with XGMNSR_DIFF_SUMMARY, and the _SJJT partner below matches
     * XGMNSR_DIFF_SUMMARY_SJJT.
     */
    public static String YBNSR_DIFF_SUMMARY = "tcvat_diffdeduct_temp"; // 增值税纳税申报附表

    public static String YBNSR_SJKCE_SUMMARY = "tcvat_sjkce_summary";// 增值税纳税申报附表
    public static String YBNSR_SJKCE_SUMMARY_SJJT = "tcvat_sjkce_summary_sjjt";

    public static String YBNSR_DIFF_SUMMARY_SJJT = "tcvat_diffdeduct_sjjt"; // 实际缴纳_增值税纳税申报附表
    /**
     * This key and its _SJJT partner match XGMNSR_DIFF_DETAIL and XGMNSR_DIFF_DETAIL_SJJT string
     * for string.
     */
    public static String YBNSR_DIFF_DETAIL = "tcvat_accdetail_diff"; // 增值税纳税申报主表_待抵扣液化气差价负数台账（3个年报附表五）
    public static String YBNSR_DIFF_DETAIL_SJJT = "tcvat_accdetail_diff_sjjt"; // 实际缴纳_增值税纳税申报主表_待抵扣液化气差价负数台账（3个年报附表五）
    public static String YBNSR_JZJT_JXSE_SUMMARY = "tcvat_jzjt_jxse_summary"; // 增值税纳税申报表主表—本期实际缴纳即征即退增值税进项税额汇总
    public static String YBNSR_JZJT_JXSE_SUMMARY_SJJT = "tcvat_jzjt_jxse_sum_sjjt"; // 实际缴纳_增值税纳税申报表主表—本期实际缴纳即征即退增值税进项税额汇总
    public static String YBNSR_JZJT_JXSE_ACCDETAIL = "tcvat_jzjt_jxse_accdetail"; // 增值税纳税申报表主表—进项明细台账
    public static String YBHZ_JZJT_JXSE_SUMMARY = "tcvat_hz_jzjt_jxse_sum";// 增值税一般纳税人申报年报汇总-实际缴纳即征即退增值税进项汇总表
    /**
     * The value ends in _jt rather than _sjjt, and the YBHZ _SJJT values use both endings, so a
     * text search for sjjt alone misses some of them.
     */
    public static String YBHZ_JZJT_JXSE_SUMMARY_SJJT = "tcvat_hz_jzjt_jxse_sum_jt";// 增值税一般纳税人申报年报汇总-精细表实际缴纳即征即退增值税进项汇总表
    public static String YBHZ_JZJT_JXSE_ACCDETAIL = "tcvat_hz_jzjt_jxse_acc";// 增值税一般纳税人年报汇总表—进项明细台账

    public static String YBNSR_ROLLOUT_SUMMARY = "tcvat_roll_out_summary"; // 申报表清单转出—本期进项税额退还汇总
    public static String YBNSR_ROLLOUT_SUMMARY_SJJT = "tcvat_roll_out_sum_sjjt";
    public static String YBNSR_ROLLOUT_DETAIL = "tcvat_accdetail_rollout";// 增值税纳税申报主表_进项明细台账（用于退）
    public static String YBNSR_ROLLOUT_DETAIL_SJJT = "tcvat_detail_rollout_sjjt";// 实际缴纳_增值税纳税申报主表_进项明细台账（用于退）

    public static String YBNSR_DEDUCTION_SUMMARY = "tcvat_deduction_summary"; //抵扣汇总
    public static String YBNSR_DEDUCTION_SUMMARY_SJJT = "tcvat_deduction_sum_sjjt";// 实际缴纳_抵扣汇总
    public static String YBNSR_DEDUCTION_DETAIL = "tcvat_deduction_detail";// 增值税纳税申报主表_勾选抵扣明细
    public static String YBNSR_DEDUCTION_DETAIL_SJJT = "tcvat_deduct_detail_sjjt";// 实际缴纳_增值税纳税申报主表_勾选抵扣明细
    public static String YBNSR_DEDUCTION_CUSTOM_DETAIL = "tcvat_customs_detail_bill"; //海关进口增值税专用缴款书
    public static String YBNSR_DEDUCTION_CUSTOM_DETAIL_SJJT = "tcvat_customs_detail_sjjt";//实际缴纳 - 海关进口增值税专用缴款书

    ///增值税纳税申报主表—（可抵扣）勾选认证发票明细表、增值税纳税申报主表—即征即退（可抵扣）勾选认证发票明细表   2个附表--共用一个数据类型
    public static String YBNSR_DEDUCT_INPUT_AUTH_DETAIL = "tcvat_deduct_input_auth";
    public static String YBNSR_DEDUCT_INPUT_AUTH_DETAIL_SJJT = "tcvat_deduct_jzjt_sjjt"; //实际缴纳_增值税纳税申报主表—（可抵扣）勾选认证发票明细表 | 即征即退（可抵扣）勾选认证发票明细表

    ///增值税纳税申报主表_不可抵扣发票明细表
    public static String YBNSR_DEDUCTION_DETAIL_BILL = "tcvat_deduct_detail_bill";
    ///实际缴纳_不可抵扣发票明细表
    public static String YBNSR_DEDUCTION_DETAIL_BILL_SJJT = "tcvat_deductdetail_sjjt";


    /**
     * All six tax-reduction keys in this group, YBNSR_TAX_REDUCTION_* and YBNSR_TAX_REDUCETION_*,
     * hold the same strings as their XGMNSR_ counterparts further down.
     */
    public static String YBNSR_TAX_REDUCTION_SUMMARY = "tcvat_taxreduce_summary"; // 本期抵减税额汇总(减免抵税汇总)
    public static String YBNSR_TAX_REDUCTION_SUMMARY_SJJT = "tcvat_taxreduce_sum_sjjt"; // 本期抵减税额汇总-实际缴纳
    public static String YBNSR_TAX_REDUCTION_DETAIL = "tcvat_taxreduce_detail"; // 增值税主表——减免抵税明细台账
    public static String YBNSR_TAX_REDUCTION_DETAIL_SJJT = "tcvat_taxreduce_det_sjjt"; // 增值税主表——本期抵减税额明细台账-实际缴纳
    /**
     * Its value differs from YBNSR_TAX_REDUCTION_SUMMARY only in ending with sum instead of
     * summary, and the two are distinct keys.
     */
    public static String YBNSR_TAX_REDUCETION_SUM = "tcvat_taxreduce_sum"; // 汇总表主表-减免抵税情况汇总 三个附表
    public static String YBNSR_TAX_REDUCETION_SUM_SJJT = "tcvat_tax_reduce_sum_sjjt"; // 实际缴纳_汇总表主表-减免抵税情况汇总 三个附表

    public static String YBNSR_WAIT_DEDUCTION_SUMMARY = "tcvat_wait_deduct_summary"; // 待抵扣进项税额汇总表
    public static String YBNSR_WAIT_DEDUCTION_SUMMARY_SJJT = "tcvat_waitdeduct_sum_sjjt"; // 待抵扣进项税额汇总表-实际缴纳
    public static String PAGE_WAIT_DEDUCTION_DETAIL = "tcvat_wait_deduction_det"; // 待抵扣进项税额明细台账
    public static String PAGE_WAIT_DEDUCTION_DETAIL_SJJT = "tcvat_waitdeduct_det_sjjt";


    public static String YBNSR_INCOME_ADD_TEMP = "tcvat_income_add_temp"; // 二次收入调整临时表
    public static String YBNSR_INCOME_ADD_TEMP_SJJT = "tcvat_income_add_tem_sjjt";//实际缴纳_二次收入调整临时表

    public static String YBNSR_PERPRE_SUMMARY = "tcvat_perpre_summary";//对应预缴|代开预缴新增租金汇总表
    public static String YBNSR_PERPRE_SUMMARY_SJJT = "tcvat_perpre_sum_sjjt";//对应预缴|代开预缴新增租金汇总表-实际缴纳
    /**
     * Unlike the two summary keys above it, this detail key has no _SJJT partner in this class.
     */
    public static String YBNSR_PERPRE_DETAIL = "tcvat_accdetail_perpre";//对应预缴|代开预缴新增租金明细台账

    public static String XGMNSR_POLICY_CONFIRM = "tcvat_xgm_policy_confirm";// 小规模优惠政策确认表
    /**
     * Holds the same string as XGMNSR_POLICY_CONFIRM, so both purposes resolve to one entity.
     */
    public static String XGMNSR_POLICY_CONFIRM_SJJT = "tcvat_xgm_policy_confirm";// 小规模实际缴纳_优惠政策确认表
    public static String XGMNSR_ACCOUNT_SUMMARY = "tcvat_xgm_account_summary";// 小规模纳税人月(季）度申报表_销售额汇总
    public static String XGMNSR_ACCOUNT_SUMMARY_SJJT = "tcvat_xgm_account_sum_jt";// 小规模实际缴纳_销售额汇总
    /**
     * Shares its string with YBNSR_INCOME_DETAIL. XGMNSR_INVOICE_DETAIL below likewise equals
     * YBNSR_INCOME_INVOICE_DETAIL, and neither of the two has an _SJJT partner here.
     */
    public static String XGMNSR_ACCOUNTING_DETAIL = "tcvat_accdetail_income";// 增值税小规模纳税申报表主表_销售额明细台账
    public static String XGMNSR_INVOICE_DETAIL = "tcvat_income_invoice";// 增值税小规模纳税申报表主表_销售额对应发票明细表

    public static String XGMNSR_TAX_DEDUCTION_SUM = "tcvat_taxdeduce_sum";// 增值税小规模纳税申报表主表-销项（应税劳务）税额抵减情况表
    public static String XGMNSR_TAX_DEDUCTION_SUM_SJJT = "tcvat_taxdeduce_sum_sjjt";// 实际缴纳_增值税小规模
    public static String XGMNSR_DIFF_SUMMARY = "tcvat_diffdeduct_temp";// 增值税小规模纳税申报附表
    public static String XGMNSR_DIFF_SUMMARY_SJJT = "tcvat_diffdeduct_sjjt";// 实际缴纳_增值税小规模纳税申报附表

    public static String XGMNSR_DIFF_DETAIL = "tcvat_accdetail_diff";// 增值税小规模纳税申报主表_待抵扣液化气差价负数台账（3个年报附表五）
    public static String XGMNSR_DIFF_DETAIL_SJJT = "tcvat_accdetail_diff_sjjt";// 实际缴纳_增值税小规模纳税申报主表_待抵扣液化气差价负数台账（3个年报附表五）
    public static String XGMNSR_TAX_REDUCTION_SUMMARY = "tcvat_taxreduce_summary"; // 本期抵减税额汇总(减免抵税汇总)
    public static String XGMNSR_TAX_REDUCTION_SUMMARY_SJJT = "tcvat_taxreduce_sum_sjjt"; // 小规模实际缴纳_本期抵减税额汇总-实际缴纳
    public static String XGMNSR_TAX_REDUCTION_DETAIL = "tcvat_taxreduce_detail"; // 增值税小规模纳税申报主表—减免抵税明细台账
    public static String XGMNSR_TAX_REDUCTION_DETAIL_SJJT = "tcvat_taxreduce_det_sjjt"; // 增值税小规模纳税申报主表—本期抵减税额明细台账-实际缴纳
    public static String XGMNSR_TAX_REDUCETION_SUM = "tcvat_taxreduce_sum"; // 汇总表主表-小规模减免抵税情况汇总 三个年报附表
    public static String XGMNSR_TAX_REDUCETION_SUM_SJJT = "tcvat_tax_reduce_sum_sjjt"; // 实际缴纳_汇总表主表-小规模减免抵税情况汇总 三个年报附表

    /**
     * The value starts with tcvat_ybhz_, where other YBHZ values start with tcvat_hz;
     * YBHZ_DEDUCT_DETAIL is the only other exception.
     */
    public static String YBHZ_HZ_POLICY_CONFIRM = "tcvat_ybhz_policy_confirm";// 汇总申报 优惠政策确认表
    /**
     * Holds the same string as YBHZ_ACCOUNT_SUMMARY below, giving two names for one entity key.
     */
    public static String YBHZ_HZ_ACCOUNT_SUMMARY = "tcvat_hz_account_summary";// 汇总申报 销售额汇总
    public static String YBHZ_HZ_ACCOUNT_SUMMARY_SJJT = "tcvat_hz_account_sum_sjjt";// 实际缴纳_汇总申报 销售额汇总
    public static String YBHZ_HZ_ACCOUNTING_DETAIL = "tcvat_hz_accdetail_income"; //  汇总申报营改增销售额明细台账
    public static String YBHZ_HZ_INVOICE_DETAIL = "tcvat_hz_income_invoice";// 汇总申报销售额对应发票明细表
    public static String YBHZ_HZ_TAX_DEDUCTION_SUM = "tcvat_hz_taxdeduce_sum";// 汇总申报销项（应税劳务）税额抵减情况表
    public static String YBHZ_HZ_TAX_DEDUCTION_SUM_SJJT = "tcvat_hz_taxdeduce_sum_jt";// 实际缴纳_汇总申报销项（应税劳务）税额抵减情况表
    public static String YBHZ_DIFF_SUMMARY = "tcvat_hz_diffdeduct_temp"; // 增值税纳税申报附表
    public static String YBHZ_DIFF_SUMMARY_SJJT = "tcvat_hz_diffdeduct_sjjt"; // 实际缴纳_增值税纳税申报附表
    public static String YBHZ_DIFF_DETAIL = "tcvat_hz_accdetail_diff";// 汇总申报待抵扣液化气差价负数台账
    public static String YBHZ_ROLLOUT_SUMMARY = "tcvat_hz_roll_out_sum";// 汇总申报本期进项税额退还汇总
    public static String YBHZ_ROLLOUT_SUMMARY_SJJT = "tcvat_hz_rollout_sum_sjjt";
    /**
     * Despite the ACCOUNTING_DETAIL name, its value differs from YBHZ_HZ_ACCOUNTING_DETAIL's
     * value, so the two keys are not interchangeable.
     */
    public static String YBHZ_ACCOUNTING_DETAIL = "tcvat_hz_accdetail_rout";// 汇总申报进项税额明细台账
    public static String YBHZ_ACCOUNT_SUMMARY = "tcvat_hz_account_summary"; //销售额汇总

    public static String YBHZ_DEDUCTION_SUMMARY = "tcvat_hz_deduction_sum";//抵扣汇总
    public static String YBHZ_DEDUCTION_SUMMARY_SJJT = "tcvat_hz_deduction_sum_jt";
    public static String YBHZ_DEDUCT_DETAIL = "tcvat_ybhz_deduct_detail";//汇总申报海关缴款专用台账
    /**
     * YBHZ_DEDUCT_DETAIL and YBHZ_DEDUCTION_DETAIL have near-identical names but hold different
     * values, so check which value is wanted before using either.
     */
    public static String YBHZ_DEDUCTION_DETAIL = "tcvat_hz_deduct_detail"; //勾选抵扣明细
    public static String YBHZ_DEDUCT_INPUT_AUTH_DETAIL = "tcvat_hz_deduct_inpu_au";


    public static String YBHZ_TAX_REDUCTION_SUMMARY = "tcvat_hz_taxreduce_sum"; // 汇总申报_本期抵减税额汇总(减免抵税汇总)
    public static String YBHZ_TAX_REDUCTION_SUMMARY_SJJT = "tcvat_hz_taxreduce_sum_jt"; // 汇总申报_本期抵减税额汇总-实际缴纳
    public static String YBHZ_TAX_REDUCTION_DETAIL = "tcvat_hz_taxreduce_deta"; // 汇总申报_减免抵税明细台账
    public static String YBHZ_TAX_REDUCETION_SUM = "tcvat_hz_taxre_summary"; // 汇总表-一般纳税人减免抵税情况汇总
    public static String YBHZ_TAX_REDUCETION_SUM_SJJT = "tcvat_hz_taxre_summary_jt"; //实际缴纳-一般纳税人减免抵税情况汇总
    /**
     * The _SJJT partner of this key has no underscore after hz, so prefix searches for tcvat_hz_
     * miss it.
     */
    public static String YBHZ_HZ_WAIT_DEDUCT_SUM = "tcvat_hz_wait_deduct_sum";
    public static String YBHZ_HZ_WAIT_DEDUCT_SUM_SJJT = "tcvat_hzwaitdeduct_sum_jt";
    public static String YBHZ_HZ_WAIT_DEDUCT_DET = "tcvat_hz_wait_deduct_det";
    public static String YBHZ_HZ_INCOME_ADD_TEM = "tcvat_hz_income_add_tem";
    public static String YBHZ_HZ_INCOME_ADD_TEM_SJJT = "tcvat_hz_income_add_sjjt";
    public static String YBHZ_PERPRE_SUM = "tcvat_hz_perpre_sum";
    public static String YBHZ_PERPRE_SUM_SJJT = "tcvat_hz_perpre_sum_jt";
    /**
     * This is the last entity key. The two draft purpose codes after it are the only final fields
     * in the class; ZlbService.updateJtynse branches on both, and fetchMdtsYtse falls back to the
     * nssb code.
     */
    public static String YBHZ_PERPRE_DET = "tcvat_hz_perpre_det";
    // 草稿用途-实际缴纳
    public static final String DRAFT_PURPOSE_SJJT = "sjjt";
    // 草稿用途-申报
    public static final String DRAFT_PURPOSE_NSSB = "nssb";
}
