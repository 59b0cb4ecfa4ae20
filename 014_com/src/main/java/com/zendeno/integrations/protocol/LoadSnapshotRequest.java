/*
 * Request to open a saved snapshot file, in a new window or not, mapped to a LoadSnapshotCommand
 * tagged with this request's id.
 */
package com.zendeno.integrations.protocol;

import com.zendeno.integrations.commands.Command;
import com.zendeno.integrations.commands.LoadSnapshotCommand;

import java.io.File;

public class LoadSnapshotRequest extends AbstractProfilingRequest {

    private static final long serialVersionUID = 2401159403078607153L;

    private File snapshotFile;

    public LoadSnapshotRequest(File snapshotFile, boolean newWindow) {
        // A snapshot takes no session name, paths or key, so the superclass gets an empty name and
        // nulls.
        super(newWindow, "", null, null, null);
        this.snapshotFile = snapshotFile;
    }

    public File getSnapshotFile() {
        return snapshotFile;
    }

    @Override
    public Command toCommand() {
        LoadSnapshotCommand command = new LoadSnapshotCommand(getSnapshotFile(), isNewWindow());
        command.setSessionId(getId());
        return command;
    }
}
