/*
 * Draws the inspection tree with folder icons for category nodes and the inspection icon for
 * leaves, and swaps in a separate icon for a leaf whose inspection has status CALCULATED. Each
 * cell's text is the node's toString, which is the category or type label.
 */
package com.zendeno.frontend.inspection;

import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.frontend.GuiHelper;
import com.sylanex.widgets.ButtonIcons;
import com.sylanex.ui.widgets.renderer.ShapeBase;

import javax.swing.Icon;
import javax.swing.JTree;

public class InspectionTreeCellRenderer extends ShapeBase
{
    private static final Icon inspectionIcon = GuiHelper.loadIcon("inspection_16.png");
    private static final Icon calculatedIcon = GuiHelper.loadIcon("inspection_calculated_16.png");

    public InspectionTreeCellRenderer()
    {
        setLeafIcon(inspectionIcon);
        setClosedIcon(ButtonIcons.CLOSED_FOLDER);
        setOpenIcon(ButtonIcons.OPEN_FOLDER);
    }

    @Override
    protected void customizeStyledLabel(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
    {
        StyledLabelBuilder builder = new StyledLabelBuilder();
        String text = value.toString();
        if (text != null)
        {
            builder.add(text);
        }

        // Only InspectionNode values are checked, so category nodes never get the calculated icon.
        if (value instanceof InspectionNode && ((InspectionNode)value).getInspection().getStatus() == InspectionStatus.CALCULATED)
        {
            setIcon(calculatedIcon);
        }

        // One renderer component paints every cell, so style ranges left over from the previous
        // cell are cleared before the builder applies the new text.
        clearStyleRanges();
        builder.configure(this);
    }
}
