/*
 * Holds named filter sets, each an id mapped to a packages string, read from a JDOM settings
 * element. Callers get a read-only view that keeps the element's order.
 */
package com.zendeno.frontend.settings2;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class FilterSetRegistry {

    private static final String FILTER_SETS_TAG = "filterSets";
    private static final String FILTER_SET_TAG = "filterSet";
    private static final String ID_ATTRIBUTE = "id";
    private static final String PACKAGES_ATTRIBUTE = "packages";

    private Map<String, String> filterSets;
    /**
     * This wrapper is created once over filterSets, so callers see every later reload but cannot
     * change the map.
     */
    private Map<String, String> filterSetsView;

    public FilterSetRegistry() {
        filterSets = new LinkedHashMap<String, String>();
        filterSetsView = Collections.unmodifiableMap(filterSets);
    }

    public Map<String, String> getFilterSets() {
        return filterSetsView;
    }

    public void loadFilterSets(Element root) {
        // The map is cleared first, so a root without a filterSets child leaves the registry empty
        // instead of keeping old entries.
        filterSets.clear();

        Element filterSetsEl = root.getChild(FILTER_SETS_TAG);
        if (filterSetsEl == null) {
           return;
        }

        List<Element> children = filterSetsEl.getChildren(FILTER_SET_TAG);
        for (Element setEl : children) {
           String id = setEl.getAttributeValue(ID_ATTRIBUTE);
           String packages = setEl.getAttributeValue(PACKAGES_ATTRIBUTE);
           // Entries lacking either attribute are skipped. A repeated id replaces the earlier
           // packages value but keeps the earlier position, because a LinkedHashMap keeps
           // insertion order when a key is put again.
           if ((id != null) && (packages != null)) {
              filterSets.put(id, packages);
           }
        }
    }
}
