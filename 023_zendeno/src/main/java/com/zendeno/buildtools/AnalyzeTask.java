/*
 * Builds the arguments for the jpanalyze executable from six boolean flags and a collection of
 * snapshot files. ExecutableTask.buildCommandLine adds the executable path and mapping options,
 * then calls buildArguments.
 */
package com.zendeno.buildtools;

import java.io.File;
import java.util.Collection;
import java.util.List;

/**
 * Task that runs the jpanalyze executable on snapshot files.
 * <p/>
 */
public class AnalyzeTask extends ExecutableTask
{

    private final boolean removeUnreferenced;
    private final boolean retainSoft;
    private final boolean retainWeak;
    private final boolean retainPhantom;
    private final boolean retainFinalizer;
    private final boolean retained;
    private final Collection<File> snapshotFiles;

    public AnalyzeTask(File baseDir, String executableBaseName, File mappingFile, boolean removeUnreferenced,
            boolean retainSoft, boolean retainWeak, boolean retainPhantom, boolean retainFinalizer,
            boolean retained, Collection<File> snapshotFiles)
    {
        super(baseDir, executableBaseName, mappingFile);
        this.removeUnreferenced = removeUnreferenced;
        this.retainSoft = retainSoft;
        this.retainWeak = retainWeak;
        this.retainPhantom = retainPhantom;
        this.retainFinalizer = retainFinalizer;
        this.retained = retained;
        this.snapshotFiles = snapshotFiles;
    }

    @Override
    protected String getExecutableName()
    {
        return "jpanalyze";
    }
    
    /**
     * Every flag is written explicitly as true or false, for example "-retainsoft=false", so each
     * flag appears on every command line whether it is set or not. Snapshot paths follow in the
     * collection's order. The first missing file throws InvalidConfigException, while an empty
     * collection adds no file arguments and raises no error.
     */
    @Override
    protected void buildArguments(List<String> args) throws InvalidConfigException
    {
        args.add(formatOption("removeUnreferenced", removeUnreferenced));

        args.add(formatOption("retained", retained));
        args.add(formatOption("retainsoft", retainSoft));
        args.add(formatOption("retainweak", retainWeak));
        args.add(formatOption("retainphantom", retainPhantom));
        args.add(formatOption("retainfinalizer", retainFinalizer));

        for (File file : snapshotFiles) {
            if (!file.exists())
                throw new InvalidConfigException("snapshot file " + file + " does not exist");
            args.add(file.getPath());
        }
    }
}
