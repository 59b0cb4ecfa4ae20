package com.welneria.framework.xml;

import com.welneria.framework.listener.XmlSettings;
import com.welneria.framework.util.XmlEnum;

import org.jdom2.Element;

/**
 * Base of the configuration settings that write themselves into a JDOM element with writeXml and
 * read themselves back with readXml. Values are stored as attributes; a missing attribute keeps
 * the current value. In compact mode values equal to their default are left out, while writing
 * defaults (expanded mode) every value is written.
 */
public abstract class AbstractXmlSettings extends XmlSettings
{
	/**
	 * Writes the state of these settings into the element. Subclasses call super first.
	 */
	public void writeXml(Element element)
	{
	}

	/**
	 * Reads the state of these settings from the element. Subclasses call super first.
	 */
	public void readXml(Element element)
	{
	}

	@Override
	public void writeSettings(Element element)
	{
		writeXml(element);
	}

	@Override
	public void readSettings(Element element)
	{
		readXml(element);
	}

	protected AbstractXmlSettings self()
	{
		return this;
	}

	/**
	 * True while defaults are being written, so that values equal to their defaults and empty
	 * containers are written too.
	 */
	public static boolean isWritingDefaults()
	{
		return isExpandedMode();
	}

	protected static void addChild(Element child, Element parent)
	{
		addElementIfPresent(child, parent);
	}

	public static void writeAttribute(Element e, String key, int value)
	{
		writeInt(e, key, value);
	}

	public static int readIntAttribute(Element e, String key, int defaultValue)
	{
		return readInt(e, key, defaultValue);
	}

	/**
	 * A null value writes nothing, so reading keeps the current value.
	 */
	public static void writeValue(Element e, String key, String value)
	{
		if (value != null)
		{
			writeAttribute(e, key, value);
		}
	}

	public static String readValue(Element e, String key, String defaultValue)
	{
		return readString(e, key, defaultValue);
	}

	public static void writeString(Element e, String key, String value)
	{
		writeValue(e, key, value);
	}

	public static void writeString(Element e, String key, String value, String defaultValue)
	{
		if (value != null)
		{
			writeAttributeIfChanged(e, key, value, defaultValue);
		}
	}

	public static String getStringAttribute(Element e, String key, String defaultValue)
	{
		return readString(e, key, defaultValue);
	}

	public static boolean getBooleanAttribute(Element e, String key, boolean defaultValue)
	{
		return readBoolean(e, key, defaultValue);
	}

	public static int getIntAttribute(Element e, String key, int defaultValue)
	{
		return readInt(e, key, defaultValue);
	}

	public static void writeBoolean(Element e, String key, boolean value, boolean defaultValue)
	{
		writeBooleanIfChanged(e, key, value, defaultValue);
	}

	public static void writeInt(Element e, String key, int value, int defaultValue)
	{
		writeIntIfChanged(e, key, value, defaultValue);
	}

	public static void putAttribute(Element e, String key, String value)
	{
		writeValue(e, key, value);
	}

	public static void putAttribute(Element e, String key, String value, String defaultValue)
	{
		writeString(e, key, value, defaultValue);
	}

	public static void putAttribute(Element e, String key, int value, int defaultValue)
	{
		writeIntIfChanged(e, key, value, defaultValue);
	}

	public static void putAttribute(Element e, String key, boolean value, boolean defaultValue)
	{
		writeBooleanIfChanged(e, key, value, defaultValue);
	}

	public static void putAttribute(Element e, String key, Enum value, Enum defaultValue)
	{
		if (value != null && (isWritingDefaults() || value != defaultValue))
		{
			writeEnum(e, key, value);
		}
	}

	/**
	 * Writes an enum under its XML value when it has one, else under its constant name.
	 */
	public static void writeEnum(Element e, String key, Enum value)
	{
		if (value != null)
		{
			writeAttribute(e, key, enumValue(value));
		}
	}

	/**
	 * Finds the constant of the current value's enum that was stored under the attribute; a
	 * missing or unknown value keeps the current one.
	 */
	public static Enum readEnum(Element e, String key, Enum currentValue)
	{
		String stored = e.getAttributeValue(key);
		if (stored == null || currentValue == null)
		{
			return currentValue;
		}
		Enum[] constants = currentValue instanceof XmlEnum ? ((XmlEnum)currentValue).getXMLEnums() : (Enum[])currentValue.getDeclaringClass().getEnumConstants();
		for (Enum constant : constants)
		{
			if (stored.equals(enumValue(constant)))
			{
				return constant;
			}
		}
		return currentValue;
	}

	public static Enum getEnumAttribute(Element e, String key, Enum currentValue)
	{
		return readEnum(e, key, currentValue);
	}

	private static String enumValue(Enum value)
	{
		return value instanceof XmlEnum ? ((XmlEnum)value).getXMLValue() : value.name();
	}

	protected void firePropertyChange(String property, Object oldValue, Object newValue)
	{
		notifyChange(property, oldValue, newValue);
	}

	protected void fireStringPropertyChange(String property, String oldValue, String newValue)
	{
		notifyStringChange(property, oldValue, newValue);
	}
}
