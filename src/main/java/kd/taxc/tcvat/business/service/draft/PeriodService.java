package kd.taxc.tcvat.business.service.draft;

import java.util.Date;
import java.util.Map;
import java.util.function.BiFunction;

import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;

/**
 * 税款所属期
 */
public class PeriodService {

    /**
     * The period (startDate, endDate) before the one that holds the date, by the organization's
     * deadline.
     */
    public static Map<String, Date> getPreTaxPeriod(String draftPurpose, String orgId, Date date) {
        String taxLimit = TaxDeclareHelper.getPreTaxLimitType(TaxDeclareHelper.getDeadLine(draftPurpose, orgId, date, date));
        Date current = DateUtils.getPeriodByTaxLimit(date, taxLimit).get("startDate");
        return DateUtils.getPeriodByTaxLimit(new Date(current.getTime() - 86400000L), taxLimit);
    }

    /**
     * The period of the tax limit type that holds the date.
     */
    public static Map<String, Date> provisionPeriod(Date date, String taxLimit, BiFunction<Date, String, Map<String, Date>> periodByTaxLimit) {
        return periodByTaxLimit.apply(date, taxLimit);
    }
}
