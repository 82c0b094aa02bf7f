/*
 * Holds the settings for one tax draft: taxpayer type, report template type, draft purpose and
 * prepaid tax rate, all as plain strings, on top of what BaseDto carries with its Long and Date
 * type arguments. Two helpers turn the inherited start and end dates into text through
 * DateUtils.format, so callers get a formatted period without touching the date values.
 */
package kd.taxc.tcvat.common.dto.draft;

import java.util.Date;

import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.common.dto.base.BaseDto;

/**
 * 草稿dto
 */
public class DraftDto extends BaseDto<Long, Date> {
    private String taxPayerType;//纳税人类别
    private String templateType;//报表类型
    /**
     * 草稿目的
     */
    private String draftPurpose;
    /**
     * 预缴税率
     */
    private String prelevyrate;

    public String getTaxPayerType() {
        return taxPayerType;
    }

    public void setTaxPayerType(String taxPayerType) {
        this.taxPayerType = taxPayerType;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    public String getDraftPurpose() {
        return draftPurpose;
    }

    public void setDraftPurpose(String draftPurpose) {
        this.draftPurpose = draftPurpose;
    }

    public String getPrelevyrate() {
        return prelevyrate;
    }

    public void setPrelevyrate(String prelevyrate) {
        this.prelevyrate = prelevyrate;
    }

    /**
     * Formats the inherited start date with DateUtils.format's default pattern; the end-date
     * helper below works the same way on getEndDate().
     */
    public String getStartDateToString() {
        return DateUtils.format(getStartDate());
    }

    public String getEndDateToString() {
        return DateUtils.format(getEndDate());
    }
}
