// Stand-in for the host platform's EntryProp: an entry (a collection of rows) of an entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class EntryProp implements IDataEntityProperty {

    private final String name;
    private final IDataEntityProperty parent;

    public EntryProp(String name, IDataEntityProperty parent) {
        this.name = name;
        this.parent = parent;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The entry this one lies in (an entity's own entry: none). */
    @Override
    public IDataEntityProperty getParent() {
        return parent;
    }
}
