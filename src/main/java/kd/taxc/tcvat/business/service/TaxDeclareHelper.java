/*
 * Static helpers for VAT declaration drafts. They read the org's VAT tax category from tax main
 * data to get the payment deadline (aysb or ajsb) and the taxpayer type. Both values feed the
 * engine model that draft calculations use. They also check that a period is exactly one deadline
 * period. Draft numbers are routed to either the ordinary draft entity or the accrual declaration
 * entity, so drafts can be loaded and flagged as modified.
 */
package kd.taxc.tcvat.business.service;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.common.dto.draft.DraftDto;

/**
 * 申报辅助：组织的增值税缴纳期限与纳税人类型、底稿引擎模型、草稿查询
 */
public class TaxDeclareHelper {

    /**
     * Entity that stores ordinary drafts.
     */
    private static final String DRAFT_MAIN = "tctb_draft_main";
    /**
     * Entity that stores drafts whose number begins with VATACCURE.
     */
    private static final String DECLARE_MAIN_TSD = "tpo_declare_main_tsd";

    /**
     * 组织增值税税种的纳税期限(aysb 按月，ajsb 按季)；无税务主数据时按所属期：跨三个月的按季，否则按月
     */
    public static String getDeadLine(String draftPurpose, String orgId, Date startDate, Date endDate) {
        DynamicObject category = getZzsCategory(orgId);
        if (category != null && category.getString("deadline") != null) {
            return category.getString("deadline");
        }
        Calendar start = Calendar.getInstance();
        start.setTime(startDate);
        Calendar end = Calendar.getInstance();
        end.setTime(endDate);
        // Months counted with both ends included. For example, months 1 to 3 of one year give
        // 0*12+2-0+1=3, so ajsb. Month 11 to month 1 of the next year gives 1*12+0-10+1=3, also
        // ajsb. A count of 1, 2 or 12 gives aysb.
        int months = (end.get(Calendar.YEAR) - start.get(Calendar.YEAR)) * 12 + end.get(Calendar.MONTH) - start.get(Calendar.MONTH) + 1;
        return months == 3 ? "ajsb" : "aysb";
    }

    /**
     * 模板类型(draft_ 加纳税人类型，实际缴纳加 _sjjt)及纳税人类型提示
     */
    public static Map<String, Object> getTemplateType(String prefix, String orgId, String startDate, String endDate, String draftPurpose) {
        DynamicObject category = getZzsCategory(orgId);
        Map<String, Object> result = new HashMap<>();
        if (category != null) {
            String taxpayertype = category.getString("taxpayertype");
            // For example, prefix draft, type zzsybnsr and purpose sjjt give draft_zzsybnsr_sjjt.
            // When no category is found the map stays empty, so callers must expect the keys to be
            // missing.
            result.put("templatetype", prefix + "_" + taxpayertype + ("sjjt".equals(draftPurpose) ? "_sjjt" : ""));
            // The taxpayer type fills the %s placeholder of the localized message.
            result.put("taxpayertypemsg", ResManager.loadKDString("所选组织的纳税人类型为%s。", "TaxDeclareHelper_0", "taxc-tcvat", taxpayertype));
        }
        return result;
    }

    private static DynamicObject getZzsCategory(String orgId) {
        if (orgId == null) {
            return null;
        }
        List<DynamicObject> taxcMains = TaxcMainDataServiceHelper.queryTaxcMainZzsByOrgId(Collections.singletonList(Long.valueOf(orgId))).getData();
        // Only the first main record and its first category entry are used; no record, or no
        // category entries, gives null.
        if (taxcMains == null || taxcMains.isEmpty() || taxcMains.get(0).getDynamicObjectCollection("categoryentryentity").isEmpty()) {
            return null;
        }
        return taxcMains.get(0).getDynamicObjectCollection("categoryentryentity").get(0);
    }

    /**
     * 底稿引擎模型：组织、所属期及引擎读取的自定义参数
     */
    public static TcvatEngineModel buildEngineModel(String orgId, String skssqq, String skssqz, String taxPayerType, IPageCache pageCache, String draftPurpose) {
        TcvatEngineModel model = new TcvatEngineModel();
        model.setOrgId(orgId);
        model.setStartDate(skssqq);
        model.setEndDate(skssqz);
        model.setPageCache(pageCache);
        // A null purpose becomes nssb, and that value drives the purpose keys, the metadata lookup
        // and the deadline.
        String purpose = draftPurpose == null ? "nssb" : draftPurpose;
        // The type is stored under both spellings because
        // DraftMetaDataDTO.getMetaDataByCustomParam reads taxPayerType first and falls back to
        // taxpayertype.
        model.addCustom("taxPayerType", taxPayerType);
        model.addCustom("taxpayertype", taxPayerType);
        model.addCustom("draftpurpose", purpose);
        model.addCustom("rulePurpose", purpose);
        model.addCustom("skssqq", skssqq);
        model.addCustom("skssqz", skssqz);
        // The template type comes from the metadata, for example draft_zzsybnsr, or
        // draft_zzsybnsr_sjjt when the purpose is sjjt.
        model.addCustom("templatetype", DraftMetaDataDTO.getMetaData(purpose, taxPayerType).getTemplateType());
        // skssqq and skssqz must be date strings that DateUtils.stringToDate can parse. The
        // deadline comes from the tax category when one is set, otherwise from the month count.
        model.addCustom("deadLine", getDeadLine(purpose, orgId, DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz)));
        return model;
    }

    /**
     * 缴纳期限对应的期间类型
     */
    public static String getPreTaxLimitType(String deadLine) {
        // Any value other than ajsb, null included, maps to month.
        return "ajsb".equals(deadLine) ? "season" : "month";
    }

    /**
     * 所选期间是否正好为组织缴纳期限的一期(按月为整月，按季为整季)
     */
    public static boolean validByTaxLimit(DraftDto draftDto) {
        Date start = draftDto.getStartDate();
        Date end = draftDto.getEndDate();
        String deadLine = getDeadLine(draftDto.getDraftPurpose(), String.valueOf(draftDto.getOrgId()), start, end);
        // Without both ends the period cannot be one whole deadline period.
        if (start == null || end == null) {
            return false;
        }
        // Both bounds come from start alone. Monthly: a start on day 1 and an end on the month's
        // last day pass. A start mid-month fails, and so does an end in the next month.
        Date first = "ajsb".equals(deadLine) ? DateUtils.getFirstDateOfSeason(start) : DateUtils.getFirstDateOfMonth(start);
        Date last = "ajsb".equals(deadLine) ? DateUtils.getLastDateOfSeason(start) : DateUtils.getLastDateOfMonth(start);
        // end and last are both truncated, so the time of day on end does not affect the result.
        return DateUtils.trunc(start).equals(first) && DateUtils.trunc(end).equals(DateUtils.trunc(last));
    }

    /**
     * 标记草稿已修改
     */
    public static void markDraftModified(String draftNumber, int modifyStatus) {
        // Only modifystatus is loaded, from whichever entity getDraftQueryPage picks, and every
        // bill with this number is updated.
        DynamicObject[] drafts = BusinessDataServiceHelper.load(getDraftQueryPage(draftNumber), "modifystatus", new QFilter[]{new QFilter("billno", "=", draftNumber)});
        // The int is stored as text, so 1 becomes "1".
        Arrays.stream(drafts).forEach(draft -> draft.set("modifystatus", String.valueOf(modifyStatus)));
        SaveServiceHelper.update(drafts);
    }

    /** 草稿所在的单据：VATACCURE 开头的编号为计提申报表 */
    public static String getDraftQueryPage(String draftNumber) {
        // A null number goes to the ordinary draft entity.
        return draftNumber != null && draftNumber.startsWith("VATACCURE") ? DECLARE_MAIN_TSD : DRAFT_MAIN;
    }

    /**
     * Field list for the chosen entity. The accrual entity aliases skssqq and skssqz as startdate
     * and enddate, so callers read the same names from either entity.
     */
    public static String getDraftQueryFileds(String draftNumber) {
        return DECLARE_MAIN_TSD.equals(getDraftQueryPage(draftNumber)) ? "id,billstatus,templatetype,org,skssqq as startdate,skssqz as enddate,draftpurpose"
                : "id,billstatus,templatetype,org,startdate,enddate,draftpurpose";
    }
}
