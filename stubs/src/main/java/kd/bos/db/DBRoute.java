// Stand-in of the platform type kd.bos.db.DBRoute, written from this module's calls.
package kd.bos.db;

/** A database route; every route leads to the one in-memory database. */
public class DBRoute {
    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
