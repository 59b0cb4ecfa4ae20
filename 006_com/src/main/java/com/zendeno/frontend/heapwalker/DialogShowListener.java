/*
 * Runs when the dialog is shown. It moves keyboard focus to the dialog's primary button and places
 * the hint arrow and text next to the selected view button. The buttons are checked in the same
 * order the dialog uses, so the first selected one wins; if none is selected, only the focus
 * changes. It reads the dialog's package-visible button fields, so createComponents must have
 * filled them first.
 */
package com.zendeno.frontend.heapwalker;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class DialogShowListener extends ComponentAdapter {

    final ViewChangeDialog dialog;

    DialogShowListener(ViewChangeDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void componentShown(ComponentEvent e) {
        dialog.getPrimaryButton().requestFocus();
        if (dialog.classesButton.isSelected()) {
            dialog.positionHint(dialog.classesButton);
        } else if (dialog.allocationsButton.isSelected()) {
            dialog.positionHint(dialog.allocationsButton);
        } else if (dialog.biggestObjectsButton.isSelected()) {
            dialog.positionHint(dialog.biggestObjectsButton);
        } else if (dialog.referencesButton.isSelected()) {
            dialog.positionHint(dialog.referencesButton);
        } else if (dialog.timeButton.isSelected()) {
            dialog.positionHint(dialog.timeButton);
        } else if (dialog.inspectionsButton.isSelected()) {
            dialog.positionHint(dialog.inspectionsButton);
        }
    }
}
