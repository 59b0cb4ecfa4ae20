/*
 * Persists a named export format and its options, writing the name as an attribute and each option
 * as an option child with name and value attributes. readXml reverses this into the same object,
 * replacing its options.
 */
package com.zendeno.settings;

import com.zendeno.model.ConfigNode;

import java.util.Map;
import java.util.TreeMap;

import org.jdom.Element;

public class ExportFormat extends ConfigNode {
    private static final String OPTION_TAG = "option";
    private static final String NAME_ATTR = "name";
    private static final String VALUE_ATTR = "value";

    private String name = "";
    /**
     * TreeMap keeps options sorted by key, so options are written in alphabetical order whatever
     * order they were added in.
     */
    private TreeMap<String, String> options = new TreeMap<String, String>();

    public ExportFormat() {
        // empty
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the live map; changes made through it are what writeXml saves.
     */
    public TreeMap<String, String> getOptions() {
        return options;
    }

    @Override
    public void writeXml(Element xmlElement) {
        writeString(xmlElement, NAME_ATTR, name);
        for (Map.Entry<String, String> entry : options.entrySet()) {
            Element optionElement = new Element(OPTION_TAG);
            writeString(optionElement, NAME_ATTR, entry.getKey());
            writeString(optionElement, VALUE_ATTR, entry.getValue());
            xmlElement.addContent(optionElement);
        }
    }

    @Override
    public void readXml(Element xmlElement) {
        // The name is read with its current value passed as the default; the options are then
        // replaced as a whole.
        name = readString(xmlElement, NAME_ATTR, name);
        // Cleared first so options absent from the element do not survive a read.
        options.clear();
        for (Object optionChild : xmlElement.getChildren(OPTION_TAG)) {
            Element optionElement = (Element)optionChild;
            String key = optionElement.getAttributeValue(NAME_ATTR);
            String value = optionElement.getAttributeValue(VALUE_ATTR);
            // Options missing either attribute are skipped; when a name repeats, the value that
            // appears last wins.
            if (key!=null && value!=null)
                options.put(key, value);
        }
    }
}
