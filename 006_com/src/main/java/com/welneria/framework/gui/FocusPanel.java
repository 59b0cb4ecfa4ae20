package com.welneria.framework.gui;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A panel that hands a focus request on to the component it names as its focus component.
 */
public abstract class FocusPanel extends JPanel {

    protected abstract JComponent getFocusComponent();

    @Override
    public boolean requestFocusInWindow() {
        JComponent focusComponent = getFocusComponent();
        return focusComponent != null ? focusComponent.requestFocusInWindow() : super.requestFocusInWindow();
    }
}
