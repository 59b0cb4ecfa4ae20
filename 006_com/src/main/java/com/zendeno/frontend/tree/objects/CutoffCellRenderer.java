/*
 * Renders tree nodes whose user object is styled-label text, always with the cutoff icon.
 */
package com.zendeno.frontend.tree.objects;

import com.welneria.framework.gui.StyledLabelUtil;
import com.jidesoft.tree.StyledTreeCellRenderer;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.heapwalker.references3.TreeNodeBase;

import javax.swing.Icon;
import javax.swing.JTree;

public class CutoffCellRenderer extends StyledTreeCellRenderer
{
    public static final Icon CUTOFF_ICON = FrontendUtil.loadImage("cutoff_16.png");
    
    @Override
    protected void customizeStyledLabel(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
    {
        // Clears style ranges left over from the previously rendered cell, because the renderer
        // instance is reused.
        clearStyleRanges();
        TreeNodeBase node = (TreeNodeBase) value;
        // The cast needs a String user object, as MoreReferencesNode sets; any other type throws
        // ClassCastException.
        StyledLabelUtil.applyStyledText(this, (String) node.getUserObject(), node);
        setIcon(CUTOFF_ICON);
    }
}
