/* Stand-in for the host platform's app utilities: apps of bos_devportal_bizapp matching the filters. */
package kd.bos.devportal.common.util;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AppUtils {

	public static List<DynamicObject> getApps(QFilter[] filters, boolean withExtension) {
		return Arrays.asList(BusinessDataServiceHelper.load("bos_devportal_bizapp", "id,number,name,type,masterid,bizcloud", filters));
	}
}
