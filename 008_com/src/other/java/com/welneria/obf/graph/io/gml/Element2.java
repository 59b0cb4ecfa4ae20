/*
 * A generic builder for a nested element tree. It keeps its own attributes in a map and forwards
 * events to a child builder registered under an element name. depth tracks how far inside nested
 * elements the reader is, so only keys arriving at depth 0 belong to this element. A child is
 * reset when its element starts and gets finish then onChildEnd when that element ends.
 */
package com.welneria.obf.graph.io.gml;

import java.util.HashMap;
import java.util.Map;

public class Element2 implements GraphmlReader.Builder
{
	/**
	 * Counts the open elements below this builder's own level.
	 */
	protected int depth;
	protected Map children;
	protected Map attributes = new HashMap();

	protected Element2 activeChild;

	/**
	 * A global counter that ShapeNodeParser increments when verification is enabled.
	 */
	public static int CONTROL_FLAG = 0;

	public Element2()
	{
		children = new HashMap();
	}

	public void addChild(String name, Element2 child)
	{
		children.put(name, child);
	}
	
	/**
	 * At depth 0 the name picks the active child, which is reset first. Unregistered names only
	 * raise depth, so their content is ignored. Deeper events go to the active child before depth
	 * rises.
	 */
	public void startElement(String name)
	{
		if (depth == 0)
		{
			Element2 child = (Element2) children.get(name);
			if (child == null)
			{
				depth++;
				return;
			}
			else
			{
				activeChild = child;
				activeChild.reset();
				depth++;
				return;
			}
		}
		if (activeChild != null)
			activeChild.startElement(name);

		depth++;
	}

	/**
	 * Depth is lowered first. On returning to 0, the child is finished, reported and then cleared,
	 * so the closing event is not passed on to it.
	 */
	public void endElement(String name)
	{
		depth--;
		if (depth == 0)
		{
			if (activeChild != null)
			{
				activeChild.finish();
				onChildEnd(activeChild);
				activeChild = null;
			}
		}
		if (activeChild != null)
			activeChild.endElement(name);
	}

	/**
	 * At depth 0 no child is active, so the key is stored locally. Deeper keys go to the active
	 * child, and keys inside an ignored element are dropped.
	 */
	public void putString(String key, String value)
	{
		if (depth == 0)
			putValue(key, value);

		if (activeChild != null)
			activeChild.putString(key, value);
	}

	public void putNumber(String key, Number value)
	{
		if (depth == 0)
			putValue(key, value);

		if (activeChild != null)
			activeChild.putNumber(key, value);
	}

	public void putValue(String key, Object value)
	{
		attributes.put(key, value);
	}

	/**
	 * A number counts as true when non-zero, any other value only when its text is exactly "true",
	 * and a missing key is false.
	 */
	public boolean getBoolean(String key)
	{
		Object v = attributes.get(key);
		if (v != null)
		{
			if (v instanceof Number)
				return ((Number) v).intValue() != 0;

			return "true".equals(v.toString());
		}
		else
			return false;
	}

	public String getString(String key)
	{
		Object v = attributes.get(key);
		if (v != null)
			return v.toString();
		else
			return "";
	}

	/**
	 * A missing key gives 0. A non-number value throws ClassCastException.
	 */
	public double getDouble(String key)
	{
		Object v = attributes.get(key);
		if (v != null)
			return ((Number) v).doubleValue();
		else
			return 0.0D;
	}

	public double getDoubleOrDefault(String key, double def)
	{
		Object v = attributes.get(key);
		if (v != null)
			return ((Number) v).doubleValue();
		else
			return def;
	}

	public int getInt(String key)
	{
		Object v = attributes.get(key);
		if (v != null)
			return ((Number) v).intValue();
		else
			return 0;
	}

	public int getIntOrDefault(String key, int def)
	{
		Object v = attributes.get(key);
		if (v != null)
			return ((Number) v).intValue();
		else
			return def;
	}

	/**
	 * Only the attributes are cleared. Registered children and depth stay as they are.
	 */
	public void reset()
	{
		attributes.clear();
	}

	public void finish() {}

	public Object getValue()
	{
		return attributes;
	}

	public void onChildEnd(Element2 child){}

	public int getDepth()
	{
		return depth;
	}

	public Map getAttributes()
	{
		return attributes;
	}
}
