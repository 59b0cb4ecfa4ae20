package com.A.A.hover;

import java.util.Vector;

import javax.swing.JList;
import javax.swing.ListModel;

/**
 * Adds hover popup support to a JList.  The hover handling is delegated to a
 * ListHoverController.
 */
public class HoverList extends JList implements HoverSupport {

    /**
     * Created by every constructor; each HoverSupport method forwards to it.
     */
    private ListHoverController delegate;

    public HoverList() {
        super();
        initDelegate();
    }

    public HoverList(ListModel dataModel) {
        super(dataModel);
        initDelegate();
    }

    public HoverList(final Object[] listData) {
        super(listData);
        initDelegate();
    }

    public HoverList(final Vector listData) {
        super(listData);
        initDelegate();
    }

    /**
     * Runs after the JList constructor, so the controller is given a fully built list.
     */
    private void initDelegate() {
        delegate = new ListHoverController(this);
    }

    public void setHoverEnabled(boolean hoverEnabled) {
        delegate.setHoverEnabled(hoverEnabled);
    }

    public boolean isHoverEnabled() {
        return delegate.isHoverEnabled();
    }

    public int getDirection() {
        return delegate.getDirection();
    }

    public void setDirection(int direction) {
        delegate.setDirection(direction);
    }

    /**
     * Set the delay controlling the length of time this component is required
     * to live in the hover state before a popup appears.
     *
     * Use <code>setHoverEnabled(boolean)</code> to disable hovering.
     *
     * @param delay The delay before the popup appears.
     */
    public void setDelay(int delay) {
        // Forwarded to the controller, which owns the hover timer.
        delegate.setDelay(delay);
    }

    /** Hide the currently showing popup */
    public void hidePopup() {
        delegate.hidePopup();
    }
}
