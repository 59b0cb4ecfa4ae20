/*
 * Extends a named item with a string id, saved under "id" after the name. The id is assigned
 * lazily: the first getId call with no id draws the next session id from the ConfigManager
 * singleton, so writing an item fixes its id.
 */
package com.zendeno.config;

import com.welneria.framework.model.PrimitiveNames;

import org.jdom2.Element;

public abstract class IdentifiedItem extends NamedItem implements PrimitiveNames, Cloneable {
    private static final String ID_TAG = "id";

    private String id = null;

    @Override
    public String getId() {
        // This may create the singleton and with it trigger a full config load.
        if (id == null) {
            id = ConfigManager.getInstance().newSessionId();
        }
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public void writeXml(Element e) {
        super.writeXml(e);
        writeValue(e, ID_TAG, getId());
    }

    @Override
    public void readXml(Element e) {
        super.readXml(e);
        id = readValue(e, ID_TAG, id);
    }

    @Override
    public String toString() {
        String name = super.toString();
        if (name.isEmpty()) {
            // Uses the raw field, so an unnamed item whose id was never drawn shows null instead
            // of drawing one.
            return id;
        }
        return name;
    }
}
