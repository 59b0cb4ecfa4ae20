package com.zendeno.ant;

import com.zendeno.agent.AgentEnvironment;

import java.io.File;
import java.io.IOException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Main;

/**
 * Utility class which is used by all ant tasks.
 * It finds the dist dir of the agent env and abstracts ant version dependencies.
 * <p/>
 */
public class AntSupport
{

    private static final String VERSION_PREFIX = "version ";

    private static File distDir;

    /**
     * Returns the dist dir of the agent environment. If loaded from a JAR, the parent dir of the
     * agent base dir denotes the dist dir. Otherwise, the dist dir is resolved relative to the
     * grandparent of the agent base dir.
     *
     * @throws BuildException if an I/O error occurs when finding the path
     */
    public static File getDistDir()
    {
        if (distDir == null) {
            distDir = AgentEnvironment.getAgentBaseDir();
            if (!AgentEnvironment.isLoadedFromJAR()) {
                distDir = new File(distDir.getParentFile().getParentFile(), "dist");
            } else {
                try {
                    distDir = new File(distDir, "..").getCanonicalFile(); // derelativize path
                } catch (IOException ex) {
                    throw new BuildException(ex);
                }
            }
        }
        return distDir;
    }

    /**
     * Checks if ant 1.6.3 and higher is used.
     */
    public static void checkAntVersion() throws BuildException
    {
        String versionStr = Main.getAntVersion();
        int idx = versionStr.indexOf(VERSION_PREFIX);
        if (idx > -1)
            versionStr = versionStr.substring(idx + VERSION_PREFIX.length()).trim();
        if (versionStr.startsWith("1.") && (versionStr.charAt(3) < '\u0006' || versionStr.startsWith("1.6.2") ||
                versionStr.startsWith("1.6.1") || versionStr.startsWith("1.6.0")))
            throw new BuildException("The ant tasks requires at least ant 1.6.3");
    }

}
