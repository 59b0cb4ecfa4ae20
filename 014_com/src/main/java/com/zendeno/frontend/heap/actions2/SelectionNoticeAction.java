/*
 * Base for view actions whose command key switches to a "selectionNotice" variant while the heap
 * walker reports being at a snapshot; otherwise the inherited key applies.
 */
package com.zendeno.frontend.heap.actions2;

import com.zendeno.frontend.heap.walker.objectset.ViewSwitcher;

public abstract class SelectionNoticeAction extends ViewAction {

    protected SelectionNoticeAction(ViewSwitcher view, String buttonText) {
        super(view, buttonText);
    }

    @Override
    protected String getCommandKey() {
        // With the button text "references", for example, the key becomes
        // "referencesselectionNotice".
        if (getButtonSize().getHeapWalker().isAtSnapshot()) {
            return getButtonText() + "selectionNotice";
        }
        return super.getCommandKey();
    }


}
