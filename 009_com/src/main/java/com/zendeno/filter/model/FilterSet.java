/*
 * Holds an ordered list of filter entries, moves them to and from XML child elements, and
 * classifies class signatures against that list. read rebuilds the list from filter and group
 * child elements. write emits one child per entry, using the tag each entry reports for itself.
 * Both exclusion checks route through matchKind, which hands the list to FilterKind.match together
 * with the agent's default filters.
 */
package com.zendeno.filter.model;

import com.zendeno.agent.util.AgentConstants;
import com.zendeno.core.heap.ClassDescriptor2;
import com.zendeno.core.heap.FilterKind;
import com.zendeno.core.heap.MatchContext;
import com.zendeno.model.ConfigNode;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

/**
 * Represents a set of filter patterns.
 */
public class FilterSet extends ConfigNode {

    private List<FilterConfig> filters = new ArrayList<FilterConfig>();

    public List<FilterConfig> getFilters() {
        return filters;
    }

    public void setFilters(List<FilterConfig> filters) {
        this.filters = filters;
    }

    @Override
    public void write(Element element) {
        super.write(element);
        for (FilterConfig filterConfig : filters) {
            Element childElement = new Element(filterConfig.getTagName());
            filterConfig.write(childElement);
            element.addContent(childElement);
        }
    }

    @Override
    public void read(Element element) {
        super.read(element);
        // Clearing first means read replaces the current rules instead of appending to them.
        filters.clear();
        for (Element childElement : element.getChildren()) {
            FilterConfig filter;
            switch (childElement.getName()) {
                case FilterConfig.FILTER_TAG:
                    filter = new FilterConfig();
                    break;
                case FilterGroup.GROUP_TAG:
                    filter = new FilterGroup();
                    break;
                // Child elements with any other tag are skipped without error.
                default:
                    continue;
            }
            filter.read(childElement);
            // A group whose getFilters comes back empty is dropped, so a group with no stored
            // children and the NONE template never survives a read. A group with a non-empty
            // template is kept even without children, because getFilters builds its rules from the
            // template.
            if (filter instanceof FilterGroup && ((FilterGroup)filter).getFilters().isEmpty()) {
                continue;
            }
            filters.add(filter);
        }
    }

    public boolean isExcluded(ClassDescriptor2 classDescriptor, MatchContext matchContext) {
        FilterKind filterKind = matchKind(classDescriptor.getClassInfo().getSignature(), matchContext);
        // Any kind other than PROFILED counts as excluded, so COMPACT and IGNORED both return
        // true.
        return filterKind != FilterKind.PROFILED;
    }

    public boolean isExcluded(String classSignature, MatchContext matchContext) {
        FilterKind filterKind = matchKind(classSignature, matchContext);
        return filterKind != FilterKind.PROFILED;
    }

    public FilterKind matchKind(String classSignature, MatchContext matchContext) {
        return FilterKind.match(getFilters(), classSignature, matchContext, AgentConstants.FILTER_DEFAULTS, false);
    }

    @Override
    protected boolean isEmpty() {
        // An empty set is one with no rules at all.
        return filters.isEmpty();
    }

}
