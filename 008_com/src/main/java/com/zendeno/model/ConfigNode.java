package com.zendeno.model;

import com.welneria.framework.platform.Labeled;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.jdom.Element;

/**
 * Base of the settings objects that store themselves in an XML element and tell property change
 * listeners about changes. Subclasses write and read their values in writeXml and readXml.
 */
public class ConfigNode implements Cloneable {
    private static final String STATE_TAG = "state";

    private transient PropertyChangeSupport changeSupport;
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void writeXml(Element element) {
    }

    public void readXml(Element element) {
    }

    /**
     * The stored values as a detached element, for setState on another node of the same type.
     */
    public Element getState() {
        Element state = new Element(STATE_TAG);
        writeXml(state);
        return state;
    }

    public void setState(Element state) {
        readXml(state);
    }

    public void addChangeListener(PropertyChangeListener listener) {
        getChangeSupport().addPropertyChangeListener(listener);
    }

    public void removeChangeListener(PropertyChangeListener listener) {
        getChangeSupport().removePropertyChangeListener(listener);
    }

    public void addNamedChangeListener(String name, PropertyChangeListener listener) {
        getChangeSupport().addPropertyChangeListener(name, listener);
    }

    public void removeNamedChangeListener(String name, PropertyChangeListener listener) {
        getChangeSupport().removePropertyChangeListener(name, listener);
    }

    protected void firePropertyChange(String name, Object oldValue, Object newValue) {
        getChangeSupport().firePropertyChange(name, oldValue, newValue);
    }

    protected void fireStringChange(String name, String oldValue, String newValue) {
        firePropertyChange(name, oldValue, newValue);
    }

    protected void fireBooleanChange(String name, boolean oldValue, boolean newValue) {
        getChangeSupport().firePropertyChange(name, oldValue, newValue);
    }

    private PropertyChangeSupport getChangeSupport() {
        if (changeSupport == null) {
            changeSupport = new PropertyChangeSupport(this);
        }
        return changeSupport;
    }

    public static void writeString(Element element, String key, String value) {
        if (value == null) {
            element.removeAttribute(key);
        } else {
            element.setAttribute(key, value);
        }
    }

    public static String readString(Element element, String key, String defaultValue) {
        String value = element.getAttributeValue(key);
        return value != null ? value : defaultValue;
    }

    public static void writeBoolean(Element element, String key, boolean value) {
        element.setAttribute(key, String.valueOf(value));
    }

    public static boolean readBoolean(Element element, String key, boolean defaultValue) {
        String value = element.getAttributeValue(key);
        return value != null ? Boolean.valueOf(value.trim()) : defaultValue;
    }

    public static void writeInt(Element element, String key, int value) {
        element.setAttribute(key, String.valueOf(value));
    }

    public static int readInt(Element element, String key, int defaultValue) {
        String value = element.getAttributeValue(key);
        if (value != null) {
            try {
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                // a malformed number keeps the default
            }
        }
        return defaultValue;
    }

    public static void writeFloat(Element element, String key, float value) {
        element.setAttribute(key, String.valueOf(value));
    }

    public static float readFloat(Element element, String key, float defaultValue) {
        String value = element.getAttributeValue(key);
        if (value != null) {
            try {
                return Float.parseFloat(value.trim());
            } catch (NumberFormatException e) {
                // a malformed number keeps the default
            }
        }
        return defaultValue;
    }

    /**
     * Stores the key of a Labeled constant, the name of any other one.
     */
    public static void writeEnum(Element element, String key, Enum<?> value) {
        writeString(element, key, value == null ? null : keyOf(value));
    }

    /**
     * The constant of currentValue's type whose key or name is stored; currentValue if none is.
     */
    @SuppressWarnings("unchecked")
    public static <E extends Enum> E readEnum(Element element, String key, E currentValue) {
        String value = element.getAttributeValue(key);
        if (value == null || currentValue == null) {
            return currentValue;
        }
        for (Object constant : currentValue.getDeclaringClass().getEnumConstants()) {
            if (keyOf((Enum<?>)constant).equals(value)) {
                return (E)constant;
            }
        }
        for (Object constant : currentValue.getDeclaringClass().getEnumConstants()) {
            if (((Enum<?>)constant).name().equals(value)) {
                return (E)constant;
            }
        }
        return currentValue;
    }

    private static String keyOf(Enum<?> value) {
        return value instanceof Labeled ? ((Labeled)value).getKey() : value.name();
    }
}
