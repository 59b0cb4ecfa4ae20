package com.welneria.framework.util;

import com.welneria.framework.listener.XmlSettings;

import java.beans.PropertyChangeListener;

import org.jdom2.Element;

/**
 * Base for model objects stored as XML, with property change listeners.
 */
public abstract class ModelObject extends XmlSettings {

    public static void setAttribute(Element element, String name, String value) {
        writeAttribute(element, name, value);
    }

    public static void writeValue(Element element, String name, String value) {
        writeAttribute(element, name, value);
    }

    public static void writeValue(Element element, String name, int value) {
        writeInt(element, name, value);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        addChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        removeChangeListener(listener);
    }

    protected ModelObject asModelObject() {
        return (ModelObject) copy();
    }
}
