// Stand-in of the platform type kd.bos.entity.property.FieldProp, written from this module's calls.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** A field stored in a column of its entity's table. */
public class FieldProp extends DynamicProperty {
    private String alias;

    /** The column name. */
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}
