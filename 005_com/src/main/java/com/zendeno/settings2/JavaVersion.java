/*
 * Maps each selectable Java version to a display name, a key string and the matching constant of a
 * second JavaVersion type. The constants run from newest to oldest, so ALL and values() list 11
 * first and 1.5 last. fromJdkVersion performs the reverse lookup from the other type.
 */
package com.zendeno.settings2;

import com.welneria.framework.listener.NamedEnum;

public enum JavaVersion implements NamedEnum {
  VERSION_11("11", "11", com.welneria.b.b.settings.JavaVersion.JAVA_11),
  VERSION_9("9", "9", com.welneria.b.b.settings.JavaVersion.JAVA_9),
  VERSION_1_8("1.8", "1.8", com.welneria.b.b.settings.JavaVersion.JAVA_1_8),
  VERSION_1_7("1.7", "1.7", com.welneria.b.b.settings.JavaVersion.JAVA_1_7),
  VERSION_1_6("1.6", "1.6", com.welneria.b.b.settings.JavaVersion.JAVA_1_6),
  VERSION_1_5("1.5", "1.5", com.welneria.b.b.settings.JavaVersion.JAVA_1_5);

  /**
   * Filled once, at class initialization, in declaration order.
   */
  public static final JavaVersion[] ALL = values();

  private final String displayName;
  private final String str;
  private final com.welneria.b.b.settings.JavaVersion jdkVersion;

  /**
   * Scans the constants in order and compares by identity; when no constant maps to the given
   * value, it returns null, so callers must handle a missing match.
   */
  public static JavaVersion fromJdkVersion(com.welneria.b.b.settings.JavaVersion jdkVersion) {
    for(JavaVersion javaVersion : values()) {
      if (javaVersion.getJdkVersion() == jdkVersion) {
        return javaVersion;
      }
    }
    return null;
  }

  JavaVersion(String displayName, String str, com.welneria.b.b.settings.JavaVersion jdkVersion) {
    this.displayName = displayName;
    this.str = str;
    this.jdkVersion = jdkVersion;
  }

  public com.welneria.b.b.settings.JavaVersion getJdkVersion() {
    return jdkVersion;
  }

  @Override
  public String getKey() {
    // Currently the same text as the display name, but getKey and toString read separate fields.
    return str;
  }

  public JavaVersion[] getAll() {
    return values();
  }

  public String getDisplayName() {
    return displayName;
  }

  @Override
  public String toString() {
    return displayName;
  }

  @Override
  public Enum[] getValues() {
    return getAll();
  }
}
