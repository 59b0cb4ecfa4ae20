package com.zendeno.integrations.idea.attach;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.OrderEnumerator;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.AsyncResult;
import com.zendeno.integrations.protocol.AttachProfilingRequest;
import com.zendeno.integrations.protocol.Connector;
import com.zendeno.integrations.util.ZendeNoLocator;

import java.io.File;

/**
 * Asks the profiler to attach to a JVM for the project of an {@link AttachDialog} once the dialog is closed with OK,
 * passing the project's source and class paths, in a new window if the check box is selected.
 */
class AttachDialogCallback implements AsyncResult.Handler<Boolean> {
    private final AttachDialog dialog;

    AttachDialogCallback(AttachDialog dialog) {
        this.dialog = dialog;
    }

    public void run(Boolean ok) {
        if (ok == null || !ok) {
            return;
        }
        Project project = AttachDialog.projectOf(dialog);
        File[] sources = AttachDialog.filesOf(dialog, OrderEnumerator.orderEntries(project).getSourcePathsList());
        File[] classPath = AttachDialog.filesOf(dialog, OrderEnumerator.orderEntries(project).getPathsList());
        boolean newWindow = AttachDialog.checkBoxOf(dialog).isSelected();
        Connector connector = new Connector((message, e) -> Messages.showErrorDialog(e == null ? message : message + ": " + e, project.getName()));
        connector.setZendenoExecutable(ZendeNoLocator.getExecutablePath());
        connector.sendProfilingRequest(new AttachProfilingRequest(newWindow, project.getName(), sources, classPath, project.getLocationHash()));
    }
}
