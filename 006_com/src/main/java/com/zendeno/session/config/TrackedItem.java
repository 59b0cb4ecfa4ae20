package com.zendeno.session.config;

import com.welneria.framework.platform.Item;

import org.jdom2.Element;

/**
 * One entry of the class tracker configuration: a class or a package whose instances are
 * counted. Subclasses name the kind of entry.
 */
public abstract class TrackedItem {
    private static final String NAME_KEY = "name";

    private String name = "";

    protected TrackedItem() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    /**
     * The title of the counter shown for this item: the kind of entry followed by its name.
     */
    public String getTitle() {
        return getTypeLabel() + " " + name;
    }

    /**
     * Label of the kind of entry, shown before the name.
     */
    protected abstract String getTypeLabel();

    /**
     * Name of the XML element that stores an entry of this kind.
     */
    protected abstract String getElementName();

    public void writeTo(Element parent) {
        Element element = new Element(getElementName());
        Item.writeString(element, NAME_KEY, name);
        parent.addContent(element);
    }

    public void readFrom(Element element) {
        setName(Item.readStringAttribute(element, NAME_KEY, name));
    }

    /**
     * Equal entries need the same kind and the same name, so the view reuses their counter.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return name.equals(((TrackedItem) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return getTitle();
    }
}
