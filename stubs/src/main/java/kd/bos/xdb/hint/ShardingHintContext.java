// Stand-in of the platform type kd.bos.xdb.hint.ShardingHintContext, written from this module's calls.
package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.sql.FilterType;

/** A routing hint for sharded tables; the one stand-in database is not sharded, so the hint changes nothing. */
public class ShardingHintContext implements AutoCloseable {
    private ShardingHintContext() {
    }

    public static ShardingHintContext create(String table, ShardingHintCondition... conditions) {
        return new ShardingHintContext();
    }

    public void set() {
        // no routing in the stand-in
    }

    @Override
    public void close() {
        // nothing to undo
    }

    public static class ShardingHintCondition {
        public ShardingHintCondition(String column, FilterType type, Object value) {
            // the hint is not used for routing
        }
    }
}
