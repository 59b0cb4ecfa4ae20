/*
 * Three-label renderer for the outgoing tree, with the name first, the icon second and the
 * description third, and never reversed. Field and array-element rows are routed to their own
 * renderers before the base class handles references and other values.
 */
package com.zendeno.frontend.heapwalker.references3;

import com.zendeno.frontend.views.heapwalker.HeapWalkerView;

import java.awt.Component;

import javax.swing.JTree;

public class OutgoingReferenceRenderer extends AbstractReferenceRenderer {

    /**
     * This must match the three column indexes below, because the base class sizes its labels and
     * texts array from it.
     */
    private static final int COLUMN_COUNT = 3;
    private static final int NAME_COLUMN = 0;
    private static final int ICON_COLUMN = 1;
    private static final int DESCRIPTION_COLUMN = 2;

    private FieldCellRenderer objectRenderer;
    private ArrayItemRenderer arrayRenderer;

    public OutgoingReferenceRenderer(HeapWalkerView session, ReferenceViewContext context) {
        super(session, context, COLUMN_COUNT);
        this.objectRenderer = new FieldCellRenderer(session);
        this.arrayRenderer = new ArrayItemRenderer();
    }

    @Override
    protected int getNameIndex() {
        return NAME_COLUMN;
    }

    @Override
    protected int getIconIndex() {
        return ICON_COLUMN;
    }

    @Override
    protected int getDescriptionIndex() {
        return DESCRIPTION_COLUMN;
    }

    @Override
    protected boolean isReversed() {
        return false;
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // These checks come before the base class dispatch, so FieldNode and ArrayItemNode rows
        // never reach the reference text logic.
        if (value instanceof FieldNode) {
            return objectRenderer.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        } else if (value instanceof ArrayItemNode) {
            return arrayRenderer.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        } else {
            return super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        }
    }
}
