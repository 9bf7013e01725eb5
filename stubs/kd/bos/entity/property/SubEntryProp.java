/* Stand-in of the host platform's API: an entry's sub-entry collection. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class SubEntryProp extends EntryProp {

    public SubEntryProp(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }
}
