// Tax-base module replacement: the declaration types and the draft template of each.
package kd.taxc.bdtaxr.common.enums;

public enum TemplateEnum {
    ZZSYBNSR("zzsybnsr", "draft_zzsybnsr"),
    ZZSXGMNSR("zzsxgmnsr", "draft_zzsxgmnsr"),
    ZZSYBNSR_YBHZ("zzsybnsr_ybhz", "draft_zzsybnsr_ybhz"),
    ZZSYBNSR_YZ_ZJG("zzsybnsr_yz_zjg", "draft_zzsybnsr_yz_zjg"),
    ZZSYBNSR_YZ_FZJG("zzsybnsr_yz_fzjg", "draft_zzsybnsr_yz_fzjg"),
    ZZSYBNSR_HZ_ZJG("zzsybnsr_hz_zjg", "draft_zzsybnsr_hz_zjg"),
    ZZSYBNSR_HZ_FZJG("zzsybnsr_hz_fzjg", "draft_zzsybnsr_hz_fzjg");

    private final String declareType;
    private final String draftType;

    TemplateEnum(String declareType, String draftType) {
        this.declareType = declareType;
        this.draftType = draftType;
    }

    public String getDraftType() {
        return draftType;
    }

    /** The type declared as given, or null. */
    public static TemplateEnum getEnumByDeclareType(String declareType) {
        for (TemplateEnum value : values()) {
            if (value.declareType.equals(declareType)) {
                return value;
            }
        }
        return null;
    }
}
