/*
 * Keeps lists of names grouped by an integer type in a TreeMap, so iteration, the XML output and
 * copies all follow ascending type order. updateFilters replaces one type's list in place and
 * reports whether it changed. writeTo flattens the map into entry elements under a viewFilters
 * child, and readFrom rebuilds the map from them.
 */
package com.zendeno.session;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.jdom2.Element;

public class ViewFilters extends SessionConfigBase {
    private static final String ENTRY_ATTR = "entry";
    private static final String NAME_ATTR = "name";
    private static final String TYPE_ATTR = "type";
    private static final String VIEW_FILTERS_ATTR = "viewFilters";
    private Map filters = new TreeMap();

    public boolean updateFilters(Integer num, List list) {
        List list2 = (List) this.filters.get(num);
        if (list2 == null) {
            list2 = new ArrayList();
            this.filters.put(num, list2);
        }
        // The comparison is order-sensitive: [a, b] against a stored [b, a] counts as a change. A
        // new type with an empty list returns false but still leaves an empty list in the map.
        if (list2.equals(list)) {
            return false;
        }
        // The stored list object is kept and refilled, so anyone holding it through getFilters
        // sees the new names.
        list2.clear();
        list2.addAll(list);
        return true;
    }

    public Map getFilters() {
        return this.filters;
    }

    @Override
    public void writeTo(Element element) {
        // A type whose list is empty writes no entry, so that type is absent after readFrom.
        Element element2 = new Element(VIEW_FILTERS_ATTR);
        for (Map.Entry entry : (Set<Map.Entry>) this.filters.entrySet()) {
            int intValue = (Integer) entry.getKey();
            for (String str : (List<String>) entry.getValue()) {
                Element element3 = new Element(ENTRY_ATTR);
                putAttribute(element3, "type", intValue);
                putAttribute(element3, "name", str);
                element2.addContent(element3);
            }
        }
        element.addContent(element2);
    }

    @Override
    public void readFrom(Element element) {
        this.filters.clear();
        Element child = element.getChild(VIEW_FILTERS_ATTR);
        if (child != null) {
            for (Element element2 : child.getChildren(ENTRY_ATTR)) {
                // Entries without a type read as type 0; entries without a name are skipped.
                Integer num = readAttribute(element2, "type", 0);
                String e = element2.getAttributeValue("name");
                if (e != null) {
                    List list = (List) this.filters.get(num);
                    if (list == null) {
                        list = new ArrayList();
                        this.filters.put(num, list);
                    }
                    list.add(e);
                }
            }
        }
    }

    public void copyTo(ViewFilters viewFilters) {
        viewFilters.filters.clear();
        for (Map.Entry entry : (Set<Map.Entry>) this.filters.entrySet()) {
            List list = (List) entry.getValue();
            // Each list is copied, so later edits to either object's lists do not reach the other.
            ArrayList arrayList = new ArrayList(list);
            viewFilters.filters.put(entry.getKey(), arrayList);
        }
    }
}
