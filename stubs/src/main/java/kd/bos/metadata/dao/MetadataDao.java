/* Stand-in for the host platform's metadata DAO: form designs stored in T_META_FORMDESIGN (FDATA = the form's plain metadata XML), master apps of extension apps. */
package kd.bos.metadata.dao;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.metadata.devportal.AppReader;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.FieldAp;

public class MetadataDao {

	/** The design id of the form with that number, or null. */
	public static String getIdByNumber(String number, MetaCategory category) {
		return DB.query(DBRoute.meta, "select FID from T_META_FORMDESIGN where FNUMBER = ?", new Object[] {number},
				rs -> rs.next() ? rs.getString(1) : null);
	}

	/** The form's design metadata read from its FDATA, or null when no design has that id. */
	public static Object readMeta(String id, MetaCategory category) {
		String data = DB.query(DBRoute.meta, "select FDATA from T_META_FORMDESIGN where FID = ?", new Object[] {id},
				rs -> rs.next() ? rs.getString(1) : null);
		if (data == null) {
			return null;
		}
		FormMetadata form = new FormMetadata();
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(data))).getDocumentElement();
			addItems(form, root);
		} catch (Exception e) {
			throw new IllegalStateException("bad form design " + id, e);
		}
		return form;
	}

	private static void addItems(FormMetadata form, Element parent) {
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (!(node instanceof Element)) {
				continue;
			}
			Element e = (Element) node;
			ControlAp<?> item;
			switch (e.getTagName()) {
				case "field":
					item = new FieldAp();
					break;
				case "entry":
					item = new EntryAp();
					break;
				case "control":
					item = new ControlAp<Object>();
					break;
				default:
					continue;
			}
			item.setKey(e.getAttribute("key"));
			item.setName(e.hasAttribute("name") ? new LocaleString(e.getAttribute("name")) : new LocaleString());
			form.getItems().add(item);
			if (item instanceof EntryAp) {
				addItems(form, e);
			}
		}
	}

	/** The master app of an extension app (type "2" with a master id), else the app itself; null for an unknown app. */
	public static AppInfo getMasterAppInfo(String appId) {
		DynamicObject app = AppReader.loadApp("id", appId);
		if (app == null) {
			return null;
		}
		String masterId = app.getString("masterid");
		if ("2".equals(app.getString("type")) && masterId != null && !masterId.isEmpty()) {
			app = AppReader.loadApp("id", masterId);
		}
		return app == null ? null : AppMetadataCache.getAppInfoByNumber(app.getString("number"));
	}
}
