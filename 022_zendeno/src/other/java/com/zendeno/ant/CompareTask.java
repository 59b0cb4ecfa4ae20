package com.zendeno.ant;

import com.zendeno.buildtools.AbstractExportCommand;
import com.zendeno.buildtools.CompareCommand;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.types.FileSet;

/**
 * Runs the jpcompare tool to create a comparison between snapshots.
 */
public class CompareTask extends AbstractExportTask {
    /**
     * Passed to the command as the "sortbytime" option, so it is written as "-sortbytime=false"
     * when never set.
     */
    private boolean sortByTime = false;
    /**
     * Each fileset is expanded into snapshot files only when the command is built, in
     * createConfig.
     */
    private List<FileSet> filesets = new ArrayList<FileSet>();

    /**
     * Adds a fileset which specifies snapshot files to include in the comparison.
     *
     * @param fileset a set of snapshot files
     */
    public void addFileset (FileSet fileset) {
        filesets.add(fileset);
    }

    /**
     * Sets whether the comparison is sorted by time.
     * <p>
     * Default: false.
     *
     * @param sortByTime true to sort by time
     */
    @SuppressWarnings("unused")
    public void setSortByTime (boolean sortByTime) {
        this.sortByTime = sortByTime;
    }

    /**
     * Adds a set of specifications for a sub-export.
     *
     * @param exportPart the view specification
     */
    @SuppressWarnings("unused")
    public void addConfiguredComparison (ExportPart exportPart) {
        // Comparison parts share the exportParts list of the base task, as views do in ExportTask.
        getExportParts().add(exportPart);
    }

    @Override
    protected CompareCommand createConfig (File zendenoHome, String obfuscatorName, File mappingFile, boolean quiet,
                                           String jpexportArgument, List<AbstractExportCommand.ExportPartSpec> exportParts) {
        return new CompareCommand(zendenoHome, obfuscatorName, mappingFile, quiet, jpexportArgument, exportParts,
                sortByTime, getSnapshotFiles(filesets));
    }
}
