package com.zendeno.frontend.actions;

/**
 * Only fixes the action type; the scroll direction comes from the flags.
 */
public class ScrollPreviousAction extends ScrollAction {

    public ScrollPreviousAction(boolean l, boolean r) {
        super(l, r);
    }

    public ScrollPreviousAction(ZoomablePanel p, boolean l, boolean r) {
        super(p, l, r);
    }
}
