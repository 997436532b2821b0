/* Stand-in for the host platform's database route: names the database a statement runs on (one H2 database here). */
package kd.bos.db;

public class DBRoute {
	public static final DBRoute meta = new DBRoute("meta");
	public static final DBRoute basedata = new DBRoute("sys");

	private final String routeKey;

	public DBRoute(String routeKey) {
		this.routeKey = routeKey;
	}

	public String getRouteKey() {
		return routeKey;
	}
}
