package com.zendeno.ant;

import com.zendeno.buildtools.AbstractExportCommand;
import com.zendeno.buildtools.ExportCommand;

import java.io.File;
import java.util.List;

/**
 * Runs the jpexport tool to export views from one snapshot.
 */
public class ExportTask extends AbstractExportTask {
    /**
     * Left null when unset; ExportCommand then rejects the configuration when the command is
     * built.
     */
    private File snapshotFile;

    /**
     * Sets the snapshot file to export.
     *
     * @param snapshotFile the snapshot file
     */
    public void setSnapshotFile (File snapshotFile) {
        this.snapshotFile = snapshotFile;
    }

    /**
     * Adds a set of specifications for an export view.
     *
     * @param exportPart the view specification
     */
    @SuppressWarnings("unused")
    public void addConfiguredView (ExportPart exportPart) {
        // Each nested view becomes one export part, in declaration order.
        getExportParts().add(exportPart);
    }

    @Override
    protected ExportCommand createConfig (File zendenoHome, String obfuscatorName, File mappingFile, boolean quiet,
                                          String jpexportArgument, List<AbstractExportCommand.ExportPartSpec> exportParts) {
        // The snapshot file is only checked later, when the command line is built, not when the
        // attribute is set.
        return new ExportCommand(zendenoHome, obfuscatorName, mappingFile, quiet, jpexportArgument, exportParts,
                snapshotFile);
    }
}
