package com.zendeno.settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jdom2.Element;

/**
 * Holds filter names grouped by integer filter type. The TreeMap keeps types in ascending order,
 * so the XML is written type by type.
 */
public class ViewFilters extends PathListSupport {

    private static final String VIEW_FILTERS_TAG = "viewFilters";
    private static final String ENTRY_TAG = "entry";
    private static final String NAME_TAG = "name";
    private static final String TYPE_TAG = "type";

    private Map<Integer, List<String>> filters = new TreeMap();

    /**
     * Sets the configuration for a particular filter type.
     *
     * @param type        filter type
     * @param filterNames list of filter names
     * @return <code>true</code> if the configuration has changed.
     */
    public boolean setFilter(Integer type, List<String> filterNames) {
        if (type == null) {
            return false;
        }
        // Creates an empty list for a new type before comparing, so a new type with an empty name
        // list returns false but still leaves an entry in the map.
        List<String> list = filters.computeIfAbsent(type, k -> new ArrayList<>());
        if (list.equals(filterNames)) {
            return false;
        }
        // Clears and refills the existing list instead of storing the caller's list, so later
        // changes to filterNames do not reach this object.
        list.clear();
        list.addAll(filterNames);
        return true;
    }

    /**
     * Returns a map containing the filter names (lists) for the filter type (keys).
     */
    public Map<Integer, List<String>> getFilters() {
        // Returns the live map, so changes made by callers alter this object's state directly.
        return filters;
    }

    /**
     * Save this object to an XML element.
     *
     * @param parent XML element
     */
    @Override
    public void writeSettings(Element parent) {
        Element filtersParent = new Element(VIEW_FILTERS_TAG);
        for (Map.Entry<Integer, List<String>> e : filters.entrySet()) {
            int type = e.getKey();
            // Writes one flat entry element per name, each carrying its type, so a type with an
            // empty list writes nothing.
            for (String p : e.getValue()) {
                Element pattern = new Element(ENTRY_TAG);
                writeAttribute(pattern, TYPE_TAG, type);
                writeAttribute(pattern, NAME_TAG, p);
                filtersParent.addContent(pattern);
            }
        }
        parent.addContent(filtersParent);
    }

    /**
     * Load this object from an XML element.
     *
     * @param parent XML element
     */
    @Override
    public void readSettings(Element parent) {
        // Clears first, so a missing viewFilters child leaves the filters empty rather than
        // keeping old values.
        filters.clear();
        Element filtersParent = parent.getChild(VIEW_FILTERS_TAG);
        if (filtersParent == null) {
            return;
        }
        for (Element entryEl : (List<Element>) filtersParent.getChildren(ENTRY_TAG)) {
            // Entries without a type attribute fall under type 0.
            Integer type = readAttribute(entryEl, TYPE_TAG, 0);
            String name = entryEl.getAttributeValue(NAME_TAG);
            // Entries without a name are skipped.
            if (name != null) {
                filters.computeIfAbsent(type, k -> new ArrayList<>()).add(name);
            }
        }
    }

    /**
     * Replaces the target's filters with fresh list copies, so the two objects share no lists
     * afterwards.
     */
    public void copyTo(ViewFilters viewFilters) {
        viewFilters.filters.clear();
        for (Map.Entry<Integer, List<String>> entry : filters.entrySet()) {
            List<String> value = entry.getValue();
            ArrayList<String> newList = new ArrayList<>(value);
            viewFilters.filters.put(entry.getKey(), newList);
        }
    }

}
