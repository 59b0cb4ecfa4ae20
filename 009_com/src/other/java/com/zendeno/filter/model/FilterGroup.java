/*
 * Represents a nested group of filter rules that come either from a predefined template or from
 * explicitly stored child rules. getFilters builds the rules from the template patterns when no
 * explicit list exists, and setTemplate drops the list so it is rebuilt. write stores only the
 * template key, unless the rules differ from the template or expanded XML output is selected.
 * Matching sees the rules through the FilterKind.Container view.
 */
package com.zendeno.filter.model;

import com.welneria.framework.config.XmlOutputMode;
import com.welneria.framework.config.XmlSettings;
import com.zendeno.core.heap.FilterKind;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.jdom2.Element;

public class FilterGroup extends FilterConfig implements FilterKind.Container {

    public static final String GROUP_TAG = "group";

    private static final String TEMPLATE_ATTR = "template";

    private List<FilterConfig> filters;
    private FilterTemplate template = FilterTemplate.NONE;

    @Override
    public String getTagName() {
        return GROUP_TAG;
    }

    public List<FilterConfig> getFilters() {
        // A null list means the rules come from the template. After the first call the same built
        // list is returned, so edits to it last until setTemplate or read resets it.
        if (filters == null) {
             filters = new ArrayList<FilterConfig>();
            for (String pattern : template.getPatterns()) {
                FilterConfig filterConfig = new FilterConfig();
                // Template lines are trimmed and start as COMPACT rules. A leading ignored symbol
                // is stripped and makes the rule IGNORED, so that symbol followed by "com.foo."
                // gives the name "com.foo." with type IGNORED.
                String name = pattern.trim();
                FilterRuleType filterRuleType = FilterRuleType.COMPACT;
                if (FilterKind.IGNORED.startsWithSymbol(name)) {
                    name = name.substring(1);
                    filterRuleType = FilterRuleType.IGNORED;
                }
                filterConfig.setName(name);
                filterConfig.setFilterType(filterRuleType);
                filters.add(filterConfig);
            }
        }
        return filters;
    }

    public void setFilters(List<FilterConfig> filters) {
        this.filters = filters;
    }

    public void setTemplate(FilterTemplate template) {
        this.template = template;
        // Dropping the list makes the next getFilters call rebuild it from the new template.
        this.filters = null;
    }

    @Override
    public void read(Element element) {
        super.read(element);
        template = (FilterTemplate)readEnumAttribute(element, TEMPLATE_ATTR, template);
        // Only direct children with the filter tag are read here, each as a plain FilterConfig.
        List childFilters = element.getChildren(FilterConfig.FILTER_TAG);
        // Stored child rules take precedence. With none present the list stays null and is built
        // from the template when first needed.
        if (!childFilters.isEmpty()) {
            filters = new ArrayList<FilterConfig>();
            for (Object childObject : childFilters) {
                Element childElement = (Element)childObject;
                FilterConfig filterConfig = new FilterConfig();
                filterConfig.read(childElement);
                filters.add(filterConfig);
            }
        } else {
            filters = null;
        }
    }

    @Override
    public void write(Element element) {
        super.write(element);
        // The template counts as valid only while the current rules still reproduce its pattern
        // strings exactly and in the same order. A null list was never built or edited, so it is
        // valid without building it. For example, a DEFAULT_EXCLUDES group with one added rule no
        // longer matches, so NONE is written together with every rule as a child.
        boolean templateIsValid = filters == null ||
                                  template.getPatterns().equals(getFilterPatterns());
        writeEnumAttribute(element, TEMPLATE_ATTR, templateIsValid ? template : FilterTemplate.NONE);
        // Rules are written out whenever the template cannot reproduce them. In expanded output
        // mode they are written even when it can, and getFilters then builds the list if it is
        // still null.
        if (templateIsValid == false || XmlSettings.getOutputMode() == XmlOutputMode.EXPANDED) {
            for (FilterConfig filterConfig : getFilters()) {
                Element childElement = new Element(filterConfig.getTagName());
                filterConfig.write(childElement);
                element.addContent(childElement);
            }
        }
    }

    private List<String> getFilterPatterns() {
        // Turns the rules back into template text. A COMPACT rule becomes its bare name, and any
        // other kind is prefixed with its symbol. For COMPACT and IGNORED rules this is the
        // reverse of the parsing in getFilters.
        if (filters == null) {
            return Collections.emptyList();
        }
        return filters.stream()
                      .map(filterConfig -> filterConfig.getKind() == FilterKind.COMPACT ?
                                           filterConfig.getName() :
                                           filterConfig.getKind().getSymbol() + filterConfig.getName())
                      .collect(Collectors.toList());
    }

    @Override
    public Iterable<? extends FilterKind.Entry> getEntries() {
        return getFilters();
    }

    @Override
    public boolean equals(Object o) {
        // Compares only the resolved rule lists. A template group and a group with identical
        // explicit children are therefore equal, and the inherited name and type are not compared.
        if (o instanceof FilterGroup) {
            return getFilters().equals(((FilterGroup)o).getFilters());
        } else {
            return false;
        }
    }
}
