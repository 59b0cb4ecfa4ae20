/*
 * Asks the given wizard panel for keyboard focus each time the component it listens to is shown.
 */
package com.welneria.framework.wizard;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class FocusOnShowListener extends ComponentAdapter {
    final WizardPanel3 panel;
    FocusOnShowListener (WizardPanel3 panel) {
        super();
        this.panel = panel;
    }
    public void componentShown (ComponentEvent e) {
        panel.requestFocus();
    }
}
