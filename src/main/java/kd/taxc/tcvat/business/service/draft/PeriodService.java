package kd.taxc.tcvat.business.service.draft;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;

/**
 * 税款所属期间服务
 */
public class PeriodService {

    /**
     * 起止日期间的各月份("yyyy-MM")，含首尾
     */
    public static List<String> getPeriodList(Date startDate, Date endDate) {
        List<String> periods = new ArrayList<>();
        if (startDate == null || endDate == null) {
            return periods;
        }
        Calendar month = Calendar.getInstance();
        month.setTime(DateUtils.getFirstDateOfMonth(startDate));
        while (!month.getTime().after(endDate)) {
            periods.add(DateUtils.format(month.getTime(), "yyyy-MM"));
            month.add(Calendar.MONTH, 1);
        }
        return periods;
    }

    /**
     * 按组织缴纳期限取参考日期的上一期(按月：上月，按季：上季)；无缴纳期限时起止日期为空
     */
    public static Map<String, Date> getPreTaxPeriod(String draftPurpose, String orgId, Date date) {
        String deadLine = TaxDeclareHelper.getDeadLine(draftPurpose, orgId, date, date);
        Map<String, Date> period = new HashMap<>();
        int months = "aysb".equals(deadLine) ? 1 : "ajsb".equals(deadLine) ? 3 : 0;
        if (months > 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(months == 1 ? DateUtils.getFirstDateOfMonth(date) : DateUtils.getFirstDateOfSeason(date));
            calendar.add(Calendar.MONTH, -months);
            period.put("startDate", calendar.getTime());
            calendar.add(Calendar.MONTH, months - 1);
            period.put("endDate", DateUtils.getLastDateOfMonth2(calendar.getTime()));
        }
        return period;
    }

    public static Map<String, Date> preTaxPeriod(String orgId, Date date) {
        return getPreTaxPeriod("nssb", orgId, date);
    }

    /**
     * 按期限类型取日期所在的期间
     */
    public static Map<String, Date> provisionPeriod(Date date, String taxLimitType, BiFunction<Date, String, Map<String, Date>> periodFunction) {
        return periodFunction.apply(date, taxLimitType);
    }
}
