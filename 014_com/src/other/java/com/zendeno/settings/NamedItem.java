/*
 * Base for items whose name is read and written as a "name" value in an XML element; subclasses
 * supply the name the no-argument constructor uses.
 */
package com.zendeno.settings;

import com.welneria.framework.selection.Named;

import org.jdom2.Element;

public abstract class NamedItem extends PathListSupport implements Named {
    private String name;

    public NamedItem() {
        // defaultName runs before subclass field initializers, so an override must not depend on
        // subclass fields.
        this.name = this.defaultName();
    }

    public NamedItem(String name) {
        this.name = name;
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
    public void writeSettings(Element element) {
        this.writeValue(element, "name", this.name);
    }

    @Override
    public void readSettings(Element element) {
        this.name = this.readValue(element, "name", this.name);
    }

    public void copyFrom(NamedItem other) {
        this.name = other.name;
    }

    @Override
    public String toString() {
        return this.name;
    }

    protected abstract String defaultName();
}
