/*
 * Mutable record for one open XML element, kept on DefaultSaxParser's path stack and linking to
 * its parent and to the map that its children are written into.
 */
package com.pingan.radosgw.sdk.service.response;

import java.util.Map;

class Element {
	String elementName; //元素名

	boolean isLeaf; // 是否为叶子节点

	String elementType; //类型

	Element parent; // 父节点
	
	Map<String,Object> nodeData;

	public Element(String elementName, boolean isLeaf) {
		this.elementName = elementName;
		this.isLeaf = isLeaf;
	}

	@Override
	public String toString() {
		return this.elementName;
	}
	
	
}
