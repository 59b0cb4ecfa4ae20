/*
 * An empty border whose stored insets are scaled through GuiUtils.scaleInt each time they are
 * queried, so the space follows the current UI scale.
 */
package com.welneria.framework.gui;

import java.awt.Component;
import java.awt.Insets;

import javax.swing.border.EmptyBorder;

public class InsetsBorder extends EmptyBorder {

    public InsetsBorder(int top, int left, int bottom, int right) {
        super(top, left, bottom, right);
    }

    @Override
    public Insets getBorderInsets(Component c, Insets insets) {
        // Fills and returns the caller's Insets object instead of allocating a new one.
        insets.left = GuiUtils.scaleInt(left);
        insets.top = GuiUtils.scaleInt(top);
        insets.right = GuiUtils.scaleInt(right);
        insets.bottom = GuiUtils.scaleInt(bottom);
        return insets;
    }

    @Override
    public Insets getBorderInsets() {
        return new Insets(GuiUtils.scaleInt(top), GuiUtils.scaleInt(left), GuiUtils.scaleInt(bottom), GuiUtils.scaleInt(right));
    }
}
