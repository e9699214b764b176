// Stand-in of the platform type kd.bos.dataentity.metadata.dynamicobject.DynamicProperty, written from this module's calls.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/** A property of a dynamic type; the stand-in's field properties extend it. */
public class DynamicProperty implements IDataEntityProperty {
    private String name;
    private LocaleString displayName;
    private IDataEntityType parent;

    public DynamicProperty() {
    }

    public DynamicProperty(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    /** The value as this property keeps it (set converts with this). */
    public Object convert(Object value) {
        return value;
    }

    /** The value an unset property reads as. */
    public Object getDefaultValue() {
        return null;
    }

    /** For a reference to base data: the referenced type (values are DynamicObjects of it); else null. */
    public DynamicObjectType getReferenceType() {
        return null;
    }

    @Override
    public String toString() {
        return name;
    }
}
