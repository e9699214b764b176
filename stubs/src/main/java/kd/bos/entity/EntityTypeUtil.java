// Stand-in of the platform type kd.bos.entity.EntityTypeUtil, written from this module's calls.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;

public class EntityTypeUtil {
    /**
     * The filter columns of an entity: one map per field of every level with "fieldName" (entry fields as
     * "entry.field"), "caption", "type" (the property class name) and, for base data, "refEntity".
     */
    public List<Map<String, Object>> getFilterColumns(MainEntityType type) {
        List<Map<String, Object>> cols = new ArrayList<>();
        for (EntityType t : type.getAllEntities().values()) {
            for (IDataEntityProperty p : t.getFields().values()) {
                if (!(p instanceof FieldProp)) {
                    continue;
                }
                Map<String, Object> col = new LinkedHashMap<>();
                col.put("fieldName", t == type ? p.getName() : t.getName() + "." + p.getName());
                col.put("caption", p.getDisplayName() == null ? p.getName() : p.getDisplayName().getLocaleValue());
                col.put("type", p.getClass().getSimpleName());
                if (p instanceof BasedataProp) {
                    col.put("refEntity", ((BasedataProp) p).getBaseEntityId());
                }
                cols.add(col);
            }
        }
        return cols;
    }
}
