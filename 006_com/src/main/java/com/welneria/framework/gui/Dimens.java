package com.welneria.framework.gui;

import java.awt.Color;
import java.text.DecimalFormatSymbols;

import javax.swing.BorderFactory;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * Sizes, gaps and colors shared by the panels: the indent of rows that belong to a check box or
 * radio button, the heights of rows, fields and combo boxes, and the field backgrounds.
 */
public class Dimens {

    public static final int CHECKBOX_WIDTH = SwingUtils.CHECK_BOX_WIDTH;

    public static final int RADIO_BUTTON_WIDTH = SwingUtils.RADIO_BUTTON_WIDTH;

    /**
     * The indent of a row below a check box, so it lines up with the check box text.
     */
    public static final int INDENT = CHECKBOX_WIDTH;

    public static final int indent = INDENT;

    public static final int GAP_LEFT = INDENT;

    public static final int COMBO_HEIGHT = SwingUtils.COMBO_BOX_HEIGHT;

    /**
     * The height of a row of a filter panel, which holds combo boxes.
     */
    public static final int ROW_HEIGHT = COMBO_HEIGHT;

    public static final int fieldHeight = new JTextField().getPreferredSize().height;

    public static final Color fieldBackground = UIManager.getColor("TextField.background");

    public static final Color BACKGROUND = fieldBackground;

    public static final char DECIMAL_SEPARATOR = DecimalFormatSymbols.getInstance().getDecimalSeparator();

    /**
     * An invisible character that marks text in cells; it is stripped when the cells are exported.
     */
    public static final char MARKER_CHAR = '\u200B';

    private Dimens() {
    }

    /**
     * An empty border with the given left inset.
     */
    public static Border createBorder(int left) {
        return BorderFactory.createEmptyBorder(0, left, 0, 0);
    }
}
