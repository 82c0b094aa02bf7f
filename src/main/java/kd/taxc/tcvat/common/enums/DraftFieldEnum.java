/*
 * Translates between draft field names and edit-record row codes through a table of enum
 * constants, each valid for a listed set of draft types. mapping goes from field to rowcode and
 * field goes back. Both return their input unchanged when no constant matches.
 */
package kd.taxc.tcvat.common.enums;

import java.util.Arrays;
import java.util.List;

import kd.taxc.tcvat.common.constant.DraftConstant;

/**
 * 底稿字段与草稿编辑记录行标识(rowcode)的映射：销售额汇总的未开票销售额字段记为 noneinvoiceamount，其余字段与行标识同名
 */
public enum DraftFieldEnum {

    INCOME_NONE_INVOICE_AMOUNT("accountingamount", "noneinvoiceamount", DraftConstant.YBNSR_INCOME_SUMMARY, DraftConstant.YBNSR_INCOME_SUMMARY_SJJT,
            DraftConstant.YBHZ_HZ_ACCOUNT_SUMMARY, DraftConstant.YBHZ_HZ_ACCOUNT_SUMMARY_SJJT);

    private final String field;
    private final String rowcode;
    private final List<String> draftTypes;

    DraftFieldEnum(String field, String rowcode, String... draftTypes) {
        this.field = field;
        this.rowcode = rowcode;
        // Arrays.asList gives a fixed-size list backed by the varargs array.
        this.draftTypes = Arrays.asList(draftTypes);
    }

    /**
     * Example: accountingamount under YBNSR_INCOME_SUMMARY gives noneinvoiceamount, while the same
     * field under any unlisted draft type comes back unchanged. The first match in declaration
     * order wins.
     */
    public static String mapping(String draftType, String field) {
        for (DraftFieldEnum value : values()) {
            if (value.field.equals(field) && value.draftTypes.contains(draftType)) {
                return value.rowcode;
            }
        }
        return field;
    }

    /** 行标识对应的底稿字段 */
    public static String field(String draftType, String rowcode) {
        // Inverse lookup, e.g. noneinvoiceamount under YBHZ_HZ_ACCOUNT_SUMMARY gives
        // accountingamount.
        for (DraftFieldEnum value : values()) {
            if (value.rowcode.equals(rowcode) && value.draftTypes.contains(draftType)) {
                return value.field;
            }
        }
        return rowcode;
    }
}
