/*
 * Labeled enum of timer modes; toString gives the display label and getKey gives the persisted
 * key. getEnumValues returns values(), a new array holding both constants on each call.
 */
package com.zendeno.trigger2;

import com.welneria.framework.platform.Labeled;

public enum TimerType implements Labeled {
  UNLIMITED ("Unlimited",                "unlimited"),
  LIMITED   ("Limited number of times",  "limited");

  private String label;
  private String key;

  TimerType(String label, String key) {
    this.label = label;
    this.key = key;
  }

  @Override
  public String toString() {
    return label;
  }

  @Override
  public String getKey() {
    return key;
  }

  @Override
  public Enum[] getEnumValues() {
    return getValues();
  }

  public TimerType[] getValues() {
    return values();
  }
}
