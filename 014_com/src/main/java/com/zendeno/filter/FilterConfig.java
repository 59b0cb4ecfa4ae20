/*
 * Holds one profiling filter, a FilterType paired with a package or class name, and persists both
 * as attributes through the PathListSupport helpers. Setters report changes through notifyChange
 * and notifyStringChange, keyed by the attribute name. Equality, hash code and ordering use only
 * the name.
 */
package com.zendeno.filter;

import com.zendeno.core.filter.ProfileType;
import com.zendeno.settings.PathListSupport;

import org.jdom2.Element;

public class FilterConfig extends PathListSupport implements ProfileType.Entry, Comparable {

	public static final String FILTER_TAG = "filter";
	private static final String TYPE_ATTR = "type";
	private static final String NAME_ATTR = "name";

	private FilterType type = FilterType.PROFILED;
	private String name = "";

	public FilterConfig() {
	}

	public FilterConfig(FilterType type, String name) {
		this.type = type;
		this.name = name;
	}

	public FilterType getType() {
		return type;
	}

	public void setType(FilterType type) {
		FilterType oldValue = this.type;
		this.type = type;
		notifyChange(TYPE_ATTR, oldValue, type);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public ProfileType getProfileType() {
		return type.getMode();
	}

	public void setName(String name) {
		notifyStringChange(NAME_ATTR, this.name, name);
		this.name = name;
	}

	/**
	 * The current values are passed as defaults for attributes the element lacks.
	 */
	@Override
	public void readSettings(Element tag) {
		type = (FilterType) readEnum(tag, TYPE_ATTR, type);
		name = readStringAttribute(tag, NAME_ATTR, name);
	}

	@Override
	public void writeSettings(Element tag) {
		writeEnum(tag, TYPE_ATTR, type);
		writeAttribute(tag, NAME_ATTR, name);
	}

	/**
	 * GroupFilterConfig overrides this, so list writers name each child element after its own
	 * kind.
	 */
	public String getTagName() {
		return FILTER_TAG;
	}

	public int compareByName(FilterConfig o) {
		return name.compareTo(o.name);
	}

	/**
	 * Type is ignored: a profiled and an ignored filter with the same name are equal.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof FilterConfig)) {
			return false;
		}
		return name.equals(((FilterConfig) obj).name);
	}

	public int hashCode() {
		return name.hashCode();
	}

	public String toString() {
		return "FilterConfig{" +
				"type=" + type +
				", name='" + name + '\'' +
				'}';
	}

	/**
	 * Casts, so an argument that is not a FilterConfig throws ClassCastException.
	 */
	public int compareTo(Object obj) {
		return compareByName((FilterConfig) obj);
	}
}
