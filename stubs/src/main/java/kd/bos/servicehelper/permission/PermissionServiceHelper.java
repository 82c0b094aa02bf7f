// Stand-in for the host platform's PermissionServiceHelper: a user holds a permission item when
// the store's host_permission entity has the row {user, app, entity, permitem}.
package kd.bos.servicehelper.permission;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {

    public static Boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        return QueryServiceHelper.exists("host_permission", new QFilter[]{new QFilter("user", "=", userId),
                new QFilter("app", "=", appId), new QFilter("entity", "=", entityNum), new QFilter("permitem", "=", permItemId)});
    }
}
