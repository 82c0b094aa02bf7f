// Stand-in for the host platform's DynamicObject: schemaless, a type name plus an ordered map of
// properties. Entry collections appear on first access, dotted paths follow references, and
// "x_id" reads the id of reference x.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import host.Values;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private DynamicObject parent;

    public DynamicObject() {
        this(new DynamicObjectType(""));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType("") : type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type.getClass() == DynamicObjectType.class ? new DynamicObjectType(type.getName(), values) : type;
    }

    /** The properties themselves, in their order (host internals read and copy them). */
    public Map<String, Object> getDataStorage() {
        return values;
    }

    /** A property that is set, or that the type declares. */
    public boolean containsProperty(String name) {
        return values.containsKey(name) || (name.indexOf('.') < 0 && type.getProperties().containsKey(name));
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            DynamicObject ref = Values.toReference(get(name.substring(0, dot)));
            return ref == null ? null : ref.get(name.substring(dot + 1));
        }
        if (name.endsWith("_id")) {
            return Values.plain(values.get(name.substring(0, name.length() - 3)));
        }
        return null;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String name) {
        return Values.toStr(get(name));
    }

    public long getLong(String name) {
        return Values.toLong(get(name));
    }

    public int getInt(String name) {
        return (int) Values.toLong(get(name));
    }

    public boolean getBoolean(String name) {
        return Values.toBool(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.toBigDecimal(get(name));
    }

    /** The value of the property at this place in the order of the properties. */
    public BigDecimal getBigDecimal(int index) {
        return Values.toBigDecimal(values.values().toArray()[index]);
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return Values.toReference(get(name));
    }

    /** The object whose entry holds this row (known once the entry was read from it). */
    public Object getParent() {
        return parent;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) value).forEach(row -> row.parent = this);
            return (DynamicObjectCollection) value;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(name));
        if (name.indexOf('.') < 0) {
            values.put(name, rows);
        }
        return rows;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
