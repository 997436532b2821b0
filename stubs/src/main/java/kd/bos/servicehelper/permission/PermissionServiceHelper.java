/* Stand-in for the host platform's permission service: 1 only for grants the host holds (kd.bos.host.HostServices.grant), else 0. */
package kd.bos.servicehelper.permission;

import kd.bos.host.HostServices;

public class PermissionServiceHelper {

	public static int checkPermission(long userId, long orgId, String appId, String formId, String permItem) {
		return HostServices.isGranted(userId, formId, permItem) ? 1 : 0;
	}
}
