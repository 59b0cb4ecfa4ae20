/*
 * Tree cell renderer for outgoing references. Field-value rows go to a FieldReferenceRenderer,
 * primitive array element rows go to an IndexedReferenceRenderer, and every other node gets the
 * inherited three-column rendering with full rather than short names.
 */
package com.zendeno.frontend.references.nodes;

import com.zendeno.frontend.heap.walker.HeapWalkerView;

import java.awt.Component;

import javax.swing.JTree;

public class OutgoingTreeCellRenderer extends OutgoingCellRenderer {
    /**
     * Column slots handed to the base renderer: name in 0, icon in VALUE_COLUMN 1, label in
     * TYPE_COLUMN 2.
     */
    private static final int COLUMN_COUNT = 3;
    private static final int NAME_COLUMN = 0;
    private static final int VALUE_COLUMN = 1;
    private static final int TYPE_COLUMN = 2;
    private FieldReferenceRenderer fieldRenderer;
    private IndexedReferenceRenderer indexRenderer;

    public OutgoingTreeCellRenderer(HeapWalkerView view, ReferenceMenuOwner owner) {
        super(view, owner, COLUMN_COUNT);

        fieldRenderer = new FieldReferenceRenderer(view);
        indexRenderer = new IndexedReferenceRenderer();
    }

    @Override
    protected int getNameColumn() {
        return NAME_COLUMN;
    }

    @Override
    protected int getIconColumn() {
        return VALUE_COLUMN;
    }

    @Override
    protected int getLabelColumn() {
        return TYPE_COLUMN;
    }

    @Override
    protected boolean usesShortNames() {
        return false;
    }

    /**
     * The type checks run in order, and a node matching neither special type falls through to the
     * superclass renderer.
     */
    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        if (value instanceof FieldValueNode)
            return fieldRenderer.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

        if (value instanceof PrimitiveArrayElement)
            return indexRenderer.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

        return super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
    }
}
