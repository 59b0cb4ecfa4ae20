package com.zendeno.filter;

import com.zendeno.agent.util.AgentFilters;
import com.zendeno.core.calltree.FilterLevel;
import com.zendeno.core.filter.ProfileType;
import com.zendeno.settings.PathListSupport;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

/**
 * Child order in the XML sets list order, which is the order classify sees the filters in.
 */
public abstract class FilterListConfig extends PathListSupport {

	private List<FilterConfig> filters = new ArrayList<FilterConfig>();

	protected FilterListConfig() {
	}

	public List<FilterConfig> getFilters() {
		return filters;
	}

	public void setFilters(List<FilterConfig> filters) {
		this.filters = filters;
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

	@Override
	public void readSettings(Element tag) {
		super.readSettings(tag);
		filters.clear();
		// Unknown child tag names are skipped, so other content may sit next to filters in the
		// same element.
		for (Element childTag : (List<Element>) tag.getChildren()) {
			FilterConfig filter;
			switch (childTag.getName()) {
				case FilterConfig.FILTER_TAG:
					filter = new FilterConfig();
					break;
				case GroupFilterConfig.GROUP_TAG:
					filter = new GroupFilterConfig();
					break;
				default:
					continue;
			}
			filter.readSettings(childTag);

			// Groups without filters are skipped
			if (filter instanceof GroupFilterConfig) {
				if (((GroupFilterConfig) filter).getFilters().size() == 0) {
					continue;
				}
			}

			filters.add(filter);
		}
	}

	/**
	 * Returns <tt>true</tt> if the given class name is not profiled according to the filters.
	 *
	 * @param className name of the class
	 * @param level     filter level
	 * @return <tt>true</tt> if the class is excluded by the filters
	 */
	public boolean isExcluded(String className, FilterLevel level) {
		return getProfilingMode(className, level) != ProfileType.PROFILED;
	}

	/**
	 * Returns the profiling mode for the given class name.
	 *
	 * @param className name of the class
	 * @param level     filter level
	 * @return the profiling mode for the given class
	 */
	public ProfileType getProfilingMode(String className, FilterLevel level) {
		// Filters are checked in list order against AgentFilters.DEFAULT.
		return ProfileType.classify(getFilters(), className, com.zendeno.core.model.FilterLevel.valueOf(level.name()), AgentFilters.DEFAULT, false);
	}

	/**
	 * Names of the profiled filters in list order, with the filters of groups in place of the group.
	 */
	public List<String> getInclusions() {
		return collectNames(getFilters(), true, new ArrayList<String>());
	}

	/**
	 * Names of the compact and ignored filters, the ones isExcluded treats as not profiled.
	 */
	public List<String> getExclusions() {
		return collectNames(getFilters(), false, new ArrayList<String>());
	}

	private static List<String> collectNames(List<FilterConfig> filters, boolean profiled, List<String> names) {
		for (FilterConfig filter : filters) {
			if (filter instanceof GroupFilterConfig) {
				collectNames(((GroupFilterConfig) filter).getFilters(), profiled, names);
			} else if ((filter.getType() == FilterType.PROFILED) == profiled) {
				names.add(filter.getName());
			}
		}
		return names;
	}
}
