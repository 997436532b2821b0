/* Stand-in for the host platform's ISV service helper: same ISV setting as ISVService. */
package kd.bos.servicehelper;

import kd.bos.isv.ISVInfo;
import kd.bos.isv.ISVService;

public class ISVServiceHelper {

	public static ISVInfo getISVInfo() {
		return ISVService.getISVInfo();
	}
}
