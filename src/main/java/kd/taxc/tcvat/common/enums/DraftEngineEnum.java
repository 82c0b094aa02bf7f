/*
 * Deletes a draft's previously generated summary and detail records before regeneration. YBHZ
 * filters summaries by org and exact start and end dates; YBNSR filters by org, a tax-period list
 * from TaxDeclarationService.getRealQuarter and, optionally, a deadline. The private delete first
 * collects the summary serial numbers, then deletes the summaries, then deletes detail rows whose
 * taxaccountserialno or serialno is in that list. The public delete methods differ only in the
 * metadata they pass, and deleteDraftCellEditRecord removes edit records by draft number.
 */
package kd.taxc.tcvat.common.enums;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.draft.TaxDeclarationService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.common.constant.DraftConstant;

/**
 * 底稿引擎重新生成前删除旧底稿：汇总表按组织与所属期(一般纳税人按月份与截止条件，汇总申报按起止日期)，
 * 明细表按汇总表流水号；草稿编辑记录保留，由引擎关联到新底稿
 */
public enum DraftEngineEnum {

    YBNSR, YBHZ;

    public static DraftEngineEnum getByTaxPayerType(String taxPayerType) {
        // Any type starting with zzsybnsr_ selects YBHZ; null or anything else, including plain
        // zzsybnsr, selects YBNSR.
        return taxPayerType != null && taxPayerType.startsWith("zzsybnsr_") ? YBHZ : YBNSR;
    }

    /** 本组织本期的底稿汇总表过滤条件 */
    public QFilter[] getSummaryFilters(TcvatEngineModel model) {
        // getOrgId returns text, and a non-numeric value throws NumberFormatException.
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(model.getOrgId()));
        if (this == YBHZ) {
            return new QFilter[]{orgFilter, new QFilter("startdate", "=", DateUtils.stringToDate(model.getStartDate())),
                    new QFilter("enddate", "=", DateUtils.stringToDate(model.getEndDate()))};
        }
        // skssqq and skssqz are read from the custom map and cast to String; a value of another
        // type throws ClassCastException.
        List<String> dateList = TaxDeclarationService.getRealQuarter(model.getDraftMetaDataDTO().getDraftPurpose(), model.getOrgId(),
                (String) model.getCustom().get("skssqq"), (String) model.getCustom().get("skssqz"));
        // The deadline is added only when the custom map holds one.
        Object deadLine = model.getCustom().get("deadLine");
        QFilter periodFilter = new QFilter("taxperiod", "in", dateList);
        // The deadline is joined to the period filter with and, so the array always has two
        // elements.
        return new QFilter[]{orgFilter, deadLine == null ? periodFilter : periodFilter.and(new QFilter("deadline", "=", deadLine))};
    }

    private void delete(TcvatEngineModel model, DraftMetaDataInfo info) {
        QFilter[] filters = getSummaryFilters(model);
        List<String> serialnos = new ArrayList<>();
        // Serial numbers must be read before the summaries are deleted; afterwards the detail
        // delete below would have nothing to match.
        for (DynamicObject summary : QueryServiceHelper.query(info.getAccountMetaDataName(), "serialno", filters)) {
            serialnos.add(summary.getString("serialno"));
        }
        DeleteServiceHelper.delete(info.getAccountMetaDataName(), filters);
        for (String detail : info.getDetailMetaDataNameMap().values()) {
            // Rows of every detail entity are deleted when either taxaccountserialno or serialno
            // is in the collected list.
            DeleteServiceHelper.delete(detail, new QFilter[]{new QFilter("taxaccountserialno", "in", serialnos).or(new QFilter("serialno", "in", serialnos))});
        }
    }

    private DraftMetaDataDTO meta(TcvatEngineModel model) {
        return model.getDraftMetaDataDTO();
    }

    public void deleteIncome(TcvatEngineModel model) {
        delete(model, meta(model).getIncome());
    }

    /** 差额扣除及其实际扣除额汇总 */
    public void deleteDiff(TcvatEngineModel model) {
        // Two metadata sets are cleared in turn, using the same summary filters.
        delete(model, meta(model).getDiff());
        delete(model, meta(model).getDiffDeduct());
    }

    public void deleteRollOut(TcvatEngineModel model) {
        delete(model, meta(model).getRollOut());
    }

    public void deleteTaxReduce(TcvatEngineModel model) {
        delete(model, meta(model).getTaxReduction());
    }

    public void deleteJzjtJxse(TcvatEngineModel model) {
        delete(model, meta(model).getJzjtjxse());
    }

    public void deleteDeduction(TcvatEngineModel model) {
        // The metadata comes from fixed constants, not from the model's DraftMetaDataDTO, but the
        // filters still depend on which constant this method is called on.
        delete(model, new DraftMetaDataInfo(DraftConstant.YBHZ_DEDUCTION_SUMMARY, DraftConstant.YBHZ_DEDUCTION_DETAIL, DraftConstant.YBHZ_DEDUCTION_DETAIL,
                DraftConstant.YBHZ_DEDUCT_DETAIL, DraftConstant.YBHZ_DEDUCT_DETAIL, DraftConstant.YBHZ_DEDUCT_INPUT_AUTH_DETAIL, DraftConstant.YBHZ_DEDUCT_INPUT_AUTH_DETAIL));
    }

    public void deleteAddDeduction(TcvatEngineModel model) {
        delete(model, new DraftMetaDataInfo(DraftConstant.YBHZ_HZ_INCOME_ADD_TEM));
    }

    public void deleteWait(TcvatEngineModel model) {
        delete(model, new DraftMetaDataInfo(DraftConstant.YBHZ_HZ_WAIT_DEDUCT_SUM, DraftConstant.YBHZ_HZ_WAIT_DEDUCT_DET, DraftConstant.YBHZ_HZ_WAIT_DEDUCT_DET));
    }

    /** 草稿编辑记录：本期底稿的编号 */
    public void deleteDraftCellEditRecord(TcvatEngineModel model) {
        // The filter uses only draftnumber from the custom map, not org or period, so every record
        // with that number is removed.
        DeleteServiceHelper.delete(DraftConstant.TCVAT_DRAFT_EDIT, new QFilter[]{new QFilter("draftnumber", "=", model.getCustom().get("draftnumber"))});
    }
}
