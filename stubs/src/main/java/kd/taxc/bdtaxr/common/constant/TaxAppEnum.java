// Tax-base module replacement: the tax apps, with the tax category code and tax name of each.
package kd.taxc.bdtaxr.common.constant;

public enum TaxAppEnum {
    TCVAT("tcvat", "zzs", "增值税");

    private final String appId;
    private final String categoryCode;
    private final String taxName;

    TaxAppEnum(String appId, String categoryCode, String taxName) {
        this.appId = appId;
        this.categoryCode = categoryCode;
        this.taxName = taxName;
    }

    public static TaxAppEnum getEnumInstanceByAppid(String appId) {
        for (TaxAppEnum app : values()) {
            if (app.appId.equals(appId)) {
                return app;
            }
        }
        return null;
    }

    public String getCategoryCode() {
        return categoryCode;
    }

    public String getTaxName() {
        return taxName;
    }
}
