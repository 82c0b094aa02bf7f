// Tax-base module replacement: date formatting and arithmetic.
package kd.taxc.bdtaxr.common.util.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DateUtils {

    public static final String YYYY_MM_DD = "yyyy-MM-dd";

    public static String format(Date date) {
        return format(date, YYYY_MM_DD);
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** A date held as an Object (a JDBC value); anything else formats as null. */
    public static String format(Object date, String pattern) {
        return format(date instanceof Date ? (Date) date : null, pattern);
    }

    public static Date stringToDate2(String text) {
        return stringToDate2(text, YYYY_MM_DD);
    }

    /** The text parsed with the pattern; null for null; text that is no date throws NumberFormatException. */
    public static Date stringToDate2(String text, String pattern) {
        try {
            return text == null ? null : new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new NumberFormatException(e.getMessage());
        }
    }

    /** The period (startDate, endDate) of the tax limit (month, season or year) that holds the date. */
    public static Map<String, Date> getPeriodByTaxLimit(Date date, String taxLimit) {
        int months = "season".equals(taxLimit) ? 3 : "year".equals(taxLimit) ? 12 : 1;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getFirstDateOfMonth(date));
        calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) / months * months);
        Map<String, Date> period = new HashMap<>();
        period.put("startDate", calendar.getTime());
        calendar.add(Calendar.MONTH, months - 1);
        period.put("endDate", getLastDateOfMonth2(calendar.getTime()));
        return period;
    }

    /** For "month": the range runs from the first day of a month to the last day of a month, start not after end. */
    public static boolean validDateRange(String type, Date start, Date end) {
        return "month".equals(type) && !start.after(end) && start.equals(getFirstDateOfMonth(start)) && end.equals(getLastDateOfMonth(end));
    }

    /** The last day of the date's month, at midnight. */
    public static Date getLastDateOfMonth2(Date date) {
        Calendar calendar = midnight(date);
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return calendar.getTime();
    }

    /** The first day of the date's month, at midnight (null for null). */
    public static Date getFirstDateOfMonth(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = midnight(date);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    /** The last day of the date's month, at midnight (null for null). */
    public static Date getLastDateOfMonth(Date date) {
        return date == null ? null : getLastDateOfMonth2(date);
    }

    /** The first day of the date's quarter, at midnight. */
    public static Date getFirstDateOfSeason(Date date) {
        Calendar calendar = midnight(getFirstDateOfMonth(date));
        calendar.add(Calendar.MONTH, -(calendar.get(Calendar.MONTH) % 3));
        return calendar.getTime();
    }

    /** The last day of the date's quarter, at midnight. */
    public static Date getLastDateOfSeason(Date date) {
        return getLastDateOfMonth(addMonth(getFirstDateOfSeason(date), 2));
    }

    public static Date addMonth(Date date, int months) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MONTH, months);
        return calendar.getTime();
    }

    /** The date at midnight. */
    public static Date trunc(Date date) {
        return date == null ? null : midnight(date).getTime();
    }

    /** The text as a date: "yyyy-MM-dd" (a longer text is read to its date); null for null. */
    public static Date stringToDate(String text) {
        return stringToDate2(text);
    }

    public static Date stringToDate(String text, String pattern) {
        return stringToDate2(text, pattern);
    }

    public static Date getDayFirst(Date date) {
        return trunc(date);
    }

    /** The day's last second. */
    public static Date getDayLast(Date date) {
        return new Date(trunc(date).getTime() + 86399000L);
    }

    /** The months from d2's month to d1's month (negative when d1 is the earlier). */
    public static int monthOfD1MinusD2(Date d1, Date d2) {
        Calendar a = Calendar.getInstance();
        a.setTime(d1);
        Calendar b = Calendar.getInstance();
        b.setTime(d2);
        return (a.get(Calendar.YEAR) - b.get(Calendar.YEAR)) * 12 + a.get(Calendar.MONTH) - b.get(Calendar.MONTH);
    }

    /** yyyy-MM of the date. */
    public static String formatMonth(Date date) {
        return format(date, "yyyy-MM");
    }

    /** The first day of last month in the pattern. */
    public static String getLastMonthFirstDateStr(String pattern) {
        return format(getFirstDateOfMonth(addMonth(new Date(), -1)), pattern);
    }

    private static Calendar midnight(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /** The range "start ~ end" in the pattern. */
    public static String getStartToEndDate(Date start, Date end, String pattern) {
        return format(start, pattern) + " ~ " + format(end, pattern);
    }
}
