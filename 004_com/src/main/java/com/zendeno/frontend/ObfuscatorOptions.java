/*
 * Adds two console options to a snapshot-file command, a mapping-source name and a mapping file,
 * and checks them once the base parser has run. Subclasses read the outcome through the two
 * protected getters. Overriding the enabled check to return false means the options are neither
 * registered nor checked. Any invalid value or combination prints an error and calls exit(1).
 */
package com.zendeno.frontend;

import com.zendeno.cli.CliOption;
import com.zendeno.core.obfuscation.MappingSource;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

public abstract class ObfuscatorOptions extends SnapshotFileConsoleCommand {
    private static final String OBFUSCATOR_OPTION = "obfuscator";
    private static final String MAPPING_FILE_OPTION = "mappingfile";

    /**
     * The default NONE leaves mappingFile null, because the file is resolved only when another
     * source is chosen.
     */
    private MappingSource obfuscator = MappingSource.NONE;
    private File mappingFile;

    protected ObfuscatorOptions() {
        if (isObfuscatorEnabled()) {
            getConsoleOptions().add(new CliOption(OBFUSCATOR_OPTION, MappingSource.getNameList(),
                    FrontendMessages.getMessage("obfuscator.help.console")));
            getConsoleOptions().add(new CliOption(MAPPING_FILE_OPTION, "< file>",
                    FrontendMessages.getMessage("mapping.file.help.console")));
        }
    }

    @Override
    protected LinkedList<String> parseArgs(String[] args) throws IOException {
        // The checks read values from getProperties, so they run only after the base parser has
        // handled the arguments.
        LinkedList<String> l = super.parseArgs(args);
        if (isObfuscatorEnabled())
            loadObfuscatorOptions();
        return l;
    }

    private void loadObfuscatorOptions() {
        String obfuscatorProp = getProperties().getProperty(OBFUSCATOR_OPTION, null);
        if (obfuscatorProp != null) {
            obfuscator = MappingSource.fromName(obfuscatorProp);
            // fromName returns null for a name it does not know, e.g. a misspelled source. That
            // name is shown in the error text.
            if (obfuscator == null) {
                printError(FrontendMessages.getMessage("no.obfuscator.with.name.0.console", obfuscatorProp));
                exit(1);
            }
        }
        // Any source other than NONE requires the mapping-file option as well.
        if (obfuscator != MappingSource.NONE) {
            String mappingFileProp = getProperties().getProperty(MAPPING_FILE_OPTION, null);
            if (mappingFileProp == null) {
                printError(FrontendMessages.getMessage("specify.option.0.with.option.1.console", MAPPING_FILE_OPTION, OBFUSCATOR_OPTION));
                exit(1);
            }
            try {
                // getCanonicalFile resolves a relative path against the working directory and can
                // throw IOException, which counts as an invalid file.
                mappingFile = new File(mappingFileProp).getCanonicalFile();
            } catch (IOException e) {
                printError(FrontendMessages.getMessage("mapping.file.invalid.console"));
                exit(1);
            }
            if (!mappingFile.exists()) {
                printError(FrontendMessages.getMessage("mapping.file.does.not.exist.console"));
                exit(1);
            }

        }
    }

    protected MappingSource getObfuscator() {
        return obfuscator;
    }

    protected File getMappingFile() {
        return mappingFile;
    }

    protected boolean isObfuscatorEnabled() {
        return true;
    }
}
