/*
 * Holds one filter entry, a mode and a name prefix, and moves them to and from a JDOM element
 * through the ConfigNode helpers. The setters pass the old and new values to ConfigNode's record
 * methods before assigning. readXml assigns the fields directly and passes their current values to
 * the read helpers. Ordering, equality and hash code use only the name, so entries with the same
 * name but different modes count as equal.
 */
package com.zendeno.filter;

import com.zendeno.model.ConfigNode;

import org.jdom.Element;

/**
 * Model for a filter entry. An entry has a type and a name.
 */

public class FilterConfig extends ConfigNode implements Comparable<FilterConfig> {

    public static final String TAG = "filter";

    private static final String TYPE_ATTR = "type";
    private static final String NAME_ATTR = "name";
    
    private FilterMode type;
    private String name;

    public FilterConfig() {
        type = FilterMode.INCLUSIVE;
        name = "";
    }

    public FilterConfig(FilterMode type, String name) {
        this.type = type;
        this.name = name;
    }

    public FilterMode getType() {
        return type;
    }

    public void setType(FilterMode type) {
        recordEnumChange(TYPE_ATTR, this.type, type);
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        recordStringChange(NAME_ATTR, this.name, name);
        this.name = name;
    }

    @Override
    public void readXml(Element element) {
        type = readEnum(element, TYPE_ATTR, type);
        name = readString(element, NAME_ATTR, name);
    }

    @Override
    public void writeXml(Element element) {
        writeEnum(element, TYPE_ATTR, type);
        writeString(element, NAME_ATTR, name);
    }

    /**
     * FilterGroup overrides this, and the container and group writers use it to name each child
     * element they create.
     */
    public String getTagName() {
        return TAG;
    }

    /**
     * Calls String.compareTo directly, so a null name on either side throws NullPointerException.
     */
    @Override
    public int compareTo(FilterConfig o) {
        return name.compareTo(o.name);
    }
    
    @Override
    public boolean equals(Object obj) {
    	if (!(obj instanceof FilterConfig)) {
    		return false;
    	}
    	return name.equals(((FilterConfig)obj).name);
    }
    
    @Override
    public int hashCode() {
    	return name.hashCode();
    }
    
    @Override
    public String toString() {
        return "FilterConfig{" +
                "type=" + type +
                ", name='" + name + '\'' +
                '}';
    }
}
