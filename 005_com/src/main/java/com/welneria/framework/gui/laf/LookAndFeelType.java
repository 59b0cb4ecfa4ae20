/*
 * Enumerates the theme choices. AUTO carries only a description and no look-and-feel classes;
 * LIGHT and DARK each name a default FlatLaf class and a macOS theme class. resolveClassName picks
 * between them by platform and settings, getKey gives the persisted id, and toString gives the
 * localized label.
 */
package com.welneria.framework.gui.laf;

import com.welneria.framework.gui.Messages2;
import com.welneria.framework.listener.Describable;
import com.welneria.framework.listener.NamedEnum;
import com.install4j.api.Util;

import java.util.EnumSet;

public enum LookAndFeelType implements Describable, NamedEnum {

  /**
   * AUTO's null class names mean it has to be resolved to LIGHT or DARK before installing.
   */
  AUTO(Messages2.getString("look.and.feel.type.auto"), "auto", null, null, Messages2.getHtml("look.and.feel.type.auto", "Depending on the system look and feel, either the light or the dark theme is selected automatically.")),
  LIGHT(Messages2.getString("look.and.feel.type.light"), "light", "com.formdev.flatlaf.FlatIntelliJLaf", "com.formdev.flatlaf.themes.FlatMacLightLaf", null),
  DARK(Messages2.getString("look.and.feel.type.dark"), "dark", "com.formdev.flatlaf.FlatDarculaLaf", "com.formdev.flatlaf.themes.FlatMacDarkLaf", null);

  private static final EnumSet<LookAndFeelType> ALL_TYPES = EnumSet.allOf(LookAndFeelType.class);

  private static final EnumSet<LookAndFeelType> BASIC_TYPES = EnumSet.of(AUTO, LIGHT, DARK);

  /**
   * Both sets hold the same three constants, so every platform gets the same choices.
   */
  public static EnumSet<LookAndFeelType> getAvailableTypes() {
    if (!Util.isWindows() && !Util.isMacOS()) {
      return BASIC_TYPES;
    }
    return ALL_TYPES;
  }

  private final String displayName;
  private final String id;
  private final String defaultLafClassName;
  private final String macosLafClassName;
  private final String description;

  private LookAndFeelType(final String name, final String id, final String defaultLafClassName, final String macosDefaultLafClassName, final String description) {
    this.displayName = name;
    this.id = id;
    this.defaultLafClassName = defaultLafClassName;
    this.macosLafClassName = macosDefaultLafClassName;
    this.description = description;
  }

  @Override
  public String describe() {
    return description;
  }

  @Override
  public String getKey() {
    return id;
  }

  public LookAndFeelType[] getConstants() {
    return values();
  }

  /**
   * The macOS class is used only on macOS with macOS themes switched on; AUTO gives null either
   * way.
   */
  public String resolveClassName(final LafSettings settings) {
    if (Util.isMacOS() && settings.isMacosThemes()) {
      return macosLafClassName;
    }
    return defaultLafClassName;
  }

  @Override
  public String toString() {
    // Returns the localized name, which is used as the label in the UI.
    return displayName;
  }

  @Override
  public Enum[] getValues() {
    return getConstants();
  }
}
