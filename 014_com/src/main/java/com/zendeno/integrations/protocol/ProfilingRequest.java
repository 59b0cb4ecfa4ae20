/*
 * Describes a program to launch under profiling: main class or jar, arguments, JVM arguments, boot
 * class path, working directory and Java home, on top of the inherited session settings. The
 * constructor replaces missing optional values with empty ones and rejects a missing main class or
 * Java home. As a result the getters and toCommand never hand out null for these fields, except
 * for the working directory.
 */
package com.zendeno.integrations.protocol;

import com.zendeno.integrations.commands.Command;
import com.zendeno.integrations.commands.ProfilingCommand;

import java.io.File;

public class ProfilingRequest extends AbstractProfilingRequest {

    private static final long serialVersionUID = 1223245941835009235L;

    private File[] bootclassPath;
    private String mainClassOrJar, arguments, jvmArguments;
    private File workingDirectory, javaHome;

    public ProfilingRequest(boolean newWindow, String sessionName, File[] sourcePath, File[] classPath, 
                            File[] bootclassPath, String mainClassOrJar, String arguments, String jvmArguments, 
                            File workingDirectory, File javaHome, String externalKey) {
        // The superclass constructor runs first, so its own checks apply before any of the checks
        // below.
        super(newWindow, sessionName, sourcePath, classPath, externalKey);
        if (bootclassPath == null) {
            // A null boot class path becomes an empty array, so callers can loop over it without a
            // null check.
            this.bootclassPath = new File[] {};
        } else {
            this.bootclassPath = bootclassPath;
        }
        if (mainClassOrJar == null) {
            throw new IllegalArgumentException("mainClassOrJar may not be null");
        }
        this.mainClassOrJar = mainClassOrJar;
        if (arguments == null) {
            this.arguments = "";
        } else {
            this.arguments = arguments;
        }
        if (jvmArguments == null) {
            this.jvmArguments = "";
        } else {
            this.jvmArguments = jvmArguments;
        }
        // The working directory is the only optional field kept as null, with no default.
        this.workingDirectory = workingDirectory;
        if (javaHome == null) {
            throw new IllegalArgumentException("javaHome may not be null");
        }
        this.javaHome = javaHome;
    }

    public File[] getBootclassPath() {
        return bootclassPath;
    }

    public String getMainClassOrJar() {
        return mainClassOrJar;
    }

    public String getArguments() {
        return arguments;
    }

    public String getJVMArguments() {
        return jvmArguments;
    }

    public File getWorkingDirectory() {
        return workingDirectory;
    }

    public File getJavaHome() {
        return javaHome;
    }

    @Override
    public Command toCommand() {
        ProfilingCommand command = new ProfilingCommand(
            isNewWindow(), getSessionName(), getSourcePath(), getClassPath(), getBootclassPath(), getMainClassOrJar(),
            getArguments(), getJVMArguments(), getWorkingDirectory(), getJavaHome(), getExternalKey());
        // Tags the command with this request's id as its session id.
        command.setSessionId(getId());
        return command;
    }
}
