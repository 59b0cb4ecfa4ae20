package com.zendeno.frontend;

import com.zendeno.cli.CliOption;
import com.zendeno.core.mapping.ObfuscatorType;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

public abstract class DeobfuscatingCommand extends SnapshotCommand {

    private static final String OBFUSCATOR_OPTION = "obfuscator";
    private static final String MAPPING_FILE_OPTION = "mappingfile";

    /**
     * Stays NONE when the option is absent, and in that case mappingFile stays null.
     */
    private ObfuscatorType obfuscator = ObfuscatorType.NONE;
    private File mappingFile;

    protected DeobfuscatingCommand() {
        if (usesDeobfuscation()) {
            getOptionList().add(new CliOption(OBFUSCATOR_OPTION, ObfuscatorType.optionValues(),
                    "Deobfuscate for the selected obfuscator. Defaults to \"none\", for other values the mappingFile option has to be specified."));
            getOptionList().add(new CliOption(MAPPING_FILE_OPTION, "< file>", "The mapping file for the selected obfuscator."));
        }
    }

    @Override
    protected LinkedList<String> parseArgs(String[] args) throws IOException {
        // The superclass parses first, so the option values can be read through getProperties
        // before they are checked.
        LinkedList<String> unhandledArgs = super.parseArgs(args);
        if (usesDeobfuscation())
            loadObfuscatorSettings();
        return unhandledArgs;
    }

    private void loadObfuscatorSettings() {
        String obfuscatorValue = getProperties().getProperty(OBFUSCATOR_OPTION, null);
        if (obfuscatorValue != null) {
            obfuscator = ObfuscatorType.fromName(obfuscatorValue);
            if (obfuscator == null) {
                System.err.println("Could not find obfuscator with name \"" + obfuscatorValue + "\"");
                System.exit(1);
            }
        }
        if (obfuscator != ObfuscatorType.NONE) {
            String mappingFileName = getProperties().getProperty(MAPPING_FILE_OPTION, null);
            if (mappingFileName == null) {
                System.err.println("Please specify the \"" + MAPPING_FILE_OPTION + "\" option together with the \"" + OBFUSCATOR_OPTION + "\" option.");
                System.exit(1);
            }
            try {
                mappingFile = new File(mappingFileName).getCanonicalFile();
            } catch (IOException e) {
                System.err.println("The specified mapping file is invalid.");
                System.exit(1);
            }
            if (!mappingFile.exists()) {
                System.err.println("The specified mapping file does not exist.");
                System.exit(1);
            }
        }
    }

    protected ObfuscatorType getObfuscator() {
        return obfuscator;
    }

    protected File getMappingFile() {
        return mappingFile;
    }

    protected boolean usesDeobfuscation() {
        return true;
    }
}
