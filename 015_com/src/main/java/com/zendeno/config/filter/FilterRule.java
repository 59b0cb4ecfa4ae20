/*
 * Pairs a name pattern with a FilterType and saves both as attributes of an XML element. Equality
 * and hashing use both name and type, while ordering uses only the name. Two rules with the same
 * name but different types therefore compare as 0 yet are not equal. The setters raise
 * property-change events, while readXml assigns the fields directly without events.
 */
package com.zendeno.config.filter;

import com.zendeno.config.PathListSettings;
import com.zendeno.core.filter.ProfileType;

import org.jdom2.Element;

public class FilterRule extends PathListSettings implements ProfileType.Entry, Comparable

{

    public static final String FILTER_TAG = "filter";
    private static final String TYPE_ATTRIBUTE = "type";
    private static final String NAME_ATTRIBUTE = "name";
    /**
     * A new rule defaults to PROFILED with an empty name.
     */
    private FilterType type = FilterType.PROFILED;
    private String name = "";

    public FilterRule() {

    }

    public FilterRule(FilterType type, String name) {
        this.type = type;
        this.name = name;
    }

    public FilterType getType() {
        return this.type;
    }

    public void setType(FilterType type) {
        FilterType old = this.type;
        this.type = type;
        this.firePropertyChange("type", old, type);
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public ProfileType getProfileType() {
        // Maps the configuration type to its core profile type, for example COMPACT to
        // ProfileType.COMPACT.
        return this.type.getProfileType();
    }

    public void setName(String name) {
        this.fireStringPropertyChange("name", this.name, name);
        this.name = name;
    }

    @Override
    public void readXml(Element element) {
        this.type = (FilterType) this.readEnum(element, "type", this.type);
        this.name = this.readString(element, "name", this.name);
    }

    @Override
    public void writeXml(Element element) {
        this.writeEnum(element, "type", this.type);
        this.writeString(element, "name", this.name);
    }

    public String getElementName() {
        return "filter";
    }

    public int compareByName(FilterRule otherFilterConfig) {
        return this.name.compareTo(otherFilterConfig.name);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FilterRule)) return false;
        FilterRule other = (FilterRule) o;
        return this.name.equals(other.name) && this.type == other.type;
    }

    @Override
    public int hashCode() {
        // Combines both fields that equals compares, so equal rules give equal hash codes.
        return this.name.hashCode() + this.type.hashCode() * 31;
    }

    public String toString() {
        return "FilterConfig{type=" + this.type + ", name='" + this.name + '\'' + '}';
    }

    @Override
    public int compareTo(Object o) {
        // Throws ClassCastException when given anything that is not a FilterRule.
        return this.compareByName((FilterRule) o);
    }
}
