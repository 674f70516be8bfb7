/*
 * DOM lookups: the first or all elements with a tag name anywhere in a document, and the first
 * direct child with a given name along with its text.
 */
package com.pingan.radosgw.sdk.common.util;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlUtil {

	public static Node findFirstNode(Document doc, String name) {
		// Null when the tag is absent, since NodeList.item returns null past the end.
		return doc.getElementsByTagName(name).item(0);
	}

	public static List<Node> findNodes(Document doc, String name) {
		List<Node> result = new ArrayList<Node>();
		NodeList nodes = doc.getElementsByTagName(name);
		for (int i = 0; i < nodes.getLength(); i++) {
			result.add(nodes.item(i));
		}
		return result;
	}

	public static Node getChildNode(Node node, String name) {
		if (node == null) {
			return null;
		}
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			// Only direct children are checked, by node name including any prefix.
			if (name.equals(children.item(i).getNodeName())) {
				return children.item(i);
			}
		}
		return null;
	}

	public static String getChildNodeValue(Node node, String name) {
		Node child = getChildNode(node, name);
		// getTextContent joins the text of all descendants, not just the child's own text.
		return child == null ? null : child.getTextContent();
	}
}
