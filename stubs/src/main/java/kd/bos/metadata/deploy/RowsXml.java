/* Stand-in host: the plain XML the deploy stand-ins write and read: <rows entity=".."><row><f name="key">value</f>..</row></rows>. */
package kd.bos.metadata.deploy;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

class RowsXml {

	/** The rows' stored fields (ref fields by id, dates as epoch millis; entries left out). */
	static String write(String rootTag, DynamicObjectType type, List<DynamicObject> rows) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement(rootTag);
			root.setAttribute("entity", type.getName());
			doc.appendChild(root);
			for (DynamicObject obj : rows) {
				Element row = doc.createElement("row");
				for (DynamicProperty p : obj.getDataEntityType().getProperties()) {
					Object v = "entry".equals(p.getType()) ? null : obj.get(p.getName());
					if (v instanceof DynamicObject) {
						v = ((DynamicObject) v).getPkValue();
					} else if (v instanceof Date) {
						v = ((Date) v).getTime();
					}
					if (v != null) {
						Element f = doc.createElement("f");
						f.setAttribute("name", p.getName());
						f.setTextContent(v.toString());
						row.appendChild(f);
					}
				}
				root.appendChild(row);
			}
			StringWriter out = new StringWriter();
			javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.transform(new DOMSource(doc), new StreamResult(out));
			return out.toString();
		} catch (Exception e) {
			throw new IllegalStateException("rows not written", e);
		}
	}

	/** The rows of such an XML as objects of the entity it names. */
	static List<DynamicObject> read(String xml) {
		Element root;
		try {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
					.getDocumentElement();
		} catch (Exception e) {
			throw new IllegalArgumentException("not a deploy file: " + e.getMessage(), e);
		}
		DynamicObjectType type = EntityMetadataCache.getDataEntityType(root.getAttribute("entity"));
		List<DynamicObject> result = new ArrayList<>();
		NodeList rows = root.getElementsByTagName("row");
		for (int i = 0; i < rows.getLength(); i++) {
			DynamicObject obj = new DynamicObject(type);
			NodeList fields = ((Element) rows.item(i)).getElementsByTagName("f");
			for (int j = 0; j < fields.getLength(); j++) {
				Element f = (Element) fields.item(j);
				DynamicProperty p = type.getProperty(f.getAttribute("name"));
				if (p != null) {
					String text = f.getTextContent();
					obj.set(p.getName(), "date".equals(p.getType()) ? (Object) Long.parseLong(text) : text);
				}
			}
			result.add(obj);
		}
		return result;
	}
}
