/*
 * Returns the 36-character hyphenated text of java.util.UUID.randomUUID.
 */
package kd.taxc.tcvat.common.util;

/**
 * 流水号生成：随机UUID的文本，用于关联汇总与明细（serialno / taxaccountserialno）
 */
public class UUID {

    public static String randomUUID() {
        return java.util.UUID.randomUUID().toString();
    }
}
