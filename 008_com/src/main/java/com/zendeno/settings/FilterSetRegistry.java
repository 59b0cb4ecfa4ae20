/*
 * Holds a map from filter set id to its packages string, filled by readFilterSets from the
 * filterSet children of a filterSets element. Callers get only an unmodifiable view of that map,
 * so each read replaces what they see.
 */
package com.zendeno.settings;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jdom.Element;

public class FilterSetRegistry {
    private static final String FILTER_SETS_TAG = "filterSets";
    private static final String FILTER_SET_TAG = "filterSet";
    private static final String ID_ATTR = "id";
    private static final String PACKAGES_ATTR = "packages";

    private Map<String, String> filterSetMap = new LinkedHashMap<String, String>();
    /**
     * Wraps the same backing map, so this one view reflects every later readFilterSets call
     * without being rebuilt.
     */
    private Map<String, String> filterSetView = Collections.unmodifiableMap(filterSetMap);

    public Map<String, String> getFilterSets() {
        return filterSetView;
    }

    public void readFilterSets(Element parentElement) {
        // Cleared before the lookup, so a parent without a filterSets child leaves the registry
        // empty rather than holding older entries.
        filterSetMap.clear();
        Element filterSetsElement = parentElement.getChild(FILTER_SETS_TAG);
        if (filterSetsElement==null)
            return;
        for (Object filterSetChild : filterSetsElement.getChildren(FILTER_SET_TAG)) {
            Element filterSetElement = (Element)filterSetChild;
            String id = filterSetElement.getAttributeValue(ID_ATTR);
            String packages = filterSetElement.getAttributeValue(PACKAGES_ATTR);
            // Entries missing either attribute are skipped; a repeated id keeps the later packages
            // value at the position where the id first appeared.
            if (id!=null && packages!=null)
                filterSetMap.put(id, packages);
        }
    }
}
