// Stand-in for the host platform's BusinessDataServiceHelper: objects read from the in-memory store,
// whole, except that loadSingle by filters holds only the selected fields, as the platform loads them.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Query;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> found = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject object = Store.get(type.getName(), pk);
            if (object != null) {
                found.add(object);
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    /**
     * The selectProperties argument is ignored here, so every stored property comes back, unlike
     * the platform, which loads only the listed fields.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        List<DynamicObject> found = Store.find(entityName, filters);
        Query.sort(found, orderBy);
        return found.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
        DynamicObject[] found = load(entityName, selectProperties, filters, orderBy);
        return Arrays.copyOf(found, Math.min(top, found.length));
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return Store.get(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return Store.get(entityName, pk);
    }

    /**
     * The selectProperties argument is ignored here and the whole stored object is returned,
     * whereas the platform loads only the listed fields.
     */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return Store.get(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return Store.get(type.getName(), pk);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> found = Store.find(entityName, filters);
        return found.isEmpty() ? null : selectProperties == null ? found.get(0) : select(found.get(0), selectProperties);
    }

    /** The object with its id and the selected fields only; an entry named by its fields ("entry.field") keeps those. */
    private static DynamicObject select(DynamicObject object, String selectProperties) {
        List<String> names = new ArrayList<>(Arrays.asList("id"));
        Query.selectItems(selectProperties).forEach(item -> names.add(item[0]));
        object.getDataStorage().keySet().removeIf(key -> names.stream().noneMatch(name -> name.equals(key) || name.startsWith(key + ".")));
        object.getDataStorage().forEach((key, value) -> {
            if (value instanceof DynamicObjectCollection && !names.contains(key)) {
                ((DynamicObjectCollection) value).forEach(row -> row.getDataStorage().keySet().removeIf(field -> !"id".equals(field) && !names.contains(key + "." + field)));
            }
        });
        return object;
    }
}
