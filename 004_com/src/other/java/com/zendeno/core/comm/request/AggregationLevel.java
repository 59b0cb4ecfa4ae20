/*
 * Four aggregation levels, each with a numeric code, a localized display name and an xml value,
 * with lookups by xml value or by display name. getDefaultLevels returns a fixed array of the
 * three coarser levels in code order, leaving METHOD out.
 */
package com.zendeno.core.comm.request;

import com.welneria.framework.util.XmlValueProvider;
import com.zendeno.core.CoreMessages;

public enum AggregationLevel implements XmlValueProvider
{
  METHOD(0, CoreMessages.getString("aggregation.level.methods"), "method"),
  CLASS(1, CoreMessages.getString("aggregation.level.classes"), "class"),
  PACKAGE(2, CoreMessages.getString("aggregation.level.packages"), "package"),
  J2EE_COMPONENTS(3, CoreMessages.getString("aggregation.level.jee.components"), "component");

  private static final AggregationLevel[] DEFAULT_LEVELS = new AggregationLevel[] { CLASS, PACKAGE, J2EE_COMPONENTS };

  private int code;
  private String displayName;
  private String xmlValue;

  /**
   * Returns the AggregationLevel objects in a canonical order (but with Methods omitted).
   *
   * @return the AggregationLevel objects in the canonical order
   */
  public static AggregationLevel[] getDefaultLevels()
  {
    // Returns the shared static array itself, so callers must not write into it; a change would
    // affect every later caller.
    return DEFAULT_LEVELS;
  }

  public static AggregationLevel fromXmlValue(String xmlValue) {
    // A null value maps to METHOD, while a non-null value that matches no constant returns null,
    // so callers must handle both outcomes.
    if (xmlValue == null) {
      return METHOD;
    }

    for (AggregationLevel candidate : values())
    {
      if (candidate.getXmlValue().equals(xmlValue)) {
        return candidate;
      }
    }
    return null;
  }

  public static AggregationLevel fromDisplayName(String displayName)
  {
    if (displayName == null) {
      return METHOD;
    }

    for (AggregationLevel candidate : values())
    {
      // Only the candidate's display name is trimmed, not the argument, so input with surrounding
      // spaces matches nothing and yields null.
      if (candidate.getDisplayName().trim().equals(displayName)) {
        return candidate;
      }
    }
    return null;
  }

  private AggregationLevel(int code, String displayName, String xmlValue) {
    this.code = code;
    this.displayName = displayName;
    this.xmlValue = xmlValue;
  }

  public int getCode()
  {
    return code;
  }

  public String getDisplayName()
  {
    return displayName;
  }

  @Override
  public String getXmlValue()
  {
    return xmlValue;
  }

  public int getOrdinal()
  {
    return ordinal();
  }

  @Override
  public String toString()
  {
    return displayName;
  }
}
