/*
 * Exposes a FilterSettings object through its single getter, getSettings2.
 */
package com.zendeno.model;

public interface SettingsHolder {
  public FilterSettings getSettings2();

}
