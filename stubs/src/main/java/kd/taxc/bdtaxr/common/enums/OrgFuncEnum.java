// Tax-base module replacement: org functions.
package kd.taxc.bdtaxr.common.enums;

public enum OrgFuncEnum {
    ACCOUNT("account");

    private final String number;

    OrgFuncEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
