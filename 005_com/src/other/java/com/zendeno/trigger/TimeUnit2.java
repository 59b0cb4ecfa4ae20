/*
 * Names the time units a trigger setting can use, each with localized display text and a
 * one-letter key.
 */
package com.zendeno.trigger;

import com.welneria.framework.listener.NamedEnum;
import com.zendeno.settings.Messages2;

public enum TimeUnit2 implements NamedEnum
{
  SECONDS(Messages2.getString("trigger.time.unit.seconds"), "s"),
  MINUTES(Messages2.getString("trigger.time.unit.minutes"), "m"),
  HOURS(Messages2.getString("trigger.time.unit.hours"), "h");

  private final String displayName;
  private final String key;

  /**
   * Linear scan in declaration order comparing keys case-sensitively; "m" returns MINUTES, while
   * "M", an unknown key or null (equals(null) is false) returns defaultValue, so the result is
   * null only if the caller passes null.
   */
  public static TimeUnit2 findByKey(String key, TimeUnit2 defaultValue)
  {
    for (TimeUnit2 value : TimeUnit2.values())
    {
      if (value.getKey().equals(key))
        return value;
    }
    return defaultValue;
  }

  private TimeUnit2(String displayName, String key)
  {
    this.displayName = displayName;
    this.key = key;
  }

  @Override
  public String getKey()
  {
    return key;
  }

  public TimeUnit2[] getValues()
  {
    return values();
  }

  @Override
  public String toString()
  {
    return displayName;
  }

  @Override
  public Enum[] getEnumValues()
  {
    return getValues();
  }
}
