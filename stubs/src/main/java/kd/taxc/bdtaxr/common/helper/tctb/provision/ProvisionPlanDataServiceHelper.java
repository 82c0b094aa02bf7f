// Tax-base module replacement: accrual (provision) plans, stored as tctb_provision_plan.
package kd.taxc.bdtaxr.common.helper.tctb.provision;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class ProvisionPlanDataServiceHelper {

    public static TaxResult<List<DynamicObject>> queryPlanByIds(List<Long> ids) {
        return TaxResult.ok(Arrays.asList(BusinessDataServiceHelper.load("tctb_provision_plan", "id,provisiondimension",
                new QFilter[]{new QFilter("id", "in", ids)})));
    }
}
