package kd.taxc.tcvat.business.service.draft;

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
        List<DynamicObject> mains = TaxcMainDataServiceHelper.queryTaxcMainZzsByOrgId(Collections.singletonList(Long.valueOf(orgId))).getData();
        boolean quarterly = !mains.isEmpty() && !mains.get(0).getDynamicObjectCollection("categoryentryentity").isEmpty()
                && "ajsb".equals(mains.get(0).getDynamicObjectCollection("categoryentryentity").get(0).getString("deadline"));
        Map<String, Date> period = new HashMap<>(2);
        if (quarterly) {
            Date preQuarter = DateUtils.addMonth(date, -3);
            period.put("startDate", DateUtils.getFirstDateOfSeason(preQuarter));
            period.put("endDate", DateUtils.getLastDateOfSeason(preQuarter));
        } else {
            Date preMonth = DateUtils.addMonth(date, -1);
            period.put("startDate", DateUtils.getFirstDateOfMonth(preMonth));
            period.put("endDate", DateUtils.getLastDateOfMonth(preMonth));
        }
        return period;
    }

    /**
     * The period of the tax limit type that holds the date.
     */
    public static Map<String, Date> provisionPeriod(Date date, String taxLimit, BiFunction<Date, String, Map<String, Date>> periodByTaxLimit) {
        return periodByTaxLimit.apply(date, taxLimit);
    }
}
