/*
 * Base class for items with a name, saved and read under the "name" key. The no-argument
 * constructor asks the subclass for defaultName, which Java runs before the subclass's own field
 * initializers.
 */
package com.zendeno.config;

import com.welneria.framework.filedialog.Named;

import org.jdom2.Element;

public abstract class NamedItem extends PathListSettings implements Named {
    private String name;

    public NamedItem() {
        name = defaultName();
    }

    public NamedItem(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void writeXml(Element e) {
        // Writes only the name; IdentifiedItem calls this first and then adds its id.
        writeValue(e, "name", name);
    }

    @Override
    public void readXml(Element e) {
        name = readValue(e, "name", this.name);
    }

    /**
     * Copies only the name; any other state is left to subclasses.
     */
    public void copyFrom(NamedItem other) {
        name = other.name;
    }

    @Override
    public String toString() {
        return name;
    }

    protected abstract String defaultName();
}
