/*
 * Base for non-interactive command-line tools that work on snapshot files. parseProperties gives
 * the subclass the property arguments before CliApplication parses them. resolveSnapshotFiles
 * expands a file argument into files, matching a wildcard name against its directory or validating
 * a single name. On a bad name or a missing file, validateSnapshotFile prints a localized error
 * and exits with status 1.
 */
package com.zendeno.frontend;

import com.zendeno.cli.CliApplication;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public abstract class SnapshotFileConsoleCommand extends CliApplication {
    protected abstract void processArguments(LinkedList<String> propertyArguments);

    @Override
    protected boolean isInteractive() {
        return false;
    }

    @Override
    protected void parseProperties(LinkedList<String> propertyArguments) {
        // The subclass sees the list first, so arguments it removes are not parsed by the
        // superclass.
        processArguments(propertyArguments);

        super.parseProperties(propertyArguments);
    }

    /**
     * Only the last name component may hold a wildcard. A name without a directory is matched in
     * the working directory. Wildcard matches skip validateSnapshotFile, and an unreadable
     * directory yields an empty list.
     */
    protected Collection<File> resolveSnapshotFiles(String arg) throws IOException {
        if (arg.contains("*")) {
            List<File> result = new ArrayList<File>();
            File file = new File(arg);
            File parent = file.getParentFile();
            if (parent == null) {
                parent = new File(System.getProperty("user.dir"));
            }
            parent = parent.getCanonicalFile();
            File[] parentFiles = parent.listFiles();
            // turn the wildcard file name into a regular expression
            String pattern = file.getName();
            // Escapes dots and parentheses and turns each star into ".*", so "data(1)*.bin"
            // becomes "data\(1\).*\.bin".
            pattern = pattern.replace(".", "\\.").replace("(", "\\(").replace(")", "\\)").replace("*", ".*");
            if (parentFiles != null) {
                for (File candidate : parentFiles) {
                    if (candidate.getName().matches(pattern)) {
                        result.add(candidate);
                    }
                }
            }
            return result;
        } else {
            return Collections.singleton(validateSnapshotFile(arg));
        }
    }

    protected File validateSnapshotFile(String name) {
        // The name is checked against the snapshot formats before the file is checked for
        // existence; both failures exit with status 1.
        if (!SnapshotFormat.isValid(name)) {
            printError(FrontendMessages.getMessage("0.no.valid.snapshot.file.console", name, SnapshotFormat.EXTENSIONS));
            exit(1);
        }
        File file = new File(name);
        if (!file.exists()) {
            printError(FrontendMessages.getMessage("snapshot.file.0.does.not.exist.console", file));
            exit(1);
        }
        return file;
    }

    /**
     * Prints the help line, then the accepted extensions indented beneath it.
     */
    protected void printSnapshotFileHelp() {
        printOut(FrontendMessages.getMessage("snapshot.file.extensions.info.console"));
        printOut("           " + SnapshotFormat.EXTENSIONS);
    }
}
