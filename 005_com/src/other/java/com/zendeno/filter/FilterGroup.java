/*
 * Holds a filter group: a FilterConfig whose rules are a list of child FilterConfigs. The children
 * either come from child elements in the XML or are expanded lazily from a DefaultExcludesMode
 * template. getFilters builds the list on first demand, and setTemplate discards it so the next
 * call rebuilds it. writeSettings keeps only the template reference while the children still equal
 * the template's expansion, and otherwise writes the children with template NONE. getRules exposes
 * the children so FilterAction can evaluate the group.
 */
package com.zendeno.filter;

import com.welneria.framework.listener.XmlOutputMode;
import com.welneria.framework.listener.XmlSettings;
import com.zendeno.core.model.FilterAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.jdom2.Element;

public class FilterGroup extends FilterConfig implements FilterAction.FilterRuleGroup {
  public static final String GROUP_ELEMENT_NAME = "group";
  private static final String TEMPLATE_ATTR = "template";

  /**
   * Null means not yet expanded; setTemplate and readSettings, when the element has no children,
   * reset it to null so the template is expanded again.
   */
  private List<FilterConfig> filters;
  private DefaultExcludesMode template = DefaultExcludesMode.NONE;

  @Override
  public String getTagName() {
    return GROUP_ELEMENT_NAME;
  }

  public List<FilterConfig> getFilters() {
    if (filters == null) {
      // expand the template; entries starting with the ignored symbol become ignored filters
      filters = new ArrayList<>();
      // The template's trimmed entries become COMPACT filters unless they start with the ignored
      // symbol, in which case that single leading character is cut off and the filter becomes
      // IGNORED.
      for (String excludeString : template.getExcludes()) {
        FilterConfig filter = new FilterConfig();
        excludeString = excludeString.trim();
        FilterRuleType type = FilterRuleType.COMPACT;
        if (FilterAction.IGNORED.startsWithSymbol(excludeString)) {
          excludeString = excludeString.substring(1);
          type = FilterRuleType.IGNORED;
        }
        filter.normalizePath(excludeString);
        // The name is set before the type, and each step fires its own change notification on the
        // new filter.
        filter.setType(type);
        filters.add(filter);
      }
    }
    return filters;
  }

  public void setFilters(List<FilterConfig> filters) {
    this.filters = filters;
  }

  public void setTemplate(DefaultExcludesMode template) {
    this.template = template;
    filters = null;
  }

  @Override
  public void readSettings(Element e) {
    super.readSettings(e);
    // The template is read after the base type and name, so a group element carries all three
    // attributes.
    template = (DefaultExcludesMode) readEnum(e, TEMPLATE_ATTR, template);
    List<Element> filterElements = e.getChildren(ELEMENT_NAME);
    // An element without child filters leaves the list null, so getFilters expands the template on
    // its next call.
    if (!filterElements.isEmpty()) {
      filters = new ArrayList<>();
      for (Element filterElement : filterElements) {
        FilterConfig filter = new FilterConfig();
        filter.readSettings(filterElement);
        filters.add(filter);
      }
    } else {
      filters = null;
    }
  }

  @Override
  public void writeSettings(Element e) {
    super.writeSettings(e);
    // the template is only kept while the filters still match it
    boolean writeFilters = filters != null && !template.getExcludes().equals(getPatternStrings());
    writeEnum(e, TEMPLATE_ATTR, writeFilters ? DefaultExcludesMode.NONE : template);
    // Expanded output mode writes the children even when the template is kept, expanding them
    // first if needed.
    if (writeFilters || XmlSettings.currentOutputMode() == XmlOutputMode.EXPANDED) {
      for (FilterConfig filter : getFilters()) {
        Element child = new Element(filter.getTagName());
        filter.writeSettings(child);
        e.addContent(child);
      }
    }
  }

  private List<String> getPatternStrings() {
    if (filters == null) return Collections.emptyList();
    // Restores the template's text form by leaving compact patterns bare and prefixing every other
    // action's symbol, so the result can be compared directly with template.getExcludes().
    return filters.stream().map(filter -> filter.getAction() == FilterAction.COMPACT ? filter.getPattern() : filter.getAction().getSymbol() + filter.getPattern()).collect(Collectors.toList());
  }

  @Override
  public Iterable<? extends FilterAction.FilterRule> getRules() {
    return getFilters();
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof FilterGroup)) return false;

    FilterGroup other = (FilterGroup) o;
    // Compares only the child lists, ignoring name, type and template, and expands both sides'
    // templates if needed.
    return getFilters().equals(other.getFilters());
  }
}
