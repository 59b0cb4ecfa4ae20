/*
 * A named export format with string options kept in a TreeMap, so options are written in sorted
 * key order. writeConfig stores the name and adds one option child element per entry; readConfig
 * reads the name, empties the map and rebuilds it from the option children's name and value
 * attributes.
 */
package com.zendeno.frontend.settings2;

import com.zendeno.model.ConfigNode;

import java.util.Map;
import java.util.TreeMap;

import org.jdom.Element;

/**
 * An export format in the registry.
 *
 */
public class ExportFormat extends ConfigNode {

    private static final String OPTION_TAG = "option";
    private static final String NAME_TAG = "name";
    private static final String VALUE_TAG = "value";

    private String name;
    private TreeMap<String, String> options;

    public ExportFormat() {
        name = "";
        options = new TreeMap<String, String>();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the live map; callers change the options by editing it directly.
     */
    public TreeMap<String, String> getOptions() {
        return options;
    }

    public void writeConfig(Element parentElm) {
        writeString(parentElm, NAME_TAG, name);
        for (Map.Entry<String,String> entry : options.entrySet()) {
            Element optionElm = new Element(OPTION_TAG);
            writeString(optionElm, NAME_TAG, entry.getKey());
            writeString(optionElm, VALUE_TAG, entry.getValue());
            parentElm.addContent(optionElm);
        }
    }

    public void readConfig(Element parentElm) {
        name = readString(parentElm, NAME_TAG, name);
        options.clear();
        for (Object o : parentElm.getChildren(OPTION_TAG)) {
            Element optionElm = (Element)o;
            String key = optionElm.getAttributeValue(NAME_TAG);
            String value = optionElm.getAttributeValue(VALUE_TAG);
            // An option child lacking either attribute is skipped rather than stored with a null
            // key or value; a repeated name keeps the last value.
            if (key != null && value != null)
                options.put(key, value);
        }
    }

}
