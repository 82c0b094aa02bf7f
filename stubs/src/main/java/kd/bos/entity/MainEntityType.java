// Stand-in for the host platform's MainEntityType: an entity known by its name alone. Schemaless,
// it declares every property name (the name stands for the property).
package kd.bos.entity;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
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
