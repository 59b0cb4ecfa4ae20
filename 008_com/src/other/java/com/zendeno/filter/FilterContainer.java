/*
 * Base for configuration nodes that own an ordered list of filters and groups, write them as child
 * elements and decide whether a name is excluded. readXml rebuilds the list from child elements.
 * isExcluded walks that list in order and flattens each group into its children, so the list order
 * decides the result.
 */
package com.zendeno.filter;

import com.zendeno.model.ConfigNode;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public abstract class FilterContainer extends ConfigNode {

    private List<FilterConfig> filters = new ArrayList<FilterConfig>();

    protected FilterContainer() {
    }

    public List<FilterConfig> getFilters() {
        return filters;
    }

    public void setFilters(List<FilterConfig> filters) {
        this.filters = filters;
    }

    @Override
    public void writeXml(Element element) {
        super.writeXml(element);
        for (FilterConfig filter : filters) {
            Element filterElement = new Element(filter.getTagName());
            filter.writeXml(filterElement);
            element.addContent(filterElement);
        }
    }

    @Override
    public void readXml(Element element) {
        super.readXml(element);
        // Clearing first makes reading replace the current filters instead of appending to them.
        filters.clear();
        for(Object filterElementObj: element.getChildren()) {
            Element filterElement = (Element) filterElementObj;
            String tagName = filterElement.getName();
            FilterConfig filter;
            if(tagName.equals(FilterConfig.TAG)) {
                filter = new FilterConfig();
            } else if(tagName.equals(FilterGroup.TAG)) {
                filter = new FilterGroup();
            } else {
                continue;
            }

            filter.readXml(filterElement);
            if(filter instanceof FilterGroup) {
                FilterGroup filterGroup = (FilterGroup) filter;
                // Groups with no filter children are dropped and never reach the list.
                if(filterGroup.getChildren().size() == 0) {
                    continue;
                }
            }

            filters.add(filter);
        }
    }

    public boolean isIncluded(String name) {
        return !isExcluded(name);
    }

    /**
     * The first filter's mode sets the answer for unmatched names, and the last matching filter
     * wins. With INCLUSIVE "com.a." then EXCLUSIVE "com.a.b.", "com.a.b.C" is excluded and
     * "com.a.X" is not, while "org.X" is excluded by the first filter's default. A group's own
     * mode and name play no part, and an empty list excludes nothing.
     */
    public boolean isExcluded(String name) {
        Boolean result = null;
        for (FilterConfig filter : filters) {
            if(filter instanceof FilterGroup) {
                FilterGroup filterGroup = (FilterGroup) filter;
                for (FilterConfig childFilter : filterGroup.getChildren()) {
                    result = decide(childFilter, result, name);
                }
            } else {
                result = decide(filter, result, name);
            }
        }
        if(result == null) {
            result = Boolean.FALSE;
        }
        return result;
    }

    /**
     * A prefix match overrides any earlier result. Otherwise the result is filled only while it is
     * still unset.
     */
    private Boolean decide(FilterConfig filter, Boolean result, String name) {
        FilterMode mode = filter.getType();
        if(name.startsWith(filter.getName())) {
            if(mode == FilterMode.INCLUSIVE) {
                return Boolean.FALSE;
            } else {
                return Boolean.TRUE;
            }
        }

        if(result == null) {
            if(mode == FilterMode.INCLUSIVE) {
                return Boolean.TRUE;
            } else {
                return Boolean.FALSE;
            }
        }

        return result;
    }

}
