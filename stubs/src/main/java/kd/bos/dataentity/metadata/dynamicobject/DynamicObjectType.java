// Stand-in for the host platform's DynamicObjectType: only the entity's name, no schema.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collections;
import java.util.Map;

public class DynamicObjectType {

    private final String name;

    public DynamicObjectType(String name) {
        this.name = name == null ? "" : name;
    }

    public String getName() {
        return name;
    }

    /** The declared properties by name: a row type declares none (an entity's type: see MainEntityType). */
    public Map<String, Object> getProperties() {
        return Collections.emptyMap();
    }
}
