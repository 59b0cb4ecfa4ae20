/*
 * Popup menu builder for reference tree panels. It adds nothing to ObjectPopupMenu; it only
 * narrows the constructor to ReferenceTreePanel.
 */
package com.zendeno.frontend.heapwalker.references3;

import com.zendeno.frontend.tree.objects.ObjectPopupMenu;

public class ViewTableSpec extends ObjectPopupMenu {
    //~ Constructors ---------------------------------------------------------------------------------------------------

    public ViewTableSpec(ReferenceTreePanel view) {
        super(view);
    }
}
