package com.zendeno.integrations.jdeveloper;

import com.zendeno.integrations.util.DontShowAgainDialog;
import com.zendeno.integrations.util.ZendeNoLocator;
import com.zendeno.integrations.jdeveloper.ide.ProfilingActions;
import com.zendeno.integrations.jdeveloper.ide.ProfilerRunProcess;
import com.zendeno.integrations.jdeveloper.ide.ProfilerSession;
import com.zendeno.integrations.protocol.Connector;
import com.zendeno.integrations.protocol.ZendeNoErrorHandler;
import com.zendeno.integrations.protocol.NavigationHandler;
import com.zendeno.integrations.protocol.NavigationRequest;
import com.zendeno.integrations.protocol.RemoteProfilingRequest;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import oracle.ide.Addin;
import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.model.Project;
import oracle.ide.model.Workspace;
import oracle.ide.runner.RunProcess;
import oracle.jdeveloper.model.PathsConfiguration;

/**
 * This is the JDeveloper Addin for profiling integration
 */
public class ZendeNoAddin implements Addin, ZendeNoErrorHandler, NavigationHandler {
    /**
     * Loaded from the class's own package when the class is first used; a missing resource fails
     * class initialization.
     */
    public static final Icon ICON_PROFILE = new ImageIcon(ZendeNoAddin.class.getResource("zendeno.png"));

    private static final String[] OK_OPTIONS = { "Ok" };
    private static final String[] PROMPT_OPTIONS = { "Yes", "No", "Cancel" };

    private ProfilingActions profileActions;

    private Connector connector;
    /**
     * Keyed by session id so that navigation requests from ZendeNo reach the session that
     * started the run. Entries are only ever added.
     */
    private Map sessions = new HashMap();

    /**
     * Instantiate the Profiler Integration Addin for JDeveloper
     */
    public ZendeNoAddin() {
        // The addin is both the error handler and the navigation handler of the connector.
        connector = new Connector(this, this);
        profileActions = new ProfilingActions(this);
        ZendeNoSettings.registerSettingsPanel();
    }

    /**
     * @return the connector to receive information from ZendeNo
     */
    public Connector getConnector() {
        return connector;
    }

    /**
     * Display an error message to the user.
     */
    public void showError(String msg, Exception ex) {
        // A null exception shows the message alone; otherwise its message follows after a colon
        // and line break.
        JOptionPane.showOptionDialog(Ide.getMainWindow(),
                                     msg + (ex == null ? "" : (":\n" + ex.getMessage())), "Error starting ZendeNo",
                                     JOptionPane.OK_OPTION, JOptionPane.ERROR_MESSAGE, null, OK_OPTIONS, OK_OPTIONS[0]);
    }

    /**
     * Act on a navigation request from ZendeNo
     */
    public boolean navigateTo(NavigationRequest request) {
        // An id with no matching session, including one from an earlier IDE run, yields false
        // rather than an error.
        ProfilerSession ps = (ProfilerSession) sessions.get(request.getProfilingRequestId());
        if (ps != null) {
            return ps.navigateTo(request);
        } else {
            return false;
        }
    }

    /**
     * Return the JVM-specific profiling integration parameters for the specified JVM launcher executable.
     *
     * @param vmExecutable the absolute path of the Java VM executable
     * @return the profiling integration parameters or null
     */
    public String queryProfilingParameters(String vmExecutable) {
        ZendeNoSettings settings = ZendeNoSettings.getInstance();

        // The parameters are cached per VM executable; the cache is cleared
        // when the ZendeNo executable has changed.
        Map cache = settings.getJvmCache();
        // The cache timestamp is the modification time of the ZendeNo executable as a string. A
        // missing file gives "0", so the cache stays valid until the file appears.
        String oldCacheTimestamp = settings.getCacheTimestamp();
        String currentTimestamp = String.valueOf(new File(connector.getZendenoExecutable()).lastModified());
        if (!currentTimestamp.equals(oldCacheTimestamp)) {
            // The cache is cleared in place, so every holder of the same map sees it emptied.
            cache.clear();
            settings.setCacheTimestamp(currentTimestamp);
            settings.save();
        }

        boolean useJvmpi = settings.isUseJvmpiFor15();
        boolean useInterpreted = settings.isUseInterpreted();
        // The cache key carries both option flags, so one VM executable can hold up to four
        // entries. For example, both flags with "/jdk/bin/java" give
        // "jvmpi_interpreted_/jdk/bin/java".
        StringBuffer sb = new StringBuffer();
        if (useJvmpi)
            sb.append("jvmpi_");
        if (useInterpreted)
            sb.append("interpreted_");
        sb.append(vmExecutable);
        String cacheKey = sb.toString();

        String jvmOptions = (String) cache.get(cacheKey);
        if (jvmOptions == null) {
            jvmOptions = connector.queryProfilingParameters(vmExecutable, useJvmpi, useInterpreted);
            // A null answer is not cached, so a failed query is tried again on the next call.
            if (jvmOptions != null) {
                cache.put(cacheKey, jvmOptions);
                settings.save();
            }
        }

        return jvmOptions;
    }

    /**
     * Initialize the addin instance and bind to menubar and toolbar
     */
    public void initialize() {
        String timestamp = ZendeNoLocator.getProperty("timestamp");
        String executable = ZendeNoLocator.getProperty("zendenoExecutable");
        // Settings are taken over only when both values exist and the timestamp differs from the
        // stored one. An equal timestamp leaves a locally changed executable as it is.
        if (timestamp != null && executable != null) {
            ZendeNoSettings settings = ZendeNoSettings.getInstance();
            if (!settings.getTimestamp().equals(timestamp)) {
                settings.setTimestamp(timestamp);
                settings.setExecutable(executable);
                settings.save();
            }
        }

        profileActions.registerActions();
    }

    /**
     * Initiate profiling through ZendeNo
     */
    public void startProfiling(Context context) {
        Project project;
        // A null context means profile the active project; a context must name a runnable node.
        if (context != null) {
            Object node = RunProcess.getContextNodeForRun(context);
            if (node == null) {
                showError("The selected node is not runnable.", null);
                return;
            }
            project = RunProcess.getProject(context);
        } else {
            project = Ide.getActiveProject();
        }
        // Throws if there is no active project and no project in the context.
        String projectName = project.getShortLabel();

        // Find an unused port
        int port = Connector.findUnusedPort();
        // The session is registered before the executable checks, so a session whose run never
        // starts stays in the map.
        ProfilerSession ps = new ProfilerSession(this, project, port);
        sessions.put(ps.getSessionId(), ps);

        String executable = ZendeNoSettings.getInstance().getExecutable();
        if (executable == null || executable.length() == 0) {
            showError("The ZendeNo executable has not been set.\n" + "Please define it in the ZendeNo settings.",
                      null);
            return;
        }

        if (!new File(executable).exists()) {
            showError("The specified ZendeNo executable does not exist.\n"
                      + "Please change it in the ZendeNo settings.", null);
            return;
        }
        // The connector must know the executable before the request is sent.
        connector.setZendenoExecutable(executable);

        ProfilerRunProcess launcher = createLauncher(context, ps);
        // The process starts only after configuration succeeds and ZendeNo has been sent the
        // request, so the agent port is already announced.
        if (launcher.configure()) {
            if (submitProfilingRequest(port, projectName, ps)) {
                launcher.start();
            }
        }
    }

    /**
     * Submit a profiling request to ZendeNo, prompting the user about which ZendeNo window to use
     *
     * @return if the request has been submitted successfully
     */
    private boolean submitProfilingRequest(int port, String projectName, ProfilerSession ps) {
        int windowPolicy = chooseOpenWindowPolicy();
        // A negative policy means the user cancelled, and nothing is sent.
        if (windowPolicy < 0)
            return false;
        boolean startNewWindow = windowPolicy == ZendeNoSettings.OPEN_WINDOW_ALWAYS;

        URL[] sourceUrls = PathsConfiguration.getInstance(ps.getProject()).getRunClassPath().getEntries();
        if (sourceUrls == null)
            sourceUrls = new URL[0];
        File[] sourcePath = new File[sourceUrls.length];
        for (int i = 0; i < sourcePath.length; ++i) {
            String path = sourceUrls[i].getFile();
            // Keeps only the archive part of a jar URL path. For example, "file:/a/b.jar!/x"
            // becomes "file:/a/b.jar".
            if (path.indexOf('!') > -1)
                path = path.substring(0, path.indexOf('!'));
            // Drops the 6 characters of "file:/". On Unix this leaves a path without its leading
            // slash.
            if (path.startsWith("file:/"))
                path = path.substring(6);
            sourcePath[i] = new File(path);
        }

        RemoteProfilingRequest request =
            new RemoteProfilingRequest(startNewWindow, projectName, null, sourcePath, "jdev_" + projectName, null,
                                       port);
        // The session id becomes the request id, which ZendeNo returns in navigation requests.
        request.setId(ps.getSessionId());
        connector.sendProfilingRequest(request);
        return true;
    }

    /**
     * Choose the policy to open a ZendeNo window
     *
     * @return the policy value from ZendeNoSettings or -1 if the user opted to cancel
     */
    private int chooseOpenWindowPolicy() {
        ZendeNoSettings settings = ZendeNoSettings.getInstance();
        int windowAction = settings.getOpenWindowPolicy();
        if (windowAction == ZendeNoSettings.OPEN_WINDOW_ASK) {
            int userChoice =
                DontShowAgainDialog.showOptionDialog(Ide.getMainWindow(), "Do you want to open a new window in ZendeNo?", "ZendeNo",
                                   JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, PROMPT_OPTIONS,
                                   PROMPT_OPTIONS[0]);
            // Closing the dialog counts as cancel. Any other choice than Yes, including No,
            // selects reuse.
            if (userChoice == JOptionPane.CANCEL_OPTION || userChoice == JOptionPane.CLOSED_OPTION)
                return -1;
            boolean openNewWindow = userChoice == JOptionPane.YES_OPTION;
            windowAction = openNewWindow ? ZendeNoSettings.OPEN_WINDOW_ALWAYS : ZendeNoSettings.OPEN_WINDOW_REUSE;
            // The answer is stored only if the dialog's persistence option is set; otherwise the
            // next run asks again.
            if (DontShowAgainDialog.isDontShowAgainSelected())
                settings.setOpenWindowPolicy(windowAction);
        }
        return windowAction;
    }

    /**
     * Create the ProfilerRunProcess for a specified ProfilerSession with a specified Context to start.
     * <p/>
     * If this context is the active project, it is replaced by null.
     *
     * @param context current context or null for active project
     * @param ps current ProfilerSession
     * @return The RunProcess to start
     */
    private ProfilerRunProcess createLauncher(Context context, ProfilerSession ps) {
        // A context on the active project is handled like a project run without a context.
        if (isActiveProjectContext(context))
            context = null;
        if (context != null)
            fillContextDefaults(context);
        return new ProfilerRunProcess(context, ps);
    }

    /**
     * Test whether the given context is equal to the active project
     */
    private boolean isActiveProjectContext(Context context) {
        Project activeProject = Ide.getActiveProject();
        return activeProject != null && context != null && RunProcess.getContextNodeForRun(context) == activeProject;
    }

    /**
     * Fill in defaults to run the active project
     */
    private void fillContextDefaults(Context context) {
        Project activeProject = Ide.getActiveProject();
        Workspace workspace = context.getWorkspace();
        Project project = context.getProject();
        // If either the workspace or the project is missing, both are replaced together so that
        // they stay consistent.
        if (workspace == null || project == null) {
            workspace = Ide.getActiveWorkspace();
            project = activeProject;
        }
        context.setWorkspace(workspace);
        context.setProject(project);
    }
}
