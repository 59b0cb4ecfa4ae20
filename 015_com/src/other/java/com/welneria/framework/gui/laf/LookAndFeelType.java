/*
 * Lists the selectable look-and-feel choices, each with a display name, a value for XML storage,
 * an optional look-and-feel class name and an optional description. toString returns the display
 * name, getXMLValue returns the stored value, and the XML enum hook exposes all constants for
 * reading them back.
 */
package com.welneria.framework.gui.laf;

import com.welneria.framework.util.DescriptionProvider;
import com.welneria.framework.util.XmlEnum;
import com.install4j.api.Util;

import java.util.EnumSet;

import javax.swing.UIManager;

public enum LookAndFeelType implements DescriptionProvider, XmlEnum {

    /**
     * AUTO has no class name; choosing between light and dark has to happen elsewhere.
     */
    AUTO("Automatic", "auto", null,
            "Depending on the system look and feel, either the light or the dark theme is selected automatically."),

    LIGHT("Light theme (IntelliJ)", "light", "com.intellij.ide.ui.laf.IntelliJLaf",
            null),
    DARCULA("Dark theme (Darcula)", "dark", "com.intellij.ide.ui.laf.darcula.DarculaLaf",
            null),
    /**
     * The class name for NATIVE is fixed when the enum initializes: GTK on Linux, and the
     * platform's system look and feel everywhere else.
     */
    NATIVE("Native (Legacy)", "native",
            Util.isLinux() ? "com.sun.java.swing.plaf.gtk.GTKLookAndFeel" : UIManager.getSystemLookAndFeelClassName(),
            null),
    ;

    public static EnumSet<LookAndFeelType> getAllValues() {
        return ALL_VALUES;
    }

    /**
     * The set is built once, after all constants exist, and getAllValues returns this same
     * instance every time.
     */
    private static final EnumSet<LookAndFeelType> ALL_VALUES = EnumSet.allOf(LookAndFeelType.class);
    
//===========================================================================================

    private String displayName;
    /**
     * This is the string used for the constant in XML, such as "dark" for DARCULA.
     */
    private String xmlValue;
    private String className;
    private String description;
//===========================================================================================
// CONSTRUCTORS

    LookAndFeelType(String displayName, String xmlValue, String className, String description) {
        this.displayName = displayName;
        this.xmlValue = xmlValue;
        this.className = className;
        this.description = description;
    }

//===========================================================================================

    @Override
    public String getXMLValue() {
        return xmlValue;
    }

    @Override
    public String toString() {
        // The display name, such as "Dark theme (Darcula)", is what lists and combo boxes show.
        return displayName;
    }

    public LookAndFeelType[] copyValues() {
        // values() builds a new array on each call.
        return values();
    }

    @Override
    public Enum[] getXMLEnums() {
        // All constants are offered so that a stored XML value can be matched back to one of them.
        return copyValues();
    }

//===========================================================================================

    public String getClassName() {
        // The class name is null for AUTO.
        return className;
    }

    @Override
    public String getDescription() {
        // Only AUTO has a description; every other constant returns null.
        return description;
    }

//===========================================================================================
}
