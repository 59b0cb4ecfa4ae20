/*
 * Base for command-line commands that read snapshot files. It requires at least one argument, and
 * it lets subclasses take their inputs from the argument list before the superclass parses the
 * rest. A snapshot path containing "*" is expanded against the files in its directory. Any other
 * path must have a snapshot extension and must exist, or the process terminates with status 1.
 */
package com.zendeno.frontend;

import com.zendeno.cli.CliParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public abstract class SnapshotCommand extends CliParser {
    protected abstract void parseInputs(LinkedList<String> arguments);

    @Override
    protected boolean allowsNoArguments() {
        return false;
    }

    @Override
    protected void parseArguments(LinkedList<String> arguments) {
        // parseInputs runs first and works on the same list, so it can consume its inputs before
        // super.parseArguments sees what is left.
        parseInputs(arguments);
        super.parseArguments(arguments);
    }

    protected Collection<File> resolveSnapshotFiles(String pathStr) throws IOException {
        if (pathStr.contains("*")) {
            List<File> files = new ArrayList<>();
            File file = new File(pathStr);
            File dir = file.getParentFile();
            // A bare pattern such as "run*" has no parent, so it is matched in the working
            // directory.
            if (dir == null) {
                dir = new File(System.getProperty("user.dir"));
            }

            File[] listing = dir.getCanonicalFile().listFiles();
            // Builds a regex by escaping dots and parentheses and turning each * into .*:
            // "run(1)*.x" becomes run\(1\).*\.x, which must match a whole file name.
            String regex = file.getName().replace(".", "\\.").replace("(", "\\(").replace(")", "\\)").replace("*", ".*");
            // listFiles gives null for an unreadable directory, and the result is then empty;
            // matched files skip the extension and existence checks of resolveSnapshotFile.
            if (listing != null) {
                for (File child : listing) {
                    if (child.getName().matches(regex)) {
                        files.add(child);
                    }
                }
            }

            return files;
        } else {
            return Collections.singleton(resolveSnapshotFile(pathStr));
        }
    }

    protected File resolveSnapshotFile(String pathStr) {
        // The extension is checked before existence, so a wrong extension is reported even for a
        // file that exists.
        if (!SnapshotFormat.isSnapshotFile(pathStr)) {
            printError(Messages.get("0.no.valid.snapshot.file.console", pathStr, SnapshotFormat.FILE_EXTENSIONS));
            terminate(1);
        }

        File outputFile = new File(pathStr);
        if (!outputFile.exists()) {
            printError(Messages.get("snapshot.file.0.does.not.exist.console", outputFile));
            terminate(1);
        }

        return outputFile;
    }

    protected void printSnapshotExtensions() {
        println(Messages.get("snapshot.file.extensions.info.console"));
        println("           " + SnapshotFormat.FILE_EXTENSIONS);
    }
}
