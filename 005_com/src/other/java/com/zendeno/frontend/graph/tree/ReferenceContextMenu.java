/*
 * A context menu for reference views that adds nothing to ObjectContextMenu.
 */
package com.zendeno.frontend.graph.tree;

import com.zendeno.frontend.heapwalker.tree.ObjectContextMenu;

public class ReferenceContextMenu extends ObjectContextMenu
{
    public ReferenceContextMenu(AbstractReferenceView view)
    {
        super(view);
    }
}
