/*
 * Defines the contract for look-and-feel settings: default values, XML attribute keys, accessors,
 * and two default methods that persist them on a JDOM element. saveLafProperties passes each value
 * along with its default, and readLafProperties uses each current value as the fallback.
 */
package com.welneria.framework.gui.laf;

import com.welneria.framework.listener.XmlSettings;

import org.jdom2.Element;

public interface LafSettings {

  /**
   * These defaults are the baseline values passed when saving.
   */
  public static final LookAndFeelType DEFAULT_LOOK_AND_FEEL = LookAndFeelType.AUTO;
  public static final boolean DEFAULT_MACOS_THEMES = false;
  public static final boolean DEFAULT_OVERRIDE_UI_FONT = false;
  public static final String DEFAULT_UI_FONT_FACE = "Dialog";
  public static final int DEFAULT_UI_FONT_SIZE = 12;

  public static final String LOOK_AND_FEEL_KEY = "lookAndFeel";
  public static final String MACOS_THEMES_KEY = "macosThemes";
  public static final String OVERRIDE_UI_FONT_KEY = "overrideUiFont";
  public static final String UI_FONT_FACE_KEY = "uiFontFace";
  public static final String UI_FONT_SIZE_KEY = "uiFontSize";

  public LookAndFeelType getLookAndFeel();

  public void setLookAndFeel(LookAndFeelType value);

  public boolean isMacosThemes();

  public void setMacosThemes(boolean value);

  public boolean isOverrideUiFont();

  public void setOverrideUiFont(boolean value);

  public String getUiFontFace();

  public void setUiFontFace(String value);

  public int getUiFontSize();

  public void setUiFontSize(int value);

  /**
   * The font face and size are written only while the override is on, so a face kept while the
   * override is off is not saved.
   */
  default public void saveLafProperties(Element e) {
    XmlSettings.writeEnumIfChanged(e, LOOK_AND_FEEL_KEY, getLookAndFeel(), DEFAULT_LOOK_AND_FEEL);
    XmlSettings.writeBooleanIfChanged(e, OVERRIDE_UI_FONT_KEY, isOverrideUiFont(), DEFAULT_OVERRIDE_UI_FONT);
    XmlSettings.writeBooleanIfChanged(e, MACOS_THEMES_KEY, isMacosThemes(), DEFAULT_MACOS_THEMES);
    if (isOverrideUiFont()) {
      XmlSettings.writeAttributeIfChanged(e, UI_FONT_FACE_KEY, getUiFontFace(), DEFAULT_UI_FONT_FACE);
      XmlSettings.writeIntIfChanged(e, UI_FONT_SIZE_KEY, getUiFontSize(), DEFAULT_UI_FONT_SIZE);
    }
  }

  /**
   * Every attribute is read, including the font face and size when the override is off. A missing
   * attribute leaves the current getter value in place.
   */
  default public void readLafProperties(final Element element) {
    // The result of readEnum is cast to LookAndFeelType.
    setLookAndFeel((LookAndFeelType)XmlSettings.readEnum(element, LOOK_AND_FEEL_KEY, getLookAndFeel()));
    setMacosThemes(XmlSettings.readBoolean(element, MACOS_THEMES_KEY, isMacosThemes()));
    setOverrideUiFont(XmlSettings.readBoolean(element, OVERRIDE_UI_FONT_KEY, isOverrideUiFont()));
    setUiFontFace(XmlSettings.readString(element, UI_FONT_FACE_KEY, getUiFontFace()));
    setUiFontSize(XmlSettings.readInt(element, UI_FONT_SIZE_KEY, getUiFontSize()));
  }
}
