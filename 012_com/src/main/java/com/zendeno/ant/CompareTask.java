package com.zendeno.ant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.types.FileSet;

/**
 * A task to export comparisons from two or more snapshots.
 */
public class CompareTask extends AbstractExportTask {
    private boolean sortByTime = false;
    protected List<FileSet> fileSets = new ArrayList<FileSet>();
    protected List<File> snapshotFiles = new ArrayList<File>();

    /**
     * A nested file set with the snapshot files that will be used in this
     * export operation.
     */
    public void addFileset(FileSet fileSet) {
        fileSets.add(fileSet);
    }

    /**
     * Sets the sortbytime option that is passed to the compare executable.
     */
    public void setSortByTime(boolean sortByTime) {
        this.sortByTime = sortByTime;
    }

    /**
     * A nested comparison element that represents one comparison to be exported.
     */
    public void addConfiguredComparison(Comparison comparison) {
        comparison.check();
        getExportParts().add(comparison);
    }

    public void execute() throws BuildException {
        // collect the profiler snapshots from all filesets
        for (FileSet fileSet : fileSets) {
            DirectoryScanner ds = fileSet.getDirectoryScanner(getProject());
            for (String fileName : ds.getIncludedFiles()) {
                File file = new File(fileSet.getDir(getProject()), fileName);
                if (!file.exists()) {
                    throw new BuildException("snapshot file " + file + " does not exist");
                }
                snapshotFiles.add(file);
            }
        }
        // Fails before any process is started or temp file is written.
        if (snapshotFiles.isEmpty()) {
            throw new BuildException("You have to add snapshot files to the task " + getTaskName());
        }
        super.execute();
    }

    /**
     * Writes the given snapshot files into a temp file and then adds this
     * file's path to the given command line list.
     */
    protected void addSnapshotFiles(List<String> commandLine) {
        try {
            // The snapshot paths are passed through a file, one path per line, rather than as
            // separate arguments. deleteOnExit removes it only when the Ant JVM exits, not after
            // the command finishes.
            File snapshotListFile = File.createTempFile("zendeno_compare", null);
            snapshotListFile.deleteOnExit();
            PrintWriter pw = new PrintWriter(new FileOutputStream(snapshotListFile));
            for (File snapshotFile : snapshotFiles) {
                pw.println(snapshotFile.getPath());
            }
            pw.close();
            commandLine.add("-listFile=" + snapshotListFile.getPath());
        } catch (IOException e) {
            // Only the message of the IOException is kept; the exception itself is not attached as
            // a cause.
            throw new BuildException("Could not write temporary file: " + e.getMessage());
        }
    }

    protected void addGlobalOptions(List<String> commandLine) {
        super.addGlobalOptions(commandLine);
        // Always emitted, so "-sortbytime=false" is passed when the attribute is not set.
        commandLine.add(getOption("sortbytime", sortByTime));
    }

    protected String getUnixExecutable() {
        return "jpcompare";
    }

    protected String getWindowsExecutable() {
        return "jpcompare.exe";
    }


    /**
     * A nested comparison element of the CompareTask.
     */
    public static class Comparison extends ExportPart {
        protected String getElementName() {
            return "comparison";
        }
    }
}
