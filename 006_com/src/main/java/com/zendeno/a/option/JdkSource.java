/*
 * Choice between the default JDK and an overriding one. Each constant pairs a descriptive text,
 * shown by toString, with the value returned by getValue; DEFAULT's value is "auto", the same text
 * as JdkMode.AUTO.
 */
package com.zendeno.a.option;

import com.welneria.framework.platform.Labeled;

public enum JdkSource implements Labeled {
  DEFAULT("Default JDK", "auto"),
  JDK("Override default JDK with", "override");

  private String description;

  private String value;

  JdkSource(String description, String value) {
    this.description = description;
    this.value = value;
  }

  @Override
  public String getValue() {
    return this.value;
  }

  public JdkSource[] getAll() {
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
