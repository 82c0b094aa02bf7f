package kd.taxc.tcvat.business.service;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.common.dto.draft.DraftDto;

/**
 * 申报期限：组织的纳税期限（按月aysb、按季ajsb、按年ansb）与所属期的校验
 */
public class TaxDeclareHelper {

    /**
     * The deadline of the organization's VAT category, or null when it has none.
     */
    public static String getDeadLine(String draftPurpose, String orgId, Date startDate, Date endDate) {
        List<DynamicObject> taxcMains = TaxcMainDataServiceHelper.queryTaxcMainZzsByOrgId(Collections.singletonList(Long.valueOf(orgId))).getData();
        if (taxcMains.isEmpty() || taxcMains.get(0).getDynamicObjectCollection("categoryentryentity").isEmpty()) {
            return null;
        }
        return taxcMains.get(0).getDynamicObjectCollection("categoryentryentity").get(0).getString("deadline");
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
