// Stand-in of the platform type kd.bos.entity.EntityType, written from this module's calls.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;

/** An entity level (header or entry) with its table; the pk property is "id". */
public class EntityType extends DynamicObjectType {
    private String tableName;
    private String pkColumn = "fid";
    private String parentColumn;
    private EntityType parentType;

    public EntityType(String name) {
        super(name);
    }

    public String getAlias() {
        return tableName;
    }

    public void setAlias(String tableName) {
        this.tableName = tableName;
    }

    public String getPkColumn() {
        return pkColumn;
    }

    public void setPkColumn(String pkColumn) {
        this.pkColumn = pkColumn;
    }

    /** The column holding the parent row's key (entries only). */
    public String getParentColumn() {
        return parentColumn;
    }

    public void setParentColumn(String parentColumn) {
        this.parentColumn = parentColumn;
    }

    public void setParentType(EntityType parentType) {
        this.parentType = parentType;
    }

    /** The fields of this level (not the pk, not entries), by name. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> map = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            boolean key = "id".equals(p.getName()) || "seq".equals(p.getName());
            if ((p instanceof FieldProp && !key) || p instanceof MulBasedataProp) {
                map.put(p.getName(), p);
            }
        }
        return map;
    }

    /** The property of this level or of any entry below it, or null. */
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty p = getProperty(name);
        if (p != null) {
            return p;
        }
        for (IDataEntityProperty q : getProperties()) {
            if (q instanceof EntryProp) {
                p = ((EntryProp) q).getItemType().findProperty(name);
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }
}
