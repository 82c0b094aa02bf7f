/*
 * Precision handler with no overrides: handle ignores the request model and returns a new empty
 * map on each call.
 */
package kd.taxc.tcvat.business.dynamicrow.precision.handle;

import java.util.HashMap;
import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.tcvat.business.dynamicrow.precision.PrecisionHandler;

/**
 * 退抵税申请表（TDSSQB）精度：单元格保持模板精度
 */
public class TaxRefundHandle implements PrecisionHandler {

    @Override
    public Map<String, EntityField> handle(DeclareRequestModel requestModel) {
        // A fresh map is built each time, so a caller can add entries without affecting later
        // calls.
        return new HashMap<>();
    }
}
