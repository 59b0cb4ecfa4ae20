/*
 * Keeps a name for settings items, stores it as the name attribute of an XML element and returns
 * it from toString.
 */
package com.zendeno.settings;

import com.welneria.framework.filedialog.Named;

import org.jdom2.Element;

/**
 * The base class for items that store a name.
 */
public abstract class NamedItem extends AbstractPathSettings implements Named {
    private String name;

    /**
     * Calls the subclass's defaultName() before the subclass's own field initializers have run, so
     * an override must not rely on instance fields.
     */
    public NamedItem() {
        this.name = defaultName();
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
    public void writeSettings(Element element) {
        writeAttribute(element, "name", name);
    }

    @Override
    public void readSettings(Element element) {
        // Passes the current name as readString's default value.
        name = readString(element, "name", name);
    }

    @Override
    public String toString() {
        return name;
    }

    protected abstract String defaultName();

    /**
     * Copies only the name field.
     */
    public void copyFrom(NamedItem that) {
        this.name = that.name;
    }

}
