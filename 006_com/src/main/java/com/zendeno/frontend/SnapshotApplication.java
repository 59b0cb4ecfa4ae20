package com.zendeno.frontend;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Command-line base class for tools that take snapshot files. An empty command line leads to usage
 * output, and the subclass's processArguments runs before the inherited option storing. The
 * helpers expand a wildcard path into matching files, check a single snapshot path by extension
 * and existence, and print the supported extensions.
 */
public abstract class SnapshotApplication extends CommandLineApplication
{
    abstract protected void processArguments(LinkedList arguments);
    
    @Override
    protected boolean requiresArguments()
    {
        // Returning false makes CommandLineApplication.parseArguments print usage for an empty
        // command line.
        return false;
    }

    @Override
    protected void storeOptions(LinkedList arguments)
    {
        // processArguments sees the full list, leading options included, before storeOptions
        // strips them.
        processArguments(arguments);
        super.storeOptions(arguments);
    }
    
    protected Collection expandSnapshotPaths(String p) throws IOException 
    {
        // Only the name part is matched as a pattern; the directory part is used as written.
        // Wildcard matches are not passed through toSnapshotFile. Example: "dumps/heap*.hprof"
        // lists "dumps" and keeps names matching "heap.*\.hprof".
        if (p.indexOf("*") >= 0) 
        {
            List snapshotFiles = new ArrayList();
            
            File tempDir = new File(p);
            File parentDir = tempDir.getParentFile();
            // A bare name such as "*.hprof" has no parent, so the working directory is searched.
            if (parentDir == null) 
            {
                parentDir = new File(System.getProperty("user.dir"));
            }
            File[] files = parentDir.getCanonicalFile().listFiles();
            
            // Turn the file name into a regex: dots and parentheses are escaped, asterisks become wildcards
            String pattern = tempDir.getName().
                replace(".", "\\.").
                replace("(", "\\(").
                replace(")", "\\)").
                replace("*", ".*");
            
            // listFiles returns null for a missing or unreadable directory, which yields an empty
            // result.
            if (files != null) 
            {
                for (File file : files)
                {
                    if (file.getName().matches(pattern)) 
                    {
                        snapshotFiles.add(file);
                    }
                }
            }
            return snapshotFiles;
        }
        else
        {
            // Without a wildcard the single path is validated, and the process exits if it is
            // invalid.
            return Collections.singleton(toSnapshotFile(p));
        }
    }
    
    protected File toSnapshotFile(String fileName) 
    {
        // The extension is checked before existence, and either failure exits with status 1.
        if (!FileChooserUtils.isSupportedFile(fileName)) 
        {
            System.err.println(
                "Error: " + fileName + " is not a valid snapshot file. " +
                "Snapshot files have extensions: " + FileChooserUtils.supportedExtensions);
            System.exit(1);
        }
        File file = new File(fileName);
        if (!file.exists()) 
        {
            System.err.println("The snapshot file " + file + " does not exist.");
            System.exit(1);
        }
        return file;
    }
    
    protected void printSnapshotHelp()
    {
        System.out.println("where \"snapshot file\" is a snapshot file with one of the extensions:");
        System.out.println("           " + FileChooserUtils.supportedExtensions);
    }
    
}
