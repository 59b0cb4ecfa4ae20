/*
 * Reference row for the outgoing direction that only supplies the two icons ReferenceRow chooses
 * between: the ancestor icon for rows marked duplicate and the default icon for all others.
 */
package com.zendeno.frontend.heapwalker.references.views;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.table.SortableTableModel;

import javax.swing.Icon;

public class OutgoingReferenceRow extends ReferenceRow {

    /**
     * Both icons are loaded once per class and shared by every outgoing row.
     */
    private static final Icon outgoingAncestorIcon = GuiHelper.loadIcon("outgoing_equivalent_ancestor_16.png");

    private static final Icon outgoingIcon = GuiHelper.loadIcon("outgoing_default_16.png");

    public OutgoingReferenceRow(final Object refObject, final SortableTableModel tableModel) {
        super(refObject, tableModel);
    }

    @Override
    protected Icon getNormalIcon() {
        return outgoingIcon;
    }

    @Override
    protected Icon getAncestorIcon() {
        return outgoingAncestorIcon;
    }

}
