/*
 * Fills the summary-filing add-deduction draft by calling the inherited insert for one
 * organization with a template constant and a summary constant. When the draft purpose equals
 * DRAFT_PURPOSE_SJJT, it uses the SJJT variant of both constants.
 */
package kd.taxc.tcvat.business.service.engine.impl.hzsb.ybhz;

import java.util.Date;

import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.AddDeductionEngine;
import kd.taxc.tcvat.common.constant.DraftConstant;

/**
 * 汇总申报的加计抵减底稿
 */
public class YbhzAddDeductionEngine extends AddDeductionEngine {

    public void execute(TcvatEngineModel engineModel) {
        // Passing null dates is harmless, since insertData never reads startDate or endDate.
        insertData(engineModel, engineModel.getOrgId(), null, null);
    }

    public void insertData(TcvatEngineModel engineModel, String orgId, Date startDate, Date endDate) {
        // Calling equals on the constant makes a null draft purpose count as not SJJT instead of
        // throwing.
        boolean sjjt = DraftConstant.DRAFT_PURPOSE_SJJT.equals(engineModel.getDraftMetaDataDTO().getDraftPurpose());
        insert(engineModel, orgId, sjjt ? DraftConstant.YBHZ_HZ_INCOME_ADD_TEM_SJJT : DraftConstant.YBHZ_HZ_INCOME_ADD_TEM,
                sjjt ? DraftConstant.YBHZ_DEDUCTION_SUMMARY_SJJT : DraftConstant.YBHZ_DEDUCTION_SUMMARY);
    }
}
