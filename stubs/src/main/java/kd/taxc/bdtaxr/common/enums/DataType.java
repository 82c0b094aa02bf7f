// Tax-base module replacement: the fetch data types of a rule row.
package kd.taxc.bdtaxr.common.enums;

public enum DataType {
    ZJQS("zjqs");

    private final String code;

    DataType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
