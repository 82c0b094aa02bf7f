/*
 * Immutable holder for the values one rule fetch needs: source and save entities, tax rate,
 * transfer-out entity, settings suffix, exchange rate, serial number and detail type.
 */
package kd.taxc.tcvat.business.service.engine.task.util;

import java.math.BigDecimal;

/**
 * 规则取数明细参数：数据源实体、明细保存实体、税率、转出明细实体、取数设置后缀、汇率、流水号、明细类型
 */
public class RuleCalcDetailParam {

    /**
     * Entity the settings read from; the general-taxpayer task fills it from the rule config's
     * entity entry.
     */
    private final String settingTable;
    private final String saveEntity;
    private final String taxRate;
    /**
     * The general-taxpayer task always passes its transfer-out detail entity here.
     */
    private final String rolloutEntity;
    /**
     * Suffix appended to the settings field names, such as table and amountfield.
     */
    private final String settingSuffix;
    /**
     * Nullable; the general-taxpayer task passes null.
     */
    private final BigDecimal exrate;
    private final String taxaccountserialno;
    private final String type;

    public RuleCalcDetailParam(String settingTable, String saveEntity, String taxRate, String rolloutEntity, String settingSuffix, BigDecimal exrate,
                               String taxaccountserialno, String type) {
        this.settingTable = settingTable;
        this.saveEntity = saveEntity;
        this.taxRate = taxRate;
        this.rolloutEntity = rolloutEntity;
        this.settingSuffix = settingSuffix;
        this.exrate = exrate;
        this.taxaccountserialno = taxaccountserialno;
        this.type = type;
    }

    public String getSettingTable() {
        return settingTable;
    }

    public String getSaveEntity() {
        return saveEntity;
    }

    public String getTaxRate() {
        return taxRate;
    }

    public String getRolloutEntity() {
        return rolloutEntity;
    }

    public String getSettingSuffix() {
        return settingSuffix;
    }

    public BigDecimal getExrate() {
        return exrate;
    }

    public String getTaxaccountserialno() {
        return taxaccountserialno;
    }

    public String getType() {
        return type;
    }
}
