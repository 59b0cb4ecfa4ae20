/*
 * Requests keyboard focus for a component when it or an ancestor is added to a shown hierarchy; by
 * default the listener removes itself after the first time.
 */
package com.welneria.framework.gui;

import javax.swing.JComponent;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

public class FocusOnAncestorAdded implements AncestorListener {

    private boolean oneShot;

    public FocusOnAncestorAdded() {
        this(true);
    }

    public FocusOnAncestorAdded(boolean oneShot) {
        this.oneShot = oneShot;
    }

    @Override
    public void ancestorAdded(AncestorEvent event) {
        JComponent component = event.getComponent();
        component.requestFocusInWindow();
        if (oneShot) {
            // After removal, later ancestor additions no longer request focus.
            component.removeAncestorListener(this);
        }
    }

    @Override
    public void ancestorMoved(AncestorEvent event) {
    }

    @Override
    public void ancestorRemoved(AncestorEvent event) {
    }

}
