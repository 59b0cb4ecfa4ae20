package com.zendeno.view.config.option;

import com.welneria.framework.selection.Keyed;
import com.welneria.framework.util.XmlEnum;

/**
 * Where objects are taken from: all objects, recorded objects or a heap snapshot. The XML value is
 * a word rather than a number, and it also serves as the Keyed key, which fromXmlValue maps back
 * to a constant.
 */
public enum ObjectSource implements XmlEnum<ObjectSource>, Keyed
{
	ALL_OBJECTS ("All objects", "all"),
	RECORDED_OBJECTS ("Recorded objects", "recorded"),
	HEAP_SNAPSHOT ("Heap snapshot objects", "heapwalker"),
	;

	private String label;
	private String xmlValue;

	/**
	 * A null value yields ALL_OBJECTS; a known key yields its constant, for example "recorded"
	 * gives RECORDED_OBJECTS; any other string yields null.
	 */
	public static ObjectSource fromXmlValue(String xmlValue)
	{
		if (xmlValue == null)
		{
			return ALL_OBJECTS;
		}

		for(ObjectSource source : values())
		{
			if (source.getKey().equals(xmlValue))
			{
				return source;
			}
		}

		return null;
	}

	ObjectSource(String label, String xmlValue)
	{
		this.label = label;
		this.xmlValue = xmlValue;
	}

	@Override
	public String getKey()  { return xmlValue; }

	@Override
	public String toString()
	{
		return label;
	}

	@Override
	public String getXMLValue()
	{
		return xmlValue;
	}

	public ObjectSource[] getValues()
	{
		return values();
	}

	@Override
	public Enum[] getXMLEnums()
	{
		return getValues();
	}
}
