/*
 * A single class-name filter: a name used as a prefix plus an inclusive or exclusive type, read
 * from and written to the type and name attributes of an XML element through the base class's
 * helpers. Equality, hashing and ordering all use only the name, so two filters with the same name
 * but different types are equal and sort together. getElementName supplies the tag that containers
 * use when they write each entry as a child element.
 */
package com.zendeno.a.filter;

import com.zendeno.session.SessionConfigBase;

import org.jdom2.Element;

public class FilterConfig extends SessionConfigBase implements Comparable {
  public static final String TAG = "filter";

  private static final String TYPE_ATTR = "type";

  private static final String NAME_ATTR = "name";

  private FilterType type = FilterType.INCLUSIVE;

  private String name = "";

  public FilterConfig() {
  }

  public FilterConfig(FilterType type, String name) {
    this.type = type;
    this.name = name;
  }

  public FilterType getType() {
    return this.type;
  }

  public void setType(FilterType type) {
    fireValueChange("type", this.type, type);
    this.type = type;
  }

  public String getName() {
    return this.name;
  }

  public void setName(String name) {
    firePropertyChange("name", this.name, name);
    this.name = name;
  }

  @Override
  public void readFrom(Element element) {
    // The current type is passed to readEnum as the fallback, and its Object result is cast back
    // to FilterType.
    this.type = (FilterType) readEnum(element, "type", this.type);
    this.name = readString(element, "name", this.name);
  }

  @Override
  public void writeTo(Element element) {
    writeEnum(element, "type", this.type);
    writeString(element, "name", this.name);
  }

  public String getElementName() {
    return "filter";
  }

  /**
   * Uses plain String order, so "com.a" sorts before "com.a.b" and upper-case letters sort before
   * lower-case ones.
   */
  public int compareName(FilterConfig filterConfig) {
    return this.name.compareTo(filterConfig.name);
  }

  @Override
  public boolean equals(Object object) {
    if (!(object instanceof FilterConfig))
      return false;
    FilterConfig config = (FilterConfig)object;
    return this.name.equals(config.name);
  }

  @Override
  public int hashCode() {
    return this.name.hashCode();
  }

  @Override
  public String toString() {
    return
      "FilterConfig{type=" + this.type + ", name='" + this.name + '\'' + '}';
  }

  @Override
  public int compareTo(Object object) {
    return compareName((FilterConfig)object);
  }
}
