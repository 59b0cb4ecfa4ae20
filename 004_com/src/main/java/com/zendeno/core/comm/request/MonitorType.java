/*
 * Three monitor usage categories, each with a numeric code and a localized display name fetched
 * from CoreMessages when the enum is initialized; toString returns the localized text rather than
 * the constant name.
 */
package com.zendeno.core.comm.request;

import com.zendeno.core.CoreMessages;

public enum MonitorType
{
  MONITORS(1, CoreMessages.getString("monitor.usage.stats.type.monitors")),
  THREADS(2, CoreMessages.getString("monitor.usage.stats.type.threads")),
  MONITOR_CLASSES(3, CoreMessages.getString("monitor.usage.stats.type.monitors.classes"));

  private int code;
  private String displayName;

  private MonitorType(int code, String displayName)
  {
    this.code = code;
    this.displayName = displayName;
  }

  public String getDisplayName()
  {
    return displayName;
  }

  public int getCode()
  {
    return code;
  }

  @Override
  public String toString()
  {
    return displayName;
  }
}
