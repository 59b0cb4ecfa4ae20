/*
 * Swing action, shown with the error icon, that opens an error report window for a background
 * error event. The message names the event's phase, and the details hold the full stack trace of
 * the event's exception.
 */
package com.zendeno.frontend;

import com.welneria.framework.gui.ErrorReporter;
import com.zendeno.core.source.events.ErrorEvent;

import java.awt.event.ActionEvent;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.AbstractAction;
import javax.swing.Action;

class ErrorReportAction extends AbstractAction {
    final ErrorEvent errorEvent;
    final SessionController owner;

    ErrorReportAction(SessionController owner, ErrorEvent errorEvent) {
        this.owner = owner;
        this.errorEvent = errorEvent;
        putValue(Action.SMALL_ICON, Icons.ERROR);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        ErrorReporter errorReporter = new ErrorReporter(owner.environment.getWindow());
        errorReporter.setMessage(FrontendMessages.getMessage("error.in.background.phase.0", errorEvent.getPhase()));
        StringWriter stringWriter = new StringWriter();
        // Writes the stack trace through a PrintWriter into a StringWriter, so the whole trace
        // becomes the details text.
        errorEvent.getException().printStackTrace(new PrintWriter(stringWriter));
        errorReporter.setDetails(stringWriter.toString());
        errorReporter.setVisible(true);
    }
}
