package com.app.ui;

import com.app.core.PlatformInfo;

import javax.swing.Icon;
import javax.swing.JCheckBox;

/**
 * Check box that, only under a Windows look and feel with legacy icon support and a Java version
 * string of exactly "1.6.0", uses explicit image icons for its four states.
 */
public class IconCheckBox extends JCheckBox
{
    /**
     * Loaded once when the class initializes and shared by every instance.
     */
    public static final Icon uncheckedIcon = ToolButtons.loadIcon("chk.png");
    public static final Icon checkedIcon = ToolButtons.loadIcon("chk_selected.png");
    public static final Icon disabledIcon = ToolButtons.loadIcon("chk_disabled.png");
    public static final Icon disabledCheckedIcon = ToolButtons.loadIcon("chk_disabled_selected.png");

    public IconCheckBox()
    {
        if (!PlatformInfo.isLegacyIconSupported()) return;
        if (LookAndFeelUtils.isWindows())
        {
            // An exact string match, so a version string with an update suffix does not take this
            // branch.
            if (System.getProperty("java.version").equals("1.6.0"))
            {
                //set explicit checkbox icons for this look and feel on Java 1.6.0
                setIcon(uncheckedIcon);
                setSelectedIcon(checkedIcon);
                setDisabledIcon(disabledIcon);
                setDisabledSelectedIcon(disabledCheckedIcon);
            }
        }
    }
}
