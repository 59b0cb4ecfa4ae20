package com.welneria.framework.gui;

import com.install4j.runtime.beans.LazyUiManagerColor;

import java.awt.Color;

/**
 * Colors and gaps shared by the text components, tables and settings panels.
 */
public class TextColors {

    /** Background of selected rows and text: follows the look and feel's list selection. */
    public static final Color selectionBackground = new LazyUiManagerColor("List.selectionBackground");

    /** Foreground of values that are not in effect. */
    public static final Color INACTIVE = new LazyUiManagerColor("Label.disabledForeground");

    /** Foreground of entries that need attention. */
    public static final Color WARNING_FOREGROUND = new Color(0xC0, 0x40, 0x00);

    /** Modified entries on dark themes. */
    public static final Color MODIFIED_DARK = new Color(0x6C, 0x9E, 0xE0);

    /** Line numbers on dark themes. */
    public static final Color LINE_NUMBER_DARK = new Color(0xA0, 0x70, 0x70);

    /** Left gap (MigLayout units, pixels) of components indented under a check box. */
    public static final int INDENT_GAP = 20;

    private TextColors() {
    }
}
