// Tax-base module replacement: an app's system parameters of an org, the store entity host_param
// (app, org, key, value).
package kd.taxc.bdtaxr.common.util.param;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParamUtil {

    /** True when the org's parameter is switched on. */
    public static boolean getZeroDeclareParameter(String appId, String key, Long orgId) {
        return QueryServiceHelper.query("host_param", "value", new QFilter[]{new QFilter("app", "=", appId),
                new QFilter("key", "=", key), new QFilter("org", "=", orgId)})
                .stream().anyMatch(row -> row.getBoolean("value"));
    }
}
