/* Stand-in for the host platform's app reader: app id <-> number over bos_devportal_bizapp. */
package kd.bos.metadata.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AppReader {

	public static String getAppIdByNumber(String number) {
		DynamicObject app = loadApp("number", number);
		return app == null ? null : app.getString("id");
	}

	public static String getAppNumberById(String id) {
		DynamicObject app = loadApp("id", id);
		return app == null ? null : app.getString("number");
	}

	/** The app whose field has that value (id, number, name, type, masterid, bizcloud), or null. */
	public static DynamicObject loadApp(String field, Object value) {
		DynamicObject[] apps = BusinessDataServiceHelper.load("bos_devportal_bizapp", "id,number,name,type,masterid,bizcloud",
				new QFilter(field, "=", value).toArray());
		return apps.length == 0 ? null : apps[0];
	}
}
