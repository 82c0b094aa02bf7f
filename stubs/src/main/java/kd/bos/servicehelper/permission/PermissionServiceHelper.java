// Stand-in for the host platform's PermissionServiceHelper. Permission grants are store objects of
// entity host_permission: a holder (a user, or a role) with its org, app, entity and permitem. A
// user holds a permission item when it has a grant of it. Appending a permission item upgrade row
// {entity, permitem, new entity, new permitem, app} grants the new item to every holder of the old
// one that lacks it.
package kd.bos.servicehelper.permission;

import java.util.List;

import host.Store;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.PermResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {

    private static final String PERMISSION = "host_permission";

    public static Boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        return QueryServiceHelper.exists(PERMISSION, new QFilter[]{new QFilter("user", "=", userId),
                new QFilter("app", "=", appId), new QFilter("entity", "=", entityNum), new QFilter("permitem", "=", permItemId)});
    }

    public static PermResult appendPermItemAuthUpgrade(List<Object[]> rows, StringBuilder processInfo) {
        for (Object[] row : rows) {
            for (DynamicObject grant : Store.find(PERMISSION, new QFilter[]{new QFilter("entity", "=", row[0]), new QFilter("permitem", "=", row[1])})) {
                QFilter[] held = {new QFilter("user", "=", grant.get("user")), new QFilter("role", "=", grant.get("role")),
                        new QFilter("entity", "=", row[2]), new QFilter("permitem", "=", row[3])};
                if (Store.find(PERMISSION, held).isEmpty()) {
                    DynamicObject added = Values.copy(grant);
                    added.set("id", 0L);
                    added.set("entity", row[2]);
                    added.set("permitem", row[3]);
                    Store.save(added);
                    processInfo.append(grant.get("role") != null ? "role " + grant.get("role") : "user " + grant.get("user"))
                            .append(": ").append(row[2]).append(' ').append(row[3]).append('\n');
                }
            }
        }
        return new PermResult(true);
    }
}
