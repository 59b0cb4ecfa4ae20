/*
 * Lists where trigger output goes: standard output, standard error or a file. toString gives the
 * display text resolved once at enum initialization, while getKey gives the fixed lowercase key;
 * getEnumValues hands NamedEnum the same constants as values().
 */
package com.zendeno.trigger;

import com.welneria.framework.listener.NamedEnum;
import com.zendeno.settings.Messages2;

public enum LogTarget implements NamedEnum
{
  STDOUT(Messages2.getString("log.target.stdout"), "stdout"),
  STDERR(Messages2.getString("log.target.stderr"), "stderr"),
  FILE(Messages2.getString("log.target.file"), "file");

  private final String displayName;
  private final String key;

  LogTarget(String displayName, String key)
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

  public LogTarget[] getValues()
  {
    return values();
  }

  @Override
  public Enum[] getEnumValues()
  {
    return getValues();
  }
}
