package com.welneria.framework.gui;

/**
 * The indents and row heights of the settings panels.
 */
public final class LayoutConstants {

    /**
     * The indent of a setting below a check box: the width of the check box.
     */
    public static final int INDENT = Dimens.INDENT;
    public static final int CHECKBOX_INDENT = Dimens.CHECKBOX_WIDTH;
    public static final int ROW_HEIGHT = Dimens.ROW_HEIGHT;

    private LayoutConstants() {
    }

    public static int getIndent() {
        return INDENT;
    }
}
