// Stand-in for the host platform's PermissionServiceHelper. Role grants are store objects of
// entity perm_roleperm (role, entity, permitem). Appending a permission item upgrade row
// {entity, permitem, new entity, new permitem, app} grants the new item to every role that holds
// the old one and lacks the new one.
package kd.bos.servicehelper.permission;

import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.PermResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PermissionServiceHelper {

    private static final String ROLE_PERM = "perm_roleperm";

    public static PermResult appendPermItemAuthUpgrade(List<Object[]> rows, StringBuilder processInfo) {
        for (Object[] row : rows) {
            for (DynamicObject grant : Store.find(ROLE_PERM, new QFilter[]{new QFilter("entity", "=", row[0]), new QFilter("permitem", "=", row[1])})) {
                Object role = grant.get("role");
                if (Store.find(ROLE_PERM, new QFilter[]{new QFilter("role", "=", role), new QFilter("entity", "=", row[2]), new QFilter("permitem", "=", row[3])}).isEmpty()) {
                    DynamicObject added = BusinessDataServiceHelper.newDynamicObject(ROLE_PERM);
                    added.set("role", role);
                    added.set("entity", row[2]);
                    added.set("permitem", row[3]);
                    Store.save(added);
                    processInfo.append("role ").append(added.getString("role")).append(": ").append(row[2]).append(' ').append(row[3]).append('\n');
                }
            }
        }
        return new PermResult(true);
    }
}
