package com.welneria.framework.config;

import com.welneria.framework.util.KeyedEnum;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Objects;

import org.jdom2.Element;

/**
 * Base of the config objects that are stored as attributes of a JDOM element. A value is written
 * only when it differs from its default, and read back with the current value as fallback. Setters
 * fire property changes under the stored keys.
 */
public abstract class AbstractConfig implements Serializable {

    private transient PropertyChangeSupport changeSupport;

    /**
     * Writes the state of this config into the element. Subclasses call super first.
     */
    public void write(Element element) {
    }

    /**
     * Reads the state of this config from the element. Subclasses call super first.
     */
    public void read(Element element) {
    }

    /**
     * @return the first invalid value, or null if the config is valid.
     */
    public ValidationError validate() {
        return null;
    }

    /**
     * @return a deep copy of this config, without its listeners.
     */
    public AbstractConfig createCopy() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(this);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return (AbstractConfig) in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    protected static void addChild(Element child, Element parent) {
        parent.addContent(child);
    }

    protected static void writeValue(Element element, String key, String value, String defaultValue) {
        if (value != null && !value.equals(defaultValue)) {
            element.setAttribute(key, value);
        }
    }

    protected static void writeValue(Element element, String key, int value, int defaultValue) {
        if (value != defaultValue) {
            element.setAttribute(key, String.valueOf(value));
        }
    }

    protected static void writeValue(Element element, String key, boolean value, boolean defaultValue) {
        if (value != defaultValue) {
            element.setAttribute(key, String.valueOf(value));
        }
    }

    protected static void writeValue(Element element, String key, KeyedEnum value, KeyedEnum defaultValue) {
        if (value != null && value != defaultValue) {
            element.setAttribute(key, value.getKey());
        }
    }

    protected static String readString(Element element, String key, String defaultValue) {
        String value = element.getAttributeValue(key);
        return value == null ? defaultValue : value;
    }

    protected static int readValue(Element element, String key, int defaultValue) {
        String value = element.getAttributeValue(key);
        if (value != null) {
            try {
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                // a damaged value keeps the default
            }
        }
        return defaultValue;
    }

    protected static boolean readValue(Element element, String key, boolean defaultValue) {
        String value = element.getAttributeValue(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    /**
     * Maps the stored key back to a constant of the default's enum; an unknown or missing key gives
     * the default.
     */
    protected static KeyedEnum readEnum(Element element, String key, KeyedEnum defaultValue) {
        String value = element.getAttributeValue(key);
        if (value != null && defaultValue != null) {
            for (Enum constant : defaultValue.getEnumValues()) {
                if (value.equals(((KeyedEnum) constant).getKey())) {
                    return (KeyedEnum) constant;
                }
            }
        }
        return defaultValue;
    }

    private PropertyChangeSupport getChangeSupport() {
        if (changeSupport == null) {
            changeSupport = new PropertyChangeSupport(this);
        }
        return changeSupport;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        getChangeSupport().addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        getChangeSupport().removePropertyChangeListener(listener);
    }

    protected void firePropertyChange(String name, Object oldValue, Object newValue) {
        if (changeSupport != null && !Objects.equals(oldValue, newValue)) {
            changeSupport.firePropertyChange(name, oldValue, newValue);
        }
    }
}
