/*
 * Holds a single filter rule: a FilterRuleType plus a name pattern, stored as a "filter" element
 * with type and name attributes. As a FilterRule, it gives FilterAction its pattern and the action
 * mapped from its type. Changes go through notifyChange and notifyStringChange. Equality uses both
 * name and type, but ordering uses the name only, so two configs that differ only in type compare
 * as 0 yet are not equal.
 */
package com.zendeno.filter;

import com.zendeno.core.model.FilterAction;
import com.zendeno.settings.AbstractPathSettings;

import org.jdom2.Element;

public class FilterConfig extends AbstractPathSettings implements FilterAction.FilterRule, Comparable {
  public static final String ELEMENT_NAME = "filter";

  private static final String TYPE_ATTR = "type";
  private static final String NAME_ATTR = "name";

  /**
   * These defaults apply to the no-argument constructor used when reading XML and when FilterGroup
   * expands a template.
   */
  private FilterRuleType type = FilterRuleType.PROFILED;
  private String name = "";

  public FilterConfig() {
  }

  public FilterConfig(FilterRuleType type, String name) {
    this.type = type;
    this.name = name;
  }

  public FilterRuleType getType() {
    return type;
  }

  public void setType(FilterRuleType type) {
    FilterRuleType oldType = this.type;
    this.type = type;
    // Notifies after the field changes, passing the old and new types.
    notifyChange(TYPE_ATTR, oldType, type);
  }

  @Override
  public String getPattern() {
    return name;
  }

  @Override
  public FilterAction getAction() {
    return type.getRule();
  }

  public void normalizePath(String newName) {
    // Unlike setType, this notifies before assigning, so listeners run while name still holds the
    // old value.
    notifyStringChange(NAME_ATTR, name, newName);
    name = newName;
  }

  @Override
  public void readSettings(Element e) {
    // The current values act as defaults, so a missing attribute leaves the field unchanged.
    type = (FilterRuleType) readEnum(e, TYPE_ATTR, type);
    name = readString(e, NAME_ATTR, name);
  }

  @Override
  public void writeSettings(Element e) {
    writeEnum(e, TYPE_ATTR, type);
    writeAttribute(e, NAME_ATTR, name);
  }

  public String getTagName() {
    return ELEMENT_NAME;
  }

  public int compareByName(FilterConfig o) {
    return name.compareTo(o.name);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof FilterConfig)) return false;
    FilterConfig config = (FilterConfig) o;
    return name.equals(config.name) && type == config.type;
  }

  @Override
  public int hashCode() {
    // Uses the same two fields as equals, which keeps equal configs on equal hash codes.
    return name.hashCode() + 31 * type.hashCode();
  }

  @Override
  public String toString() {
    return "FilterConfig{" +
      "type=" + type +
      ", name='" + name + '\'' +
      '}';
  }

  @Override
  public int compareTo(Object o) {
    // Throws ClassCastException for anything that is not a FilterConfig.
    return compareByName((FilterConfig) o);
  }
}
