/* Stand-in for the host platform's database route: the database a statement runs on (one H2 database here, so it names none). */
package kd.bos.db;

public class DBRoute {
	public static final DBRoute meta = new DBRoute();
}
