package kd.taxc.tcvat.business.service;

import java.util.Calendar;
import java.util.Date;

/**
 * 增值税申报辅助
 */
public class TaxDeclareHelper {

    /**
     * 所属期的纳税期限：跨三个月的所属期按季（ajsb），否则按月（aysb）
     */
    public static String getDeadLine(String draftPurpose, String orgId, Date startDate, Date endDate) {
        Calendar start = Calendar.getInstance();
        start.setTime(startDate);
        Calendar end = Calendar.getInstance();
        end.setTime(endDate);
        int months = (end.get(Calendar.YEAR) - start.get(Calendar.YEAR)) * 12 + end.get(Calendar.MONTH) - start.get(Calendar.MONTH) + 1;
        return months == 3 ? "ajsb" : "aysb";
    }
}
