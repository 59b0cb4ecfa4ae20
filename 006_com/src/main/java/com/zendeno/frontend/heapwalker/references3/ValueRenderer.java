/*
 * Tree cell renderer for object rows. It draws the node's object title, an optional grey address
 * and an escaped object label in brackets, always with the same object icon.
 */
package com.zendeno.frontend.heapwalker.references3;

import com.welneria.framework.gui.StyledLabelUtil;
import com.jidesoft.swing.StyledLabelBuilder;
import com.jidesoft.tree.StyledTreeCellRenderer;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.views.heapwalker.HeapWalkerView;

import javax.swing.Icon;
import javax.swing.JTree;

public class ValueRenderer extends StyledTreeCellRenderer {
    //~ Static fields/initializers -------------------------------------------------------------------------------------

    private static final Icon OBJECT_ICON = FrontendUtil.loadImage("object_16.png");

    //~ Instance fields ------------------------------------------------------------------------------------------------

    private HeapWalkerView viewContext;
    private ReferenceViewContext showDetails;

    //~ Constructors ---------------------------------------------------------------------------------------------------

    public ValueRenderer(HeapWalkerView viewContext, ReferenceViewContext showDetails) {
        this.viewContext = viewContext;
        this.showDetails = showDetails;
    }

    //~ Methods --------------------------------------------------------------------------------------------------------

    @Override
    protected void customizeStyledLabel(JTree tree, Object nodeValue, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        clearStyleRanges();

        // The cast needs a ReferenceBase, and the title call below needs its object to be
        // non-null.
        ReferenceBase refNode = (ReferenceBase) nodeValue;
        HeapItemDump object = refNode.getObject();

        StringBuilder text = new StringBuilder();
        // Two leading spaces indent the title.
        text.append("  ");
        text.append(object.getTitle(true));

        // With details on, the title is followed by the address in grey inside braces.
        if (showDetails.showDetails()) {
            text.append(" {");
            text.append(viewContext.formatAddress(object, false));
            text.append(":f:(128,128,128)}");
        }

        String label = viewContext.getObjectLabel(object);

        // A null label leaves out the brackets.
        if (label != null) {
            text.append(" [");
            text.append(StyledLabelUtil.escape(label));
            text.append("]");
        }

        StyledLabelBuilder.setStyledText(this, text.toString());
        // Every row gets the same object icon.
        setIcon(OBJECT_ICON);
    }
}
