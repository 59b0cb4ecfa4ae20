/*
 * Forwards each focus loss from the component it listens to onto its SearchController's
 * onFocusLost.
 */
package com.welneria.framework.gui.quicksearch;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 * Notifies the search controller when focus is lost.
 *
 */
public class FocusLostHandler extends FocusAdapter {

    private SearchController controller;

    public FocusLostHandler(SearchController controller) {
        this.controller = controller;
    }

    @Override
    public void focusLost(FocusEvent event) {
        controller.onFocusLost();
    }
}
