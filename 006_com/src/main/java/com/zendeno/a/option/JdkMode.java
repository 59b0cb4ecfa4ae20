/*
 * Choice between detecting the JDK version automatically and using a target version. Each constant
 * pairs a descriptive text, returned by toString, with the value returned by getValue, and
 * getConstants exposes all constants for the Labeled interface.
 */
package com.zendeno.a.option;

import com.welneria.framework.platform.Labeled;

public enum JdkMode implements Labeled {
  AUTO("Automatic detection or fallback to default JDK version", "auto"),
  MANUAL("Use target version", "manual");

  private String description;

  private String value;

  JdkMode(String description, String value) {
    this.description = description;
    this.value = value;
  }

  @Override
  public String getValue() {
    return this.value;
  }

  public JdkMode[] getAll() {
    return values();
  }

  @Override
  public String toString() {
    return this.description;
  }

  @Override
  public Enum[] getConstants() {
    return getAll();
  }
}
