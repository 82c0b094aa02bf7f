// Tax-base module replacement: application parameters per org, read from the store entity
// host_app_param (app, org, key, value).
package kd.taxc.bdtaxr.common.util.param;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SystemParamUtil {

    /** The parameter's value for each org that has one. */
    public static Map<Long, Object> getAppParameterBatch(String app, String key, List<Long> orgIds) {
        Map<Long, Object> values = new HashMap<>();
        for (DynamicObject param : BusinessDataServiceHelper.load("host_app_param", "org,value", new QFilter[]{
                new QFilter("app", "=", app), new QFilter("key", "=", key), new QFilter("org", "in", orgIds)})) {
            values.put(param.getLong("org.id"), param.get("value"));
        }
        return values;
    }
}
