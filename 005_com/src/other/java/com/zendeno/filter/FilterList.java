/*
 * Holds an ordered list of filter rules and groups inside conditional settings. It writes each
 * entry as a child element and rebuilds the list from the recognized child elements. It answers
 * whether a class is filtered by passing the whole list to FilterAction.evaluate with default
 * match options.
 */
package com.zendeno.filter;

import com.zendeno.agent.util.MatchOptions;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.FilterAction;
import com.zendeno.core.model.FilterLevel;
import com.zendeno.settings.ConditionalSettings;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

public class FilterList extends ConditionalSettings {
  private List<FilterConfig> filters = new ArrayList<>();

  public List<FilterConfig> getFilters() {
    return filters;
  }

  public void setFilters(List<FilterConfig> filters) {
    this.filters = filters;
  }

  @Override
  public void writeSettings(Element e) {
    super.writeSettings(e);

    for (FilterConfig filter : filters) {
      Element filterElement = new Element(filter.getTagName());
      filter.writeSettings(filterElement);
      e.addContent(filterElement);
    }
  }

  @Override
  public void readSettings(Element e) {
    super.readSettings(e);

    // Clears the current list in place, so a list handed in through setFilters is emptied and
    // refilled by this call.
    filters.clear();
    // Children whose element name is neither "filter" nor "group" are skipped.
    for (Element filterElement : e.getChildren()) {
      FilterConfig filter;
      switch (filterElement.getName()) {
        case FilterConfig.ELEMENT_NAME:
          filter = new FilterConfig();
          break;
        case FilterGroup.GROUP_ELEMENT_NAME:
          filter = new FilterGroup();
          break;
        default:
          continue;
      }
      filter.readSettings(filterElement);
      // Calling getFilters expands any template here, so the only groups dropped are those with no
      // child elements and an empty template expansion.
      if (filter instanceof FilterGroup && ((FilterGroup) filter).getFilters().size() == 0) {
        continue;
      }
      filters.add(filter);
    }
  }

  public boolean isExcluded(ClassInfo classInfo, FilterLevel level) {
    // Matches on the outer class name, so nested classes follow the same rules as their enclosing
    // class.
    return getRuleType(classInfo.getOuterClass().getClassName(), level) != FilterAction.PROFILED;
  }

  public boolean isExcluded(String className, FilterLevel level) {
    // Any result other than PROFILED, such as COMPACT or IGNORED, counts as excluded.
    return getRuleType(className, level) != FilterAction.PROFILED;
  }

  public FilterAction getRuleType(String className, FilterLevel level) {
    return FilterAction.evaluate(getFilters(), className, level, MatchOptions.DEFAULT, false);
  }

  @Override
  protected boolean isEnabled() {
    return filters.isEmpty();
  }
}
