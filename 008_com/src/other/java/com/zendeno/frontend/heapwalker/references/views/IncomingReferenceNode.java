/*
 * Incoming-reference table row that gives the base node incoming-style icons, one for the default
 * case and one for the equivalent-ancestor case. Both icons are loaded once for the whole class.
 */
package com.zendeno.frontend.heapwalker.references.views;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.table.SortableTableModel;

import javax.swing.Icon;

public class IncomingReferenceNode extends ReferenceNodeBase
{
    private static final Icon incomingEquivalentAncestorIcon =
            GuiHelper.loadIcon("incoming_equivalent_ancestor_16.png");
    private static final Icon incomingDefaultIcon =
            GuiHelper.loadIcon("incoming_default_16.png");

    public IncomingReferenceNode(Object userObject,
                                 SortableTableModel sortableTableModel)
    {
        super(userObject, sortableTableModel);
    }

    @Override
    protected Icon getDefaultIcon()
    {
        // Every instance returns the same shared icon objects.
        return incomingDefaultIcon;
    }

    @Override
    protected Icon getEquivalentAncestorIcon()
    {
        return incomingEquivalentAncestorIcon;
    }
}
