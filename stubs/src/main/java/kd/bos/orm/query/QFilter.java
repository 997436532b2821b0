/* Stand-in for the host platform's query filter: property, operator (= or in), value; and. */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

public class QFilter {
	private final String property;
	private final String cp;
	private final Object value;
	/** Filters joined by and. */
	private final List<QFilter> nests = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp;
		this.value = value;
	}

	public QFilter and(QFilter filter) {
		nests.add(filter);
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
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

	public List<QFilter> getNests() {
		return nests;
	}
}
