// Tax-base module replacement: an app's parameters per org, read from the store entity
// bdtaxr_app_param (app, key, org, value).
package kd.taxc.bdtaxr.common.util.param;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParamUtil {

    /** True when the org's parameter is on. */
    public static boolean getZeroDeclareParameter(String appId, String key, long orgId) {
        DynamicObject param = QueryServiceHelper.queryOne("bdtaxr_app_param", "value", new QFilter[]{new QFilter("app", "=", appId),
                new QFilter("key", "=", key), new QFilter("org", "=", orgId)});
        return param != null && param.getBoolean("value");
    }

    /** The parameter's value for each org that has one. */
    public static Map<Long, Object> getAppParameterBatch(String appId, String key, List<Long> orgIds) {
        Map<Long, Object> values = new HashMap<>();
        for (DynamicObject param : QueryServiceHelper.query("bdtaxr_app_param", "org,value", new QFilter[]{new QFilter("app", "=", appId),
                new QFilter("key", "=", key), new QFilter("org", "in", orgIds)})) {
            values.put(param.getLong("org"), param.get("value"));
        }
        return values;
    }
}
