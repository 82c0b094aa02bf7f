/*
 * Contract for declaration cell precision: an implementation turns one request model into a map of
 * cell keys to field display settings.
 */
package kd.taxc.tcvat.business.dynamicrow.precision;

import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

/**
 * 申报表单元格精度：单元格key（entity#row#field）到显示设置
 */
public interface PrecisionHandler {

    Map<String, EntityField> handle(DeclareRequestModel requestModel);
}
