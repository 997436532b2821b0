/* Stand-in for the host platform's query helper: whether rows match the filters. */
package kd.bos.servicehelper;

import kd.bos.orm.OrmStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

	public static boolean exists(String entityName, QFilter[] filters) {
		return !OrmStore.load(BusinessDataServiceHelper.selectType(entityName, "id"), filters, null).isEmpty();
	}

}
