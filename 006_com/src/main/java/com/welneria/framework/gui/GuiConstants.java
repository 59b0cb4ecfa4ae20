package com.welneria.framework.gui;

import java.awt.Color;

/**
 * The indents, row heights and text colors of the views.
 */
public final class GuiConstants {

    /**
     * The indent of a setting below a check box: the width of the check box.
     */
    public static final int INDENT = Dimens.INDENT;
    public static final int LINE_HEIGHT = Dimens.fieldHeight;
    public static final int DEFAULT_ROW_HEIGHT = SwingLafUtils.ROW_HEIGHT;

    /**
     * The colors of hints, details and alerts in styled labels.
     */
    public static final Color HINT_STYLE = SwingUtils.GRAY;
    public static final Color DETAIL_STYLE = SwingUtils.DARK_GRAY;
    public static final Color ALERT_COLOR = new Color(200, 0, 0);

    private GuiConstants() {
    }

    public static int getIndentGap() {
        return INDENT;
    }
}
