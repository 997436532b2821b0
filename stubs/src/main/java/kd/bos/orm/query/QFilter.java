/* Stand-in for the host platform's query filter: property, operator (=, <>, >, <, in, not in, like...), value; and/or. */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

public class QFilter {
	private final String property;
	private final String cp;
	private final Object value;
	/** Joined filters: {"and"|"or", QFilter}. */
	private final List<Object[]> nests = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp;
		this.value = value;
	}

	public QFilter and(QFilter filter) {
		nests.add(new Object[] {"and", filter});
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter or(QFilter filter) {
		nests.add(new Object[] {"or", filter});
		return this;
	}

	public QFilter or(String property, String cp, Object value) {
		return or(new QFilter(property, cp, value));
	}

	public QFilter[] toArray() {
		return new QFilter[] {this};
	}

	public String getProperty() {
		return property;
	}

	public String getCP() {
		return cp;
	}

	public Object getValue() {
		return value;
	}

	public List<Object[]> getNests() {
		return nests;
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder(property + " " + cp + " " + value);
		for (Object[] n : nests) {
			s.append(' ').append(n[0]).append(" (").append(n[1]).append(')');
		}
		return s.toString();
	}
}
