// Stand-in for the host platform's MainEntityType: an entity known by its name alone. Schemaless,
// it declares every property name (the name stands for the property).
package kd.bos.entity;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import host.Forms;
import host.Store;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }

    /**
     * The property of the name: a combo field when the entity's metadata (forms.json "combos")
     * lists its items, an entry when the stored objects hold rows under it (a sub-entry when an
     * entry row does), else a plain field.
     */
    public IDataEntityProperty findProperty(String name) {
        Map<?, ?> combos = (Map<?, ?>) Forms.metadata(getName()).get("combos");
        if (combos != null && combos.get(name) != null) {
            List<ValueMapItem> items = new ArrayList<>();
            Values.toList(combos.get(name)).forEach(item -> items.add(new ValueMapItem(String.valueOf(item))));
            return new ComboProp(name, items);
        }
        for (DynamicObject stored : Store.find(getName(), null)) {
            if (stored.getDataStorage().get(name) instanceof DynamicObjectCollection) {
                return new EntryProp(name, null);
            }
            for (Object value : stored.getDataStorage().values()) {
                if (value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).stream()
                        .anyMatch(row -> row.getDataStorage().get(name) instanceof DynamicObjectCollection)) {
                    return new SubEntryProp(name, new EntryProp(((DynamicObjectCollection) value).getDynamicObjectType().getName(), null));
                }
            }
        }
        return () -> name;
    }

    @Override
    public Map<String, Object> getProperties() {
        return new AbstractMap<String, Object>() {
            @Override
            public Object get(Object name) {
                return name;
            }

            @Override
            public boolean containsKey(Object name) {
                return name != null;
            }

            @Override
            public Set<Entry<String, Object>> entrySet() {
                return Collections.emptySet();
            }
        };
    }
}
