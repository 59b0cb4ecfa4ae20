/*
 * Disables the retained-size button, then forces a class fetch through ClassesView; showData hides
 * the button when the response flag is set.
 */
package com.zendeno.frontend.heapwalker2;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class RetainedSizeAction extends AbstractAction {
    final ClassesView view;

    RetainedSizeAction(ClassesView classesView) {
        this.view = classesView;
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        view.retainedSizeAction.setEnabled(false);
        view.showWaitDialogIfNeeded(true);
    }
}
