/*
 * Advances the wizard when an entry in WizardListPage's list is double-clicked.
 */
package com.zendeno.frontend.integration.console;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class WizardDoubleClickListener extends MouseAdapter {
    final WizardListPage page;

    WizardDoubleClickListener(WizardListPage page) {
        this.page = page;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // Ignored when nothing is selected, so a double click on empty space never calls advance.
        if (e.getClickCount() == 2 && page.wizardList.getSelectedValue() != null) {
            page.getWizard().advance();
        }
    }
}
