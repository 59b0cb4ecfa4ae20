/*
 * Builds a list of package-name filters from a session's XML element and reports whether filtering
 * applies. parse reads the filter mode attribute: mode "2" takes a comma-separated list straight
 * from the element, and any other value takes the IDs listed under a selections child and pulls
 * their package lists from the globally configured filter sets. Both paths feed addFilters, which
 * normalizes each entry and appends it to the one shared list. After lock, parse changes nothing
 * and isFiltering reports false.
 */
package com.zendeno.frontend.classpath;

import com.zendeno.config.ConfigManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class FilterSettings
{
    private static final String filterSelectionsTag = "filterSelections";
    private static final String filterSelectionTag = "filterSelection";
    private static final String allFiltersAttr = "allFilters";
    private static final String idRefAttr = "idRef";
    private static final String filterModeAttr = "filterMode";
    private static final String inclusiveFiltersAttr = "inclusiveFilters";

    /**
     * Set by parse once a mode attribute is present and never reset, so a later element without
     * the attribute keeps the earlier state.
     */
    private boolean active;
    private boolean inclusive;
    private List<String> filters;
    private boolean locked;

    public FilterSettings()
    {
        active = false;
        filters = new ArrayList<String>();
    }

    public void lock()
    {
        locked = true;
    }

    public boolean isFiltering()
    {
        return active && !locked;
    }

    public boolean isInclusive()
    {
        return inclusive;
    }

    public List<String> getFilters()
    {
        // Returns the live list, so callers see entries added by later parse calls and can alter
        // the stored filters.
        return filters;
    }

    /**
     * Appends without clearing, so parsing two elements accumulates both sets of filters,
     * duplicates included.
     */
    public void parse(Element sessionElement)
    {
        if (locked)
        {
            return;
        }
        String filterModeString = sessionElement.getAttributeValue(filterModeAttr);
        if (filterModeString == null)
        {
            return;
        }
        active = true;
        inclusive = "2".equals(filterModeString);
        if (inclusive)
        {
            parseInclusive(sessionElement);
        }
        else
        {
            parseSelections(sessionElement);
        }
    }

    private void parseInclusive(Element sessionElement)
    {
        String inclusiveFilters = sessionElement.getAttributeValue(inclusiveFiltersAttr);
        if (inclusiveFilters == null)
        {
            return;
        }
        addFilters(inclusiveFilters);
    }

    private void parseSelections(Element sessionElement)
    {
        Element selections = sessionElement.getChild(filterSelectionsTag);
        if (selections == null)
        {
            return;
        }
        // Only the exact string "true" selects every configured set; any other value or a missing
        // attribute falls back to the listed IDs.
        boolean allFilters = "true".equals(selections.getAttributeValue(allFiltersAttr));
        List<String> selectedIds = new ArrayList<String>();
        List<Element> selectionElements = selections.getChildren(filterSelectionTag);
        for (Element selection : selectionElements)
        {
            String id = selection.getAttributeValue(idRefAttr);
            if (id != null)
            {
                selectedIds.add(id);
            }
        }
        // Output order follows this configured map, not the order of the selection elements.
        Map<String, String> configuredFilters = ConfigManager.getInstance().getGlobalSettings().getFilterSets().getPackagesById();
        for (Map.Entry<String, String> mapEntry : configuredFilters.entrySet())
        {
            String id = mapEntry.getKey();
            String filtersText = mapEntry.getValue();
            if (allFilters || selectedIds.contains(id))
            {
                addFilters(filtersText);
            }
        }
    }

    private void addFilters(String filterText)
    {
        String[] tokens = filterText.split(",");
        for (String token : tokens)
        {
            token = token.trim();
            // Example: "com.foo, java ,org.bar." yields "com.foo.", "java" and "org.bar."; a dot
            // is appended only to dotted names lacking a trailing one, and blank tokens are still
            // added.
            if (token.contains(".") && !token.endsWith("."))
            {
                token += ".";
            }
            filters.add(token);
        }
    }
}
