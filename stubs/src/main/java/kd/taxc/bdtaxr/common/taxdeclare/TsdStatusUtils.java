// Tax-base module replacement: an sjjt (accrual) draft loaded by id.
package kd.taxc.bdtaxr.common.taxdeclare;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;

public class TsdStatusUtils {

    public static DynamicObject loadSingle(Object id) {
        return BusinessDataServiceHelper.loadSingle(id, StatusUtils.SJJT_DRAFT_ENTITY);
    }
}
