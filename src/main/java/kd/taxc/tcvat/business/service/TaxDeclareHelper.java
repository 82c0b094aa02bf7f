package kd.taxc.tcvat.business.service;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcvat.common.dto.draft.DraftDto;

/**
 * 增值税申报辅助：纳税期限（按月aysb、按季ajsb、按年ansb）与所属期的校验
 */
public class TaxDeclareHelper {

    /**
     * 纳税期限：组织增值税税种维护的纳税期限；未维护时按所属期，跨三个月的所属期按季（ajsb），否则按月（aysb）
     */
    public static String getDeadLine(String draftPurpose, String orgId, Date startDate, Date endDate) {
        List<DynamicObject> mains = TaxcMainDataServiceHelper.queryTaxcMainZzsByOrgId(Collections.singletonList(Long.valueOf(orgId))).getData();
        if (!mains.isEmpty() && !mains.get(0).getDynamicObjectCollection("categoryentryentity").isEmpty()) {
            String deadLine = mains.get(0).getDynamicObjectCollection("categoryentryentity").get(0).getString("deadline");
            if (StringUtil.isNotBlank(deadLine)) {
                return deadLine;
            }
        }
        Calendar start = Calendar.getInstance();
        start.setTime(startDate);
        Calendar end = Calendar.getInstance();
        end.setTime(endDate);
        int months = (end.get(Calendar.YEAR) - start.get(Calendar.YEAR)) * 12 + end.get(Calendar.MONTH) - start.get(Calendar.MONTH) + 1;
        return months == 3 ? "ajsb" : "aysb";
    }

    /**
     * The period type of a deadline: season for ajsb, year for ansb, else month.
     */
    public static String getPreTaxLimitType(String deadLine) {
        if ("ajsb".equals(deadLine)) {
            return "season";
        }
        return "ansb".equals(deadLine) ? "year" : "month";
    }

    /**
     * True when the dates are exactly one period of the organization's deadline.
     */
    public static boolean validByTaxLimit(DraftDto draftDto) {
        String deadLine = getDeadLine(null, String.valueOf(draftDto.getOrgId()), draftDto.getStartDate(), draftDto.getEndDate());
        Map<String, Date> period = DateUtils.getPeriodByTaxLimit(draftDto.getStartDate(), getPreTaxLimitType(deadLine));
        return period.get("startDate").equals(DateUtils.trunc(draftDto.getStartDate()))
                && period.get("endDate").equals(DateUtils.trunc(draftDto.getEndDate()));
    }
}
