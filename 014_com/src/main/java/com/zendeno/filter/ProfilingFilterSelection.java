/*
 * Collects package patterns from a profiling settings element, either from a comma separated
 * attribute or from filter sets in the ProfilerConfig settings store picked by id references.
 * readFrom chooses the source from the filterMode attribute, and addPatterns normalizes each
 * entry. Calling disable before readFrom turns reading into a no-op; isActive reports true only
 * once a filterMode was seen and disable was never called.
 */
package com.zendeno.filter;

import com.zendeno.settings.ProfilerConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jdom2.Element;

/**
 * Package patterns of profiling filters, read either from an inclusive filter attribute or from filter selections.
 */
public class ProfilingFilterSelection {

	private static final String SELECTIONS_TAG = "filterSelections";
	private static final String SELECTION_TAG = "filterSelection";
	private static final String ALL_FILTERS_ATTR = "allFilters";
	private static final String ID_REF_ATTR = "idRef";
	private static final String FILTER_MODE_ATTR = "filterMode";
	private static final String INCLUSIVE_ATTR = "inclusiveFilters";

	private boolean configured = false;
	private boolean inclusive;
	/**
	 * Each readFrom call appends here; the list is never cleared.
	 */
	private List<String> patterns = new ArrayList<String>();

	private boolean disabled;

	public void disable() {
		disabled = true;
	}

	public boolean isActive() {
		return configured && !disabled;
	}

	public boolean isInclusive() {
		return inclusive;
	}

	public List<String> getPatterns() {
		return patterns;
	}

	public void readFrom(Element tag) {
		if (disabled) {
			return;
		}
		String filterMode = tag.getAttributeValue(FILTER_MODE_ATTR);
		if (filterMode == null) {
			return;
		}
		configured = true;
		// Only the value "2" selects the attribute; every other value reads selections.
		inclusive = "2".equals(filterMode);
		if (inclusive) {
			readInclusive(tag);
		} else {
			readSelections(tag);
		}
	}

	private void readInclusive(Element tag) {
		String inclusiveFilters = tag.getAttributeValue(INCLUSIVE_ATTR);
		if (inclusiveFilters == null) {
			return;
		}
		addPatterns(inclusiveFilters);
	}

	private void readSelections(Element tag) {
		Element selectionsTag = tag.getChild(SELECTIONS_TAG);
		if (selectionsTag == null) {
			return;
		}

		// With allFilters set to "true", every stored filter set is taken and the idRef list is
		// ignored.
		boolean allFilters = "true".equals(selectionsTag.getAttributeValue(ALL_FILTERS_ATTR));
		List<String> references = new ArrayList<String>();
		for (Element selectionTag : (List<Element>) selectionsTag.getChildren(SELECTION_TAG)) {
			String idRef = selectionTag.getAttributeValue(ID_REF_ATTR);
			if (idRef != null) {
				references.add(idRef);
			}
		}

		// Patterns are added in the store map's iteration order, not in the order of the
		// selections.
		for (Map.Entry<String, String> filter : ((Map<String, String>) ProfilerConfig.getInstance().getSettingsStore().getFilterSets().getPackagesById()).entrySet()) {
			String id = filter.getKey();
			String patterns = filter.getValue();
			if (allFilters || references.contains(id)) {
				addPatterns(patterns);
			}
		}
	}

	private void addPatterns(String patterns) {
		for (String pattern : patterns.split(",")) {
			pattern = pattern.trim();
			// Example: "com.foo, org.bar., Main" yields "com.foo.", "org.bar." and "Main"; an
			// empty string adds one empty pattern.
			if (pattern.contains(".") && !pattern.endsWith(".")) {
				pattern = pattern + ".";
			}
			this.patterns.add(pattern);
		}
	}
}
