/* Stand-in for the host platform's SQL builder: SQL text plus its ? parameters (appendIn adds "col in (?, ...)"). */
package kd.bos.db;

import java.util.ArrayList;
import java.util.List;

public class SqlBuilder {
	private final StringBuilder sql = new StringBuilder();
	private final List<Object> params = new ArrayList<>();

	public SqlBuilder append(String text, Object... values) {
		sql.append(text);
		for (Object v : values) {
			params.add(v);
		}
		return this;
	}

	public SqlBuilder appendIn(String column, Object[] values) {
		if (values == null || values.length == 0) {
			sql.append(" 1 = 0 ");
			return this;
		}
		sql.append(' ').append(column).append(" in (");
		for (int i = 0; i < values.length; i++) {
			sql.append(i == 0 ? "?" : ", ?");
			params.add(values[i]);
		}
		sql.append(") ");
		return this;
	}

	public String getSQL() {
		return sql.toString();
	}

	public Object[] getParams() {
		return params.toArray();
	}
}
