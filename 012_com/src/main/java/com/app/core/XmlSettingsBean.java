/*
 * Base for settings objects that store themselves as attributes of a JDOM element and report
 * property changes to listeners. Static setters turn values into attribute strings, and the
 * protected getters parse them back, falling back to a caller default when the attribute is
 * missing, empty or unparsable. Path values are written with forward slashes and read back with
 * the platform separator unless isPathValue exempts them. The change helpers forward to one
 * PropertyChangeSupport that is rebuilt after deserialization, so listeners are not carried by a
 * serialized bean.
 */
package com.app.core;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public abstract class XmlSettingsBean implements Serializable {

	/**
	 * Transient because listeners are not part of the saved state; readObject replaces it with a
	 * fresh, empty instance.
	 */
	private transient PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

	public XmlSettingsBean() {
	}

	public static void setAttribute(Element element, String name, String value) {
		element.setAttribute(name, value);
	}

	public static void setIntAttribute(Element element, String name, int value) {
		setAttribute(element, name, String.valueOf(value));
	}

	public static void setFloatAttribute(Element element, String name, float value) {
		setAttribute(element, name, String.valueOf(value));
	}

	public static void setBooleanAttribute(Element element, String name, boolean value) {
		setAttribute(element, name, String.valueOf(value));
	}

	public static void setLongAttribute(Element element, String name, long value) {
		setAttribute(element, name, String.valueOf(value));
	}

	public static void setDoubleAttribute(Element element, String name, double value) {
		setAttribute(element, name, String.valueOf(value));
	}

	/**
	 * Backslashes become forward slashes before storing, e.g. lib\a.jar is stored as lib/a.jar, so
	 * the stored text does not depend on the saving platform.
	 */
	protected void setPathAttribute(Element element, String name, String value) {
		setAttribute(element, name, normalizeSeparators(value));
	}

	public static void setKeyedAttribute(Element element, String name, KeyedEnum keyed) {
		setAttribute(element, name, keyed.getKey());
	}

	protected String getStringAttribute(Element element, String name, String defaultValue) {
		String value = element.getAttributeValue(name);
		if (value != null) {
			return value;
		}
		return defaultValue;
	}

	/**
	 * Null, empty or non-numeric text yields the default, e.g. 12x returns defaultValue while 42
	 * returns 42; the other numeric getters follow the same pattern.
	 */
	protected int getIntAttribute(Element element, String name, int defaultValue) {
		String value = element.getAttributeValue(name);
		if (value != null) {
			if (value.length() == 0) {
				return defaultValue;
			}
			try {
				return Integer.parseInt(value);
			} catch (NumberFormatException e) {
				return defaultValue;
			}
		}
		return defaultValue;
	}

	protected float getFloatAttribute(Element element, String name, float defaultValue) {
		String value = element.getAttributeValue(name);
		if (value != null) {
			if (value.length() == 0) {
				return defaultValue;
			}
			try {
				return Float.parseFloat(value);
			} catch (NumberFormatException e) {
				return defaultValue;
			}
		}
		return defaultValue;
	}

	protected long getLongAttribute(Element element, String name, long defaultValue) {
		String value = element.getAttributeValue(name);
		if (value != null) {
			if (value.length() == 0) {
				return defaultValue;
			}
			try {
				return Long.parseLong(value);
			} catch (NumberFormatException e) {
				return defaultValue;
			}
		}
		return defaultValue;
	}

	protected double getDoubleAttribute(Element element, String name, double defaultValue) {
		String value = element.getAttributeValue(name);
		if (value != null) {
			if (value.length() == 0) {
				return defaultValue;
			}
			try {
				return Double.parseDouble(value);
			} catch (NumberFormatException e) {
				return defaultValue;
			}
		}
		return defaultValue;
	}

	/**
	 * Only the exact lowercase strings true and false are recognised; TRUE, yes or a missing
	 * attribute return defaultValue.
	 */
	protected boolean getBooleanAttribute(Element element, String name, boolean defaultValue) {
		String value = element.getAttributeValue(name);
		if (value != null) {
			if (value.equals("true") || value.equals("false")) {
				return value.equals("true");
			}
		} 
		return defaultValue;
	}

	/**
	 * Values that are not blank get both slash kinds replaced by File.separatorChar unless
	 * isPathValue exempts them, so a stored a/b reads as a\b on Windows and stays a/b elsewhere.
	 */
	protected String getPathAttribute(Element element, String name, String defaultValue) {
		String value = element.getAttributeValue(name);
		if (value == null || value.trim().length() == 0) {
			return defaultValue;
		} else {
			if (isPathValue(value)) {
				return value;
			} else {
				return value.replace('\\', File.separatorChar).replace('/', File.separatorChar);
			}
		}
	}

	/**
	 * Scans the constants reachable from defaultValue for one whose key equals the attribute text
	 * exactly, and returns defaultValue for an unknown key. defaultValue must be non-null whenever
	 * the attribute is present, because it supplies the constant list.
	 */
	protected <E extends net.sf.retrotranslator.runtime.java.lang.Enum_ & KeyedEnum<E>> E getEnumAttribute(
			Element element, String name, E defaultValue) {
		String value = element.getAttributeValue(name);
		if (value == null || value.trim().length() == 0) {
			return defaultValue;
		}
		List<E> list = Arrays.asList(defaultValue.getConstants());
		Iterator<E> iterator = list.iterator();
		while (iterator.hasNext()) {
			E type = iterator.next();
			if (type.getKey().equals(value)) {
				return type;
			}
		}
		return defaultValue;
	}

	private String normalizeSeparators(String value) {
		if (isPathValue(value)) {
			return value;
		}
		return value.replace('\\', '/');
	}

	/**
	 * Both path helpers pass the attribute value here. Returning false, as this default does,
	 * gives every value separator conversion; an override returning true leaves that value
	 * untouched on save and load.
	 */
	protected boolean isPathValue(String name) {
		return false;
	}

	public void loadAttributes(Element element) {
	}

	public void saveAttributes(Element element) {
	}

	/**
	 * Only identical references are skipped here; for distinct objects PropertyChangeSupport
	 * itself drops the event when both values are non-null and equal.
	 */
	protected void fireObjectChange(String property, Object oldValue, Object newValue) {
		if (oldValue == newValue) {
			return;
		}
		propertyChangeSupport.firePropertyChange(property, oldValue, newValue);
	}

	protected void fireStringChange(String property, String oldValue, String newValue) {
		// Fires when exactly one side is null, or when both are non-null and differ by equals; two
		// nulls or equal strings fire nothing.
		if ((oldValue == null ^ newValue == null) || !(oldValue == newValue || oldValue.equals(newValue))) {
			propertyChangeSupport.firePropertyChange(property, oldValue, newValue);
		}
	}

	protected void fireBooleanChange(String property, boolean oldValue, boolean newValue) {
		if (oldValue != newValue) {
			propertyChangeSupport.firePropertyChange(property, oldValue, newValue);
		}
	}

	protected void fireIntChange(String property, int oldValue, int newValue) {
		if (oldValue != newValue) {
			propertyChangeSupport.firePropertyChange(property, oldValue, newValue);
		}
	}
	
	public BuildInfo getBuildInfo() {
		return BuildInfo.UNKNOWN;
	}

	/**
	 * Restores the default fields, then replaces the transient support, which would otherwise be
	 * null and make every add or fire call throw.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		propertyChangeSupport = new PropertyChangeSupport(this);
	}

	public void addChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(listener);
	}

	public void addPropertyChangeListener(String property, PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(property, listener);
	}

	public void removePropertyChangeListener(String property, PropertyChangeListener listener) {
		propertyChangeSupport.removePropertyChangeListener(property, listener);
	}

	public void removeChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.removePropertyChangeListener(listener);
	}

	public void removeAllChangeListeners() {
		// Works on a snapshot array of the registered listeners, so removing them one by one does
		// not disturb the loop.
		PropertyChangeListener[] listeners = propertyChangeSupport.getPropertyChangeListeners();
		for (PropertyChangeListener listener : listeners) {
			removeChangeListener(listener);
		}
	}

}
