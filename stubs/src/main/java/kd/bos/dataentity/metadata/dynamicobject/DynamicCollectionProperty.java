// Stand-in of the platform type kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty, written from this module's calls.
package kd.bos.dataentity.metadata.dynamicobject;

/** A property whose value is a DynamicObjectCollection of rows of the item type. */
public class DynamicCollectionProperty extends DynamicProperty {
    private DynamicObjectType itemType;

    public DynamicCollectionProperty() {
    }

    public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
        super(name);
        this.itemType = itemType;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }
}
