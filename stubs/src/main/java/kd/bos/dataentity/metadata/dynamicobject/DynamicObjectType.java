// Stand-in for the host platform's DynamicObjectType: only the entity's name, no schema.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicObjectType {

    private final String name;

    public DynamicObjectType(String name) {
        this.name = name == null ? "" : name;
    }

    public String getName() {
        return name;
    }
}
