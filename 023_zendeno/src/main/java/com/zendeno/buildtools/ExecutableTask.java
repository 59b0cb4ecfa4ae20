package com.zendeno.buildtools;

import com.zendeno.agent.AgentEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Base class for the ant tasks that are wrapped around a ZendeNo executable.
 * <p/>
 */
public abstract class ExecutableTask extends BaseTask
{

    private final String executableBaseName;
    private final File mappingFile;

    protected ExecutableTask(File baseDir, String executableBaseName, File mappingFile)
    {
        super(baseDir);
        this.executableBaseName = executableBaseName;
        this.mappingFile = mappingFile;
    }

    /**
     * Builds the command line that can be passed to {@link Runtime#exec}.
     */
    public String[] buildCommandLine() throws InvalidConfigException
    {
        List<String> cmdLine = new ArrayList<String>();
        if (!AgentEnvironment.isWindows())
            cmdLine.add("/bin/sh");
        
        cmdLine.add(resolveExecutable().getPath());

        if (supportsMappingOptions()) {
            if (executableBaseName != null) {
                cmdLine.add(formatOption("obfuscator", executableBaseName));
                if (mappingFile == null)
                    throw new InvalidConfigException("The \"mappingFile\" attribute has to be specified with " +
                            "together with the \"obfuscator\" attribute");
            }
            if (mappingFile != null)
                cmdLine.add(formatOption("mappingfile", mappingFile.getPath()));
        }
        
        buildArguments(cmdLine);
        return cmdLine.toArray(new String[0]);
    }

    protected abstract String getExecutableName();
    
    protected abstract void buildArguments(List<String> args) throws InvalidConfigException;

    private File resolveExecutable() throws InvalidConfigException
    {
        String execName = getExecutableName();
        File execDir = new File(getBaseDir(), "bin");
        // On Windows, "jpexport" becomes bin\jpexport.exe under the base dir. On other systems the
        // name has no extension and the path is passed after /bin/sh. A missing file throws, so no
        // command line is returned.
        File exec = new File(execDir, execName + (AgentEnvironment.isWindows() ? ".exe" : ""));
        if (!exec.exists())
            throw new InvalidConfigException("The executable " + exec + " does not exist");
        return exec;
    }

    protected boolean supportsMappingOptions()
    {
        return true;
    }

    protected String formatOption(String optionName, boolean flag)
    {
        return formatOption(optionName, toBooleanString(flag));
    }

    protected String formatOption(String optionName, String value)
    {
        // A leading dash is not doubled: "x" and "-x" with value 1 both give "-x=1".
        return (optionName.startsWith("-") ? "" : "-") + optionName + "=" + value;
    }

    private String toBooleanString(boolean b)
    {
        return b ? "true" : "false";
    }

}
