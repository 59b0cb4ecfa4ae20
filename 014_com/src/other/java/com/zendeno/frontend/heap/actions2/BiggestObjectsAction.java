/*
 * Toolbar action that switches to the biggest-objects view, or to a retained-size notice when the
 * heap walker is not refreshable.
 */
package com.zendeno.frontend.heap.actions2;

import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.heap.walker.objectset.ViewSwitcher;

import javax.swing.Action;
import javax.swing.Icon;

public class BiggestObjectsAction extends ViewAction {

    private static final Icon ICON = IconLoader.loadIcon("heap_biggest_objects_16.png");

    public BiggestObjectsAction(ViewSwitcher view) {
        super(view, "biggestObjects");
        putValue(Action.NAME, "Biggest Objects");
        putValue(Action.SHORT_DESCRIPTION, "Show the objects with the biggest retained size in the current object.");
        putValue(Action.SMALL_ICON, ICON);
    }

    @Override
    protected String getCommandKey() {
        // With the button text "biggestObjects", a heap walker that is not refreshable yields
        // "biggestObjectsretainedSizeNotice".
        if (!getButtonSize().getHeapWalker().isRefreshable()) {
            return getButtonText() + "retainedSizeNotice";
        }
        return super.getCommandKey();
    }

}
