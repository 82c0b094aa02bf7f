// Stand-in for the host platform's DynamicObjectType: only the entity's name, no schema; the type of
// one object lists that object's properties.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collections;
import java.util.Map;

public class DynamicObjectType {

    private final String name;
    private final Map<String, ?> properties;

    public DynamicObjectType(String name) {
        this(name, Collections.emptyMap());
    }

    public DynamicObjectType(String name, Map<String, ?> properties) {
        this.name = name == null ? "" : name;
        this.properties = properties;
    }

    public Map<String, ?> getProperties() {
        return properties;
    }

    public String getName() {
        return name;
    }
}
