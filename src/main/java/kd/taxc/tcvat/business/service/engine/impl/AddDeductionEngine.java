/*
 * Rebuilds the per-period additional-deduction row for one organisation. insertData chooses the
 * add and deduction-summary entities by draft purpose, actual-accrual or not. insert first clears
 * the period's rows and then checks the policy confirmation. Only when the policy applies does it
 * sum input tax and roll-out amounts and save one row holding both products with the rate. The
 * summary-declaration subclass reuses insert with its own entity pair.
 */
package kd.taxc.tcvat.business.service.engine.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.draft.TcvatDraftService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;

/**
 * 加计抵减底稿：本期适用加计抵减政策时（政策确认 bqsfsyjzzc 为 1），按加计抵减比例计提本期进项税额、调减本期进项转出
 */
public class AddDeductionEngine {

    public void insertData(String orgId, TcvatEngineModel engineModel) {
        boolean sjjt = DraftConstant.DRAFT_PURPOSE_SJJT.equals(engineModel.getDraftMetaDataDTO().getDraftPurpose());
        insert(engineModel, orgId, sjjt ? DraftConstant.YBNSR_INCOME_ADD_TEMP_SJJT : DraftConstant.YBNSR_INCOME_ADD_TEMP,
                sjjt ? DraftConstant.YBNSR_DEDUCTION_SUMMARY_SJJT : DraftConstant.YBNSR_DEDUCTION_SUMMARY);
    }

    /**
     * 重建组织本期的加计抵减行：进项税额（抵扣汇总 inputtaxamount）、进项转出（转出汇总 accountingamount）、
     * 比例，本期计提额 = 进项税额 × 比例，本期调减额 = 进项转出 × 比例
     */
    protected void insert(TcvatEngineModel engineModel, String orgId, String addEntity, String deductionEntity) {
        DraftMetaDataDTO meta = engineModel.getDraftMetaDataDTO();
        QFilter[] periodFilters = {new QFilter("org", "=", Long.valueOf(orgId)),
                new QFilter("startdate", "=", DateUtils.stringToDate(engineModel.getStartDate())), new QFilter("enddate", "=", DateUtils.stringToDate(engineModel.getEndDate()))};
        // The delete runs before the policy check, so a period whose policy no longer applies is
        // left with no row rather than a stale one. Matching is on the exact start and end dates.
        DeleteServiceHelper.delete(addEntity, periodFilters);
        DynamicObject policy = TcvatDraftService.loadPolicyConfirm(meta.getDraftPurpose(), meta.getTaxPayerType(), meta.getTemplateType(), orgId,
                engineModel.getStartDate(), engineModel.getEndDate());
        // A missing policy, or any flag value other than "1", ends here with nothing saved.
        if (policy == null || !"1".equals(policy.getString("bqsfsyjzzc"))) {
            return;
        }
        // The same taxpayer-type summary filters scope both the deduction summary and the roll-out
        // account, so both sums cover the same organisation and period.
        QFilter[] summaryFilters = DraftEngineEnum.getByTaxPayerType(meta.getTaxPayerType()).getSummaryFilters(engineModel);
        BigDecimal rate = policy.getBigDecimal("deductionrate");
        BigDecimal inputTax = sum(deductionEntity, "inputtaxamount", summaryFilters);
        BigDecimal rollOut = sum(meta.getRollOut().getAccountMetaDataName(), "accountingamount", summaryFilters);
        DynamicObject add = BusinessDataServiceHelper.newDynamicObject(addEntity);
        add.set("org", Long.valueOf(orgId));
        add.set("startdate", DateUtils.stringToDate(engineModel.getStartDate()));
        add.set("enddate", DateUtils.stringToDate(engineModel.getEndDate()));
        add.set("draftpurpose", meta.getDraftPurpose());
        add.set("deductionrate", rate);
        add.set("inputtaxamount", inputTax);
        add.set("rolloutamount", rollOut);
        // Both products are rounded to two places half-up, for example 1234.56 × 0.05 = 61.728,
        // stored as 61.73.
        add.set("bqjtamount", inputTax.multiply(rate).setScale(2, RoundingMode.HALF_UP));
        add.set("bqtjamount", rollOut.multiply(rate).setScale(2, RoundingMode.HALF_UP));
        SaveServiceHelper.save(new DynamicObject[]{add});
    }

    /**
     * Adds the field over every matching row. With no rows it returns BigDecimal.ZERO, so the row
     * is still saved with zero amounts.
     */
    private BigDecimal sum(String entity, String field, QFilter[] filters) {
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject row : QueryServiceHelper.query(entity, field, filters)) {
            total = total.add(row.getBigDecimal(field));
        }
        return total;
    }
}
