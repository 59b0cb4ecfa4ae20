package com.zendeno.buildtools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.List;

public class CompareCommand extends AbstractExportCommand {
    private final boolean sortByTime;
    private final Collection<File> snapshotFiles;

    public CompareCommand (File zendenoHome, String obfuscatorName, File mappingFile, boolean quiet,
                           String jpcompareArgument, List<ExportPartSpec> compareParts,
                           boolean sortByTime, Collection<File> snapshotFiles) {
        super(zendenoHome, obfuscatorName, mappingFile, quiet, jpcompareArgument, compareParts);
        this.sortByTime = sortByTime;
        this.snapshotFiles = snapshotFiles;
    }

    @Override
    protected void addArguments (List<String> result) throws InvalidConfigException {
        // Fails on an empty collection, or at the first file that does not exist, before
        // super.addArguments adds anything to result.
        if (snapshotFiles.isEmpty())
            throw new InvalidConfigException("You have to add snapshot files");
        for (File snapshotFile : snapshotFiles) {
            if (!snapshotFile.exists())
                throw new InvalidConfigException("snapshot file " + snapshotFile + " does not exist");
        }
        super.addArguments(result);
    }

    @Override
    protected void addInputArguments(List<String> result) throws InvalidConfigException {
        try {
            // The list holds one path per line and is deleted only when the JVM exits, since the
            // tool must read it later. Any write error becomes an InvalidConfigException.
            File listFile = File.createTempFile("zendeno_compare", null);
            listFile.deleteOnExit();
            PrintWriter out = new PrintWriter(new FileOutputStream(listFile));
            for (File f : snapshotFiles) out.println(f.getPath());
            out.close();
            result.add("-listFile=" + listFile.getPath());
        } catch (IOException e) {
            throw new InvalidConfigException("Could not write temporary file: " + e.getMessage());
        }
    }
    
    @Override
    protected void addOptions(List<String> result) {
        super.addOptions(result);
        result.add(formatBooleanOption("sortbytime", sortByTime));
    }

    @Override
    protected String executableName () {
        return "jpcompare";
    }

    @Override
    protected boolean shouldAddMapping() {
        return false;
    }
}
