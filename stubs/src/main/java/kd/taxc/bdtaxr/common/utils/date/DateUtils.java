// Tax-base module replacement: month bounds of a date (null stays null).
package kd.taxc.bdtaxr.common.utils.date;

import java.util.Date;

public class DateUtils {

    public static Date getFirstDateOfMonth(Date date) {
        return date == null ? null : kd.taxc.bdtaxr.common.util.date.DateUtils.getFirstDateOfMonth(date);
    }

    public static Date getLastDateOfMonth(Date date) {
        return date == null ? null : kd.taxc.bdtaxr.common.util.date.DateUtils.getLastDateOfMonth2(date);
    }
}
