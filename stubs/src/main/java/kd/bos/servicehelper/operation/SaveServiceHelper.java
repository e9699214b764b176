// Stand-in of the platform type kd.bos.servicehelper.operation.SaveServiceHelper, written from this module's calls.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.OrmStore;

/** Direct save without validation: inserts or updates the objects with their entries; id 0 gets a new id. */
public class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] dataEntities) {
        OrmStore.save(dataEntities);
        return dataEntities;
    }
}
