/*
 * An ordered list of filters and groups that decides whether a class name is excluded. readFrom
 * rebuilds the list from child elements, and writeTo emits one child per entry under that entry's
 * own tag. isExcluded walks the entries, and the filters inside groups, through applyFilter,
 * carrying a three-state result (null while undecided) from one filter to the next.
 */
package com.zendeno.a.filter;

import com.zendeno.session.SessionConfigBase;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

public abstract class FilterList extends SessionConfigBase {
  private List entries = new ArrayList<FilterConfig>();
  
  protected FilterList() {
  }
  
  public List getEntries() {
    return this.entries;
  }
  
  public void setEntries(List list) {
    this.entries = list;
  }
  
  @Override
  public void writeTo(Element element) {
    super.writeTo(element);
    for (FilterConfig filterConfig : (List<FilterConfig>) this.entries) {
      Element child = new Element(filterConfig.getElementName());
      filterConfig.writeTo(child);
      element.addContent(child);
    } 
  }
  
  @Override
  public void readFrom(Element element) {
    super.readFrom(element);
    // The list is emptied before reading, so a read replaces the current entries.
    this.entries.clear();
    // Child tags other than "filter" and "group" are skipped, so other content in the same element
    // does not become an entry.
    for (Element child : element.getChildren()) {
      String elementName = child.getName();
      FilterConfig filterConfig;
      if (elementName.equals("filter")) {
        filterConfig = new FilterConfig();
      } else if (elementName.equals("group")) {
        filterConfig = new FilterGroup();
      } else {
        continue;
      } 
      filterConfig.readFrom(child);
      // empty groups are dropped
      if (filterConfig instanceof FilterGroup && 
        ((FilterGroup)filterConfig).getFilters().size() == 0)
        continue; 
      this.entries.add(filterConfig);
    } 
  }
  
  public boolean isIncluded(String className) {
    return !isExcluded(className);
  }
  
  /**
   * Applies all filters in order, groups flattened; a later matching filter overrides an earlier one.
   * Without any match, the type of the first filter decides.
   */
  public boolean isExcluded(String className) {
    // Example: the entries are INCLUSIVE "com.a." then EXCLUSIVE "com.a.b.". For "com.a.b.C" the
    // first filter gives FALSE and the second overrides it with TRUE, so the class is excluded.
    // For "org.X" the first filter does not match while the result is null, so it sets TRUE, and
    // the second leaves TRUE.
    Boolean result = null;
    for (FilterConfig filterConfig : (List<FilterConfig>) this.entries) {
      if (filterConfig instanceof FilterGroup) {
        FilterGroup filterGroup = (FilterGroup)filterConfig;
        for (FilterConfig groupFilter : (List<FilterConfig>) filterGroup.getFilters())
          result = applyFilter(groupFilter, result, className); 
        continue;
      } 
      result = applyFilter(filterConfig, result, className);
    } 
    // With no entries, the result is still null here, so nothing is excluded.
    if (result == null)
      result = Boolean.FALSE; 
    return result.booleanValue();
  }
  
  private Boolean applyFilter(FilterConfig filterConfig, Boolean result, String className) {
    FilterType filterType = filterConfig.getType();
    // Matching is a plain startsWith test, so a name without a trailing dot such as "com.a" also
    // matches "com.ab.C".
    if (className.startsWith(filterConfig.getName())) {
      if (filterType == FilterType.INCLUSIVE)
        return Boolean.FALSE; 
      return Boolean.TRUE;
    } 
    // A non-matching filter only counts while nothing is decided: a first inclusive filter
    // excludes by default, and a first exclusive filter includes by default.
    if (result == null) {
      if (filterType == FilterType.INCLUSIVE) {
        result = Boolean.TRUE;
      } else {
        result = Boolean.FALSE;
      } 
      return result;
    } 
    return result;
  }
}
