package com.zendeno.session;

import com.zendeno.core.comm.command.FilterEntry;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

/**
 * The session's recording filters sent to the agent with its settings: filter ids, each with an
 * include or exclude flag, and the filter mode.
 */
public class FilterSettings extends SessionConfigBase {
    private static final String FILTER_SETTINGS_ATTR = "filterSettings";
    private static final String FILTER_MODE_ATTR = "filterMode";
    private static final String ENTRY_ATTR = "entry";
    private static final String ID_ATTR = "id";
    private static final String INCLUDED_ATTR = "included";
    private List filters = new ArrayList();
    private boolean filterMode = false;

    public List getFilters() {
        return this.filters;
    }

    public boolean getFilterMode() {
        return this.filterMode;
    }

    public void setFilterMode(boolean filterMode) {
        this.filterMode = filterMode;
    }

    @Override
    public void writeTo(Element element) {
        Element child = new Element(FILTER_SETTINGS_ATTR);
        putAttribute(child, FILTER_MODE_ATTR, this.filterMode);
        for (FilterEntry entry : (List<FilterEntry>) this.filters) {
            Element entryElement = new Element(ENTRY_ATTR);
            putAttribute(entryElement, ID_ATTR, entry.getId());
            putAttribute(entryElement, INCLUDED_ATTR, entry.isIncluded());
            child.addContent(entryElement);
        }
        element.addContent(child);
    }

    @Override
    public void readFrom(Element element) {
        this.filters.clear();
        Element child = element.getChild(FILTER_SETTINGS_ATTR);
        if (child != null) {
            this.filterMode = readAttribute(child, FILTER_MODE_ATTR, this.filterMode);
            for (Element entryElement : child.getChildren(ENTRY_ATTR)) {
                this.filters.add(new FilterEntry(readAttribute(entryElement, ID_ATTR, 0), readAttribute(entryElement, INCLUDED_ATTR, false)));
            }
        }
    }
}
