package com.zendeno.frontend.actions;

/**
 * Only fixes the action type; the scroll direction comes from the flags.
 */
public class ScrollNextAction extends ScrollAction {

    public ScrollNextAction(boolean l, boolean r) {
        super(l, r);
    }

    public ScrollNextAction(ZoomablePanel p, boolean l, boolean r) {
        super(p, l, r);
    }
}
