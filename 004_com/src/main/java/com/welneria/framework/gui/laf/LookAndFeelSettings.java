package com.welneria.framework.gui.laf;

import com.welneria.framework.xml.AbstractXmlSettings;

import org.jdom2.Element;

/**
 * Look and feel preferences that can be stored as XML attributes. The keys below are the attribute
 * names.
 */
public interface LookAndFeelSettings
{
    public static final LookAndFeelType DEFAULT_THEME = LookAndFeelType.AUTO;

    /** Default value for whether to override the default UI font. */
    public static final boolean DEFAULT_OVERRIDE_UI_FONT = false;

    /** Default UI font face. */
    public static final String DEFAULT_UI_FONT_FACE = "Dialog";

    /** Default UI font size. */
    public static final int DEFAULT_UI_FONT_SIZE = 12;

    /** Key for the look and feel type. */
    public static final String LAF_KEY = "lookAndFeel";

    /** Key for whether to override the default UI font. */
    public static final String OVERRIDE_UI_FONT_KEY = "overrideUiFont";

    /** Key for the UI font face. */
    public static final String UI_FONT_FACE_KEY = "uiFontFace";

    /** Key for the UI font size. */
    public static final String UI_FONT_SIZE_KEY = "uiFontSize";

    public LookAndFeelType getTheme();
    public void setTheme(LookAndFeelType type);

    public boolean isOverrideUiFont();
    public void setOverrideUiFont(boolean override);

    public String getUiFontFace();
    public void setUiFontFace(String fontFace);

    public int getUiFontSize();
    public void setUiFontSize(int fontSize);

    /**
     * Each attribute is passed together with its default value. The font face and size are written
     * only while the override is on, so turning the override off leaves the stored font out.
     */
    default public void saveLafProperties(Element laf)
    {
        AbstractXmlSettings.putAttribute(laf, LAF_KEY, getTheme(), DEFAULT_THEME);
        AbstractXmlSettings.putAttribute(laf, OVERRIDE_UI_FONT_KEY, isOverrideUiFont(), DEFAULT_OVERRIDE_UI_FONT);
        if (isOverrideUiFont())
        {
            AbstractXmlSettings.putAttribute(laf, UI_FONT_FACE_KEY, getUiFontFace(), DEFAULT_UI_FONT_FACE);
            AbstractXmlSettings.putAttribute(laf, UI_FONT_SIZE_KEY, getUiFontSize(), DEFAULT_UI_FONT_SIZE);
        }
    }

    /**
     * Each value falls back to the current setting when the attribute is missing, so defaults have
     * to be set before reading. The font face and size are read even when the override is off.
     */
    default public void readLafProperties(Element laf)
    {
        setTheme((LookAndFeelType) AbstractXmlSettings.getEnumAttribute(laf, LAF_KEY, getTheme()));
        setOverrideUiFont(AbstractXmlSettings.getBooleanAttribute(laf, OVERRIDE_UI_FONT_KEY, isOverrideUiFont()));
        setUiFontFace(AbstractXmlSettings.getStringAttribute(laf, UI_FONT_FACE_KEY, getUiFontFace()));
        setUiFontSize(AbstractXmlSettings.getIntAttribute(laf, UI_FONT_SIZE_KEY, getUiFontSize()));
    }
}
