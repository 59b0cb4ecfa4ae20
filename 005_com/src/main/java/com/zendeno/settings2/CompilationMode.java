/*
 * Holds the two compilation modes. Each pairs a localized label, which toString returns for
 * display, with a fixed key ("auto" or "manual") that getKey returns. getValues lists both modes
 * in declaration order.
 */
package com.zendeno.settings2;

import com.welneria.framework.listener.NamedEnum;
import com.zendeno.backend.MessageBundle;

public enum CompilationMode implements NamedEnum {
  AUTO(MessageBundle.getMessage("compilation.mode.auto"), "auto"),
  MANUAL(MessageBundle.getMessage("compilation.mode.manual"), "manual");

  private final String str;
  private final String key;

  CompilationMode(String str, String key) {
    this.str = str;
    this.key = key;
  }

  @Override
  public String getKey() {
    return key;
  }

  public CompilationMode[] getAll() {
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
