package com.zendeno.buildtools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.List;

/**
 * Task that runs the jpcompare executable on snapshot files.
 * <p/>
 */
public class CompareTask extends AbstractToolTask
{

    private final boolean sortByTime;
    private final Collection<File> snapshotFiles;

    public CompareTask(File baseDir, String executableBaseName, File mappingFile, boolean ignoreErrors,
            String csvSeparator, List<ExportElement> exportElements, boolean sortByTime,
            Collection<File> snapshotFiles)
    {
        super(baseDir, executableBaseName, mappingFile, ignoreErrors, csvSeparator, exportElements);
        this.sortByTime = sortByTime;
        this.snapshotFiles = snapshotFiles;
    }

    /**
     * All files are checked before super.buildArguments runs, so no temporary list file is written
     * when the collection is empty or a file is missing.
     */
    @Override
    protected void buildArguments(List<String> args) throws InvalidConfigException
    {
        if (snapshotFiles.isEmpty())
            throw new InvalidConfigException("You have to add snapshot files");
        for (File file : snapshotFiles)
            if (!file.exists())
                throw new InvalidConfigException("snapshot file " + file + " does not exist");
        super.buildArguments(args);
    }

    @Override
    protected void addInputArgs(List<String> args) throws InvalidConfigException
    {
        // the snapshot files are passed in a temporary list file
        try {
            // The file is deleted only when this JVM exits, so it remains for the process that
            // receives the command line. It holds one snapshot path per line.
            File tmpFile = File.createTempFile("zendeno_compare", null);
            tmpFile.deleteOnExit();
            PrintWriter w = new PrintWriter(new FileOutputStream(tmpFile));
            for (File file : snapshotFiles)
                w.println(file.getPath());
            w.close();
            args.add("-listFile=" + tmpFile.getPath());
        } catch (IOException ex) {
            throw new InvalidConfigException("Could not write temporary file: " + ex.getMessage());
        }
    }

    /**
     * sortbytime comes after ignoreErrors and csvseparator and is always given as true or false.
     */
    @Override
    protected void addOptions(List<String> args)
    {
        super.addOptions(args);
        args.add(formatOption("sortbytime", sortByTime));
    }

    @Override
    protected String getExecutableName()
    {
        return "jpcompare";
    }

    @Override
    protected boolean supportsMappingOptions()
    {
        return false;
    }
}
