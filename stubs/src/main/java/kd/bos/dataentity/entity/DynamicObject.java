// Stand-in of the platform type kd.bos.dataentity.entity.DynamicObject, written from this module's calls.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.OrmStore;

/**
 * Values by property name. Reads accept dotted paths through references ("org.number") and "x_id" (the id of
 * reference x); unknown properties throw. Unset properties read as their default (decimal 0, long 0, false, "").
 * A reference made from an id reads its other values from the database on first use.
 */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;
    private boolean lazy;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    /** A reference to the row of that id of the type (read on first use); null for a null, 0, "0" (how an empty
     *  string-id reference is stored) or blank id. */
    public static DynamicObject reference(DynamicObjectType type, Object pk) {
        IDataEntityProperty idProp = type.getProperty("id");
        Object id = idProp instanceof DynamicProperty ? ((DynamicProperty) idProp).convert(pk) : pk;
        if (id == null || Long.valueOf(0L).equals(id) || "0".equals(id) || "".equals(id.toString().trim())) {
            return null;
        }
        DynamicObject o = new DynamicObject(type);
        o.values.put("id", id);
        o.lazy = true;
        return o;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        Object v = values.get("id");
        if (v == null && type.getProperty("id") instanceof DynamicProperty) {
            v = ((DynamicProperty) type.getProperty("id")).getDefaultValue();
        }
        return v;
    }

    public Object get(String name) {
        IDataEntityProperty p = type.getProperty(name);
        if (p != null) {
            return get(p);
        }
        if (values.containsKey(name)) {
            return values.get(name);
        }
        if (name.endsWith("_id")) {
            IDataEntityProperty ref = type.getProperty(name.substring(0, name.length() - 3));
            if (ref instanceof DynamicProperty && ((DynamicProperty) ref).getReferenceType() != null) {
                DynamicObject o = (DynamicObject) get(ref);
                return o == null ? 0L : o.getPkValue();
            }
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head == null) {
                return null;
            }
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
        }
        throw new IllegalArgumentException("Property '" + name + "' not found in " + type.getName());
    }

    public Object get(IDataEntityProperty p) {
        String name = p.getName();
        if (lazy && !"id".equals(name)) {
            load();
        }
        if (values.containsKey(name)) {
            return values.get(name);
        }
        Object v = null;
        if (p instanceof DynamicCollectionProperty) {
            v = new DynamicObjectCollection(((DynamicCollectionProperty) p).getItemType(), this);
        } else if (p instanceof DynamicProperty) {
            v = ((DynamicProperty) p).getDefaultValue();
        }
        if (v != null) {
            values.put(name, v);
        }
        return v;
    }

    public void set(String name, Object value) {
        IDataEntityProperty p = type.getProperty(name);
        if (p == null && name.endsWith("_id")) {
            p = type.getProperty(name.substring(0, name.length() - 3));
        }
        if (p == null) {
            throw new IllegalArgumentException("Property '" + name + "' not found in " + type.getName());
        }
        set(p, value);
    }

    public void set(IDataEntityProperty p, Object value) {
        if (lazy && !"id".equals(p.getName())) {
            load();
        }
        if (p instanceof DynamicCollectionProperty) {
            DynamicObjectCollection coll = (DynamicObjectCollection) get(p);
            if (value == coll) {
                return;
            }
            List<?> items = value == null ? List.of()
                : value instanceof Collection ? List.copyOf((Collection<?>) value)
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : List.of(value);
            coll.clear();
            for (Object item : items) {
                if (item instanceof DynamicObject
                    && ((DynamicObject) item).type.getName().equals(coll.getDynamicObjectType().getName())) {
                    ((DynamicObject) item).parent = this;
                    coll.add((DynamicObject) item);
                } else if (item != null) {
                    coll.addNew().set("fbasedataid", item);
                }
            }
            return;
        }
        values.put(p.getName(), p instanceof DynamicProperty ? ((DynamicProperty) p).convert(value) : value);
    }

    private void load() {
        lazy = false;
        DynamicObject row = OrmStore.loadSingle(values.get("id"), type.getName());
        if (row != null) {
            row.values.forEach((k, v) -> {
                if (v instanceof DynamicObjectCollection) {
                    ((DynamicObjectCollection) v).setParent(this);
                }
                values.putIfAbsent(k, v);
            });
        }
    }

    public String getString(String name) {
        return Values.toStr(get(name));
    }

    public long getLong(String name) {
        Long v = Values.toLong(get(name));
        return v == null ? 0L : v;
    }

    public int getInt(String name) {
        Integer v = Values.toInt(get(name));
        return v == null ? 0 : v;
    }

    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(Values.toBool(get(name)));
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal v = Values.toDecimal(get(name));
        return v == null ? BigDecimal.ZERO : v;
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        return type.getName() + (lazy ? "(ref " + values.get("id") + ")" : values.toString());
    }
}
