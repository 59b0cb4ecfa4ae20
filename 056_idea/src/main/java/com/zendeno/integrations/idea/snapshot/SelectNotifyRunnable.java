package com.zendeno.integrations.idea.snapshot;

import com.intellij.openapi.ui.Messages;
import com.zendeno.integrations.protocol.Connector;
import com.zendeno.integrations.protocol.LoadSnapshotRequest;
import com.zendeno.integrations.util.ZendeNoLocator;

import java.io.File;

/**
 * Loads the snapshot of a {@link SnapshotFileEditor} into the profiler once the editor is first selected.
 */
class SelectNotifyRunnable implements Runnable {
    private final SnapshotFileEditor editor;

    SelectNotifyRunnable(SnapshotFileEditor editor) {
        this.editor = editor;
    }

    public void run() {
        File snapshotFile = new File(SnapshotFileEditor.fileOf(editor).getPath());
        Connector connector = new Connector((message, e) -> Messages.showErrorDialog(e == null ? message : message + ": " + e, SnapshotFileEditor.projectOf(editor).getName()));
        connector.setZendenoExecutable(ZendeNoLocator.getExecutablePath());
        connector.sendProfilingRequest(new LoadSnapshotRequest(snapshotFile, false));
    }
}
