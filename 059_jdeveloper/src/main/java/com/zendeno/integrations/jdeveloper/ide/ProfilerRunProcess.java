package com.zendeno.integrations.jdeveloper.ide;

import com.zendeno.integrations.util.ZendeNoLocator;
import com.zendeno.integrations.jdeveloper.ZendeNoAddin;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import javax.swing.Icon;

import oracle.ide.Context;
import oracle.ide.help.HelpInfo;
import oracle.ide.runner.RunProcess;
import oracle.javatools.data.HashStructure;
import oracle.jdeveloper.java.JavaManager;
import oracle.jdeveloper.library.JDK;
import oracle.jdeveloper.runner.JRunProcess;
import oracle.jdeveloper.runner.RunConfiguration;

/**
 * Subclass of JRunProcess to handle JVM options caused by profiling.
 */
public class ProfilerRunProcess extends JRunProcess {
    private static final HelpInfo helpInfo = new HelpInfo("f1_run_log_runnerprocess_html");
    private ProfilerSession session;

    private String jvmOptions;

    public ProfilerRunProcess(Context context, ProfilerSession session) {
        super(context);
        this.session = session;
    }

    /**
     * Return the JVM options built by {@link #configure()}.
     */
    public String getJvmOptions() {
        return jvmOptions;
    }

    /**
     * Return a log prefix for starting a profiling session.
     */
    public String getProcessLabelPrefix() {
        return "ZendeNo: ";
    }

    public Icon getIcon() {
        return ZendeNoAddin.ICON_PROFILE;
    }

    /**
     * Return help info that will be used in the log.
     */
    public HelpInfo getHelpInfo() {
        return helpInfo;
    }

    /**
     * Create our own starter to replace the default java one.
     */
    protected void determineTargetAndStarter(Class c) {
        // The superclass picks the default target and starter first; only the starter is then
        // replaced, so everything else it set up is kept.
        super.determineTargetAndStarter(c);
        URL runTargetURL;
        // The run configuration's target is used only when the default run target applies and a
        // configuration exists; otherwise the node selected in the context is run.
        if (considerDefaultRunTarget && (runConfiguration != null)) {
            runTargetURL = runConfiguration.getTargetURL();
        } else {
            runTargetURL = RunProcess.getContextNodeForRun(context).getURL();
        }
        // The primary class of the target file is handed to the starter; a file without a primary
        // class fails here with an exception rather than a false return.
        String className = JavaManager.getJavaManager(session.getProject()).getFile(runTargetURL).getPrimaryClass().getQualifiedName();
        starter = new ProfilingStarter(this, className);
    }

    /**
     * @return an array starting with <code>envParams</code>, followed by JVM options for
     *         using the profiling agent.
     */
    public String[] getStartEnvironmentParams() {
        return buildEnvironment(super.getStartEnvironmentParams());
    }

    /**
     * Return a RunConfiguration which will launch the JVM with a client vm.
     */
    public RunConfiguration getRunConfiguration() {
        // The inherited configuration is copied into a fresh one, so forcing the client VM never
        // alters the project's own run configuration.
        RunConfiguration rc = super.getRunConfiguration();
        RunConfiguration clientRC = new RunConfiguration(HashStructure.newInstance());
        rc.copyTo(clientRC);
        clientRC.setVMName("client");
        return clientRC;
    }

    /**
     * Query the profiling parameters and build the JVM options.
     * @return false if no JDK is available or no parameters were returned.
     */
    public boolean configure() {
        JDK jdkdef = getJdkDefinition();
        if (jdkdef == null) {
            reportError("No JDK defined");
            return false;
        }
        // The SDK bin directory's parent is taken as the JDK home, e.g. ".../jdk/bin" gives
        // ".../jdk".
        File sdkDir = new File(jdkdef.getSDKBinDir().getPath()).getParentFile();
        if (!sdkDir.exists()) {
            reportError(sdkDir.getPath() + " does not exist.");
            return false;
        }
        String jdkPath = sdkDir.getPath();
        // A null result means no profiling parameters were returned, and configure reports false
        // without showing an error.
        String intermediateJvmOptions = session.getAddin().queryProfilingParameters(jdkPath);
        if (intermediateJvmOptions == null) {
            return false;
        }
        // Only the first "${PARAM}" placeholder becomes "port=<session port>"; any later
        // occurrences stay as they are.
        jvmOptions = intermediateJvmOptions.replaceFirst("\\$\\{PARAM\\}", "port="+session.getPort());
        // The agent jar is appended to the boot class path, and the quotes keep an install path
        // with spaces as one option.
        jvmOptions = jvmOptions + " \"-Xbootclasspath/a:" + getAgentJarPath() + "\"";
        return true;
    }

    /**
     * Report an error to the user.
     */
    private void reportError(String msg) {
        session.getAddin().showError(msg, null);
    }

    /**
     * @return path to the agent jar of the installed ZendeNo.
     */
    private String getAgentJarPath() {
        return getInstallDir() + File.separator + "agent.jar";
    }

    /**
     * @return the path to the agent library of the installed ZendeNo.
     */
    private String getAgentLibraryPath() {
        // The library directory follows the 64-bit flag in jvmOptions, so configure must have run
        // first.
        return getInstallDir() + File.separator +
            ZendeNoLocator.getPlatformDirectory(ZendeNoLocator.has64BitFlag(jvmOptions));
    }

    /**
     * @return the installation directory of the installed ZendeNo.
     */
    private String getInstallDir() {
        String executable = session.getAddin().getConnector().getZendenoExecutable();
        return ZendeNoLocator.getInstallDirectory(executable);
    }

    /**
     * Append a ZendeNo specific entry to the entries of <code>environment</code>.
     */
    private String[] buildEnvironment(String[] environment) {
        ArrayList lst = new ArrayList();

        // Without an inherited environment, the variables from environmentOverrides are used as
        // the starting entries.
        if (environment == null) {
            for (Iterator it = ZendeNoLocator.getEnvironment().entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry)it.next();
                lst.add(entry.getKey() + "=" + entry.getValue());
            }
        } else {
            lst.addAll(Arrays.asList(environment));
        }
        // Any existing value for the reserved key is removed here so that the key appears only
        // once in the result.
        String oldValue = takeEnvironmentValue(lst);
        // A previous value is kept after the agent library, e.g. "agentlib" plus the separator
        // plus the old value, so the agent path comes first.
        String postfix = oldValue == null ? "" : File.pathSeparator + oldValue;
        String value = getAgentLibraryPath() + postfix;
        String envKey = ZendeNoLocator.getLibraryPathVariable();
        lst.add(envKey + "=" + value);
        return (String[])lst.toArray(new String[lst.size()]);
    }

    /**
     * Take (remove) environment settings for the key that is reserved for ZendeNo.
     */
    private String takeEnvironmentValue(ArrayList lst) {
        // The trailing "=" keeps a key that only starts with the reserved name from matching.
        String key = ZendeNoLocator.getLibraryPathVariable() + "=";
        for (Iterator it = lst.iterator(); it.hasNext();) {
            String str = (String)it.next();
            if (str.startsWith(key)) {
                it.remove();
                // Only the first matching entry is removed and returned; later duplicates stay in
                // the list.
                return str.substring(key.length());
            }
        }
        return null;
    }

}
