package com.welneria.framework.gui;

import java.awt.Color;
import java.text.DecimalFormatSymbols;

import javax.swing.BorderFactory;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * The sizes, gaps, borders and colors the settings panels and views are laid out with.
 */
public final class SizeConstants {

    /**
     * The indent of a setting below a check box: the width of the check box.
     */
    public static final int INDENT = Dimens.INDENT;
    public static final int CHECK_BOX_INDENT = Dimens.CHECKBOX_WIDTH;

    public static final int ROW_HEIGHT = Dimens.ROW_HEIGHT;
    public static final int FIELD_HEIGHT = Dimens.fieldHeight;
    public static final int LABEL_HEIGHT = Dimens.fieldHeight;

    public static final int GAP_X = SwingUtils.LARGE_GAP;
    public static final int GAP_Y = SwingUtils.SMALL_GAP;

    /**
     * The grouping separator of numbers in the current locale.
     */
    public static final char SEPARATOR = DecimalFormatSymbols.getInstance().getGroupingSeparator();

    public static final Border BORDER = border(SwingUtils.SMALL_GAP);
    /**
     * The border that gives a label the text inset of a field next to it.
     */
    public static final Border LABEL_BORDER = BorderFactory.createEmptyBorder(0, 2, 0, 2);
    public static final Border FIELD_BORDER = UIManager.getBorder("TextField.border") != null ? UIManager.getBorder("TextField.border") : BORDER;

    public static final Color WARNING_COLOR = new Color(200, 80, 0);
    public static final Color SECONDARY = SwingUtils.GRAY;
    public static final Color DETAIL_STYLE = SwingUtils.DARK_GRAY;

    /**
     * The colors that mark the state of a JVM: the agent is loaded, a session is connected, or
     * it is offline.
     */
    public static final Color PROFILED_BACKGROUND = new Color(144, 238, 144);
    public static final Color CONNECTED_BACKGROUND = new Color(173, 216, 230);
    public static final Color OFFLINE_BACKGROUND = new Color(211, 211, 211);

    private SizeConstants() {
    }

    /**
     * An empty border of the same width on all sides.
     */
    public static Border border(int width) {
        return BorderFactory.createEmptyBorder(width, width, width, width);
    }

    public static Border emptyBorder(int width) {
        return border(width);
    }
}
