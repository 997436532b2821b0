/*
 * Stand-in host: reads the plain XML metadata of a form or entity (metadata/<id>.xml on the
 * classpath, see ../shared/HOST.md "Metadata", else the same XML stored as the FDATA of the host's
 * form design of that number). Shared by the ORM and forms stand-ins.
 */
package kd.bos.host;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class MetaXml {
	private static final Map<String, MetaXml> CACHE = new ConcurrentHashMap<>();
	private static final MetaXml NONE = new MetaXml();
	/** Stored form designs by their XML text. */
	private static final Map<String, MetaXml> DESIGNS = new ConcurrentHashMap<>();

	/** A field of the form or of an entry: text unless a type is given. */
	public static class Field {
		public String key;
		public String type = "text";
		public String column;
		public String ref;
		public String defaultValue;
		/** false for a form-only field (the form has no table or the field says table="false"). */
		public boolean stored = true;
	}

	public static class Entry {
		public String key;
		public String table;
		public final Map<String, Field> fields = new LinkedHashMap<>();
	}

	public static class Control {
		public String key;
		public String type;
		/** Every attribute of the control element (e.g. active="tab key" of a Tab). */
		public final Map<String, String> attributes = new LinkedHashMap<>();
	}

	public static class Item {
		public String key;
		public String operation;
	}

	public static class Operation {
		public String key;
		public String name;
		public String type;
		public final List<String> plugins = new ArrayList<>();
	}

	public String id;
	/** bill, base, dynamic, ... */
	public String entity;
	public String table;
	/** long or string */
	public String pk = "long";
	public String billno;
	public final Map<String, String> attributes = new LinkedHashMap<>();
	public final List<String> plugins = new ArrayList<>();
	public final Map<String, Field> fields = new LinkedHashMap<>();
	public final Map<String, Entry> entries = new LinkedHashMap<>();
	public final Map<String, Control> controls = new LinkedHashMap<>();
	public final Map<String, Item> items = new LinkedHashMap<>();
	public final Map<String, Operation> operations = new LinkedHashMap<>();

	/**
	 * The metadata of a form or entity id: the classpath's, else the form design stored under that
	 * number (read on each call, so a design added or changed later is found), or null.
	 */
	public static MetaXml get(String id) {
		if (id == null) {
			return null;
		}
		MetaXml meta = CACHE.computeIfAbsent(id, MetaXml::load);
		return meta == NONE ? design(id) : meta;
	}

	private static MetaXml design(String number) {
		String data = DB.query(DBRoute.meta, "SELECT FDATA FROM T_META_FORMDESIGN WHERE FNUMBER = ?", new Object[] {number},
				rs -> rs.next() ? rs.getString(1) : null);
		return data == null ? null : DESIGNS.computeIfAbsent(data, xml -> {
			try {
				return parse(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement());
			} catch (Exception e) {
				throw new IllegalStateException("bad form design " + number, e);
			}
		});
	}

	/** Column of a field: the column attribute, else F + KEY. */
	public static String column(Field f) {
		return f.column != null ? f.column : "F" + f.key.toUpperCase();
	}

	private static MetaXml load(String id) {
		String path = id.startsWith("/") ? id.substring(1) : "metadata/" + id + ".xml";
		try (InputStream in = MetaXml.class.getClassLoader().getResourceAsStream(path)) {
			if (in == null) {
				return NONE;
			}
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			return parse(root);
		} catch (Exception e) {
			throw new IllegalStateException("bad metadata " + path, e);
		}
	}

	private static MetaXml parse(Element root) {
		MetaXml meta = new MetaXml();
		copyAttributes(root, meta.attributes);
		meta.id = attr(root, "id");
		meta.entity = attr(root, "entity");
		meta.table = attr(root, "table");
		if (attr(root, "pk") != null) {
			meta.pk = attr(root, "pk");
		}
		meta.billno = attr(root, "billno");
		NodeList nodes = root.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (!(nodes.item(i) instanceof Element)) {
				continue;
			}
			Element e = (Element) nodes.item(i);
			switch (e.getTagName()) {
				case "plugin":
					meta.plugins.add(attr(e, "class"));
					break;
				case "field":
					Field f = field(e);
					f.stored = meta.table != null && !"false".equals(attr(e, "table"));
					meta.fields.put(f.key, f);
					break;
				case "entry":
					Entry entry = new Entry();
					entry.key = attr(e, "key");
					entry.table = attr(e, "table");
					NodeList fs = e.getElementsByTagName("field");
					for (int j = 0; j < fs.getLength(); j++) {
						Field ef = field((Element) fs.item(j));
						ef.stored = entry.table != null;
						entry.fields.put(ef.key, ef);
					}
					meta.entries.put(entry.key, entry);
					break;
				case "control":
					Control c = new Control();
					c.key = attr(e, "key");
					c.type = attr(e, "type");
					copyAttributes(e, c.attributes);
					meta.controls.put(c.key, c);
					break;
				case "item":
					Item item = new Item();
					item.key = attr(e, "key");
					item.operation = attr(e, "operation");
					meta.items.put(item.key, item);
					break;
				case "operation":
					Operation op = new Operation();
					op.key = attr(e, "key");
					op.name = attr(e, "name");
					op.type = attr(e, "type");
					if (attr(e, "plugin") != null) {
						op.plugins.add(attr(e, "plugin"));
					}
					meta.operations.put(op.key, op);
					break;
				default:
					break;
			}
		}
		return meta;
	}

	private static Field field(Element e) {
		Field f = new Field();
		f.key = attr(e, "key");
		if (attr(e, "type") != null) {
			f.type = attr(e, "type");
		}
		f.column = attr(e, "column");
		f.ref = attr(e, "ref");
		f.defaultValue = attr(e, "default");
		return f;
	}

	private static void copyAttributes(Element e, Map<String, String> into) {
		for (int i = 0; i < e.getAttributes().getLength(); i++) {
			Node a = e.getAttributes().item(i);
			into.put(a.getNodeName(), a.getNodeValue());
		}
	}

	private static String attr(Element e, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}
}
