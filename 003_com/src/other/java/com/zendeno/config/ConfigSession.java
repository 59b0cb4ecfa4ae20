/*
 * Adds a persisted string ID to a session-like settings object, stored in the element's id
 * attribute next to the base class's data. When no ID has been set, the first getId or writeTo
 * draws the next regular ID from the shared ConfigManager, initializing that manager if needed.
 */
package com.zendeno.config;

import com.welneria.framework.model.IdProvider;

import org.jdom2.Element;

/**
 * Base class for {@link IdProvider}s whose IDs are allocated by the {@link ConfigManager}
 * on first access if no ID has been set.
 */
public abstract class ConfigSession extends BaseSession implements IdProvider, Cloneable {
    private static final String ID_ATTRIBUTE = "id";
    private String id = null;

    @Override
    public String getId() {
        // Allocation happens once; an empty string counts as set, so setId("") prevents any
        // allocation.
        if (id == null) {
            id = ConfigManager.getInstance().nextSessionId();
        }
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public void writeTo(Element parent) {
        super.writeTo(parent);
        writeAttribute(parent, ID_ATTRIBUTE, getId());
    }

    @Override
    public void readFrom(Element sessionElement) {
        super.readFrom(sessionElement);
        id = readAttribute(sessionElement, ID_ATTRIBUTE, id);
    }

    @Override
    public String toString() {
        String s = super.toString();
        if (s.isEmpty()) {
            return id;
        }
        else {
            return s;
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
