// Stand-in for the host platform's SubEntryProp: an entry within an entry row.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class SubEntryProp extends EntryProp {

    public SubEntryProp(String name, IDataEntityProperty parent) {
        super(name, parent);
    }
}
