/*
 * Renders a primitive array element row as a bold "[index]", then " = " and the element's value.
 * Its icons are 0 wide and 16 high, so no tree icon is drawn but row height is kept.
 */
package com.zendeno.frontend.references.nodes;

import com.sylanex.widgets.SizedIcon;
import com.sylanex.widgets.renderers.ShapeBase;
import com.jidesoft.swing.StyledLabelBuilder;

import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JTree;

public class IndexedReferenceRenderer extends ShapeBase {
    public IndexedReferenceRenderer() {
        setOpenIcon(blankIcon);
        setClosedIcon(blankIcon);
        setLeafIcon(blankIcon);
    }

    private static final Icon blankIcon = new SizedIcon(0, 16);
    @Override
    protected void customizeStyledLabel(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // One instance renders every row, so the previous row's style ranges are cleared before
        // building.
        clearStyleRanges();

        PrimitiveArrayElement node = (PrimitiveArrayElement) value;

        StyledLabelBuilder builder = new StyledLabelBuilder();
        builder.add("[" + node.getIndex() + "]", Font.BOLD);
        builder.add(" = ");
        builder.add(node.getValue().toString());
        builder.configure(this);
    }

}
