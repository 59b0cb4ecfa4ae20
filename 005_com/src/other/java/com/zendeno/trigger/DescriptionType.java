/*
 * Lists the two ways a trigger's description is obtained, computed automatically or typed
 * manually. Each constant pairs display text, looked up once when the enum initializes, with a
 * fixed key exposed through NamedEnum.
 */
package com.zendeno.trigger;

import com.welneria.framework.listener.NamedEnum;
import com.zendeno.settings.Messages2;

public enum DescriptionType implements NamedEnum
{
  AUTOMATIC(Messages2.getString("description.type.automatic"), "automatic"),
  MANUAL(Messages2.getString("description.type.manual"), "manual");

  private final String displayName;
  private final String key;

  DescriptionType(String displayName, String key)
  {
    this.displayName = displayName;
    this.key = key;
  }

  @Override
  public String toString()
  {
    return displayName;
  }

  @Override
  public String getKey()
  {
    return key;
  }

  public DescriptionType[] getValues()
  {
    return values();
  }

  @Override
  public Enum[] getEnumValues()
  {
    return getValues();
  }
}
