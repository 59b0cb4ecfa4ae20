package com.zendeno.view.settings;

import com.welneria.framework.listener.XmlSettings;
import com.welneria.framework.xml.AbstractXmlSettings;

import org.jdom2.Element;

/**
 * Base of the settings of one view. Each view's settings are stored as one element named by
 * getName() below the element of all view settings; subclasses write their values into that element
 * in unwrapRoot and read them back in readSettings (or readSettings2). Values equal to their
 * defaults are left out of the XML.
 */
public abstract class ViewSettings {

    /** The name of the element the settings are stored under; it identifies the view. */
    protected abstract String getName();

    public String getIdentifier() {
        return getName();
    }

    /** Writes the settings as a child element of parent; an element with no values is left out. */
    public void writeTo(Element parent) {
        Element root = new Element(getName());
        unwrapRoot(root);
        writeSettings(root, parent);
    }

    /** Reads the settings from the child element of parent; a missing element keeps the current values. */
    public void readFrom(Element parent) {
        Element root = parent.getChild(getName());
        if (root != null) {
            readSettings(root);
        }
    }

    /** Writes the values of these settings into their own element. */
    protected void unwrapRoot(Element root) {
    }

    /** Reads the values of these settings from their own element. */
    protected void readSettings(Element root) {
        readSettings2(root);
    }

    /** The other name under which subclasses read their values; readSettings leads here. */
    protected void readSettings2(Element root) {
    }

    protected static void writeSettings(Element element, Element parent) {
        XmlSettings.addElementIfPresent(element, parent);
    }

    protected static void writeAttribute(Element e, String key, String value) {
        XmlSettings.writeAttribute(e, key, value);
    }

    protected static void writeInt(Element e, String key, int value) {
        XmlSettings.writeInt(e, key, value);
    }

    protected static void writeIntIfChanged(Element e, String key, int value, int defaultValue) {
        XmlSettings.writeIntIfChanged(e, key, value, defaultValue);
    }

    protected static void writeFloatIfChanged(Element e, String key, float value, float defaultValue) {
        XmlSettings.writeFloatIfChanged(e, key, value, defaultValue);
    }

    protected static void writeBoolean(Element e, String key, boolean value) {
        XmlSettings.writeBoolean(e, key, value);
    }

    protected static void writeBooleanIfChanged(Element e, String key, boolean value, boolean defaultValue) {
        XmlSettings.writeBooleanIfChanged(e, key, value, defaultValue);
    }

    protected static void writeEnumIfChanged(Element e, String key, Enum value, Enum defaultValue) {
        AbstractXmlSettings.putAttribute(e, key, value, defaultValue);
    }

    protected static String readString(Element e, String key, String defaultValue) {
        return XmlSettings.readString(e, key, defaultValue);
    }

    protected static int readInt(Element e, String key, int defaultValue) {
        return XmlSettings.readInt(e, key, defaultValue);
    }

    protected static float readFloat(Element e, String key, float defaultValue) {
        return XmlSettings.readFloat(e, key, defaultValue);
    }

    protected static boolean readBoolean(Element e, String key, boolean defaultValue) {
        return XmlSettings.readBoolean(e, key, defaultValue);
    }

    protected static Enum readEnum(Element e, String key, Enum currentValue) {
        return AbstractXmlSettings.readEnum(e, key, currentValue);
    }
}
