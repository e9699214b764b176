// Stand-in of the platform type kd.bos.entity.property.BasedataProp, written from this module's calls.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

/** A reference to base data: the column holds the id, the value is the referenced DynamicObject. */
public class BasedataProp extends FieldProp {
    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    @Override
    public DynamicObjectType getReferenceType() {
        return EntityMetadataCache.getDataEntityType(baseEntityId);
    }

    /** An id (Long, String, ...) becomes a reference read from the database on first use; 0 or "" is null. */
    @Override
    public Object convert(Object v) {
        if (v == null || v instanceof DynamicObject) {
            return v;
        }
        return DynamicObject.reference(getReferenceType(), v);
    }
}
