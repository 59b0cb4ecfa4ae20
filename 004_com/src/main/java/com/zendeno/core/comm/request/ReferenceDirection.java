/*
 * Three reference directions, each carrying a numeric code, a localized display name and a fixed
 * xml value. toString and fromXmlValue both use the xml value, so a constant round-trips through
 * its string form.
 */
package com.zendeno.core.comm.request;

import com.zendeno.core.CoreMessages;

public enum ReferenceDirection
{
  INCOMING(1, CoreMessages.getString("reference.direction.incoming.reference"), "incoming"),
  OUTGOING(2, CoreMessages.getString("reference.direction.outgoing.reference"), "outgoing"), 
  MIXED(3, CoreMessages.getString("reference.direction.mixed"), "mixed");

  private int code;
  private String displayName;
  private String xmlValue;
  
  private ReferenceDirection(int code, String displayName, String xmlValue)
  {
    this.code = code;
    this.displayName = displayName;
    this.xmlValue = xmlValue;
  }
  
  public String getXmlValue()
  {
    return xmlValue;
  }
  
  public String getDisplayName(boolean plural)
  {
    // The plural form only appends "s" to the localized text, whatever the language of that text.
    return plural ? displayName + "s" : displayName;
  }
  
  public int getCode()
  {
    return code;
  }
  
  @Override
  public String toString()
  {
    return xmlValue;
  }
  
  public static ReferenceDirection fromXmlValue(String xmlValue)
  {
    for (ReferenceDirection candidate : values())
    {
      if (candidate.getXmlValue().equals(xmlValue)) {
        return candidate;
      }
    }
    // An unknown or null value throws, unlike AggregationLevel.fromXmlValue, which returns METHOD
    // or null.
    throw new IllegalArgumentException("unknown xmlValue " + xmlValue);
  }
}
