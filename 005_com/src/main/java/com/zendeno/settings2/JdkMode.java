/*
 * Holds the two JDK choices for a session. Each has a localized label for display and a key:
 * DEFAULT is keyed "auto" and JDK is keyed "override".
 */
package com.zendeno.settings2;

import com.welneria.framework.listener.NamedEnum;
import com.zendeno.backend.MessageBundle;

public enum JdkMode implements NamedEnum {
  DEFAULT(MessageBundle.getMessage("session.jdk.mode.default"), "auto"),
  JDK(MessageBundle.getMessage("session.jdk.mode.jdk"), "override");

  private final String str;
  private final String key;

  JdkMode(String str, String key) {
    this.str = str;
    this.key = key;
  }

  @Override
  public String getKey() {
    return key;
  }

  public JdkMode[] getAll() {
    return values();
  }

  @Override
  public String toString() {
    return str;
  }

  @Override
  public Enum[] getValues() {
    return getAll();
  }
}
