package com.zendeno.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jdom2.Element;

public class ViewFiltersSettings extends PathListSettings
{
	private static final String VIEW_FILTERS_TAG = "viewFilters";
	private static final String ENTRY_TAG2 = "entry";
	private static final String NAME_ATTR = "name";
	private static final String TYPE_ATTR = "type";

	/**
	 * TreeMap keeps types sorted, so writeTo emits entries in ascending type order.
	 */
	private Map<Integer, List<String>> filters = new TreeMap<>();

	/**
	 * Updates the filters with the given list for the given type.
	 * 
	 * @param type
	 *            the filter type
	 * @param list
	 *            the list of filters
	 * @return <code>true</code> if the filters were updated, i.e. did not match the already existing filter
	 *         values.
	 */
	public boolean updateFilters(Integer type, List<String> list)
	{
		// A null type is ignored and reported as "not updated".
		if (type == null)
		{
			return false;
		}
		// The list stays in the map even if it remains empty. Updating in place keeps existing
		// references to the list current.
		List<String> storedFilter = filters.computeIfAbsent(type, k -> new ArrayList<>());
		if (storedFilter.equals(list))
		{
			return false;
		}
		storedFilter.clear();
		storedFilter.addAll(list);
		return true;
	}

	public Map<Integer, List<String>> getFilters()
	{
		return filters;
	}

	@Override
	public void writeXml(Element parentElement)
	{
		Element viewFiltersElement = new Element(VIEW_FILTERS_TAG);
		for (Map.Entry<Integer, List<String>> entry : filters.entrySet())
		{
			int type = entry.getKey();
			List<String> classNames = entry.getValue();
			for (String className : classNames)
			{
				Element filter = new Element(ENTRY_TAG2);
				writeAttribute(filter, TYPE_ATTR, type);
				writeAttribute(filter, NAME_ATTR, className);
				viewFiltersElement.addContent(filter);
			}
		}
		// An empty map writes no element unless defaults are requested.
		if (viewFiltersElement.getChildren().size() > 0 || isWritingDefaults())
		{
			parentElement.addContent(viewFiltersElement);
		}
	}

	@Override
	public void readXml(Element parentElement)
	{
		// Cleared first so that a missing element leaves no filters, rather than stale ones.
		filters.clear();
		Element viewFiltersElement = parentElement.getChild(VIEW_FILTERS_TAG);
		if (viewFiltersElement == null)
		{
			return;
		}
		for (Object entryXML : viewFiltersElement.getChildren(ENTRY_TAG2))
		{
			Element entry = (Element) entryXML;
			// A missing or unreadable type falls back to 0. Entries without a name are dropped.
			Integer type = readIntAttribute(entry, TYPE_ATTR, 0);
			String className = entry.getAttributeValue(NAME_ATTR);
			if (className != null)
			{
				// create entry if necessary, then add element to list of entries
				filters.computeIfAbsent(type, k -> new ArrayList<>())
						.add(className);
			}
		}
	}

	/**
	 * Replaces the target's content with copies of each list, so later updates to one object do
	 * not show in the other.
	 */
	public void copyTo(ViewFiltersSettings to)
	{
		// copy the filter map, but not the arraylist values by reference
		to.filters.clear();
		for (Map.Entry<Integer, List<String>> item : filters.entrySet())
		{
			List<String> value = item.getValue();
			List<String> newList = new ArrayList<>(value);
			to.filters.put(item.getKey(), newList);
		}
	}
}
