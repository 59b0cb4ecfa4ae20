/*
 * Ways to compute call time differences; each has a display description returned by toString and a
 * key used in export options.
 */
package com.zendeno.frontend.comparison.threads;

import com.zendeno.core.comm.command.Labeled;

public enum CallTimeDifference implements Labeled {
  TOTAL_TIMES("Total call times", "total"),
  AVERAGE_TIMES("Average call times", "average");

  private String description;
  private String key;

  public static CallTimeDifference fromKey(String key) {
    // Null means the option was absent and defaults to TOTAL_TIMES; an unknown key returns null
    // and keys match case-sensitively.
    if (key == null) return TOTAL_TIMES;

    for (int i = 0; i < values().length; i++) {
      CallTimeDifference difference = values()[i];
      if (difference.getKey().equals(key)) return difference;
    }
    return null;
  }

  CallTimeDifference(String description, String key) {
    this.description = description;
    this.key = key;
  }

  @Override
  public String toString() {
    return description;
  }

  @Override
  public String getKey() {
    return key;
  }
}
