// Stand-in of the platform type kd.bos.entity.EntryType, written from this module's calls.
package kd.bos.entity;

/** An entry or sub-entry level: key "fentryid"/"fdetailid", parent key column, row number "seq". */
public class EntryType extends EntityType {
    public EntryType(String name) {
        super(name);
    }
}
