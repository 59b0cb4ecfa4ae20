/*
 * Draws a primitive array element as a styled label: a bold bracketed index followed by the value,
 * for example "[3] = 42".
 */
package com.zendeno.frontend.heapwalker2;

import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JTree;

import com.welneria.framework.gui.BlankIcon;
import com.welneria.framework.gui.quicksearch.BaseTreeRenderer;
import com.jidesoft.swing.StyledLabelBuilder;

public class PrimitiveArrayRenderer extends BaseTreeRenderer {

    /**
     * Zero-width icon, 16 high, used for open, closed and leaf states alike.
     */
    private static final Icon LEAF_ICON = new BlankIcon(0, 16);

    public PrimitiveArrayRenderer() {
        setOpenIcon(LEAF_ICON);
        setClosedIcon(LEAF_ICON);
        setLeafIcon(LEAF_ICON);
    }

    @Override
    protected void customizeStyledLabel(JTree tree, Object value, boolean selected, boolean expanded,
            boolean leaf, int row, boolean hasFocus) {
        // The same renderer instance draws every matching cell, so style ranges from the previous
        // cell are cleared first.
        clearStyleRanges();
        // Only PrimitiveArrayEntry values may reach this renderer; anything else fails the cast.
        PrimitiveArrayEntry entry = (PrimitiveArrayEntry) value;

        StyledLabelBuilder builder = new StyledLabelBuilder();
        builder.add("[" + entry.getIndex() + "]", Font.BOLD);
        builder.add(" = ");
        builder.add(entry.getValue().toString());
        builder.configure(this);
    }
}
