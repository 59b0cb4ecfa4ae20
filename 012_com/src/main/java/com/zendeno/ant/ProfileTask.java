package com.zendeno.ant;

import com.zendeno.agent.VmExitState;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Main;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Execute;
import org.apache.tools.ant.taskdefs.Java;
import org.apache.tools.ant.types.Commandline;
import org.apache.tools.ant.types.Environment;
import org.apache.tools.ant.types.Path;

/**
 * An ant task to run a Java process with profiling turned on.
 */
public class ProfileTask extends Java {
    private static final String VMARGS_MARKER = "VMARGS: ";
    private static final String PARAM_MARKER = "${PARAM}";
    private static final String VERSION_MARKER = "version ";

    private boolean useJvmpiFor15;
    private boolean useInterpreted;
    private File configFile;
    private boolean offline;
    private boolean nowait;
    private int sessionId;
    private int port;
    private File profilingArgumentsExecutable;
    private File baseDir;


    public void init() throws BuildException {
        super.init();
        String version = Main.getAntVersion();
        int index = version.indexOf(VERSION_MARKER);
        if (index > -1) {
            version = version.substring(index + VERSION_MARKER.length()).trim();
        }
        if (version.startsWith("1.") &&
                (version.charAt(3) < '\u0006' || version.startsWith("1.6.2") || version.startsWith("1.6.1") || version.startsWith("1.6.0"))) {
            throw new BuildException("The profile task requires at least ant 1.6.3");
        }
        baseDir = VmExitState.getCodeDirectory();
        if (!VmExitState.isInJar()) {
            baseDir = new File(baseDir.getParentFile().getParentFile(), "dist/bin"); // go from lib to dist/bin
        }
        if (VmExitState.isWindows()) {
            profilingArgumentsExecutable = new File(baseDir, "arguments.exe");
        } else {
            profilingArgumentsExecutable = new File(baseDir, "arguments");
        }
        if (!profilingArgumentsExecutable.exists()) {
            throw new BuildException("The executable " + profilingArgumentsExecutable + " does not exist");
        }
    }

    public boolean isUseJvmpiFor15() {
        return useJvmpiFor15;
    }

    public void setUseJvmpiFor15(boolean useJvmpiFor15) {
        this.useJvmpiFor15 = useJvmpiFor15;
    }

    public boolean isUseInterpreted() {
        return useInterpreted;
    }

    public void setUseInterpreted(boolean useInterpreted) {
        this.useInterpreted = useInterpreted;
    }

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public boolean isNowait() {
        return nowait;
    }

    public void setNowait(boolean nowait) {
        this.nowait = nowait;
    }

    public int getSessionId() {
        return sessionId;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public File getConfigFile() {
        return configFile;
    }

    public void setConfigFile(File configFile) {
        this.configFile = configFile;
    }

    public int executeJava() throws BuildException {
        setFork(true);

        if (offline && nowait) {
            throw new BuildException("offline and nowait cannot be specified together.");
        }
        if ((offline || nowait) && sessionId == 0) {
            throw new BuildException("a session id must be specified if offline or nowait is specified.");
        }
        String javaCommand = getCommandLine().getVmCommand().getExecutable();
        File javaHome = new File(javaCommand).getParentFile().getParentFile();
        getProject().log("Checking VM parameters required for profiling JRE at: " + javaHome, Project.MSG_INFO);
        String params = queryVMParameters(javaHome);
        String[] profilingParams = replaceParams(params, getLibraryOptions());
        getProject().log("profiling VM parameters: " + Arrays.asList(profilingParams));
        for (String param : profilingParams) {
            this.createJvmarg().setValue(param);
        }

        // add bootclasspath to arguments
        Commandline.Argument jvmargBootclasspath = this.createJvmarg();
        File bootClasspath = new File(baseDir, "agent.jar");
        String arg = "-Xbootclasspath/a:" + bootClasspath.getPath();
        jvmargBootclasspath.setValue(arg);
        getProject().log("bootclasspath addition: " + arg);

        // set library path environment variable (which varies from system to system)
        File nativeLibraryPath = new File(baseDir, VmExitState.getPlatformName());
        Environment.Variable libraryPathEnvironment = getModifiedLibraryPath(nativeLibraryPath);
        getProject().log("native library path: " + nativeLibraryPath.getPath());
        this.addEnv(libraryPathEnvironment);

        return super.executeJava();
    }

    private Environment.Variable getModifiedLibraryPath(File nativeLibraryPath) {
        Vector envp = Execute.getProcEnvironment();
        Environment.Variable libraryPath = new Environment.Variable();
        String libraryPathVariable = VmExitState.getLibraryPathVariable();
        libraryPath.setKey(libraryPathVariable);
        Path path = new Path(getProject());
        path.setLocation(nativeLibraryPath);
        Iterator envpIterator = envp.iterator();
        String prefix = libraryPathVariable + "=";
        while (envpIterator.hasNext()) {
            String envEntry = (String) envpIterator.next();
            if (envEntry.toUpperCase().startsWith(prefix)) {
                // add the original variable to path
                String originaryValue = envEntry.substring(prefix.length());
                Path originalPath = new Path(getProject(), originaryValue);
                path.append(originalPath);
                libraryPath.setKey(envEntry.substring(0, envEntry.indexOf('=')));
            }
        }
        libraryPath.setPath(path);
        return libraryPath;
    }

    /**
     * Concatenates and returns the options for the native library argument based on the
     * given parameters.
     */
    private String getLibraryOptions() {
        StringBuffer result = new StringBuffer();
        if (port > 0) {
            checkBufferForComma(result);
            result.append("port=").append(port);
        }
        if (offline) {
            checkBufferForComma(result);
            result.append("offline");
        }
        if (nowait) {
            checkBufferForComma(result);
            result.append("nowait");
        }
        if (offline || nowait) {
            checkBufferForComma(result);
            result.append("id=").append(sessionId);
        }
        if (configFile != null && configFile.getPath().length() > 0) {
            checkBufferForComma(result);
            result.append("config=").append(configFile.getPath());
        }
        return result.toString();
    }

    private void checkBufferForComma(StringBuffer result) {
        if (result.length() > 0) {
            result.append(',');
        }
    }

    private String[] replaceParams(String jvmParams, String libraryOptions) {
        String[] vmparameters = Commandline.translateCommandline(jvmParams);
        for (int i = 0; i < vmparameters.length; i++) {
            int markerPosition = vmparameters[i].indexOf(PARAM_MARKER);
            if (markerPosition > -1) {
                StringBuffer result = new StringBuffer();
                if (libraryOptions.length() > 0) {
                    result.append(vmparameters[i].substring(0, markerPosition));
                    result.append(libraryOptions);
                } else {
                    result.append(vmparameters[i].substring(0, markerPosition - 1));
                }

                result.append(vmparameters[i].substring(markerPosition + PARAM_MARKER.length()));
                vmparameters[i] = result.toString();
            }
        }
        return vmparameters;
    }

    private String queryVMParameters(File javaHome) {
        String[] commandLine = createArgumentsCommandLine(javaHome);
        Process process;
        try {
            process = Runtime.getRuntime().exec(commandLine);
        } catch (IOException e) {
            throw createArgumentsException();
        }
        try {
            process.waitFor(); // make sure the executable has finished to allow reading the proper exit value
        } catch (InterruptedException e) {
            // continue
        }

        if (process.exitValue() != 0) {
            // log the error output of the failed executable
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    getProject().log(line, Project.MSG_ERR);
                }
                throw createArgumentsException();
            } catch (IOException e) {
                throw createArgumentsException();
            }
        }
        BufferedReader messageReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        try {
            while ((line = messageReader.readLine()) != null) {
                if (line.startsWith(VMARGS_MARKER)) {
                    int index = VMARGS_MARKER.length();
                    return line.substring(index);
                }
            }
            throw createArgumentsException();
        } catch (IOException e) {
            throw createArgumentsException();
        }
    }

    private BuildException createArgumentsException() {
        return new BuildException("Error when executing " + profilingArgumentsExecutable.getPath());
    }

    private String[] createArgumentsCommandLine(File javaHome) throws BuildException {
        List<String> commandLine = new ArrayList<String>();
        if (!VmExitState.isWindows()) {
            commandLine.add("/bin/sh"); // run the executable through the shell
        }
        commandLine.add(profilingArgumentsExecutable.getPath());
        commandLine.add("local");
        commandLine.add("-usecache");
        commandLine.add(javaHome.getPath());
        commandLine.add(getBooleanArgument(useJvmpiFor15));
        commandLine.add(getBooleanArgument(useInterpreted));
        return (String[]) commandLine.toArray(new String[commandLine.size()]);
    }

    private String getBooleanArgument(boolean value) {
        return value ? "true" : "false";
    }
}
