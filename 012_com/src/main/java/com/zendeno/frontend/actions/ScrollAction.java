package com.zendeno.frontend.actions;

public class ScrollAction extends CursorWaitAction {

    /**
     * Hold the two booleans given at construction: the left-side and right-side flags.
     */
    private boolean previous, next;

    public ScrollAction(boolean l, boolean r) {
        previous = l;
        next = r;
    }

    public ScrollAction(ZoomablePanel p, boolean l, boolean r) {
        super(p);
        previous = l;
        next = r;
    }

    public boolean getPrevious() {
        return previous;
    }

    public boolean getNext() {
        return next;
    }
}
