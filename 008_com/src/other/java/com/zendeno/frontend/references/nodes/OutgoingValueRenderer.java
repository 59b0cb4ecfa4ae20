/*
 * Table cell renderer for the outgoing references panel. StringValueNode cells are styled through
 * LabelStyler with the node's own text, and any other value is left to ObjectTableCellRenderer.
 */
package com.zendeno.frontend.references.nodes;

import com.zendeno.frontend.objecttree.view.ObjectTableCellRenderer;
import com.sylanex.widgets.LabelStyler;

import javax.swing.JTable;

public class OutgoingValueRenderer extends ObjectTableCellRenderer {
    public OutgoingValueRenderer(OutgoingReferencesPanel panel) {
        super(panel);
    }

    @Override
    protected void customizeStyledLabel(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // StringValueNode cells, such as the trailing row removeTrailingPlaceholder looks for,
        // skip the object formatting.
        if (value instanceof StringValueNode) {
            StringValueNode valueNode = (StringValueNode) value;
            LabelStyler.style(this, valueNode.toString(), valueNode);
        } else
            super.customizeStyledLabel(table, value, isSelected, hasFocus, row, column);
    }
}
