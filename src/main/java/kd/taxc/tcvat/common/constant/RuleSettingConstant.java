/*
 * Six string constants, paired as a sales code and a tax code for each of three invoice
 * categories, with no behaviour of their own.
 */
package kd.taxc.tcvat.common.constant;

/**
 * 规则取数明细类型：明细台账的 type 字段，区分专票/其他发票/未开票的销售额与税额
 */
public class RuleSettingConstant {

    public static final String GET_DATE_TYPE_ZYSR = "zysr";// 专用发票销售额
    public static final String GET_DATE_TYPE_ZYSE = "zyse";// 专用发票税额
    public static final String GET_DATE_TYPE_QTSR = "qtsr";// 其他发票销售额
    public static final String GET_DATE_TYPE_QTSE = "qtse";// 其他发票税额
    public static final String GET_DATE_TYPE_WKPSR = "wkpsr";// 未开票销售额
    public static final String GET_DATE_TYPE_WKPSE = "wkpse";// 未开票税额
}
