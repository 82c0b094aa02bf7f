// Tax-base module replacement: date texts with time, day bounds and date arithmetic.
package kd.taxc.bdtaxr.common.utils.date;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    public static String formatHMS(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    /** "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd" text as a date. */
    public static Date stringToDate(String text) {
        try {
            return kd.taxc.bdtaxr.common.util.date.DateUtils.stringToDate2(text, "yyyy-MM-dd HH:mm:ss");
        } catch (NumberFormatException e) {
            return kd.taxc.bdtaxr.common.util.date.DateUtils.stringToDate2(text);
        }
    }

    public static Date getDayFirst(Date date) {
        return kd.taxc.bdtaxr.common.util.date.DateUtils.trunc(date);
    }

    /** The day's last second. */
    public static Date getDayLast(Date date) {
        return kd.taxc.bdtaxr.common.util.date.DateUtils.getDayLast(date);
    }

    public static Date getFirstDateOfMonth(Date date) {
        return kd.taxc.bdtaxr.common.util.date.DateUtils.getFirstDateOfMonth(date);
    }

    /** The last day of the date's month, at its last second (null stays null). */
    public static Date getLastDateOfMonth(Date date) {
        return date == null ? null : getDayLast(kd.taxc.bdtaxr.common.util.date.DateUtils.getLastDateOfMonth(date));
    }

    public static Date getFirstDateOfYear(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getFirstDateOfMonth(date));
        calendar.set(Calendar.MONTH, Calendar.JANUARY);
        return calendar.getTime();
    }

    public static Date getLastDateOfYear(Date date) {
        return getDayLast(addTime(getFirstDateOfYear(date), 1, 0, -1));
    }

    public static Date addMonth(Date date, int months) {
        return kd.taxc.bdtaxr.common.util.date.DateUtils.addMonth(date, months);
    }

    public static Date addYear(Date date, int years) {
        return addTime(date, years, 0, 0);
    }

    public static Date addTime(Date date, int years, int months, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.YEAR, years);
        calendar.add(Calendar.MONTH, months);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    public static boolean isSameDay(Date a, Date b) {
        return getDayFirst(a).equals(getDayFirst(b));
    }

    /** The months the period touches, e.g. 3 for January to March. */
    public static int getMonthSpan(Date startDate, Date endDate) {
        return kd.taxc.bdtaxr.common.util.date.DateUtils.monthOfD1MinusD2(endDate, startDate) + 1;
    }
}
