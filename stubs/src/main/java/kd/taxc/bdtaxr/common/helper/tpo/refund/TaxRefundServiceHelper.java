// Tax-base module replacement: the tax refund information (entity tpo_tax_refund_info: declarenum,
// declaretype, taxcategory, taxrefundstatus, isvoucher, refundable and actual amounts) read from
// the store.
package kd.taxc.bdtaxr.common.helper.tpo.refund;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxRefundServiceHelper {

    public static final String ENTITY = "tpo_tax_refund_info";

    /** The refund records made from these declarations (declarenum) of the type and tax category. */
    public static TaxResult<List<DynamicObject>> getTaxRefundByBillId(List<String> billNos, String declareType, Long taxCategory) {
        QFilter filter = new QFilter("declarenum", "in", billNos).and("declaretype", "=", declareType).and("taxcategory", "=", taxCategory);
        return TaxResult.ok(Arrays.asList(BusinessDataServiceHelper.load(ENTITY, "id", filter.toArray())));
    }
}
