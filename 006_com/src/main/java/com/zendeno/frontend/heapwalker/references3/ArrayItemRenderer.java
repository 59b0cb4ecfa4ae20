/*
 * Draws an ArrayItemNode row as its bold bracketed index, an equals sign and the value's string
 * form; for example, index 3 holding 42 shows "[3] = 42".
 */
package com.zendeno.frontend.heapwalker.references3;

import com.welneria.framework.gui.SizedIcon;
import com.welneria.framework.gui.quicksearch.HighlightTreeCellRenderer;
import com.jidesoft.swing.StyledLabelBuilder;

import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JTree;

public class ArrayItemRenderer extends HighlightTreeCellRenderer {

    private static final Icon icon = new SizedIcon(0, 16);

    public ArrayItemRenderer() {
        // One shared icon for all three node states, so every element row looks the same.
        setOpenIcon(icon);
        setClosedIcon(icon);
        setLeafIcon(icon);
    }

    @Override
    protected void customizeStyledLabel(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // The renderer is reused for each row, so earlier style ranges are cleared before
        // building; value must be an ArrayItemNode with a non-null value.
        clearStyleRanges();
        ArrayItemNode node = (ArrayItemNode) value;
        StyledLabelBuilder builder = new StyledLabelBuilder();
        builder.add("[" + node.getIndex() + "]", Font.BOLD);
        builder.add(" = ");
        builder.add(node.getValue().toString());
        builder.configure(this);
    }
}
