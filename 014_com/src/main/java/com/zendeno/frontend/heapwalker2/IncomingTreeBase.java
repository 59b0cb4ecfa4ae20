/*
 * Context menu for reference views that adds nothing to ObjectContextMenu beyond a constructor
 * taking the view.
 */
package com.zendeno.frontend.heapwalker2;

import com.zendeno.frontend.j.c.e.f.g.objects.ObjectContextMenu;

public class IncomingTreeBase extends ObjectContextMenu {

    public IncomingTreeBase(AbstractReferenceView view) {
        super(view);
    }
}
