package com.zendeno.integrations.idea.snapshot;

import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.AsyncResult;
import com.zendeno.integrations.protocol.Connector;
import com.zendeno.integrations.protocol.LoadSnapshotRequest;
import com.zendeno.integrations.util.ZendeNoLocator;

import java.io.File;

/**
 * Loads the snapshot of a {@link ProfilerInfoDialog} into the profiler when the dialog is closed with OK,
 * in a new window if its check box is selected.
 */
class DialogOkHandler implements AsyncResult.Handler<Boolean> {
    private final ProfilerInfoDialog dialog;

    DialogOkHandler(ProfilerInfoDialog dialog) {
        this.dialog = dialog;
    }

    public void run(Boolean ok) {
        if (ok == null || !ok) {
            return;
        }
        File snapshotFile = new File(ProfilerInfoDialog.getFile(dialog).getPath());
        boolean newWindow = ProfilerInfoDialog.getCheckBox(dialog).isSelected();
        Connector connector = new Connector((message, e) -> Messages.showErrorDialog(e == null ? message : message + ": " + e, ProfilerInfoDialog.getProject(dialog).getName()));
        connector.setZendenoExecutable(ZendeNoLocator.getExecutablePath());
        connector.sendProfilingRequest(new LoadSnapshotRequest(snapshotFile, newWindow));
    }
}
