/*
 * Keeps lists of filter names grouped by an integer view type and writes them as one flat list of
 * entry elements, each with a type and a name, under a viewFilters element; reading groups the
 * entries back by type. The TreeMap keeps types in ascending order, so entries are written sorted
 * by type and, within a type, in list order.
 */
package com.zendeno.settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import org.jdom2.Element;

public class ViewFilters extends AbstractPathSettings {

	private static final String VIEW_FILTERS_TAG = "viewFilters";
	private static final String ENTRY_TAG = "entry";
	private static final String NAME_ATTRIBUTE = "name";
	private static final String TYPE_ATTRIBUTE = "type";

	private Map<Integer, List<String>> filtersByType = new TreeMap<Integer, List<String>>();

	/**
	 * Returns true only when the stored list for type was replaced; a null type or equal contents
	 * give false. A type not yet seen gets an empty list even when false is returned, and the
	 * incoming list's contents are copied, not kept.
	 */
	public boolean updateFilters(Integer type, List<String> list) {
		 if (type == null) {
			 return false;
		 }
		 List<String> list2 = filtersByType.computeIfAbsent(type, e -> new ArrayList<String>());
		 if (list2.equals(list)) {
			 return false;
		 }
		 else {
			 list2.clear();
			 list2.addAll(list);
			 return true;
		 }
	}

	/**
	 * Returns the live map, so changes through it alter what is written.
	 */
	public Map<Integer, List<String>> getFiltersByType() {
		return filtersByType;
	}

	@Override
	public void writeSettings(Element element) {
		Element containerElement = new Element(VIEW_FILTERS_TAG);
		for (Entry<Integer, List<String>> entry : filtersByType.entrySet()) {
			int type = entry.getKey();
			for (String name : entry.getValue()) {
				Element childElement = new Element(ENTRY_TAG);
				writeInt(childElement, TYPE_ATTRIBUTE, type);
				writeAttribute(childElement, NAME_ATTRIBUTE, name);
				containerElement.addContent(childElement);
			}
		}
		// Types with empty lists give no entries, so they disappear after a write and read.
		if (containerElement.getChildren().size() > 0 || isExpandedMode()) {
			element.addContent(containerElement);
		}
	}

	@Override
	public void readSettings(Element element) {
		 // Cleared before the lookup, so a missing viewFilters element leaves no filters at all.
		 filtersByType.clear();
		 Element containerElement = element.getChild(VIEW_FILTERS_TAG);
		 if (containerElement == null) {
			return;
		 }
		 for (@SuppressWarnings("unchecked")
			Element childElement : (List<Element>)containerElement.getChildren(ENTRY_TAG)) {
			 // 0 is passed as the fallback for an entry without a type; entries with no name are
			 // skipped.
			 Integer type = readInt(childElement, TYPE_ATTRIBUTE, 0);
			 String name = childElement.getAttributeValue(NAME_ATTRIBUTE);
			 if (name != null) {
				 filtersByType.computeIfAbsent(type, e -> new ArrayList<String>()).add(name);
			 }
		 }
	}

	/**
	 * The target's map is cleared first and each list is copied, so later edits to one object's
	 * lists do not show in the other.
	 */
	public void copyTo(ViewFilters target) {
		target.filtersByType.clear();
		for (Entry<Integer, List<String>> e : filtersByType.entrySet()) {
			List<String> targetList = e.getValue();
			ArrayList<String> sourceList = new ArrayList<String>(targetList);
			target.filtersByType.put(e.getKey(), sourceList);
		}
	}
}
