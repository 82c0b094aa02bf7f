/*
 * Ties each difference-deduction type's numeric id to its text number and converts in both
 * directions. Ids may arrive as Long, as other objects or as text; getLongId turns them into a
 * Long before lookup. Lookups that find nothing fall back to EMPTY's values: an empty number, the
 * EMPTY constant, or 0L. A separate list gives the types used for general taxpayers.
 */
package kd.taxc.tcvat.common.enums;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description: 差额扣除类型
 */
public enum DiffRuleTypeEnum {

    /**
     * EMPTY, with id 0 and an empty number, doubles as the fallback for failed lookups, so an id
     * of 0 and an unknown id give the same result.
     */
    TYPE13(859352590188589056L, "VAT_CEKCLX_001"), TYPE9(859352590188589057L, "VAT_CEKCLX_002"), TYPE6_NOTCONTAINS(859352590188589058L, "VAT_CEKCLX_003"), TYPE6(859352590188589059L, "VAT_CEKCLX_004"), TYPE5(859352590188589060L, "VAT_CEKCLX_005"), TYPE3(859352590188589061L, "VAT_CEKCLX_006"), TYPE_MDTS(859352590188589062L, "VAT_CEKCLX_007"), TYPE_MS(859352590188589063L, "VAT_CEKCLX_008"),TYPE1(859352590188589064L,"VAT_CEKCLX_009"), EMPTY(0L, "");

    private Long id;

    private String number;

    DiffRuleTypeEnum(Long id, String number) {
        this.id = id;
        this.number = number;
    }

    DiffRuleTypeEnum() {
    }

    /**
     * Converts the id with getLongId, then returns the number of the first constant whose id is
     * equal; unknown ids, null and 0 all yield an empty string.
     */
    public static String getNumberById(Object id) {
        Long diffTypeId = getLongId(id);
        for (DiffRuleTypeEnum enumType : DiffRuleTypeEnum.values()) {
            if (enumType.id.equals(diffTypeId)) {
                return enumType.number;
            }
        }
        return "";
    }

    /**
     * Same id conversion as getNumberById, but returns the constant itself, with EMPTY for
     * unknown, null or blank ids.
     */
    public static DiffRuleTypeEnum getEnumById(Object id) {
        Long diffTypeId = getLongId(id);
        for (DiffRuleTypeEnum enumType : DiffRuleTypeEnum.values()) {
            if (enumType.id.equals(diffTypeId)) {
                return enumType;
            }
        }
        return EMPTY;
    }

    /**
     * Compares with String.equals, so an argument that is not a String never matches and gives 0L;
     * an empty string matches EMPTY and also gives 0L.
     */
    public static Long getIdByNumber(Object number) {
        for (DiffRuleTypeEnum enumType : DiffRuleTypeEnum.values()) {
            if (enumType.number.equals(number)) {
                return enumType.id;
            }
        }
        return 0L;
    }

    /**
     * Returns a fixed-size list of eight types; TYPE1 and EMPTY are left out.
     */
    public static List<DiffRuleTypeEnum> getYbnsrDiffTypeList(){
        return Arrays.asList(TYPE13,TYPE9,TYPE6_NOTCONTAINS,TYPE6,TYPE5,TYPE3,TYPE_MDTS,TYPE_MS);
    }

    /**
     * Null and blank text give 0L and a Long passes through; anything else is turned to text and
     * parsed, so Integer 5 becomes 5L, while non-numeric text such as "abc" makes Long.valueOf
     * throw NumberFormatException.
     */
    private static Long getLongId(Object id) {
        if (id == null)
            return 0L;
        if (id instanceof Long) {
            return (Long) id;
        }
        String strId = String.valueOf(id);
        if (StringUtils.isEmpty(strId)) {
            return 0L;
        }
        return Long.valueOf(strId);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
