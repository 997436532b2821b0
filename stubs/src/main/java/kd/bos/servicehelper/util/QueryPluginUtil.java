/* Stand-in for the host platform's plugin query utility: the forms a script plugin is bound to (dynamic plugin bindings) or registered in (form designs). */
package kd.bos.servicehelper.util;

import java.util.Set;
import java.util.TreeSet;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class QueryPluginUtil {

	/** Numbers of the forms that bind the script at that path or name it in their design. */
	public Set<String> queryScriptPluginLinkForms(String scriptPath, String scriptType) {
		String sql = "select fd.FNUMBER from T_META_DYNPLUGIN dp join T_META_DYNPLUGINBIND dpb on dpb.FDYNPLUGINID = dp.FID "
				+ "join T_META_FORMDESIGN fd on fd.FID = dpb.FOBJECTTYPEID where dp.FCLASSNAME = ? "
				+ "union select FNUMBER from T_META_FORMDESIGN where FDATA like ?";
		return DB.query(DBRoute.meta, sql, new Object[] {scriptPath, "%\"" + scriptPath + "\"%"}, rs -> {
			Set<String> numbers = new TreeSet<>();
			while (rs.next()) {
				numbers.add(rs.getString(1));
			}
			return numbers;
		});
	}
}
