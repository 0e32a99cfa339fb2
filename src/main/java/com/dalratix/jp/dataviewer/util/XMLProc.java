package com.dalratix.jp.dataviewer.util;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Converts between XML text and lists of attribute maps. Each element below the root is one map:
 * the key "NODE_NAME" holds the element name and every other entry is an attribute, e.g.
 * {@code <configurations><logging-mode select="manual" mode="sd"/></configurations>}.
 */
public class XMLProc {

	private static final String KEY_NODE_NAME = "NODE_NAME";

	/**
	 * One map per element below the root, in document order. Returns null when the text is not
	 * XML or holds no element below the root, so callers may read get(0) directly.
	 */
	public ArrayList<LinkedHashMap<String, String>> parseXMLString(String xml) {
		ArrayList<LinkedHashMap<String, String>> list = new ArrayList<LinkedHashMap<String, String>>();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
				// depth 1 is the root element
				if (eventType == XmlPullParser.START_TAG && parser.getDepth() > 1) {
					LinkedHashMap<String, String> node = new LinkedHashMap<String, String>();
					node.put(KEY_NODE_NAME, parser.getName());
					for (int i = 0; i < parser.getAttributeCount(); i++) {
						node.put(parser.getAttributeName(i), parser.getAttributeValue(i));
					}
					list.add(node);
				}
			}
			// テキストが途中で切れている
			if (parser.getDepth() != 0) {
				return null;
			}
		} catch (Exception e) {
			// テキストがXMLでない
			return null;
		}
		return list.isEmpty() ? null : list;
	}

	public String createXMLString(String root, LinkedHashMap<String, String> node) {
		ArrayList<LinkedHashMap<String, String>> list = new ArrayList<LinkedHashMap<String, String>>();
		list.add(node);
		return createXMLString(root, list);
	}

	/**
	 * Writes one element per map under the root element, its attributes in map order. Returns
	 * null when the text cannot be written.
	 */
	public String createXMLString(String root, ArrayList<LinkedHashMap<String, String>> nodes) {
		StringWriter writer = new StringWriter();
		try {
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", null);
			serializer.startTag(null, root);
			for (LinkedHashMap<String, String> node : nodes) {
				String name = node.get(KEY_NODE_NAME);
				serializer.startTag(null, name);
				for (Map.Entry<String, String> attr : node.entrySet()) {
					if (!KEY_NODE_NAME.equals(attr.getKey())) {
						serializer.attribute(null, attr.getKey(), attr.getValue());
					}
				}
				serializer.endTag(null, name);
			}
			serializer.endTag(null, root);
			serializer.endDocument();
		} catch (IOException e) {
			return null;
		}
		return writer.toString();
	}
}
