/*
 * Stand-in for the host's database route; there is one database here, so the route is not used.
 */
package kd.bos.db;

public class DBRoute {

    public DBRoute(String routeKey) {
    }
}
