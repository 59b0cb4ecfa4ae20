/*
 * Holds the two places kubectl can run, local and remote. Each pairs a localized label, which
 * toString returns, with the key "local" or "remote", which getKey returns.
 */
package com.zendeno.settings2;

import com.welneria.framework.listener.NamedEnum;
import com.zendeno.backend.MessageBundle;

public enum KubectlMode implements NamedEnum {
  KUBECTL_LOCAL(MessageBundle.getMessage("kubectl.local"), "local"),
  KUBECTL_REMOTE(MessageBundle.getMessage("kubectl.remote"), "remote");

  private final String str;
  private final String key;

  KubectlMode(String str, String key) {
    this.str = str;
    this.key = key;
  }

  @Override
  public String getKey() {
    return key;
  }

  public KubectlMode[] getAll() {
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
