// Stand-in of the platform type kd.bos.entity.property.EntryProp, written from this module's calls.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntryType;

/** An entry (or sub-entry) of an entity: its value is the collection of rows. */
public class EntryProp extends DynamicCollectionProperty {
    public EntryProp(String name, EntryType itemType) {
        super(name, itemType);
    }

    @Override
    public EntryType getItemType() {
        return (EntryType) super.getItemType();
    }
}
