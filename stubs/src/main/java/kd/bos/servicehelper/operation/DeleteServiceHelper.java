// Stand-in for the host platform's DeleteServiceHelper: removes objects from the in-memory store.
package kd.bos.servicehelper.operation;

import host.Store;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        return Store.delete(entityName, filters);
    }

    public static int delete(DynamicObjectType type, Object[] pks) {
        return Store.delete(type.getName(), new QFilter[]{new QFilter("id", "in", pks)});
    }
}
