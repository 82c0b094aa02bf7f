// Stand-in for the host platform's DynamicObjectType: only the entity's name, no schema; the type of
// one object lists that object's properties.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collections;
import java.util.Map;

public class DynamicObjectType {

    private final String name;
    private final Map<String, Object> properties;

    public DynamicObjectType(String name) {
        this(name, Collections.emptyMap());
    }

    public DynamicObjectType(String name, Map<String, Object> properties) {
        this.name = name == null ? "" : name;
        this.properties = properties;
    }

    public String getName() {
        return name;
    }

    /**
     * The declared properties by name: a row type declares none (an entity's type: see
     * MainEntityType), the type of one row those the row holds.
     */
    public Map<String, Object> getProperties() {
        return properties;
    }
}
