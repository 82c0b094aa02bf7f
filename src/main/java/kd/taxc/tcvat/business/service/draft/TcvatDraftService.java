/*
 * Static draft services keyed by taxpayer type and purpose. getStrategy picks the TcvatStrategy
 * for a taxpayer type. The template-type, policy-confirmation and draft lookups use
 * DraftMetaDataDTO and StatusUtils to find the entity for the purpose, then filter by org and
 * period.
 */
package kd.taxc.tcvat.business.service.draft;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.strategy.TcvatStrategy;
import kd.taxc.tcvat.common.dto.draft.DraftDto;
import kd.taxc.tcvat.common.enums.StrategyEnum;

/**
 * 申报草稿：政策确认、草稿模板与纳税人类别的策略
 */
public class TcvatDraftService {

    /**
     * When the policy-confirmation entity has this name, the date-range filter is used instead of
     * reportperiod.
     */
    private static final String YBHZ_POLICY_CONFIRM = "tcvat_ybhz_policy_confirm";

    /**
     * 纳税人类别的策略；预征率为 3 的异地预缴总机构取 ZZSYBNSR_YZ_ZJG3 的策略
     */
    public static TcvatStrategy getStrategy(String taxPayerType, String prelevyrate) {
        // Only the ZZSYBNSR_YZ_ZJG3 taxpayer type combined with a prelevyrate of exactly "3" takes
        // that strategy; any other rate falls through to the lookup by type.
        if (StrategyEnum.ZZSYBNSR_YZ_ZJG3.getTaxPayerType().equals(taxPayerType) && "3".equals(prelevyrate)) {
            return StrategyEnum.ZZSYBNSR_YZ_ZJG3.getStrategy();
        }
        return StrategyEnum.getByTaxPayerType(taxPayerType).getStrategy();
    }

    public static TcvatStrategy getStrategy(DraftDto draftDto) {
        return getStrategy(draftDto.getTaxPayerType(), draftDto.getPrelevyrate());
    }

    /**
     * 草稿模板类型：draft_纳税人类别，实际计提加 _sjjt
     */
    public static String getDraftTemplateType(String draftPurpose, String taxPayerType) {
        // For example, zzsxgmnsr with purpose nssb gives draft_zzsxgmnsr.
        return "draft_" + taxPayerType + ("sjjt".equals(draftPurpose) ? "_sjjt" : "");
    }

    /**
     * 组织、期间的政策确认（汇总申报按起止日期，其余按所属期起），没有时为 null
     */
    public static DynamicObject loadPolicyConfirm(String draftPurpose, String taxPayerType, String templateType, String orgId, String skssqq, String skssqz) {
        // The entity is the summary name in the metadata's policy-confirmation entry for this
        // purpose and type.
        String entity = DraftMetaDataDTO.getMetaData(draftPurpose, taxPayerType).getPolicyConfirm().getAccountMetaDataName();
        QFilter filter = new QFilter("orgid", "=", Long.valueOf(orgId)).and(new QFilter("draftpurpose", "=", draftPurpose));
        if (YBHZ_POLICY_CONFIRM.equals(entity)) {
            // A confirmation matches when its whole range lies inside skssqq to skssqz.
            filter.and(new QFilter("startdate", ">=", DateUtils.stringToDate(skssqq))).and(new QFilter("enddate", "<=", DateUtils.stringToDate(skssqz)));
        } else {
            // Only confirmations whose reportperiod equals the parsed start date match.
            filter.and(new QFilter("reportperiod", "=", DateUtils.stringToDate(skssqq)));
        }
        // Sub-org entries, summary entries, the policy flag and the deduction rate are loaded with
        // the header.
        return BusinessDataServiceHelper.loadSingle(entity,
                "id,bqsfsyjzzc,deductionrate,entryentity.suborg,entryentity.nrhzsb,hzentryentity.assignorg,hzentryentity.levelname", new QFilter[]{filter});
    }

    /**
     * 组织、期间、模板之一的草稿（id），没有时为 null
     */
    public static DynamicObject queryDraftData(String draftPurpose, List<String> templateTypes, Long orgId, Date startDate, Date endDate) {
        // sjjt drafts live in a separate entity whose period fields are named skssqq and skssqz;
        // other purposes use startdate and enddate.
        boolean sjjt = "sjjt".equals(draftPurpose);
        // Dates must match exactly, and templatetype may be any value in templateTypes.
        return QueryServiceHelper.queryOne(sjjt ? StatusUtils.SJJT_DRAFT_ENTITY : StatusUtils.DRAFT_ENTITY, "id", new QFilter[]{new QFilter("org", "=", orgId),
                new QFilter("templatetype", "in", templateTypes), new QFilter(sjjt ? "skssqq" : "startdate", "=", startDate), new QFilter(sjjt ? "skssqz" : "enddate", "=", endDate)});
    }
}
