/*
 * Lists the filter fields for querying immediate-levy-and-refund signs on output invoices. Each
 * constant gives a field key, an algo DataType, and whether the field belongs to the invoice
 * (true) or to the sign record (false). getInstance turns a field key into its constant and falls
 * back to DEFAULT. The two list methods split the remaining constants into invoice fields and sign
 * fields, keeping declaration order. Neither list ever contains DEFAULT.
 */
package kd.taxc.tcvat.common.enums;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;

/**
 * 销项即征即退标签查询的过滤字段：销项发票（sim_vatinvoice）字段和即征即退标签（tcvat_output_invoice_sign）字段
 */
public enum OutputJzjtSignFieldEnum {

    TAXORG("taxorg", DataType.LongType, true), // 纳税组织
    BASEINVOICETYPE("baseinvoicetype", DataType.LongType, true), // 发票类型
    INVOICENO("invoiceno", DataType.StringType, true), // 发票号码
    INVOICECODE("invoicecode", DataType.StringType, true), // 发票代码
    BUYERNAME("buyername", DataType.StringType, true), // 购方名称
    ISSUETIME("issuetime", DataType.TimestampType, true), // 开票日期
    INVOICESTATUS("invoicestatus", DataType.StringType, true), // 发票状态
    /**
     * The items. prefix marks the fields below as being read from the invoice's item rows rather
     * than its header, down to TAX.
     */
    GOODSNAME("items.goodsname", DataType.StringType, true), // 商品名称
    SPECIFICATION("items.specification", DataType.StringType, true), // 规格型号
    TAXRATE("items.taxrate", DataType.BigDecimalType, true), // 税率
    AMOUNT("items.amount", DataType.BigDecimalType, true), // 金额
    TAX("items.tax", DataType.BigDecimalType, true), // 税额
    /**
     * From here on, mainInvoiceField is false, so these five keys go only to getJzjtSignFieldList.
     */
    JZJTSIGN("jzjtsign", DataType.StringType, false), // 即征即退标识
    SIGNEDTAX("signedtax", DataType.BigDecimalType, false), // 标识税额
    SIGNTIME("signtime", DataType.TimestampType, false), // 标识时间
    JZJTPRODUCT("jzjtproduct", DataType.LongType, false), // 即征即退产品
    OPERATOR("operator", DataType.LongType, false), // 操作人
    /**
     * The empty key and the false flag keep DEFAULT out of both lists; it exists only as the
     * result for an unknown key.
     */
    DEFAULT("", DataType.StringType, false);

    private final String field;
    private final DataType type;
    private final boolean mainInvoiceField;

    OutputJzjtSignFieldEnum(String field, DataType type, boolean mainInvoiceField) {
        this.field = field;
        this.type = type;
        this.mainInvoiceField = mainInvoiceField;
    }

    public DataType getType() {
        return type;
    }

    /**
     * 字段对应的枚举，不是查询字段时为 DEFAULT
     */
    public static OutputJzjtSignFieldEnum getInstance(String field) {
        // Linear scan over all constants. For example, "items.tax" returns TAX, while "unknown" or
        // a null field matches nothing and returns DEFAULT without throwing.
        for (OutputJzjtSignFieldEnum value : values()) {
            if (value != DEFAULT && value.field.equals(field)) {
                return value;
            }
        }
        return DEFAULT;
    }

    /**
     * Builds a new list on each call: the twelve invoice fields from TAXORG to TAX, in declaration
     * order.
     */
    public static List<OutputJzjtSignFieldEnum> getMainInvoiceFieldList() {
        List<OutputJzjtSignFieldEnum> list = new ArrayList<>();
        for (OutputJzjtSignFieldEnum value : values()) {
            if (value.mainInvoiceField) {
                list.add(value);
            }
        }
        return list;
    }

    /**
     * Builds a new list on each call: the five sign fields from JZJTSIGN to OPERATOR. DEFAULT is
     * excluded by name because it also has a false flag.
     */
    public static List<OutputJzjtSignFieldEnum> getJzjtSignFieldList() {
        List<OutputJzjtSignFieldEnum> list = new ArrayList<>();
        for (OutputJzjtSignFieldEnum value : values()) {
            if (!value.mainInvoiceField && value != DEFAULT) {
                list.add(value);
            }
        }
        return list;
    }
}
