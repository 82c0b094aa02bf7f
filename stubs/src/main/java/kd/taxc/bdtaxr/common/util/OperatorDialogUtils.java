// Tax-base module replacement: writes one operation log row (store entity bos_operatelog).
package kd.taxc.bdtaxr.common.util;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OperatorDialogUtils {

    public static void operateDialog(String taxType, String entity, String opName, String opDescription) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_operatelog");
        log.set("taxtype", taxType);
        log.set("bizobj", entity);
        log.set("opname", opName);
        log.set("opdescription", opDescription);
        log.set("user", RequestContext.get().getUserId());
        log.set("org", RequestContext.get().getOrgId());
        log.set("time", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
