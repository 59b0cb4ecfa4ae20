/*
 * Builds the jpexport command line from a single snapshot file, whose path is passed directly as
 * the input argument.
 */
package com.zendeno.buildtools;

import java.io.File;
import java.util.List;

public class ExportCommand extends AbstractExportCommand {
    private final File snapshotFile;

    public ExportCommand (File zendenoHome, String obfuscatorName, File mappingFile, boolean quiet,
                          String jpexportArgument, List<ExportPartSpec> exportParts, File snapshotFile) {
        super(zendenoHome, obfuscatorName, mappingFile, quiet, jpexportArgument, exportParts);
        this.snapshotFile = snapshotFile;
    }

    @Override
    protected void addArguments (List<String> result) throws InvalidConfigException {
        // Rejects an unset property and a path that does not exist before super.addArguments
        // appends anything to result.
        if (snapshotFile == null) throw new InvalidConfigException("The property \"snapshotFile\" must be set");
        if (!snapshotFile.exists()) throw new InvalidConfigException("The snapshot file " + snapshotFile + " does not exist");
        super.addArguments(result);
    }

    @Override
    protected void addInputArguments(List<String> result) {
        // The path is added as it was given, relative or absolute, with no option prefix.
        result.add(snapshotFile.getPath());
    }

    @Override
    protected String executableName () {
        return "jpexport";
    }
}
