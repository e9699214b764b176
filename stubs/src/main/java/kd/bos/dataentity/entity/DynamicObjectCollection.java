// Stand-in of the platform type kd.bos.dataentity.entity.DynamicObjectCollection, written from this module's calls.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** The rows of an entry (or of a multi-basedata field, or of a query result). */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final DynamicObjectType itemType;
    private Object parent;

    public DynamicObjectCollection() {
        this(null, null);
    }

    public DynamicObjectCollection(DynamicObjectType itemType, Object parent) {
        this.itemType = itemType;
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        return itemType;
    }

    public Object getParent() {
        return parent;
    }

    void setParent(Object parent) {
        this.parent = parent;
        forEach(o -> o.setParent(parent));
    }

    /** Adds an empty row of the item type and returns it. */
    public DynamicObject addNew() {
        DynamicObject o = new DynamicObject(itemType);
        o.setParent(parent);
        add(o);
        return o;
    }
}
