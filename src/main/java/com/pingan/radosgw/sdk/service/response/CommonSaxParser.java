/*
 * Collects element text keyed by element name. The first start tag fixes the root name, and the
 * root check runs at each end tag. A later element with an already stored name overwrites the
 * earlier value, and rootElementName is never reset, so each document needs a new instance.
 */
package com.pingan.radosgw.sdk.service.response;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 通用xml解析: 记下根节点名称, 根节点是 rootEleNames 之一时取 eleNames 所列子节点的文本
 */
public class CommonSaxParser extends DefaultHandler {

    private List<String> rootEleNames;
    private List<String> eleNames;
    private String rootElementName;
    private Map<String, String> elements = new HashMap<String, String>();
    private StringBuilder text = new StringBuilder();

    public CommonSaxParser(List<String> rootEleNames, List<String> eleNames) {
        this.rootEleNames = rootEleNames;
        this.eleNames = eleNames;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (rootElementName == null) {
            rootElementName = qName;
        }
        // Clearing here means a parent's text is only what follows its last child's start tag:
        // <R><A>1</A>2</R> gives A "1" and R "12".
        text.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (rootEleNames.contains(rootElementName) && eleNames.contains(qName)) {
            elements.put(qName, text.toString());
        }
    }

    public String getRootElementName() {
        return rootElementName;
    }

    public Map<String, String> getElements() {
        return elements;
    }
}
