// Stand-in of the platform type kd.bos.servicehelper.QueryServiceHelper, written from this module's calls.
package kd.bos.servicehelper;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.OrmStore;
import kd.bos.orm.query.QFilter;

/**
 * Flat queries of an entity. Select items are property paths ("entry.material.number as x", "billentry.id entryid");
 * a row is read by alias, or by the path itself when unaliased; an unaliased base data field reads its id.
 * A filter on an entry that is not selected keeps the selected rows having such an entry row.
 */
public class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys,
        int top) {
        return OrmStore.query(entityName, selectFields, filters, orderBys, top).toCollection(entityName);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !OrmStore.query(entityName, "id", filters, null, 1).rows.isEmpty();
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
        String orderBys) {
        OrmStore.Result r = OrmStore.query(entityName, selectFields, filters, orderBys, -1);
        Field[] fields = new Field[r.names.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(r.names.get(i), r.dataType(i));
        }
        return Algo.create(algoKey).createDataSet(r.rows.iterator(), new RowMeta(fields));
    }
}
