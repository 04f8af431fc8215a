// Stands in for webMethods Integration Server: com.wm.util.coder.IDataXMLCoder, which reads and
// writes an IData in the IS XML file format: <IDataXMLCoder version="1.0"> holding a <record>
// of <value name="..">, nested <record name="..">, <array type="record|value" depth="1"> and <null>.
package com.wm.util.coder;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Values;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds the XML as text and parses it back with the JDK DOM parser; decoding reads only the first
 * element under the root, and a root with no child element gives an empty record. Any value that
 * is not null, an IData or an array is written as its toString text, so it decodes as a String,
 * and arrays are always written with depth="1".
 */
public class IDataXMLCoder {
	private static final String RECORD = "record javaclass=\"com.wm.data.ISMemDataImpl\"";

	public IData readFromFile(File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			return decode(in);
		}
	}

	public void writeToFile(File file, IData data) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			encode(out, data);
		}
	}

	public IData decode(InputStream in) throws IOException {
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			List<Element> records = children(root);
			return records.isEmpty() ? new Values() : decodeRecord(records.get(0));
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Not an IDataXMLCoder document: " + e.getMessage(), e);
		}
	}

	public void encode(OutputStream out, IData data) throws IOException {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n\n<IDataXMLCoder version=\"1.0\">\n");
		encodeRecord(xml, null, data, "  ");
		xml.append("</IDataXMLCoder>\n");
		out.write(xml.toString().getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	private static List<Element> children(Element element) {
		List<Element> list = new ArrayList<>();
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				list.add((Element) n);
			}
		}
		return list;
	}

	private static IData decodeRecord(Element record) {
		Values values = new Values();
		for (Element e : children(record)) {
			values.put(e.getAttribute("name"), decodeValue(e));
		}
		return values;
	}

	private static Object decodeValue(Element e) {
		switch (e.getTagName()) {
			case "record":
				return decodeRecord(e);
			case "array":
				List<Element> items = children(e);
				Object[] array = "record".equals(e.getAttribute("type")) ? new IData[items.size()] : new String[items.size()];
				for (int i = 0; i < array.length; i++) {
					array[i] = decodeValue(items.get(i));
				}
				return array;
			case "null":
				return null;
			default:
				return e.getTextContent();
		}
	}

	private static void encodeRecord(StringBuilder xml, String name, IData data, String indent) {
		xml.append(indent).append('<').append(RECORD).append(nameAttribute(name)).append(">\n");
		IDataCursor c = data.getCursor();
		while (c.next()) {
			encodeValue(xml, c.getKey(), c.getValue(), indent + "  ");
		}
		xml.append(indent).append("</record>\n");
	}

	private static void encodeValue(StringBuilder xml, String name, Object value, String indent) {
		if (value == null) {
			xml.append(indent).append("<null").append(nameAttribute(name)).append("/>\n");
		} else if (value instanceof IData) {
			encodeRecord(xml, name, (IData) value, indent);
		} else if (value instanceof Object[]) {
			String type = value instanceof IData[] ? "record" : "value";
			xml.append(indent).append("<array").append(nameAttribute(name)).append(" type=\"").append(type).append("\" depth=\"1\">\n");
			for (Object item : (Object[]) value) {
				encodeValue(xml, null, item, indent + "  ");
			}
			xml.append(indent).append("</array>\n");
		} else {
			xml.append(indent).append("<value").append(nameAttribute(name)).append('>').append(escape(value.toString())).append("</value>\n");
		}
	}

	private static String nameAttribute(String name) {
		return name == null ? "" : " name=\"" + escape(name) + "\"";
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
