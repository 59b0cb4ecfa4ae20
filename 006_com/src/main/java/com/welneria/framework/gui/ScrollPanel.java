package com.welneria.framework.gui;

import java.awt.Component;

/**
 * The scroll pane of the trees and lists of the views.
 */
public class ScrollPanel extends ScrollPane {

    public ScrollPanel(Component view) {
        super(view);
    }
}
