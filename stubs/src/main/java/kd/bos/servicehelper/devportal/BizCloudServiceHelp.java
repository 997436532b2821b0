/* Stand-in for the host platform's business cloud service: the clouds of bos_devportal_bizcloud. */
package kd.bos.servicehelper.devportal;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BizCloudServiceHelp {

	/** id, number, name of every cloud. */
	public static DynamicObjectCollection getAllBizClouds() {
		DynamicObject[] clouds = BusinessDataServiceHelper.load("bos_devportal_bizcloud", "id,number,name", new QFilter[0]);
		return new DynamicObjectCollection(clouds.length == 0 ? null : clouds[0].getDynamicObjectType(), Arrays.asList(clouds));
	}
}
