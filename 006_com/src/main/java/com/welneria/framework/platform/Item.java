package com.welneria.framework.platform;

import com.welneria.framework.util.ModelObject;

import java.beans.PropertyChangeListener;

import org.jdom2.Element;

/**
 * Base for items stored as XML attributes, with property change listeners and validation.
 * Labeled option constants are stored under their key.
 */
public abstract class Item extends ModelObject {

    public static void writeAttribute(Element element, String name, boolean value) {
        writeBoolean(element, name, value);
    }

    public static void writeAttribute(Element element, String name, int value) {
        writeInt(element, name, value);
    }

    public static void writeAttribute(Element element, String name, Labeled value) {
        writeAttribute(element, name, value.getKey());
    }

    public static void writeString(Element element, String name, String value) {
        writeAttribute(element, name, value);
    }

    public static void putAttribute(Element element, String name, String value) {
        writeAttribute(element, name, value);
    }

    public static void putAttribute(Element element, String name, int value) {
        writeInt(element, name, value);
    }

    public static void putAttribute(Element element, String name, boolean value) {
        writeBoolean(element, name, value);
    }

    public static void putAttribute(Element element, String name, Labeled value) {
        writeAttribute(element, name, value);
    }

    public static void setIntAttribute(Element element, String name, int value) {
        writeInt(element, name, value);
    }

    public static void writeEnum(Element element, String name, Labeled value) {
        writeAttribute(element, name, value);
    }

    public static String readAttribute(Element element, String name, String defaultValue) {
        return readString(element, name, defaultValue);
    }

    public static boolean readAttribute(Element element, String name, boolean defaultValue) {
        return readBoolean(element, name, defaultValue);
    }

    public static int readAttribute(Element element, String name, int defaultValue) {
        return readInt(element, name, defaultValue);
    }

    /** The text of the child element named name; defaultValue if there is no such child. */
    public static String readChildText(Element element, String name, String defaultValue) {
        String text = readText(element, name);
        return text == null ? defaultValue : text;
    }

    public static String readStringAttribute(Element element, String name, String defaultValue) {
        return readString(element, name, defaultValue);
    }

    /**
     * The constant of defaultValue's enum whose Labeled key is stored under name; defaultValue if
     * the attribute is missing or matches no constant.
     */
    public static Enum readAttribute(Element element, String name, Enum defaultValue) {
        String value = element.getAttributeValue(name);
        if (value == null)
            return defaultValue;
        for (Object constant : defaultValue.getDeclaringClass().getEnumConstants()) {
            // the settings' own option enums (IconSize, ExportFormatClass) are NamedEnums with a key
            String key = constant instanceof com.welneria.framework.listener.NamedEnum ? ((com.welneria.framework.listener.NamedEnum) constant).getKey() : ((Labeled) constant).getKey();
            if (key.equals(value))
                return (Enum) constant;
        }
        return defaultValue;
    }

    public static Enum readEnum(Element element, String name, Enum defaultValue) {
        return readAttribute(element, name, defaultValue);
    }

    public void addListener(PropertyChangeListener listener) {
        addChangeListener(listener);
    }

    public void removeListener(PropertyChangeListener listener) {
        removeChangeListener(listener);
    }

    public void removeListener(String name, PropertyChangeListener listener) {
        removePropertyListener(name, listener);
    }

    public void removePropertyChangeListener(String name, PropertyChangeListener listener) {
        removePropertyListener(name, listener);
    }

    protected void firePropertyChange(String name, String oldValue, String newValue) {
        notifyStringChange(name, oldValue, newValue);
    }

    protected void firePropertyChange(String name, boolean oldValue, boolean newValue) {
        notifyBooleanChange(name, oldValue, newValue);
    }

    protected void firePropertyChange(String name, Object oldValue, Object newValue) {
        notifyChange(name, oldValue, newValue);
    }

    protected void fireStringChange(String name, String oldValue, String newValue) {
        notifyStringChange(name, oldValue, newValue);
    }

    protected void fireValueChange(String name, Object oldValue, Object newValue) {
        notifyChange(name, oldValue, newValue);
    }

    /** Items without constraints of their own are valid. */
    public ValidationResult2 validate() {
        return new ValidationResult2();
    }
}
