// Stand-in for the host platform's kd.bos.db.DBRoute: names a database route; every route reaches the one embedded database.
package kd.bos.db;

public class DBRoute {

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }

    @Override
    public String toString() {
        return "DBRoute(" + routeKey + ")";
    }
}
