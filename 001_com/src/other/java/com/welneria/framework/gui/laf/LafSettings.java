/*
 * Look-and-feel preferences as getter and setter pairs with default values and XML key names.
 * Default methods write the values to, and read them from, a JDOM element through
 * XmlPropertyUtils.
 */
package com.welneria.framework.gui.laf;

import com.welneria.framework.j.XmlPropertyUtils;

import org.jdom2.Element;

public interface LafSettings {
    LookAndFeelType defaultLookAndFeel = LookAndFeelType.AUTO;
    boolean defaultMacosThemes = false;
    boolean defaultOverrideUiFont = false;
    String defaultUiFontFace = "Dialog";
    int defaultUiFontSize = 12;

    String LOOK_AND_FEEL_KEY = "lookAndFeel";
    String MACOS_THEMES_KEY = "macosThemes";
    String OVERRIDE_UI_FONT_KEY = "overrideUiFont";
    String UI_FONT_FACE_KEY = "uiFontFace";
    String UI_FONT_SIZE_KEY = "uiFontSize";

    LookAndFeelType getLookAndFeel();
    void setLookAndFeel(LookAndFeelType type);

    boolean isMacosThemes();
    void setMacosThemes(boolean macosThemes);

    boolean isOverrideUiFont();
    void setOverrideUiFont(boolean overrideUiFont);

    String getUiFontFace();
    void setUiFontFace(String face);

    int getUiFontSize();
    void setUiFontSize(int size);

    default void saveLafProperties(Element e)
    {
        XmlPropertyUtils.writeProperty(e, LOOK_AND_FEEL_KEY, getLookAndFeel(), defaultLookAndFeel);
        XmlPropertyUtils.writeProperty(e, OVERRIDE_UI_FONT_KEY, isOverrideUiFont(), defaultOverrideUiFont);
        XmlPropertyUtils.writeProperty(e, MACOS_THEMES_KEY, isMacosThemes(), defaultMacosThemes);

        // The font face and size are written only while the UI font override is on; otherwise this
        // call leaves them out.
        if (isOverrideUiFont())
        {
            XmlPropertyUtils.writeProperty(e, UI_FONT_FACE_KEY, getUiFontFace(), defaultUiFontFace);
            XmlPropertyUtils.writeProperty(e, UI_FONT_SIZE_KEY, getUiFontSize(), defaultUiFontSize);
        }
    }

    default void readLafProperties(Element e)
    {
        // Each value is read under its key, with the current getter value passed in. The font face
        // and size are read even when the override is off, although saveLafProperties writes them
        // only when it is on. The enum read is cast to LookAndFeelType.
        setLookAndFeel((LookAndFeelType) XmlPropertyUtils.readEnum(e, LOOK_AND_FEEL_KEY, getLookAndFeel()));
        setMacosThemes(XmlPropertyUtils.readBoolean(e, MACOS_THEMES_KEY, isMacosThemes()));
        setOverrideUiFont(XmlPropertyUtils.readBoolean(e, OVERRIDE_UI_FONT_KEY, isOverrideUiFont()));
        setUiFontFace(XmlPropertyUtils.readString(e, UI_FONT_FACE_KEY, getUiFontFace()));
        setUiFontSize(XmlPropertyUtils.readInt(e, UI_FONT_SIZE_KEY, getUiFontSize()));
    }
}
