/*
 * Gathers named style properties from nested elements into a map, then copies them onto a
 * StyledNode as user data. Each finished child yields one entry: a binaryValue is decoded with
 * ExternalizableCodec, and otherwise value is converted to the class named by valueClass.
 */
package app.graphml;

import app.layout3.StyledNode;
import graph.transform.DefaultConverters;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Collects style properties and applies them to a StyledNode.
 */
class StylePropertiesHandler
extends ElementParser 
{
	private Map properties = new HashMap();

	private StylePropertiesHandler() {
		super();
	}

	public void startElement(String key)
	{
		super.addChild(key, new ElementParser());
		
		super.startElement(key);
	}

	public void onChildEnd(ElementParser child)
	{
		super.onChildEnd(child);
		String propertyName = child.getString("name"); //$NON-NLS-1$
		String value = child.getString("binaryValue"); //$NON-NLS-1$
		
		// getString must give a non-null string for these keys, since length() is called on it; an
		// empty binaryValue falls through to the valueClass path.
		if (value.length() > 0) 
		{
			Object decoded = ExternalizableCodec.getInstance().decode(value);
			
			properties.put(propertyName, decoded);
			return;
		}

		value = child.getString("valueClass"); //$NON-NLS-1$
		String valueObj = child.getString("value"); //$NON-NLS-1$
		if(value.length() > 0) {
			try {
				properties.put(propertyName, DefaultConverters.getInstance().convert(valueObj, Class.forName(value)));
				return;
			} catch (ClassNotFoundException ex) {
				// An unknown class is reported and the property is left out, unlike an empty
				// valueClass, which stores null.
				ex.printStackTrace(System.err);
				return;
			}
		}
		// no value class given: store null
		properties.put(propertyName, null);
	}
	
	public void applyTo(StyledNode node)
	{
		for (Iterator i = properties.entrySet().iterator(); i.hasNext();)
		{
			Entry e = (Entry)i.next();
			node.setUserData((String)e.getKey(), e.getValue());
		}
		// After clearing, a second applyTo adds nothing.
		properties.clear();
	}

	StylePropertiesHandler(PrivateAccessTag tag) {
		this();
	}

}
