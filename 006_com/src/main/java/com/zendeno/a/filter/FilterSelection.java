/*
 * Collects the filter names that apply to a session from one configuration element. load fixes the
 * mode: mode "2" takes a comma-separated list straight from an attribute, and any other mode picks
 * stored filter sets from the filter manager's id-to-filters map, either all of them or those
 * named by idRef. Both paths end in addFilterNames, which appends to the shared name list. The
 * selection is active only after a load that found a mode, and only while disable has not been
 * called; calling disable before load makes load do nothing.
 */
package com.zendeno.a.filter;

import com.zendeno.session.ConfigStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom2.Element;

public class FilterSelection {
    private static final String SELECTIONS_TAG = "filterSelections";

    private static final String SELECTION_TAG = "filterSelection";

    private static final String ALL_FILTERS_ATTR = "allFilters";

    private static final String ID_REF_ATTR = "idRef";

    private static final String FILTER_MODE_ATTR = "filterMode";

    private static final String INCLUSIVE_FILTERS_ATTR = "inclusiveFilters";

    private boolean loaded = false;

    private boolean inclusiveMode;

    private List filterNames = new ArrayList();

    private boolean disabled;

    public void disable() {
        this.disabled = true;
    }

    public boolean isActive() {
        return (this.loaded && !this.disabled);
    }

    public boolean isInclusiveMode() {
        return this.inclusiveMode;
    }

    public List getFilterNames() {
        return this.filterNames;
    }

    public void load(Element element) {
        if (this.disabled)
            return;
        // Without a mode attribute nothing is loaded, and isActive stays false.
        String filterMode = element.getAttributeValue("filterMode");
        if (filterMode == null)
            return;
        this.loaded = true;
        // mode "2" lists the inclusive filters directly, otherwise filter sets are referenced by id
        this.inclusiveMode = "2".equals(filterMode);
        if (this.inclusiveMode) {
            loadInclusive(element);
        } else {
            loadExplicit(element);
        }
    }

    private void loadInclusive(Element element) {
        String inclusiveFilters = element.getAttributeValue("inclusiveFilters");
        if (inclusiveFilters == null)
            return;
        addFilterNames(inclusiveFilters);
    }

    private void loadExplicit(Element element) {
        Element selections = element.getChild("filterSelections");
        if (selections == null)
            return;
        // Only the exact text "true" selects every stored set; a missing or different value falls
        // back to the idRef list.
        boolean allFilters = "true".equals(
                selections.getAttributeValue("allFilters"));
        List selectedIds = new ArrayList();
        for (Element selection : selections.getChildren("filterSelection")) {
            String idRef = selection.getAttributeValue("idRef");
            if (idRef != null)
                selectedIds.add(idRef);
        }
        Map map = ConfigStore.getInstance().getOptionsStore().getFilterManager().getPackagesById();
        // Names are appended in the map's iteration order, not in the order of the idRef elements;
        // an idRef with no entry in the map adds nothing.
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            String id = (String)entry.getKey();
            String filters = (String)entry.getValue();
            if (!allFilters && !selectedIds.contains(id))
                continue;
            addFilterNames(filters);
        }
    }

    private void addFilterNames(String filters) {
        // Example: " com.a , Foo" becomes "com.a." and "Foo"; a piece without a dot is kept as
        // trimmed.
        String[] parts = filters.split(",");
        for (String name : parts) {
            name = name.trim();
            // package names get a trailing dot so that they only match whole package prefixes
            if (name.contains(".") && !name.endsWith("."))
                name = name + ".";
            this.filterNames.add(name);
        }
    }
}
