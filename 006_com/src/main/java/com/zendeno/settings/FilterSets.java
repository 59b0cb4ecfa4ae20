/*
 * Loads filter sets from the filterSets child of a JDOM element into a map from id to package
 * string, and exposes that map only as a read-only view. The view wraps the live map, so it
 * reflects each later load without being fetched again.
 */
package com.zendeno.settings;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jdom2.Element;

/**
 * The filter sets, mapping each id to its packages.
 */
public class FilterSets {

    private static final String FILTER_SETS = "filterSets";
    private static final String FILTER_SET = "filterSet";
    private static final String ID_ATTRIBUTE = "id";
    private static final String PACKAGES_ATTRIBUTE = "packages";

    private Map packagesById = new LinkedHashMap();
    private Map readOnlyPackagesById = Collections.unmodifiableMap(packagesById);

    public Map getPackagesById() {
        return readOnlyPackagesById;
    }

    public void loadFilterSets(Element element) {
        packagesById.clear();

        Element filterSetsElement = element.getChild(FILTER_SETS);
        // Without a filterSets child the map stays empty after the clear above.
        if (filterSetsElement == null)
            return;
        for (Iterator iterator = filterSetsElement.getChildren(FILTER_SET).iterator(); iterator.hasNext(); ) {
            Element e = (Element) iterator.next();
            String id = e.getAttributeValue(ID_ATTRIBUTE);
            String packages = e.getAttributeValue(PACKAGES_ATTRIBUTE);
            // Entries lacking either attribute are dropped; a repeated id replaces the earlier
            // packages value but keeps the earlier position in iteration order.
            if (id != null && packages != null)
                packagesById.put(id, packages);
        }
    }

}
