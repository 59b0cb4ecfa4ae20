/*
 * Reads a filter selection from an XML element and turns it into an inclusive flag and a list of
 * name prefixes. A caller may call disable first, then calls parse, then reads isActive,
 * isInclusive and getNames. The filterMode attribute picks one of two sources for the names. One
 * is a comma-separated inclusiveFilters attribute. The other is a filterSelections child whose
 * idRef entries pick values from the global settings' packages-by-id map.
 */
package com.zendeno.filter;

import com.zendeno.config.ConfigManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class FilterSelectionReader {

	private static final String FILTER_SELECTIONS_TAG = "filterSelections";
	private static final String FILTER_SELECTION_TAG = "filterSelection";
	private static final String ALL_FILTERS_ATTR = "allFilters";
	private static final String ID_REF_ATTR = "idRef";
	private static final String FILTER_MODE_ATTR = "filterMode";
	private static final String INCLUSIVE_FILTERS_ATTR = "inclusiveFilters";

	private boolean parsed;
	private boolean inclusive;
	private List<String> names;
	private boolean disabled;

	public FilterSelectionReader() {
		parsed = false;
		names = new ArrayList<String>();
	}
	
	public void disable() {
		disabled = true;
	}
	
	public boolean isInclusive() {
		return inclusive;
	}
	
	public List<String> getNames() {
		return names;
	}
	
	/**
	 * True only when parse found a filterMode attribute and disable has not been called, whether
	 * before or after parsing.
	 */
	public boolean isActive() {
		return parsed && !disabled;
	}
	
	public void parse(Element element) {
		if (disabled) {
			return;
		}
		String filterModeAttr = element.getAttributeValue(FILTER_MODE_ATTR);
		if (filterModeAttr == null) {
			return;
		}
		parsed = true;
		// Only the exact string "2" selects the inclusive path; any other value that is present
		// goes to parseSelections.
		inclusive = "2".equals(filterModeAttr);
		if (inclusive) {
			parseInclusive(element);
		} else {
			parseSelections(element);
		}
	}
	
	private void parseInclusive(Element element) {
		String inclusiveFiltersAttr = element.getAttributeValue(INCLUSIVE_FILTERS_ATTR);
		if (inclusiveFiltersAttr == null) {
			return;
		}
		addNames(inclusiveFiltersAttr);
	}
	
	private void parseSelections(Element element) {
		Element filterSelectionsElement = element.getChild(FILTER_SELECTIONS_TAG);
		if (filterSelectionsElement == null) {
			return;
		}
		// When allFilters is "true", every map entry is used and the collected idRefs play no part
		// in matching.
		boolean allSelected = "true".equals(filterSelectionsElement.getAttributeValue(ALL_FILTERS_ATTR));
		List<String> filterSelections = new ArrayList<String>();
		for (Object filterSelectionElementObj : filterSelectionsElement.getChildren(FILTER_SELECTION_TAG)) {
			Element filterSelectionElement = (Element)filterSelectionElementObj;
			String idRef = filterSelectionElement.getAttributeValue(ID_REF_ATTR);
			if(idRef != null) {
				filterSelections.add(idRef);
			}
		}
		// Names are added in the map's iteration order, and each matching value may itself hold
		// several comma-separated names.
		Map<String, ?> filterNames = ConfigManager.getInstance().getGlobalSettings().getFilterSets().getPackagesById();
		for (Map.Entry<String, ?> entry : filterNames.entrySet()) {
			String id = entry.getKey();
			String value = (String)entry.getValue();
			if (allSelected || filterSelections.contains(id)) {
				addNames(value);
			}
		}
	}
	
	/**
	 * Splits on commas, trims each part and gives dotted names a trailing dot, so "com.a, org"
	 * adds "com.a." and "org". Names are appended after any already held.
	 */
	private void addNames(String value) {
		String[] parts = value.split(",");
		for (String part : parts) {
			String name = part.trim();
			if (name.contains(".") && !name.endsWith(".")) {
				name += ".";
			}
			names.add(name);
		}
	}

}
