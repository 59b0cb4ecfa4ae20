package com.zendeno.agent.triggers;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import com.zendeno.agent.triggers.nanoxml.XMLElement;

/**
 * The session config as the agent reads it: an XML tree of elements whose options are attributes.
 */
public class TriggerConfig {

    /**
     * One element of the config. A fresh element is empty; load or loadString make it the document
     * element of the file (the "config" element, whose children hold the "sessions"). It is also an
     * XMLElement with the same name, attributes and children, for the readers that take one.
     */
    public static class ConfigElement extends XMLElement {
        private String name = "";
        private final Map<String, String> attributes = new LinkedHashMap<String, String>();
        private final Vector<ConfigElement> children = new Vector<ConfigElement>();

        public ConfigElement() {
        }

        private ConfigElement(Element element) {
            fill(element);
        }

        private void fill(Element element) {
            name = element.getTagName();
            setName(name);
            NamedNodeMap map = element.getAttributes();
            for (int i = 0; i < map.getLength(); i++) {
                Node attribute = map.item(i);
                attributes.put(attribute.getNodeName(), attribute.getNodeValue());
                setAttribute(attribute.getNodeName(), attribute.getNodeValue());
            }
            NodeList nodes = element.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                if (nodes.item(i) instanceof Element) {
                    ConfigElement child = new ConfigElement((Element)nodes.item(i));
                    children.add(child);
                    addChild(child);
                }
            }
        }

        public void load(Reader reader) throws IOException {
            attributes.clear();
            children.clear();
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setExpandEntityReferences(false);
                DocumentBuilder builder = factory.newDocumentBuilder();
                fill(builder.parse(new InputSource(reader)).getDocumentElement());
            } catch (ParserConfigurationException e) {
                throw new IOException(e.getMessage());
            } catch (SAXException e) {
                throw new IOException(e.getMessage());
            }
        }

        public void loadString(String string) throws IOException {
            load(new StringReader(string));
        }

        /** The tag name. */
        public String getName() {
            return name;
        }

        /** Events and actions are told apart by their tag name. */
        public String getType() {
            return name;
        }

        public Vector getChildren() {
            return children;
        }

        public Vector getElements() {
            return children;
        }

        /** The attribute's text, or null when it is not set. */
        public String getAttribute(String key) {
            return attributes.get(key);
        }

        public String getString(String key) {
            return attributes.get(key);
        }

        public String getString(String key, String defaultValue) {
            String value = attributes.get(key);
            return value == null ? defaultValue : value;
        }

        public int getInt(String key) {
            return getInt(key, 0);
        }

        public int getInt(String key, int defaultValue) {
            String value = attributes.get(key);
            if (value == null) {
                return defaultValue;
            }
            try {
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }

        public boolean getBoolean(String key) {
            return getBoolean(key, false);
        }

        /**
         * The attribute is true when its text is trueValue and false when it is falseValue, as
         * NanoXML's getBooleanAttribute reads it.
         */
        public boolean getBoolean(String key, String trueValue, String falseValue, boolean defaultValue) {
            return getBooleanAttribute(key, trueValue, falseValue, defaultValue);
        }

        public boolean getBoolean(String key, boolean defaultValue) {
            String value = attributes.get(key);
            return value == null ? defaultValue : Boolean.valueOf(value.trim()).booleanValue();
        }
    }
}
