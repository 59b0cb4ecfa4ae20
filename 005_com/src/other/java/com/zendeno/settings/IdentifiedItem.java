/*
 * Adds a string id to named items, written as the id attribute after the name. The id is assigned
 * lazily from the ConfigManager singleton's session counter the first time getKey is called, so
 * writeSettings always stores an id.
 */
package com.zendeno.settings;

import com.welneria.framework.filedialog.Keyed;

import org.jdom2.Element;

/**
 * Base class for elements that have a string based unique identifier.
 */
public abstract class IdentifiedItem extends NamedItem implements Keyed, Cloneable {
    private static final String ID_ATTRIBUTE = "id";

    private String id = null;

    @Override
    public String getKey() {
        if (id == null) {
            // Calling this on an item without an id creates the ConfigManager singleton if it does
            // not exist yet.
            id = ConfigManager.getInstance().nextSessionId();
        }
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public void writeSettings(Element element) {
        super.writeSettings(element);
        writeAttribute(element, ID_ATTRIBUTE, getKey());
    }

    @Override
    public void readSettings(Element element) {
        super.readSettings(element);
        id = readString(element, ID_ATTRIBUTE, id);
    }

    @Override
    public String toString() {
        String name = super.toString();
        if (name.isEmpty()) {
            // Uses the raw id field, which stays null until getKey, setId or readSettings sets it.
            return id;
        }
        return name;
    }
}
