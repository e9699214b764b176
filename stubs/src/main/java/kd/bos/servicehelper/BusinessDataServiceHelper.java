// Stand-in of the platform type kd.bos.servicehelper.BusinessDataServiceHelper, written from this module's calls.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.OrmStore;
import kd.bos.orm.query.QFilter;

/**
 * Whole entity objects: header values, entries (rows in seq order), multi base data; base data references are
 * DynamicObjects read on first use. The select list is not needed (all properties are loaded).
 */
public class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    /** A new, unsaved object of the entity (id 0 until saved). */
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return OrmStore.load(entityName, filters, null);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return OrmStore.load((MainEntityType) type, Arrays.asList(pks));
    }

    /** The object of that id, or null. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        return OrmStore.loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return OrmStore.loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return OrmStore.loadSingle(pk, entityName);
    }

    /** The objects matching the filters, by id. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : OrmStore.load(entityName, filters, null)) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }
}
