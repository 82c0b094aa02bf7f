/*
 * Recomputes the small-scale taxpayer main table for one period. It builds an engine model typed
 * "zzsxgmnsr" from the period, draft purpose and cache, and hands it straight to XgmZlbEngine.
 */
package kd.taxc.tcvat.business.service.engine.impl;

import kd.bos.form.IPageCache;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.onekeygenerate.engine.xgmnsr.XgmZlbEngine;

/**
 * 小规模纳税人本期应纳税额：小规模底稿调整后按报表公式重算主表(实际缴纳时回写应纳税额)及风险信息
 */
public class SmallScaleCurrentPaymentEngine {

    public void createDraft(String orgId, String skssqq, String skssqz, String deadline, String draftPurpose, IPageCache pageCache) {
        TcvatEngineModel model = TaxDeclareHelper.buildEngineModel(orgId, skssqq, skssqz, "zzsxgmnsr", pageCache, draftPurpose);
        new XgmZlbEngine().runEngine(model);
    }
}
