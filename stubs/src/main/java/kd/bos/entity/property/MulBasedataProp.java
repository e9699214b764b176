// Stand-in of the platform type kd.bos.entity.property.MulBasedataProp, written from this module's calls.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

/** Several base data references: rows with "fbasedataid" (and "pkid"), kept in table <table>_<name>. */
public class MulBasedataProp extends DynamicCollectionProperty {
    private String baseEntityId;
    private String tableName;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
}
