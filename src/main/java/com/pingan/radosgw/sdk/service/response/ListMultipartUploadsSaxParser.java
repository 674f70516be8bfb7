/*
 * SAX handler that stores the text of named top-level leaf elements in a result map. It also
 * gathers the named child leaves of each container element into a map, appended to a list held in
 * the result under the container's name. Elements are matched by name only, not by depth. One text
 * buffer is reset at each tracked start tag and dropped at every end tag.
 */
package com.pingan.radosgw.sdk.service.response;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ListMultipartUploadsSaxParser extends DefaultHandler {
	
	private List<String> level1LeafEleNames = Arrays.asList("Bucket","NextKeyMarker","NextUploadIdMarker","IsTruncated");
	private String level1EleHasSubNames = "Upload";
	private List<String> subEleNames = Arrays.asList("Key","UploadId","Initiated");
	
	/**
	 * Map for the container currently open, null outside one.
	 */
	private Map<String,String> subMap;
	private boolean startEleHasSub;
	
	private Map<String,Object> result = new HashMap<String, Object>();
	private List<Map<String, String>> subs = new LinkedList<Map<String,String>>();
	
	private StringBuilder eleText = new StringBuilder();

	public ListMultipartUploadsSaxParser() {
		// The list is registered up front, so the container key exists even when no container
		// appears.
		result.put(level1EleHasSubNames, subs);
	}
	
	public ListMultipartUploadsSaxParser(List<String> level1LeafEleNames,
			String level1EleHasSubNames, List<String> subEleNames) {
		this.level1LeafEleNames = level1LeafEleNames;
		this.level1EleHasSubNames = level1EleHasSubNames;
		this.subEleNames = subEleNames;
		
		result.put(level1EleHasSubNames, subs);
	}
	
	public Map<String, Object> getResult() {
		return result;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		
		// Leaf names are checked before the container name, so a name in both starts a text buffer
		// rather than a container.
		if (level1LeafEleNames.contains(qName) || subEleNames.contains(qName)) {
			eleText = new StringBuilder();
		} else if (level1EleHasSubNames.equals(qName)) {
			subMap = new HashMap<String, String>();
			startEleHasSub = true;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);// Receive notification of character  
		// The buffer is null after any end tag until a tracked start tag, so only text inside a
		// tracked leaf is kept.
		if (eleText != null) {
			String value = new String(ch, start, length);// 往StringBuilder对象里初始化字符ch 
			eleText.append(value);// 元素文本内容
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		
		// Matching is by name alone, so a top-level leaf name found inside a container is still
		// written to result.
		if (level1LeafEleNames.contains(qName)) {
			result.put(qName, eleText.toString());
		} else if (subEleNames.contains(qName)) {
			// Child leaves seen outside a container are ignored.
			if (startEleHasSub) {
				subMap.put(qName, eleText.toString());
			}
		} else if (level1EleHasSubNames.equals(qName)) {
			subs.add(subMap);
			subMap = null;
			startEleHasSub = false;
		}
		eleText = null;
	}
	
	
}
