/* Stand-in for the host platform's typed SQL parameter (name, java.sql.Types, value): DB binds its value in order. */
package kd.bos.dataentity;

public class SqlParameter {
	private final Object value;

	public SqlParameter(String name, int dbType, Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}
}
