/* Stand-in for the host platform's app metadata cache: the app of bos_devportal_bizapp with that number, with its cloud. */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.devportal.AppReader;

public class AppMetadataCache {

	/** The app's info, or null for an unknown number. */
	public static AppInfo getAppInfoByNumber(String number) {
		DynamicObject app = AppReader.loadApp("number", number);
		if (app == null) {
			return null;
		}
		AppInfo info = new AppInfo();
		info.setNumber(app.getString("number"));
		DynamicObject cloud = app.getDynamicObject("bizcloud");
		if (cloud != null) {
			info.setCloudNum(cloud.getString("number"));
		}
		return info;
	}
}
