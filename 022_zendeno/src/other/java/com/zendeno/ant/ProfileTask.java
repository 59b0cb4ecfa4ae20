package com.zendeno.ant;

import com.zendeno.buildtools.AgentArgumentBuilder;
import com.zendeno.buildtools.InvalidConfigException;
import com.zendeno.buildtools.ProfileOptions;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.taskdefs.Java;

/**
 * Runs a Java program in a forked VM with the profiling agent attached.
 */
public class ProfileTask extends Java {
    /**
     * Only a value above 0 is written to the agent options, so 0 or a negative value leaves the
     * port unset.
     */
    private int port;
    private boolean nowait;
    private boolean offline;
    private File configFile;
    /**
     * Must be nonzero when offline or nowait is set, or validation fails before the VM starts.
     */
    private int sessionId;
    private String debugOptions;

    @Override
    public void init () throws BuildException {
        // The base Java task is initialized first, then the shared task support.
        super.init();
        TaskSupport.initialize();
    }

    /**
     * Sets the port of the agent.
     *
     * @param port the port, or 0 to leave it unset
     */
    @SuppressWarnings("unused")
    public void setPort (int port) {
        this.port = port;
    }

    /**
     * Sets the nowait mode of the agent.
     * <p>
     * Default: false.
     *
     * @param nowait the nowait mode
     */
    @SuppressWarnings("unused")
    public void setNowait (boolean nowait) {
        this.nowait = nowait;
    }

    /**
     * Sets the offline mode of the agent.
     * <p>
     * Default: false.
     *
     * @param offline the offline mode
     */
    @SuppressWarnings("unused")
    public void setOffline (boolean offline) {
        this.offline = offline;
    }

    /**
     * The session id.
     * <p>
     * Default: 0, no session id.
     *
     * @param sessionId session id
     */
    @SuppressWarnings("unused")
    public void setSessionId (int sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * A file that contains profiling settings.
     *
     * @param configFile configuration file
     */
    @SuppressWarnings("unused")
    public void setConfigFile (File configFile) {
        this.configFile = configFile;
    }

    /**
     * Comma-separated options that are appended to the agent options.
     *
     * @param debugOptions the options, or null for none
     */
    @SuppressWarnings("unused")
    public void setDebugOptions (String debugOptions) {
        this.debugOptions = debugOptions;
    }

    @Override
    public int executeJava () throws BuildException {
        // The agent is attached through a JVM argument, so the program must run in a forked VM;
        // without forking, the argument would not reach it.
        setFork(true);
        ProfileOptions options = new ProfileOptions(TaskSupport.getZendeNoHome(), port, nowait, offline, configFile,
                sessionId, parseDebugOptions(debugOptions));
        try {
            String argument = AgentArgumentBuilder.buildAgentArgument(options);
            getProject().log("profiling VM parameter: " + argument);
            // The argument is added before super.executeJava() builds the command line, so it is
            // part of this run.
            createJvmarg().setValue(argument);
        } catch (InvalidConfigException e) {
            // Only the message is kept, so a bad option combination shows as a plain build error.
            throw new BuildException(e.getMessage());
        }
        return super.executeJava();
    }

    private List<String> parseDebugOptions (String debugOptions) {
        // Null means no debug options, so an empty attribute adds nothing. Pieces are not trimmed:
        // "a, b" gives "a" and " b".
        if (debugOptions == null || debugOptions.isEmpty()) return null;
        return Arrays.asList(debugOptions.split(","));
    }
}
