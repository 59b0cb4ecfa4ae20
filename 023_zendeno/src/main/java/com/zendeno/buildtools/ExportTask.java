/*
 * Builds the jpexport command line for a single snapshot file, which AbstractToolTask places
 * before the shared options and export elements.
 */
package com.zendeno.buildtools;

import java.io.File;
import java.util.List;

/**
 * Task that runs the jpexport executable on a snapshot file.
 * <p/>
 */
public class ExportTask extends AbstractToolTask
{

    private final File snapshotFile;

    public ExportTask(File baseDir, String executableBaseName, File mappingFile, boolean ignoreErrors,
            String csvSeparator, List<ExportElement> exportElements, File snapshotFile)
    {
        super(baseDir, executableBaseName, mappingFile, ignoreErrors, csvSeparator, exportElements);
        this.snapshotFile = snapshotFile;
    }

    /**
     * The null and existence checks run before super.buildArguments, so addInputArgs can use
     * snapshotFile without checking it.
     */
    @Override
    protected void buildArguments(List<String> args) throws InvalidConfigException
    {
        if (snapshotFile == null)
            throw new InvalidConfigException("The property \"snapshotFile\" must be set");
        if (!snapshotFile.exists())
            throw new InvalidConfigException("The snapshot file " + snapshotFile + " does not exist");
        super.buildArguments(args);
    }

    @Override
    protected void addInputArgs(List<String> args)
    {
        // The snapshot is passed directly as a path argument, not through a list file as in
        // CompareTask.
        args.add(snapshotFile.getPath());
    }

    @Override
    protected String getExecutableName()
    {
        return "jpexport";
    }

}
