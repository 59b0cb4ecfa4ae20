/*
 * Ways of synchronizing configuration: manual, copying a config file to a directory, or running a
 * command. Each constant pairs the numeric code returned by getValue with a description shown by
 * toString.
 */
package com.zendeno.a.option;

import com.welneria.framework.platform.Labeled;

public enum SyncMode implements Labeled {
  MANUAL("1", "Manual synchronization"),
  COPY("2", "Copy config file to directory"),
  COMMAND("3", "Execute command");

  private String value;

  private String description;

  SyncMode(String value, String description) {
    this.value = value;
    this.description = description;
  }

  @Override
  public String getValue() {
    return this.value;
  }

  public SyncMode[] getAll() {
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
