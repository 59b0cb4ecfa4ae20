/*
 * Holds look-and-feel settings that are fixed when the object is built. Only the theme type comes
 * from the caller. The macOS themes and font override are reported off, and the font face and size
 * are constants. Every setter ignores its argument, so readLafProperties never changes what the
 * getters return.
 */
package com.welneria.framework.gui.laf;

public class DefaultLafSettings implements LafSettings {

  private LookAndFeelType lafType;

  public DefaultLafSettings(final LookAndFeelType lafType) {
    this.lafType = lafType;
  }

  @Override
  public LookAndFeelType getLookAndFeel() {
    return lafType;
  }

  @Override
  public void setLookAndFeel(final LookAndFeelType value) {
    // DISABLED
  }

  @Override
  public boolean isMacosThemes() {
    return false;
  }

  @Override
  public void setMacosThemes(final boolean value) {
    // DISABLED
  }

  @Override
  public boolean isOverrideUiFont() {
    return false;
  }

  @Override
  public void setOverrideUiFont(final boolean value) {
    // DISABLED
  }

  @Override
  public String getUiFontFace() {
    return "Dialog";
  }

  @Override
  public void setUiFontFace(final String value) {
    // DISABLED
  }

  @Override
  public int getUiFontSize() {
    return 11;
  }

  @Override
  public void setUiFontSize(final int value) {
    // DISABLED
  }
}
