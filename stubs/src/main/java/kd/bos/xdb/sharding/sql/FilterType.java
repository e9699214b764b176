// Stand-in of the platform type kd.bos.xdb.sharding.sql.FilterType, written from this module's calls.
package kd.bos.xdb.sharding.sql;

public enum FilterType {
    eq, gt, ge, le
}
