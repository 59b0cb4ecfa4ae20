/*
 * Keeps an ordered list of strings and persists it as one child element named by the constructor
 * argument. That element holds one entry child per value, with the value stored under a name key.
 * Callers get a read-only live view, and setValues reports whether anything changed.
 */
package com.zendeno.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class StringListSetting extends ConfigNode {
	private static final String ENTRY_TAG = "entry";
	private static final String NAME_KEY = "name";

	private String elementName;
	private List<String> values;
	private List<String> unmodifiableValues;

	public StringListSetting(String elementName) {
		this.elementName = elementName;

		values = new ArrayList<String>();
		unmodifiableValues = Collections.unmodifiableList(values);
	}

	/**
	 * The equality check is order-sensitive. Returns true only when the contents were replaced; a
	 * null list throws.
	 */
	public boolean setValues(List<String> values) {
		if (this.values.equals(values))
			return false;

		this.values.clear();
		this.values.addAll(values);
		return true;
	}

	public List<String> getValues() {
		return unmodifiableValues;
	}

	@Override
	public void writeXml(Element root) {
		Element listElement = new Element(elementName);
		for (String value : values) {
			Element entryElement = new Element(ENTRY_TAG);
			writeString(entryElement, NAME_KEY, value);
			listElement.addContent(entryElement);
		}
		root.addContent(listElement);
	}

	@Override
	public void readXml(Element root) {
		// Cleared first, so a missing list element yields an empty list. Entries without a name
		// attribute are skipped.
		values.clear();

		Element listElement = root.getChild(elementName);
		if (listElement == null)
			return;
		for (Iterator it = listElement.getChildren(ENTRY_TAG).iterator(); it.hasNext();) {
			Element entryElement = (Element)it.next();
			String value = entryElement.getAttributeValue(NAME_KEY);
			if (value != null)
				values.add(value);
		}
	}

	public void copyTo(StringListSetting other) {
		other.values.clear();
		other.values.addAll(values);
	}
}
