/*
 * Works out tax periods. getPreTaxPeriod reads the org's VAT deadline from tax main data and steps
 * back one quarter or one month. getPeriodList expands a date range into yyyy-MM month labels.
 * provisionPeriod hands the choice of period to a caller-supplied function.
 */
package kd.taxc.tcvat.business.service.draft;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 税款所属期
 */
public class PeriodService {

    /**
     * 日期的上一个所属期：组织增值税纳税期限按季（ajsb）时为上一季度，否则为上月
     * @return startDate、endDate
     */
    public static Map<String, Date> getPreTaxPeriod(String draftPurpose, String orgId, Date date) {
        // orgId must be numeric text for Long.valueOf.
        List<DynamicObject> mains = TaxcMainDataServiceHelper.queryTaxcMainZzsByOrgId(Collections.singletonList(Long.valueOf(orgId))).getData();
        // Quarterly only when the first main record's first category has deadline ajsb. No
        // category entries means monthly.
        boolean quarterly = !mains.isEmpty() && !mains.get(0).getDynamicObjectCollection("categoryentryentity").isEmpty()
                && "ajsb".equals(mains.get(0).getDynamicObjectCollection("categoryentryentity").get(0).getString("deadline"));
        Map<String, Date> period = new HashMap<>(2);
        if (quarterly) {
            // Going back three months lands in the previous quarter. For example, a date in month
            // 5 moves to month 2, giving months 1 to 3.
            Date preQuarter = DateUtils.addMonth(date, -3);
            period.put("startDate", DateUtils.getFirstDateOfSeason(preQuarter));
            period.put("endDate", DateUtils.getLastDateOfSeason(preQuarter));
        } else {
            // For example, a date in month 1 moves to month 12 of the previous year, which gives
            // that month's first and last days.
            Date preMonth = DateUtils.addMonth(date, -1);
            period.put("startDate", DateUtils.getFirstDateOfMonth(preMonth));
            period.put("endDate", DateUtils.getLastDateOfMonth(preMonth));
        }
        return period;
    }

    /**
     * Same lookup with the purpose fixed to nssb.
     */
    public static Map<String, Date> preTaxPeriod(String orgId, Date date) {
        return getPreTaxPeriod("nssb", orgId, date);
    }

    /**
     * 起止日期间的各月份("yyyy-MM")，含首尾
     */
    public static List<String> getPeriodList(Date startDate, Date endDate) {
        List<String> periods = new ArrayList<>();
        if (startDate == null || endDate == null) {
            return periods;
        }
        Calendar month = Calendar.getInstance();
        // Counting starts on the first day of the start month, so a start in mid-month still
        // includes its month.
        month.setTime(DateUtils.getFirstDateOfMonth(startDate));
        // Every month whose first day is not after endDate is included. A start in month 1 and an
        // end in mid-month 3 give three labels. An end before the first day of the start month
        // gives an empty list.
        while (!month.getTime().after(endDate)) {
            periods.add(DateUtils.format(month.getTime(), "yyyy-MM"));
            month.add(Calendar.MONTH, 1);
        }
        return periods;
    }

    /**
     * 按期限类型取日期所在的期间
     */
    public static Map<String, Date> provisionPeriod(Date date, String taxLimitType, BiFunction<Date, String, Map<String, Date>> periodFunction) {
        // The result is whatever periodFunction returns for the date and the limit type.
        return periodFunction.apply(date, taxLimitType);
    }
}
