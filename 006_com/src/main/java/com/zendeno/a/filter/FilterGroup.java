/*
 * A filter that holds further filters: it keeps its own type and name like a plain filter, writes
 * under the tag "group", and stores one child element per contained filter.
 */
package com.zendeno.a.filter;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

public class FilterGroup extends FilterConfig {
  public static final String TAG2 = "group";

  private List filters = new ArrayList<FilterConfig>();

  @Override
  public String getElementName() {
    return "group";
  }

  public List getFilters() {
    return this.filters;
  }

  public void setFilters(List list) {
    this.filters = list;
  }

  @Override
  public void readFrom(Element element) {
    super.readFrom(element);
    // Clearing first makes a repeated read replace the contents rather than append to them.
    this.filters.clear();
    // Only children tagged "filter" are read, each as a plain FilterConfig, so a nested group
    // element is not restored here.
    for (Element child : element.getChildren("filter")) {
      FilterConfig filterConfig = new FilterConfig();
      filterConfig.readFrom(child);
      this.filters.add(filterConfig);
    }
  }

  @Override
  public void writeTo(Element element) {
    super.writeTo(element);
    for (FilterConfig filterConfig : (List<FilterConfig>) this.filters) {
      Element child = new Element(filterConfig.getElementName());
      filterConfig.writeTo(child);
      element.addContent(child);
    }
  }
}
