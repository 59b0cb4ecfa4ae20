/*
 * Swing action with the status bar warning icon that opens an error-details dialog for a failed
 * background task. It shows the task's name in the main message and the full stack trace of the
 * task's error as the details. The task must already hold an error, since actionPerformed prints
 * its stack trace without a check.
 */
package com.zendeno.frontend;

import com.welneria.framework.gui.ErrorDetailsDialog;
import com.zendeno.core.model.base.BackgroundTask;

import java.awt.event.ActionEvent;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Objects;

import javax.swing.AbstractAction;

class AttachController$2 extends AbstractAction {
    final BackgroundTask backgroundTask;

    final AttachController attachController;

    AttachController$2(final AttachController attachController, final BackgroundTask backgroundTask) {
        super();
        this.backgroundTask = backgroundTask;
        Objects.requireNonNull(attachController);
        this.attachController = attachController;
        this.putValue("SmallIcon", StatusBar.WARNING_ICON);
    }

    @Override
    public void actionPerformed(final ActionEvent actionEvent) {
        ErrorDetailsDialog dialog = new ErrorDetailsDialog(attachController.owner.getParentComponent());
        dialog.setMessage(FrontendMessages.getMessage("error.in.background.phase.0", new Object[]{this.backgroundTask.getName()}));
        // The stack trace is printed into an in-memory writer so the dialog gets it as one string.
        StringWriter stringWriter = new StringWriter();
        this.backgroundTask.getError().printStackTrace(new PrintWriter(stringWriter));
        dialog.setDetails(stringWriter.toString());
        dialog.setVisible(true);
    }
}
