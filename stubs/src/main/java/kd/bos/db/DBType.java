/* Stand-in for the host platform's database type. */
package kd.bos.db;

public enum DBType {
	H2, PostgreSQL
}
