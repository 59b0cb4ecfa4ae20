/*
 * A named filter that holds child filters, stored as a group element whose own type and name come
 * from the inherited attributes and whose children are written as nested elements.
 */
package com.zendeno.filter;

import com.zendeno.core.filter.ProfileType;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

public class GroupFilterConfig extends FilterConfig implements ProfileType.Group {

	public static final String GROUP_TAG = "group";

	private List<FilterConfig> filters = new ArrayList<FilterConfig>();

	@Override
	public String getTagName() {
		return GROUP_TAG;
	}

	public List<FilterConfig> getFilters() {
		return filters;
	}

	public void setFilters(List<FilterConfig> filters) {
		this.filters = filters;
	}

	@Override
	public void readSettings(Element tag) {
		super.readSettings(tag);
		filters.clear();
		// Only filter children are read, so nested group elements are dropped on load; clearing
		// first makes a second read replace the earlier contents.
		for (Element childTag : (List<Element>) tag.getChildren(FilterConfig.FILTER_TAG)) {
			FilterConfig filter = new FilterConfig();
			filter.readSettings(childTag);
			filters.add(filter);
		}
	}

	@Override
	public void writeSettings(Element tag) {
		super.writeSettings(tag);
		for (FilterConfig filter : filters) {
			Element childTag = new Element(filter.getTagName());
			filter.writeSettings(childTag);
			tag.addContent(childTag);
		}
	}

	/**
	 * Hands the child filters to ProfileType as the group's entries.
	 */
	@Override
	public Iterable<? extends ProfileType.Entry> getGroupEntries() {
		return filters;
	}
}
