/*
 * Defines look-and-feel and UI-font settings with their default values and XML attribute names.
 * Default methods store these settings in a JDOM element and load them back through the getters
 * and setters that an implementing class provides.
 */
package com.welneria.framework.gui.laf;

import com.welneria.framework.util.XmlUtil;

import org.jdom2.Element;

public interface LafSettings {
    LookAndFeelType defaultLookAndFeel = LookAndFeelType.AUTO;
    String defaultUiFontFace = "Dialog";
    int defaultUiFontSize = 12;
    boolean defaultOverrideUiFont = false;

    String lookAndFeelKey = "lookAndFeel";
    String uiFontFaceKey = "uiFontFace";
    String uiFontSizeKey = "uiFontSize";
    String overrideUiFontKey = "overrideUiFont";

    LookAndFeelType getLookAndFeel();
    void setLookAndFeel(LookAndFeelType lookAndFeel);

    boolean isOverrideUiFont();
    void setOverrideUiFont(boolean overrideUiFont);

    String getUiFontFace();
    void setUiFontFace(String uiFontFace);

    int getUiFontSize();
    void setUiFontSize(int uiFontSize);

    /**
     * Each value is passed to the writer along with its default. Font face and size are written
     * only when the font override is on.
     */
    default void saveLafProperties(Element node) {
        XmlUtil.writeAttribute(node, lookAndFeelKey, getLookAndFeel(), defaultLookAndFeel);
        XmlUtil.writeAttribute(node, overrideUiFontKey, isOverrideUiFont(), defaultOverrideUiFont);
        if (isOverrideUiFont()) {
            XmlUtil.writeAttribute(node, uiFontFaceKey, getUiFontFace(), defaultUiFontFace);
            XmlUtil.writeAttribute(node, uiFontSizeKey, getUiFontSize(), defaultUiFontSize);
        }
    }

    /**
     * Each read passes the current value as the fallback, so a missing attribute keeps what is
     * already set. Font face and size are read even when the override is off.
     */
    default void readLafProperties(Element node) {
        // The cast through raw Enum lets the generic readEnum return the stored enum, which is
        // then cast back to LookAndFeelType.
        setLookAndFeel((LookAndFeelType) XmlUtil.readEnum(node, lookAndFeelKey, (Enum) getLookAndFeel()));
        setOverrideUiFont(XmlUtil.readBoolean(node, overrideUiFontKey, isOverrideUiFont()));
        setUiFontFace(XmlUtil.readString(node, uiFontFaceKey, getUiFontFace()));
        setUiFontSize(XmlUtil.readInt(node, uiFontSizeKey, getUiFontSize()));
    }
}
