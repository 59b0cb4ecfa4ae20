/*
 * Models a single filter rule: a class or package name pattern plus a rule type. Matching reads it
 * through the FilterKind.Entry view, and it is stored as an XML element with type and name
 * attributes. The setters fire property change events, so listeners can follow edits. Equality and
 * hashing use both the name and the type, while ordering uses only the name.
 */
package com.zendeno.filter.model;

import com.zendeno.core.heap.FilterKind;
import com.zendeno.model.ConfigItem;

import org.jdom2.Element;

/**
 * One filter pattern as entered by the user in the filter list.
 */
public class FilterConfig extends ConfigItem implements FilterKind.Entry, Comparable {

    public static final String FILTER_TAG = "filter";

    private static final String TYPE_ATTR = "type";
    private static final String NAME_ATTR = "name";

    /**
     * A rule made with the no-argument constructor starts as PROFILED with an empty name.
     */
    private FilterRuleType filterType = FilterRuleType.PROFILED;
    private String name = "";

    public FilterConfig() {
    }

    public FilterConfig(FilterRuleType filterType, String name) {
        this.filterType = filterType;
        this.name = name;
    }

    public FilterRuleType getFilterType() {
        return filterType;
    }

    public void setFilterType(FilterRuleType filterType) {
        FilterRuleType oldType = this.filterType;
        this.filterType = filterType;
        firePropertyChange(TYPE_ATTR, oldType, filterType);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public FilterKind getKind() {
        // Delegates to the rule type, so the kind used in matching is always the one fixed in the
        // FilterRuleType constant.
        return filterType.getKind();
    }

    public void setName(String name) {
        // The event reports the old and new names under the same key that read and write use for
        // the name attribute.
        firePropertyChange(NAME_ATTR, this.name, name);
        this.name = name;
    }

    @Override
    public void read(Element element) {
        // The current type and name are passed as the third argument of each read call.
        filterType = (FilterRuleType)readEnumAttribute(element, TYPE_ATTR, filterType);
        name = readAttribute(element, NAME_ATTR, name);
    }

    @Override
    public void write(Element element) {
        writeEnumAttribute(element, TYPE_ATTR, filterType);
        writeAttribute(element, NAME_ATTR, name);
    }

    /**
     * The group subclass overrides this, so FilterSet.write can create the right element tag for
     * each entry without type checks.
     */
    public String getTagName() {
        return FILTER_TAG;
    }

    public int compareByName(FilterConfig other) {
        // Plain String ordering is case-sensitive, so "Zeta" sorts before "alpha".
        return name.compareTo(other.name);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof FilterConfig) {
            FilterConfig other = (FilterConfig)o;
            return name.equals(other.name) && filterType == other.filterType;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Follows equals: two rules with an equal name and type always produce the same hash.
        return name.hashCode() + 31*filterType.hashCode();
    }

    @Override
    public String toString() {
        return "FilterConfig{" +
                "type=" + filterType +
                ", name='" + name + '\'' +
                '}';
    }

    @Override
    public int compareTo(Object o) {
        return compareByName((FilterConfig)o);
    }

}
