/*
 * Describes how one invoice entity's old invoice-type codes map onto the invoice type master data.
 * Each constant holds the entity, the comma-separated old codes to match, the entity field that
 * carries the code, and the physical table whose fbaseinvoicetype column is rewritten. The only
 * constant covers sim_vatinvoice with six codes. Its code list is one string, so it must be split
 * on commas before single codes can be compared.
 */
package kd.taxc.tcvat.common.enums;

/**
 * 发票实体旧发票类型字段与发票类型基础资料（bd_invoicetype）的映射：
 * 实体中旧类型字段值为以下编码之一的行，其表中 fbaseinvoicetype 改为同编码的系统发票类型id
 */
public enum InvoiceTypeEntityMappingEnum {

    // 开票：增值税发票，普票 1/3、专票 2/4、全电 26/27
    SIM_VATINVOICE("sim_vatinvoice", "1,2,3,4,26,27", "invoicetype", "t_sim_vatinvoice");

    /**
     * 发票实体
     */
    private final String invoiceEntity;
    /**
     * 旧发票类型编码，逗号分隔
     */
    private final String invoiceType;
    /**
     * 实体中的旧发票类型字段
     */
    private final String fieldName;
    /**
     * 实体的物理表（fid, fbaseinvoicetype）
     */
    private final String tableName;

    InvoiceTypeEntityMappingEnum(String invoiceEntity, String invoiceType, String fieldName, String tableName) {
        this.invoiceEntity = invoiceEntity;
        this.invoiceType = invoiceType;
        this.fieldName = fieldName;
        this.tableName = tableName;
    }

    public String getInvoiceEntity() {
        return invoiceEntity;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getTableName() {
        return tableName;
    }
}
