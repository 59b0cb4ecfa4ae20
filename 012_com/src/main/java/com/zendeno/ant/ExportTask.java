package com.zendeno.ant;

import java.io.File;
import java.util.List;

import org.apache.tools.ant.BuildException;

/**
 * A task to export views from a snapshot.
 */
public class ExportTask extends AbstractExportTask {
    private String sessionId = null;
    protected File snapshotFile;

    /**
     * Sets the jps file to export from.
     */
    public void setSnapshotFile(File snapshotFile) {
        this.snapshotFile = snapshotFile;
    }

    /**
     * Sets the session id that is passed to the export executable.
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * A nested view element that represents one view to be exported.
     */
    public void addConfiguredView(View view) {
        view.check();
        getExportParts().add(view);
    }

    public void execute() throws BuildException {
        // Both checks run before super.execute(), so no process is started for a missing snapshot.
        if (snapshotFile == null) {
            throw new BuildException("property \"snapshotFile\" must be set for task " + getTaskName());
        }
        if (!snapshotFile.exists()) {
            throw new BuildException("snapshot file " + snapshotFile + " does not exist");
        }
        super.execute();
    }

    /**
     * Appends the snapshot file to the given command line list.
     */
    protected void addSnapshotFiles(List<String> commandLine) {
        // The snapshot path directly follows the executable, ahead of all options.
        commandLine.add(snapshotFile.getPath());
    }

    protected void addGlobalOptions(List<String> commandLine) {
        super.addGlobalOptions(commandLine);
        // Omitted entirely when unset. A set value is passed untrimmed, so an empty string gives
        // "-session=", the export program's option.
        if (sessionId != null) {
            commandLine.add(getOption("session", sessionId));
        }
    }

    protected String getUnixExecutable() {
        return "jpexport";
    }

    protected String getWindowsExecutable() {
        return "jpexport.exe";
    }


    /**
     * A nested view element of the ExportTask.
     */
    public static class View extends ExportPart {
        protected String getElementName() {
            return "view";
        }
    }
}
