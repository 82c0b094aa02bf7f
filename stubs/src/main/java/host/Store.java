// Host stand-in internals: the in-memory store, one table per entity name, deep copies in and out.
// A new long id is given when the id is empty; references to stored objects are read fresh.
package host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class Store {

    private static final Map<String, Map<Object, DynamicObject>> ENTITIES = new LinkedHashMap<>();
    private static final Map<Object, String> ENTITY_OF_ID = new LinkedHashMap<>();
    private static final Map<String, String> TABLES = new LinkedHashMap<>();
    private static long lastId = 100000L;

    private Store() {
    }

    /** The entity whose objects a form's entity holds: its metadata's "entity", else itself. */
    private static String table(String entity) {
        return TABLES.computeIfAbsent(entity, name -> {
            Object table = Forms.metadata(name).get("entity");
            return table == null ? name : table.toString();
        });
    }

    public static synchronized long newId() {
        return ++lastId;
    }

    public static synchronized void clear() {
        ENTITIES.clear();
        ENTITY_OF_ID.clear();
    }

    public static synchronized List<String> entities() {
        return new ArrayList<>(ENTITIES.keySet());
    }

    /** Makes the entity known to the store (and so to the metadata), with no objects yet. */
    public static synchronized void declare(String entity) {
        ENTITIES.computeIfAbsent(table(entity), k -> new LinkedHashMap<>());
    }

    /** Saves copies of the objects, each under its own entity name, giving ids where empty. */
    public static synchronized void save(DynamicObject... objects) {
        for (DynamicObject object : objects) {
            String entity = table(object.getDataEntityType().getName());
            assignIds(object);
            Object id = Values.id(object.getPkValue());
            object.set("id", id);
            ENTITIES.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(id, Values.copy(object));
            ENTITY_OF_ID.put(id, entity);
        }
    }

    private static void assignIds(DynamicObject object) {
        if (Values.isEmptyId(object.getPkValue())) {
            object.set("id", newId());
        } else if (Values.id(object.getPkValue()) instanceof Long) {
            lastId = Math.max(lastId, (Long) Values.id(object.getPkValue()));
        }
        for (Object value : object.getDataStorage().values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(Store::assignIds);
            }
        }
    }

    public static synchronized DynamicObject get(String entity, Object pk) {
        DynamicObject stored = ENTITIES.getOrDefault(table(entity), new LinkedHashMap<>()).get(Values.id(pk));
        return stored == null ? null : load(stored);
    }

    /** The stored object with this id, whatever its entity (ids are unique across the store). */
    public static synchronized DynamicObject find(Object pk) {
        String entity = ENTITY_OF_ID.get(Values.id(pk));
        return entity == null ? null : get(entity, pk);
    }

    public static synchronized List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject stored : ENTITIES.getOrDefault(table(entity), new LinkedHashMap<>()).values()) {
            DynamicObject object = load(stored);
            if (Filters.test(filters, object)) {
                found.add(object);
            }
        }
        return found;
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        List<DynamicObject> doomed = find(entity, filters);
        for (DynamicObject object : doomed) {
            ENTITIES.get(table(entity)).remove(Values.id(object.getPkValue()));
            ENTITY_OF_ID.remove(Values.id(object.getPkValue()));
        }
        return doomed.size();
    }

    /** A copy of a stored object whose references to other stored objects are read fresh. */
    private static DynamicObject load(DynamicObject stored) {
        DynamicObject object = Values.copy(stored);
        refresh(object, 2);
        return object;
    }

    private static void refresh(DynamicObject object, int depth) {
        for (Map.Entry<String, Object> property : object.getDataStorage().entrySet()) {
            Object value = property.getValue();
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(row -> refresh(row, depth));
            } else if (value instanceof DynamicObject && depth > 0) {
                Object id = Values.id(((DynamicObject) value).getPkValue());
                String entity = id == null ? null : ENTITY_OF_ID.get(id);
                DynamicObject fresh = entity == null ? (DynamicObject) value : Values.copy(ENTITIES.get(entity).get(id));
                refresh(fresh, depth - 1);
                property.setValue(fresh);
            }
        }
    }
}
