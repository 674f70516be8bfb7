/*
 * Plain holder pairing the name of an XML document's root element with a map from element names to
 * their text, as filled by CommonXmlResponseHandler after its SAX parse.
 */
package com.pingan.radosgw.sdk.service.response;

import java.util.Map;

/**
 * 通用xml返回
 *
 */
public class CommonXmlParseResult {
    /**
     * rootElement name
     */
    private String rootElementName;

    /**
     * Element name to text; the constructor and setter store the given map itself, so the caller's
     * map is shared, not copied.
     */
    private Map<String, String> elements;

    public CommonXmlParseResult() {

    }

    public CommonXmlParseResult(String rootElementName,
            Map<String, String> elements) {
        this.rootElementName = rootElementName;
        this.elements = elements;
    }

    public String getRootElementName() {
        return rootElementName;
    }

    public void setRootElementName(String rootElementName) {
        this.rootElementName = rootElementName;
    }

    public Map<String, String> getElements() {
        return elements;
    }

    public void setElements(Map<String, String> elements) {
        this.elements = elements;
    }

    @Override
    public String toString() {
        return "rootElement: " + rootElementName + ", elements: " + elements;
    }
}
