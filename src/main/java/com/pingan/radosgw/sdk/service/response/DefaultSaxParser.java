/*
 * Generic SAX handler that turns an XML document into nested LinkedHashMaps keyed by element name,
 * with leaf text stored as String values and attributes ignored. A stack of Element records tracks
 * the open path: each start tag marks the open ancestors as non-leaf, builds the slash path from
 * the root, and looks up whether that path was registered as a list. Registered list paths collect
 * one map per occurrence in a List under the parent, while other repeated elements overwrite the
 * earlier entry. List paths must be registered through addElementType before parsing, and the
 * root's children land directly in getXmlData without the root name.
 */
package com.pingan.radosgw.sdk.service.response;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 需求：将任意xml字符串转换成java对象，通用。但对于大xml进行解析时，效率低、占用内存高；如果用于解析不同形式的xml文档，需要针对不同形式的文档做不同的初始化
 */
public class DefaultSaxParser extends DefaultHandler {

	public static final String ELEMENT_TYPE_SINGLE = "single";
	public static final String ELEMENT_TYPE_LIST = "list";

	/**
	 * Maps an absolute path such as /ListBucketResult/Contents to an element type; any value other
	 * than list, including single, behaves like an unregistered path.
	 */
	protected final Map<String, String> ELEMENT_CONFIG = new HashMap<String, String>();
	/**
	 * Result tree; keys keep the order in which elements first appear in the document.
	 */
	protected final Map<String, Object> XML_DATA = new LinkedHashMap<String, Object>();
	/**
	 * Accepts one or more /name segments with none empty, e.g. /a/b matches while a/b, /a/ and //a
	 * do not.
	 */
	protected final Pattern PATTERN = Pattern
			.compile("^(/([^/]+))+$");

	protected final Pattern PATTERN0 = Pattern.compile("/[^/]+");

	public Map<String, Object> getXmlData() {
		return this.XML_DATA;
	}

	/**
	 * @param xpath
	 *            xpath格式，绝对路径
	 * @param elementType
	 *            类型, single 或list
	 * @return
	 */
	public DefaultSaxParser addElementType(String xpath, String elementType) {
		// Only the path is validated, so the type string is stored without checking that it is
		// single or list.
		if (PATTERN.matcher(xpath).matches() ) {
			ELEMENT_CONFIG.put(xpath, elementType);
		} else {
			throw new RuntimeException("not a valid element config: " + xpath);
		}
		// Returns this so registrations can be chained.
		return this;
	}

	/** 元素文本内容 */
	private StringBuilder eleTextSb = new StringBuilder();

	/**
	 * 元素路径, 只用来从尾部添加和删除 底部一定是根节点
	 */
	protected final Stack<Element> ELEMENT_PATH = new Stack<Element>();

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		// Opening a child means every open element now has children, so characters and endElement
		// skip text for them.
		for (Element ele : ELEMENT_PATH) {
			ele.isLeaf = false;// 父节点设为非叶子节点
		}
		Element curE = new Element(qName, true);
		ELEMENT_PATH.push(curE);
		
		// Path is built from the stack bottom up, e.g. a stack of ListBucketResult then Contents
		// gives /ListBucketResult/Contents, the key looked up in ELEMENT_CONFIG.
		String path = "";
		for (Element e:ELEMENT_PATH) {
			path += "/" + e.elementName;
		}
		curE.elementType = ELEMENT_CONFIG.get(path);
		if (ELEMENT_PATH.size()>=2) {
			curE.parent =  ELEMENT_PATH.elementAt(ELEMENT_PATH.size()-2);
		}
		this.generateEleDataStructure(curE);
		// The buffer restarts at every start tag, so text before a child is discarded and only a
		// leaf's own text survives.
		eleTextSb = new StringBuilder();
	}

	


	/**
	 * 为当前元素在父节点数据中创建对应的数据结构
	 */
	private void generateEleDataStructure(Element curE) {
		// The root uses XML_DATA as its container, so its children are written straight into the
		// result.
		if (ELEMENT_PATH.size() <= 1) {
			curE.nodeData = XML_DATA;
			return;
		}
		// A non-list parent gets its map lazily, on its first child, and is put under its own name
		// into the grandparent's map; the grandparent's nodeData is set by then because it was
		// created when the parent itself started.
		if (curE.parent.nodeData == null) {
			Map<String,Object> m = new LinkedHashMap<String, Object>();
			curE.parent.nodeData = m;
			curE.parent.parent.nodeData.put(curE.parent.elementName, m);
		} 
		// Each list occurrence appends a fresh map to a List kept under its name in the parent,
		// e.g. two Contents elements give a List of two maps.
		if (ELEMENT_TYPE_LIST.equals(curE.elementType)) {
			List<Map<String, Object>> l = null;
			if (!curE.parent.nodeData.containsKey(curE.elementName)) {
				l = new ArrayList<Map<String, Object>>();
				curE.parent.nodeData.put(curE.elementName, l);
			} else {
				l = (List<Map<String, Object>>) curE.parent.nodeData
						.get(curE.elementName);
			}
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			l.add(m);
			curE.nodeData = m;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);// Receive notification of character  
		// Only the innermost leaf accumulates text, so whitespace between the child tags of a
		// container is ignored.
		if (ELEMENT_PATH.peek().isLeaf) {
			String value = new String(ch, start, length);// 往StringBuilder对象里初始化字符ch 
			// The buffer is null between an end tag and the next start tag, so text following a
			// closed element is dropped.
			if (eleTextSb != null) {
				eleTextSb.append(value);// 元素文本内容
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		// Leaf text is stored only below the root; a text-only root element leaves the result
		// empty.
		if (ELEMENT_PATH.peek().isLeaf) {
			String eleText = eleTextSb.toString();
			if (ELEMENT_PATH.size() > 1) {
				this.addData(eleText);
			}
		}
		ELEMENT_PATH.pop();// 当前元素出栈
		// Null makes characters ignore text until the next start tag creates a new buffer.
		eleTextSb = null;
	}

	/**
	 * @param data
	 */
	private void addData(String data) {
		// A plain leaf has no map and is written as a String into its parent's map; a leaf
		// registered as list has its own map and the text goes inside it, e.g. a list leaf x with
		// text t gives [{x=t}].
		Element top = ELEMENT_PATH.peek();
		if (top.nodeData == null) {
			top.parent.nodeData.put(top.elementName, data);
		} else {
			top.nodeData.put(top.elementName, data);
		}
	}

	

	/**
	 * Demonstration entry point that parses a classpath resource with list paths registered and
	 * prints the resulting map.
	 */
	public static void main(String... args) throws ParserConfigurationException, SAXException, IOException {
		SAXParserFactory dbf = SAXParserFactory.newInstance();
		SAXParser db = dbf.newSAXParser();

		InputStream is = DefaultSaxParser.class.getResourceAsStream("/com/pingan/radosgw/sdk/upanddow/test.xml");
		DefaultSaxParser parser = new DefaultSaxParser();
		parser.addElementType("/ListBucketResult/Contents", ELEMENT_TYPE_LIST);
		parser.addElementType("/ListBucketResult/CommonPrefixes", ELEMENT_TYPE_LIST);
		parser.addElementType("/ListBucketResult/CommonPrefixes/x", ELEMENT_TYPE_LIST);
		db.parse(is, parser);
		System.out.println(parser.XML_DATA);
	}
}
