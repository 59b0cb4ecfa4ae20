/*
 * Base for configuration nodes carrying an id and a display name, both stored as XML strings;
 * unless set or read from XML, the id comes from the configuration manager on first request.
 */
package com.zendeno.model;

import com.A.A.B.chooser.Identified;
import com.A.A.B.chooser.Named;
import com.zendeno.config.ConfigManager;

import org.jdom.Element;

public abstract class NamedElement extends ConfigNode implements Cloneable, Named, Identified {
    private static final String ID_KEY = "id";
    private static final String NAME_KEY = "name";

    @Override
    public String getId() {
        // The generated id is kept, so writeXml and later calls see the same value.
        if (this.id == null) {
            this.id = ConfigManager.getInstance().newSessionId();
        }
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void writeXml(Element element) {
        writeString(element, ID_KEY, this.getId());
        writeString(element, NAME_KEY, this.name);
    }

    @Override
    public void readXml(Element element) {
        // The current id stays when the element has none.
        this.id = readString(element, ID_KEY, this.id);
        // a missing name falls back to the id
        this.name = readString(element, NAME_KEY, this.id);
    }

    /**
     * Only the name is copied; the id is left unchanged.
     */
    public void copyFrom(NamedElement e) {
        this.name = e.name;
    }

    @Override
    public String toString() {
        return this.name;
    }

    protected abstract String createDefaultName();

    private String id = null;
    /**
     * Runs while the base class is constructed, before subclass fields are initialized, so
     * createDefaultName cannot use them.
     */
    private String name = createDefaultName();
}
