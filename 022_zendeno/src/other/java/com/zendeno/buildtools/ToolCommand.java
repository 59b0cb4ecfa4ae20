package com.zendeno.buildtools;

import com.zendeno.agent.AgentEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class ToolCommand extends HomeConfig {
    private final String obfuscatorName;
    private final File mappingFile;

    protected ToolCommand (File zendenoHome, String obfuscatorName, File mappingFile) {
        super(zendenoHome);
        this.obfuscatorName = obfuscatorName;
        this.mappingFile = mappingFile;
    }

    protected abstract String executableName ();

    protected abstract void addArguments (List<String> result) throws InvalidConfigException;

    public String[] buildCommand () throws InvalidConfigException {
        List<String> result = new ArrayList<String>();
        File executableFile = resolveExecutable();
        // Except on Windows, the executable is run through /bin/sh, unless it is a native binary on macOS.
        if (!AgentEnvironment.isWindows() && (!AgentEnvironment.isMacOS() ||
                SnapshotFileDetector.isSnapshotFile(executableFile))) {
            result.add("/bin/sh");
        }
        result.add(executableFile.getPath());
        if (shouldAddMapping()) {
            if (obfuscatorName != null) {
                result.add(formatOption("obfuscator", obfuscatorName));
                if (mappingFile == null) {
                    throw new InvalidConfigException("The \"mappingFile\" attribute has to be specified with together with the \"obfuscator\" attribute");
                }
            }
            if (mappingFile != null) {
                result.add(formatOption("mappingfile", mappingFile.getPath()));
            }
        }
        addArguments(result);
        return result.toArray(new String[0]);
    }

    private File resolveExecutable () throws InvalidConfigException {
        String commandName = executableName();
        // On Windows the name gets .exe, so jpexport becomes bin/jpexport.exe; elsewhere the bare
        // name is used. A missing file fails before any argument is built.
        File binDir = new File(getZendeNoHome(), "bin");
        File executableFile = new File(binDir,
                commandName + (AgentEnvironment.isWindows() ? ".exe" : ""));
        if (!executableFile.exists()) {
            throw new InvalidConfigException("The executable " + executableFile + " does not exist");
        }
        return executableFile;
    }

    protected boolean shouldAddMapping() {
        return true;
    }

    protected String formatBooleanOption(String optionName, boolean optionValue) {
        return formatOption(optionName, booleanToString(optionValue));
    }

    protected String formatOption(String optionName, String optionValue) {
        // A leading dash is added only if the name lacks one, so sortbytime and -sortbytime both
        // give -sortbytime=value.
        return (optionName.startsWith("-") ? "" : "-") + optionName + "=" + optionValue;
    }

    private String booleanToString (boolean b) {
        return b ? "true" : "false";
    }
}
