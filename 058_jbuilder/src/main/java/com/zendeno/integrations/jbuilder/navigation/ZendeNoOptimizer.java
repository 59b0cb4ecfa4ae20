/*
 * Launches the user's program under the profiler and connects it to ZendeNo. run stores a
 * NavigationHandler2 for the active project under its start time and picks a free port. It
 * resolves the window policy, asking the user if needed, and sends ZendeNo a profiling request. It
 * then builds and executes a java command with agent parameters, an extra boot classpath entry and
 * a prepended library path. Agent parameters come from a cache keyed by JVM version and flags,
 * which is emptied when the executable's modification time changes. ZendeNo's navigation requests
 * go by id to the matching handler, and a handler is dropped when its process is reported stopped.
 */
package com.zendeno.integrations.jbuilder.navigation;

import com.borland.jbuilder.node.JBProject;
import com.borland.primetime.ide.Browser;
import com.borland.primetime.node.Project;
import com.borland.primetime.properties.PropertyPageFactory;
import com.borland.primetime.runtime.Optimizer;
import com.borland.primetime.runtime.OptimizerCallBack;
import com.zendeno.integrations.util.DontShowAgainDialog;
import com.zendeno.integrations.util.ZendeNoLocator;
import com.zendeno.integrations.jbuilder.ZendeNoOpenTool;
import com.zendeno.integrations.protocol.Connector;
import com.zendeno.integrations.protocol.ZendeNoErrorHandler;
import com.zendeno.integrations.protocol.NavigationHandler;
import com.zendeno.integrations.protocol.NavigationRequest;
import com.zendeno.integrations.protocol.RemoteProfilingRequest;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;

/**
 * Launches the profiled JVM, asks ZendeNo for agent parameters, and routes navigation requests
 * back to the project that started each session.
 */
public class ZendeNoOptimizer implements Optimizer, ZendeNoErrorHandler, NavigationHandler {

    private static final String[] okOptions = new String[]{"Ok"};

    /**
     * Index 2 is Cancel, which askWindowPolicy treats as aborting the launch.
     */
    private static final String[] windowOptions = new String[]{"Yes", "No", "Cancel"};

    private Connector connector;

    /**
     * Maps each session's start time to its NavigationHandler2; the same value is sent as the
     * request id, so navigateTo can find the handler.
     */
    private Map pendingSessions = new HashMap();

    /**
     * Last command line run, reported by getCommandLine; empty until the first launch.
     */
    private String executedCommand = "";

    public ZendeNoOptimizer() {
        // This object serves as both the error handler and the navigation handler for the
        // connector.
        connector = new Connector(this, this);
    }

    /**
     * Only JBuilder projects get the settings page; other projects get null.
     */
    public PropertyPageFactory getPageFactory(Project project, Map map) {
        if (project instanceof JBProject) {
            return new ZendeNoPropertyPageFactory();
        }
        return null;
    }

    public String getProfilingParameters(String jvmVersion) {
        Properties properties = new Properties();
        String[] values = ZendeNoOpenTool.JVM_CACHE.getValues();
        // An odd-length array cannot be split into pairs, so it is ignored and the cache starts
        // empty.
        if (values != null && (values.length % 2 == 0)) {
            for (int i = 0; i < values.length; i += 2) {
                properties.setProperty(values[i], values[i + 1]);
            }
        }
        // cached parameters are only valid for the same ZendeNo executable
        String oldTimestamp = ZendeNoOpenTool.JVM_CACHE_TIMESTAMP.getValue();
        // File.lastModified gives 0 for a missing file, so the timestamp is then "0". Any change
        // of the executable, such as "1000" becoming "2000", empties the cache.
        String newTimestamp = String.valueOf(new File(connector.getZendenoExecutable()).lastModified());
        if (!newTimestamp.equals(oldTimestamp)) {
            properties.clear();
        }
        boolean useJVMPI = ZendeNoOpenTool.USE_JVMPI_FOR_15.getBoolean();
        boolean useInterpreted = ZendeNoOpenTool.USE_INTERPRETED.getBoolean();
        // The key is built from the flags and the version; with both flags and version X it is
        // "jvmpi_interpreted_X", and with neither flag it is just X.
        StringBuffer key = new StringBuffer();
        if (useJVMPI) {
            key.append("jvmpi_");
        }
        if (useInterpreted) {
            key.append("interpreted_");
        }
        key.append(jvmVersion);
        String keyString = key.toString();
        String params = properties.getProperty(keyString);
        // ZendeNo is queried only on a cache miss, and a null answer is not cached, so the next
        // call asks again.
        if (params == null) {
            params = connector.queryProfilingParameters(jvmVersion, useJVMPI, useInterpreted);
            if (params != null) properties.setProperty(keyString, params);
        }
        // The whole cache is written back, flattened, with the current timestamp; this also
        // persists the clearing done above.
        if (params != null) {
            // Each entry takes two slots, so the array is filled exactly.
            String[] updatedValues = new String[properties.size() * 2];
            int i = 0;
            for (Iterator entries = properties.entrySet().iterator(); entries.hasNext(); ) {
                Map.Entry e = (Map.Entry) entries.next();
                updatedValues[i++]=(String) e.getKey();
                updatedValues[i++]=(String) e.getValue();
            }
            ZendeNoOpenTool.JVM_CACHE.setValues(updatedValues);
            ZendeNoOpenTool.JVM_CACHE_TIMESTAMP.setValue(newTimestamp);
        }
        return params;
    }

    public boolean isValid(Browser browser, Project project, Map map) {
        String executablePath = ZendeNoOpenTool.ZENDENO_EXECUTABLE.getValue();
        // Valid only when the stored path is non-empty and the file exists.
        return executablePath != null && executablePath.length() > 0 &&
                new File(executablePath).exists();
    }

    public void notifyProcessStopped(Process process) {
        if (process == null) return;
        // Linear search over the open sessions; at most one handler, the first whose process
        // matches, is removed.
        for (Iterator i = pendingSessions.values().iterator(); i.hasNext(); ) {
            NavigationHandler2 navigationHandler = (NavigationHandler2) i.next();
            if (process.equals(navigationHandler.getProcess())) {
                i.remove();
                break;
            }
        }
    }

    public String getCommandLine() {
        return "ZendeNo was started with executable " + ZendeNoOpenTool.ZENDENO_EXECUTABLE.getValue()+
                "\nExecuted call: " + executedCommand;
    }

    public Process run(File javaHome, String mainClass, String classPath, String vmOptions, String progParams,
                       String[] extraEnv, File workingDir, boolean debugMode, Map map,
                       OptimizerCallBack callback) throws Exception {
        JBProject project = (JBProject) Browser.getActiveBrowser().getActiveProject();
        NavigationHandler2 navigationHandler = new NavigationHandler2(project);
        // Registered before the request is sent, so a navigation request carrying this id can be
        // matched.
        pendingSessions.put(navigationHandler.getStartTime(), navigationHandler);
        connector.setZendenoExecutable(ZendeNoOpenTool.ZENDENO_EXECUTABLE.getValue());
        // The same port is sent to ZendeNo and later substituted into the agent parameters,
        // linking the two ends.
        int port = Connector.findUnusedPort();
        try {
            // Returns null, and starts no process, when the user cancels the window dialog.
            if(!sendRequest(port, classPath, navigationHandler)) return null;
            return startProcess(port, javaHome, mainClass, classPath, vmOptions, progParams, extraEnv, workingDir);
        } catch (Exception e) {
            System.err.println("caught exception:");
            e.printStackTrace();
            throw e;
        }
    }

    private boolean sendRequest(int port, String classpathStr, NavigationHandler2 navigationHandler) {
        int policy = askWindowPolicy();
        if (policy < 0) {
            return false;
        }
        // REUSE maps to false, so ZendeNo is asked to reuse its last window.
        boolean alwaysNewWindow = policy == ZendeNoOpenTool.OPEN_WINDOW_ALWAYS;
        ArrayList cpList = new ArrayList();
        // The classpath is split on the platform path separator; StringTokenizer skips empty
        // entries such as "a::b".
        for(StringTokenizer tk = new StringTokenizer(classpathStr, File.pathSeparator); tk.hasMoreTokens();) {
            cpList.add(new File(tk.nextToken()));
        }
        File[] classPath = (File[])cpList.toArray(new File[cpList.size()]);
        String projectName = navigationHandler.getProject().getDisplayName();
        // The session name is "jb_" plus the project name, for example "jb_Demo" for project Demo.
        RemoteProfilingRequest request = new RemoteProfilingRequest(alwaysNewWindow, projectName, null,
                classPath, new StringBuffer().append("jb_").append(projectName).toString(),
                null, port);
        request.setId(navigationHandler.getStartTime());
        connector.sendProfilingRequest(request);
        return true;
    }

    private Process startProcess(int port, File javaHome, String mainClass, String classPath, String vmOptions,
                                 String progParams, String[] extraEnv, File workingDir) throws IOException {
        // javaHome is the java executable, since it becomes the first command element; for
        // /opt/jdk/bin/java the version key passed here is /opt/jdk.
        String params = getProfilingParameters(javaHome.getParentFile().getParent());
        // Fallback when ZendeNo returns no parameters; ${PARAM} is then replaced with the port.
        if (params == null) params = "-Xint -Xrunjprofiler:${PARAM}";
        // Only the first ${PARAM} is replaced; with port 8849 the fallback becomes "-Xint
        // -Xrunjprofiler:port=8849".
        params = params.replaceFirst("\\$\\{PARAM\\}", new StringBuffer().append("port=").append(port).toString());
        if (vmOptions.length() > 0) vmOptions = new StringBuffer().append(" ").append(vmOptions).toString();
        // Final order: agent parameters, then the quoted boot classpath entry for agent.jar, then
        // the user's options after one space.
        vmOptions = new StringBuffer().append(params).append(" \"-Xbootclasspath/a:").append(getAgentJarPath()).append("\"").append(vmOptions).toString();
        // The 64-bit flag is read from the final options, so fallback or cached parameters decide the
        // agent library directory.
        extraEnv = buildEnvironment(extraEnv, ZendeNoLocator.has64BitFlag(vmOptions));
        ArrayList cmdline = new ArrayList();
        cmdline.add(javaHome.toString());
        // The VM options are split into separate arguments after the java executable, followed by
        // -classpath, the classpath, the main class and the program arguments.
        ZendeNoLocator.splitArguments(cmdline, vmOptions);
        cmdline.add("-classpath");
        cmdline.add(classPath);
        cmdline.add(mainClass);
        ZendeNoLocator.splitArguments(cmdline, progParams);
        String[] cmd = (String[]) cmdline.toArray(new String[cmdline.size()]);
        // Recorded before exec, so getCommandLine shows the command even if starting the process
        // fails.
        executedCommand = joinCommand(cmd);
        // Runtime.exec with a non-null environment array gives the child only those variables,
        // which is why buildEnvironment copies the full environment.
        return Runtime.getRuntime().exec(cmd, extraEnv, workingDir);
    }

    private String getAgentJarPath() {
        return new StringBuffer().append(getZendenoHome()).append(File.separator).append("agent.jar").toString();
    }

    private String getAgentLibraryPath(boolean is64Bit) {
        return new StringBuffer().append(getZendenoHome()).append(File.separator).append(ZendeNoLocator.getPlatformDirectory(is64Bit)).toString();
    }

    private String[] buildEnvironment(String[] env, boolean is64Bit) {
        ArrayList newEnv = new ArrayList();
        // With no environment from the IDE, the current one is copied; otherwise adding the
        // library path variable would leave the child with that variable alone.
        if(env == null) {
            Map environment = ZendeNoLocator.getEnvironment();
            String var;
            for (Iterator i = environment.entrySet().iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry) i.next();
                var = new StringBuffer().append(entry.getKey()).append("=").append(entry.getValue()).toString();
                newEnv.add(var);
            }
        } else {
            newEnv.addAll(Arrays.asList(env));
        }
        // prepend the agent library directory to the library path
        String oldLibPath = extractLibPathEntry(newEnv);
        String oldPathSuffix = oldLibPath == null ? "" : new StringBuffer().append(File.pathSeparator).append(oldLibPath).toString();
        String value = new StringBuffer().append(getAgentLibraryPath(is64Bit)).append(oldPathSuffix).toString();
        String name = ZendeNoLocator.getLibraryPathVariable();
        newEnv.add(new StringBuffer().append(name).append("=").append(value).toString());
        return (String[]) newEnv.toArray(new String[newEnv.size()]);
    }

    private String getZendenoHome() {
        return ZendeNoLocator.getInstallDirectory(connector.getZendenoExecutable());
    }

    private String extractLibPathEntry(ArrayList env) {
        // Matching includes "=", so only an entry for exactly this variable name matches
        // (case-sensitively), and only the first such entry is removed.
        String varName = new StringBuffer().append(ZendeNoLocator.getLibraryPathVariable()).append("=").toString();
        for (Iterator i = env.iterator(); i.hasNext();) {
            String var = (String) i.next();
            if (var.startsWith(varName)) {
                i.remove();
                return var.substring(varName.length());
            }
        }
        return null;
    }

    private int askWindowPolicy() {
        int policy = ZendeNoOpenTool.OPEN_WINDOW_POLICY.getInteger();
        // Only the ask policy opens the dialog; any other stored value is returned unchanged.
        if (policy == ZendeNoOpenTool.OPEN_WINDOW_ASK) {
            int response;
            response = DontShowAgainDialog.showOptionDialog(Browser.getActiveBrowser(), "Do you want to open a new window in ZendeNo?", "ZendeNo", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, windowOptions, windowOptions[0]);

            // Closing the dialog or choosing Cancel (index 2) returns -1, which sendRequest treats
            // as aborting.
            if (response == JOptionPane.CLOSED_OPTION || response == 2) {
                return -1;
            }
            // Yes (0) means always open a new window, and No means reuse the last one.
            policy = response == 0 ? ZendeNoOpenTool.OPEN_WINDOW_ALWAYS : ZendeNoOpenTool.OPEN_WINDOW_REUSE;
            // The answer is saved only when "don't show again" is ticked, so later launches skip
            // the dialog.
            if (DontShowAgainDialog.isDontShowAgainSelected()) {
                ZendeNoOpenTool.OPEN_WINDOW_POLICY.setInteger(policy);
            }
        }
        return policy;
    }

    public void showError(String title, Exception e) {
        JOptionPane.showOptionDialog(Browser.getActiveBrowser(), title + ":\n" + e.getMessage(), "Error starting ZendeNo", JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, okOptions, okOptions[0]);
    }

    public boolean navigateTo(NavigationRequest request) {
        NavigationHandler2 handler = (NavigationHandler2) pendingSessions.get(request.getProfilingRequestId());
        // An id with no stored session returns false.
        return handler != null ? handler.navigateTo(request) : false;
    }

    /**
     * Joins the arguments with a trailing space after each one and no quoting; for example
     * ["java","-cp","x"] gives "java -cp x ".
     */
    public static String joinCommand(String[] cmd) {
        StringBuffer commandLine = new StringBuffer();
        for (int i = 0; i < cmd.length; i++) {
            commandLine.append(cmd[i]);
            commandLine.append(' ');
        }
        return commandLine.toString();
    }
}
