/*
 * Coordinates the profiler's desktop frontend as one process-wide instance. main, or one of the
 * static start methods, creates that instance, and its constructor installs framework support and
 * a handler for lost license-server contact. startApplication then sets up the environment,
 * creates the first session window, runs the setup and license checks and shows the window on the
 * event thread. Every registered window is kept in openFrames, and the session lookups, exit paths
 * and update and license callbacks all scan that list. Requests to open source code pass through
 * openEntry and openSourceLocation, which send them either to a connected IDE communicator or to
 * the requesting window.
 */
package com.zendeno.frontend;

import com.welneria.codeeditor.analysis.eclipse.EclipseSupport;
import com.welneria.codeeditor.types.PrimitiveTypes;
import com.welneria.framework.Framework;
import com.welneria.framework.gui.ActionLabels;
import com.welneria.framework.gui.AppFrame;
import com.welneria.framework.gui.BackgroundTask;
import com.welneria.framework.gui.CheckingRepaintManager;
import com.welneria.framework.gui.DialogOption;
import com.welneria.framework.gui.EdtRunner;
import com.welneria.framework.gui.ErrorReporter;
import com.welneria.framework.gui.MessageOption;
import com.welneria.framework.gui.StartupProfiler;
import com.welneria.framework.gui.concurrent.EdtFactory;
import com.welneria.framework.io.StreamUtil;
import com.welneria.framework.laf.LookAndFeelInstaller;
import com.welneria.framework.laf.LookAndFeelManager;
import com.welneria.framework.license.ExpiredLicenseDialog;
import com.welneria.framework.license.LicenseAction;
import com.welneria.framework.license.LicenseClient;
import com.welneria.framework.license.LicenseLabels;
import com.welneria.framework.license.LicenseMessages;
import com.welneria.framework.license.LicenseServer;
import com.welneria.framework.update.UpdateInfo;
import com.welneria.framework.update.UpdateListener;
import com.welneria.framework.util.ClassNames;
import com.welneria.framework.util.SystemInfo;
import com.exe4j.runtime.util.LazyFileOutputStream;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.install4j.api.Util;
import com.install4j.api.launcher.ApplicationLauncher;
import com.install4j.api.launcher.SplashScreen;
import com.install4j.api.launcher.StartupNotification;
import com.install4j.runtime.installer.helper.InstallerUtil;
import com.zendeno.agent.util.WrappedOutputStream;
import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.attach.AgentBootstrap;
import com.zendeno.attach.AgentSupport;
import com.zendeno.core.agent.AgentMode;
import com.zendeno.core.heap.CallInfo;
import com.zendeno.core.heap.ClassDescriptor2;
import com.zendeno.core.heap.EntryKind;
import com.zendeno.core.source.browser.NativeHostInstaller;
import com.zendeno.core.source.lookup.EntryResolver;
import com.zendeno.frontend.dialogs.license.LicenseDialog;
import com.zendeno.frontend.frame.ProbeData;
import com.zendeno.frontend.commands.IdeCommunicator;
import com.zendeno.frontend.integration.ide.commands.KryoCommandSet;
import com.zendeno.frontend.integration.ide.commands.SerialCommandSet;
import com.zendeno.frontend.start.CommandFileHandler;
import com.zendeno.frontend.tools.external.ExternalTools;
import com.zendeno.frontend.terminal.TerminalLauncher;
import com.zendeno.integrations.PathFilesKt;
import com.zendeno.integrations.serialization.IdeConnection;
import com.zendeno.integrations.serialization.KryoChannel;
import com.zendeno.integrations.util.CommandFactory;
import com.zendeno.model.Configuration;
import com.zendeno.model.LicenseManager;
import com.zendeno.model.LicenseSupport;
import com.zendeno.model.SessionConfig;
import com.zendeno.script.ScriptCompiler;
import com.zendeno.model.settings.AlertKind;
import com.zendeno.model.settings.JvmHome;
import com.zendeno.model.settings.SetupStatus;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

/**
 * Also serves as the license client's callback for collision notices and as the updater's
 * listener, answering it with fixed URLs, a major version and an exit hook that skips
 * confirmation.
 */
public class FrontendApplication implements LicenseClient.Callback, UpdateListener
{
    public static final String APP_NAME = "ZendeNo";
    /**
     * A system property takes precedence, then the configuration property, and the literal quoted
     * token is used only when neither is set.
     */
    public static final String BUILD_NUMBER = System.getProperty("zendeno.buildNumber", Configuration.getProperty("buildNumber", "@BUILD_NUMBER@"));
    /**
     * In test mode the title leaves out the version and equals the bare application name.
     */
    public static final String APP_TITLE = APP_NAME + (isTestMode() ? "" : " " + com.zendeno.model.Configuration.VERSION);
    public static final String WEBSITE_HOST = "www.vendor.example";
    /**
     * parseUrl turns a malformed URL into a RuntimeException, so a bad constant here would make
     * class initialization fail.
     */
    public static final URL WEBSITE_URL = parseUrl("https://www.vendor.example/zendeno");
    /**
     * Can be overridden by a system property, and getUpdaterArguments passes the same value on so
     * the updater reads the same feed.
     */
    public static final String UPDATES_URL = System.getProperty("zendeno.updatesUrl", "https://download.vendor.example/zendeno/updates15.xml");
    private static final String CHANGELOG_URL = "https://www.vendor.example/zendeno/changelog";
    public static final String REDIRECT_URL = "https://www.vendor.example/redir?product=zendeno";
    public static final String SUPPORT_TARGET = "support";
    public static final String SALES_TARGET = "sales";
    /**
     * These constants append a target parameter to the redirect base, and openWebPage builds the
     * same shape at runtime for any target.
     */
    public static final URL ORDER_URL = parseUrl(REDIRECT_URL + "&target=order");
    public static final URL SCREENCASTS_URL = parseUrl(REDIRECT_URL + "&target=screencasts");
    public static final URL UPGRADE_URL = parseUrl(REDIRECT_URL + "&target=upgrade");
    public static final URL FILES_URL = parseUrl(REDIRECT_URL + "&target=files");
    public static final URL HOME_URL = parseUrl("https://www.vendor.example");
    public static final URL DOC_URL = parseUrl(REDIRECT_URL + "&target=doc");
    public static final URL AGENT_URL = parseUrl("https://www.vendor.example/zendeno/agent?version=" + Configuration.VERSION);
    public static final URL CHROME_EXTENSION_URL = parseUrl("https://chrome.google.com/webstore/detail/zendeno-origin-tracker/mnicmpklpjkhohdbcdkflhochdfnmmbm");
    public static final String SUPPORT_EMAIL = "support@vendor.example";
    public static final String SALES_EMAIL = "sales@vendor.example";
    private static final String ERROR_LOG_NAME = "zendeno_error.log";
    /**
     * Read once when the class loads, and enables stderr tracing of the launch arguments, detected
     * command files and the parsed integration port.
     */
    private static final boolean DEBUG_ARGS = Boolean.getBoolean("zendeno.debugArgs");
    /**
     * Assigned by main or by a start method; each start method returns early when it is already
     * set.
     */
    private static FrontendApplication instance;
    /**
     * Order matters: closeFrame and onLicenseCollision use the first entry, confirmExit saves the
     * window state of the last one, and getActiveSession falls back to the first MainFrame in this
     * order.
     */
    private List<ProbeData> openFrames = new LinkedList<>();
    private AtomicInteger idSequence = new AtomicInteger(1);
    /**
     * Maps each distinct long id to a small int taken from idSequence on first request. For
     * example, the first id asked for gets 1, a second different id gets 2, and asking for the
     * first id again returns 1. No eviction is configured, so mappings stay for the life of the
     * instance.
     */
    private LoadingCache<Long, Integer> idCache = CacheBuilder.newBuilder().build(new CacheLoader<Long, Integer>()
    {
        public Integer load(Long key)
        {
            return idSequence.getAndIncrement();
        }
    });
    private File errorLogFile;
    private IdeCommunicator ideSession;
    /**
     * Set only by startHeadless, and stops window display, error-log redirection, license entry
     * dialogs and the setup wizard.
     */
    private boolean headless = false;
    /**
     * Set by closeFrame when the only tracked window closes, and by confirmExit.
     */
    private boolean exiting = false;
    /**
     * Collects every file passed to addCommandFile, is never cleared here, and getOpenedFiles
     * returns this live list.
     */
    private List<File> openedFiles = new LinkedList<>();
    /**
     * Snapshot to open once the main window shows; on macOS handleCommand can replace it while no
     * window is registered yet.
     */
    private File startupFile;
    private AgentMode agentMode = AgentMode.NONE;
    private File workDir;
    private UpdateInfo updateState;
    /**
     * Hidden owner frame, created lazily by getMainWindow, that parents dialogs when no visible
     * window exists.
     */
    private AppFrame mainWindow;

    private FrontendApplication()
    {
        // Marks the agent bootstrap as the frontend before framework support is installed.
        AgentBootstrap.setFrontend(true);

        Framework.install(new FrontendSupport());

        // Runs when the license manager loses contact with the server. It brings the active window
        // to the front and asks whether to retry, and it returns normally only when a retried
        // checkLicense succeeds. In every other case it tells the user and forces an exit without
        // a confirmation dialog.
        LicenseManager.setConnectionProblemHandler(error -> {
            Window window = AppFrame.getActiveWindow();
            if (window != null)
            {
                window.toFront();
            }
            boolean retry = Resources.showOptionDialog(window, Messages.get("license.server.connection.problem.alert"), error + "\n\n" + LicenseMessages.get("license.server.connection.retry.alert"), MessageOption.YES, MessageOption.NO, 3).isConfirmed();
            if (retry)
            {
                if (getInstance().checkLicense())
                {
                    return;
                }
            }
            Resources.showMessage(window, Messages.get("license.server.connection.problem.alert"), Messages.getWithDefault("license.server.connection.problem.quit.message", "Contact with the license server has been lost.\nZendeNo will now quit."), 0);
            getInstance().confirmExit(null, true);
        });
    }

    /**
     * Used for an IDE-integration launch; the communicator is only stored here and is started
     * later in showMainWindow.
     */
    private FrontendApplication(IdeCommunicator session)
    {
        this();

        ideSession = session;
    }

    public AgentMode getAgentMode()
    {
        return agentMode;
    }

    public File getWorkDir()
    {
        return workDir;
    }

    /**
     * Passes true only for a non-null legacy JVM, so a null jvm resolves the same way as a
     * non-legacy one.
     */
    public File resolveSessionFile(JvmHome jvm)
    {
        return AgentSupport.resolveFile(jvm != null && jvm.isLegacy());
    }

    public File getErrorLogFile()
    {
        return errorLogFile;
    }

    public boolean isHeadless()
    {
        return headless;
    }

    public boolean isExiting()
    {
        return exiting;
    }

    @Override
    public boolean isUpdateSupported()
    {
        // Updates are offered only when AgentSupport reports an installation; the same check
        // elsewhere separates development runs.
        return AgentSupport.isInstalled();
    }

    @Override
    public String getUpdatesUrl()
    {
        return UPDATES_URL;
    }

    @Override
    public String getChangelogUrl()
    {
        return CHANGELOG_URL;
    }

    @Override
    public void updateAvailable(UpdateInfo info, boolean fromBackground)
    {
        // Stored so that windows opened later can read it through getUpdateState, while windows
        // already open are told right away.
        updateState = info;
        for (ProbeData frame : openFrames)
        {
            frame.getUpdateStatus().showUpdate(info, fromBackground);
        }
    }

    public UpdateInfo getUpdateState()
    {
        return updateState;
    }

    @Override
    public void notifyStatus(int selectedDay)
    {
        // Forwards the value to each open window's update display without storing it, so windows
        // opened later don't see it.
        for (ProbeData frame : openFrames)
        {
            frame.getUpdateStatus().setStatus(selectedDay);
        }
    }

    @Override
    public int getMajorVersion()
    {
        // Major version reported to the updater; it matches the number in the default updates feed
        // name.
        return 15;
    }

    @Override
    public boolean isExitSupported()
    {
        return true;
    }

    @Override
    public void exitForUpdate()
    {
        // force true skips the confirmation dialog so the updater can proceed.
        confirmExit(null, true);
    }

    @Override
    public String getUpdaterId()
    {
        return "backgroundUpdater";
    }

    @Override
    public String getRestoreMessage()
    {
        return Messages.get("restore.auto.update.message");
    }

    @Override
    public List<String> getUpdaterArguments()
    {
        // The updater gets the feed URL as a single -V argument.
        return Collections.singletonList("-VupdatesUrl=" + UPDATES_URL);
    }

    /**
     * Returns the most recently activated eligible MainFrame, or null when none qualifies. It
     * skips attached snapshots (a snapshot that is not detached) and frames never activated, whose
     * lastActivated is 0.
     */
    public MainFrame findLatestSession()
    {
        List<MainFrame> frames = new ArrayList<>();
        for (ProbeData probeData : openFrames)
        {
            if (probeData instanceof MainFrame)
            {
                MainFrame frame = (MainFrame) probeData;
                SessionController sc = frame.getSessionController();
                if (sc.isSnapshot() && !sc.isDetached() || frame.getLastActivated() == 0)
                {
                    continue;
                }
                frames.add(frame);
            }
        }
        if (!frames.isEmpty())
        {
            // Sorts in descending order, so activation times 500 and 900 put the 900 frame first
            // and getFirst returns it.
            frames.sort((o1, o2) -> (int) (o2.getLastActivated() - o1.getLastActivated()));
            return frames.getFirst();
        }

        return null;
    }

    public boolean isSnapshotOpen(File snapshotFile)
    {
        // Canonical paths let two different spellings of the same file match.
        File canonicalSnapshot = StreamUtil.getCanonicalFile(snapshotFile);

        for (MainFrame frame : getAllSessions())
        {
            SessionController sc = frame.getSessionController();
            if (sc.isSnapshot())
            {
                if (canonicalSnapshot.equals(StreamUtil.getCanonicalFile(sc.getSnapshotFile())))
                {
                    // Counts only snapshots whose data has finished loading, so a snapshot that is
                    // still loading gives false.
                    if (sc.getSnapshot().isLoaded())
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void openClassInSession(ProbeData requester, String className, String methodName,
                                   String methodSignature, SessionConfig config)
    {
        // With no descriptor available, the probe id is -1 and applyInstrumentation is true; this
        // method and the background variant differ only in the bringToFront flag.
        openSourceLocation(requester, className, -1, true, methodName, methodSignature, true, config);
    }

    public void openClassInBackground(ProbeData requester, String className, String methodName,
                                      String methodSignature, SessionConfig config)
    {
        openSourceLocation(requester, className, -1, true, methodName, methodSignature, false, config);
    }

    public void openEntryInSession(ProbeData requester, ClassDescriptor2 descriptor,
                                   CallInfo callInfo, SessionConfig config, EntryResolver resolver)
    {
        // Both entry variants hand off to openEntry and differ only in bringToFront.
        openEntry(requester, descriptor, callInfo, resolver, true, config);
    }

    public void openEntryInBackground(ProbeData requester, ClassDescriptor2 descriptor,
                                      CallInfo callInfo, SessionConfig config, EntryResolver resolver)
    {
        openEntry(requester, descriptor, callInfo, resolver, false, config);
    }

    public void openNewSession()
    {
        createSession(true);
    }

    /**
     * The bringToFront flag is passed on as showSessionWindow's quick-start flag, so true shows
     * the quickstart or start center rather than the plain frame.
     */
    public MainFrame createSession(boolean bringToFront)
    {
        EdtFactory<MainFrame> creator = new EdtFactory<>(() -> new MainFrame(false));
        MainFrame frame = creator.create();
        showSessionWindow(frame, bringToFront);
        return frame;
    }

    public void openStartPage(boolean bringToFront)
    {
        // Registers and shows a CommandFileHandler window with the quick-start choice.
        showSessionWindow(new CommandFileHandler(), bringToFront);
    }

    /**
     * Returns false without closing when force is off and the window refuses to close. Closing the
     * only tracked window saves its state, closes its IDE communicator and shuts down with status
     * 0, and then returns false. Returns true when other windows remain.
     */
    public boolean closeFrame(ProbeData probeData, boolean force)
    {
        if (!force)
        {
            if (!probeData.canClose())
            {
                return false;
            }
        }

        // Has to be computed before the remove below, because after removal the window is no
        // longer in the list.
        exiting = openFrames.size() == 1 && openFrames.getFirst() == probeData;
        IdeCommunicator session = null;
        if (exiting)
        {
            probeData.saveWindowState();
            if (probeData instanceof MainFrame)
            {
                MainFrame frame = (MainFrame) probeData;
                // The communicator is captured before dispose so that it can still be closed after
                // the window is gone.
                session = frame.getIdeCommunicator();
            }
        }
        probeData.close(true);
        openFrames.remove(probeData);
        probeData.setShowing(false);
        probeData.dispose();
        if (exiting)
        {
            if (session != null)
            {
                session.close();
            }
            shutdown(0);
            return false;
        }

        return true;
    }

    /**
     * ORs the flags of all MainFrames; other window kinds are ignored, and the result is false
     * when there are none.
     */
    public boolean hasUnsavedChanges()
    {
        boolean changes = false;
        for (ProbeData probeData : openFrames)
        {
            if (probeData instanceof MainFrame)
            {
                MainFrame frame = (MainFrame) probeData;
                changes |= frame.hasUnsavedChanges();
            }
        }

        return changes;
    }

    /**
     * Terminates every window without confirmation or saving window state, closes the IDE session
     * and disposes the Eclipse and license support. It then calls System.exit directly instead of
     * shutdown.
     */
    public void exitProgram()
    {
        // Looked up before the loop so that the communicator is closed only after all windows have
        // been terminated.
        IdeCommunicator session = findIdeSession();

        for (ProbeData probeData : openFrames)
        {
            probeData.terminate();
        }

        if (session != null)
        {
            session.close();
        }

        EclipseSupport.dispose();
        LicenseSupport.shutdown();

        System.exit(0);
    }

    /**
     * Asks the user unless force is set, then tears down every window. Windows are not removed
     * from openFrames here; the IDE communicator is closed after the loop and the process then
     * shuts down with status 0.
     */
    public void confirmExit(Window parent, boolean force)
    {
        if (force || Resources.showOptionDialog(parent, ActionLabels.get("confirm.exit.alert"), Messages.get("confirm.exit.program.message"), MessageOption.YES, MessageOption.NO, 3, AlertKind.EXIT_APPLICATION_WARNING).isConfirmed())
        {
            exiting = true;

            // Only the last tracked window has its placement saved. For example, with a start page
            // followed by two sessions, the second session's state is saved.
            ProbeData requester = openFrames.isEmpty() ? null : openFrames.getLast();
            IdeCommunicator session = findIdeSession();

            for (ProbeData probeData : openFrames)
            {
                if (requester != null && probeData == requester)
                {
                    probeData.saveWindowState();
                }
                probeData.prepareExit();
                probeData.close(true);
                probeData.setShowing(false);
                probeData.dispose();
            }

            if (session != null)
            {
                session.close();
            }

            shutdown(0);
        }
    }

    /**
     * Returns the first communicator found in openFrames order, or null when no MainFrame has one.
     */
    private IdeCommunicator findIdeSession()
    {
        for (MainFrame frame : getAllSessions())
        {
            IdeCommunicator ideSession = frame.getIdeCommunicator();
            if (ideSession != null)
            {
                return ideSession;
            }
        }
        return null;
    }

    /**
     * Returns one more than the highest session number among windows with the same config name.
     * Open numbers 1 and 3 give 4, none gives 1, and gaps are not reused; windows with a null
     * config name are skipped.
     */
    public int nextSessionNumber(SessionConfig config)
    {
        int max = 0;
        for (ProbeData frame : openFrames)
        {
            if (frame instanceof MainFrame)
            {
                MainFrame mainFrame = (MainFrame) frame;
                String configName = mainFrame.getConfigName();
                if (configName != null && configName.equals(config.getName()))
                {
                    max = Math.max(mainFrame.getSessionNumber(), max);
                }
            }
        }

        return max + 1;
    }

    public void sendSalesRequest()
    {
        // The license description is sent as the query so the sales page gets it.
        openWebPage(SALES_TARGET, "description=" + Configuration.getInstance().getLicenseManager().getDescription());
    }

    public void openWebPage(String target, String query)
    {
        // Built on the same redirect base as the static URL constants.
        String urlString = REDIRECT_URL + "&target=" + target;
        URL url;
        try
        {
            url = new URI(urlString).toURL();
            if (query != null && !query.isEmpty())
            {
                // The query is appended as given. If the combined text is not a valid URI, for
                // example because it contains a space, the catch below returns without opening
                // anything.
                url = new URI(url + "&" + query).toURL();
            }
        }
        catch (MalformedURLException | URISyntaxException e)
        {
            return;
        }
        Util.showUrl(url);
    }

    /**
     * Matches the config by identity and returns only attached snapshot windows, the same group
     * that findLatestSession skips.
     */
    public List<MainFrame> findSessionsByConfig(SessionConfig config)
    {
        List<MainFrame> frames = new ArrayList<>();
        for (ProbeData probeData : openFrames)
        {
            if (probeData instanceof MainFrame)
            {
                MainFrame frame = (MainFrame) probeData;
                SessionController sc = frame.getSessionController();
                if (frame.getSessionConf() == config)
                {
                    if (sc.isSnapshot() && !sc.isDetached())
                    {
                        frames.add(frame);
                    }
                }
            }
        }
        return frames;
    }

    /**
     * Prefers the focused frame's content when it is a tracked MainFrame, otherwise the first
     * tracked MainFrame, and null when there is none.
     */
    public MainFrame getActiveSession()
    {
        AppFrame windowFrame = AppFrame.getActiveFrame();
        if (windowFrame != null)
        {
            Object content = windowFrame.getContent();
            if (content instanceof MainFrame && openFrames.contains(content))
            {
                return (MainFrame) content;
            }
        }

        for (ProbeData probeData : openFrames)
        {
            if (probeData instanceof MainFrame)
            {
                return (MainFrame) probeData;
            }
        }

        return null;
    }

    public List<MainFrame> getAllSessions()
    {
        List<MainFrame> frames = new ArrayList<>();
        for (ProbeData frame : openFrames)
        {
            if (frame instanceof MainFrame)
            {
                frames.add((MainFrame) frame);
            }
        }
        return frames;
    }

    /**
     * Returns true when the caller should not open the file again. If another window has it, the
     * user chooses: showing activates that window and returns true, while reopening returns false.
     * If the requesting window already has it, true is returned unless the user confirms
     * reopening. When no window has the file, the result is false.
     */
    public static boolean checkSnapshotAlreadyOpen(File file, ProbeData source)
    {
        MainFrame frame = getInstance().findSessionByFile(file);
        if (frame != null)
        {
            if (source != frame)
            {
                OpenWindowChoice choice = Resources.showOptionDialog(source.getWindow(), Messages.get("snapshot.already.open.alert"), Messages.getWithDefault("snapshot.open.another.window.message", "The snapshot is already open in another window.\n\nDo you want to show that window or open the snapshot again?"), OpenWindowChoice.SHOW, OpenWindowChoice.SHOW, 3);
                if (choice == OpenWindowChoice.SHOW)
                {
                    frame.activate();
                    return true;
                }
            }
            else
            {
                // An unconfirmed dialog means the user declined to reopen, so the negation tells
                // the caller to stop.
                boolean result = !Resources.showOptionDialog(AppFrame.getActiveWindow(), Messages.get("snapshot.already.open.alert"), Messages.getWithDefault("snapshot.open.this.window.message", "The snapshot is already open in this window.\n\nDo you want to reopen the snapshot?"), DialogOption.CANCEL, DialogOption.CANCEL, 3).isConfirmed();
                if (result)
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the first snapshot window whose file is equal by File.equals. Unlike isSnapshotOpen,
     * it neither canonicalizes paths nor requires the snapshot to be loaded.
     */
    public MainFrame findSessionByFile(File snapshot)
    {
        for (ProbeData probeData : openFrames)
        {
            if (probeData instanceof MainFrame)
            {
                MainFrame frame = (MainFrame) probeData;
                SessionController sc = frame.getSessionController();
                if (sc.isSnapshot() && snapshot.equals(sc.getSnapshotFile()))
                {
                    return frame;
                }
            }
        }

        return null;
    }

    /**
     * Can return several windows, for example when the same snapshot has been opened twice, and
     * returns an empty list when none match.
     */
    public List<MainFrame> findSessionsById(long id)
    {
        List<MainFrame> result = new ArrayList<>();
        for (ProbeData probeData : openFrames)
        {
            if (probeData instanceof MainFrame)
            {
                MainFrame frame = (MainFrame) probeData;
                SessionController sc = frame.getSessionController();
                if (sc.isSnapshot() && id == sc.getSnapshot().getId())
                {
                    result.add((MainFrame) probeData);
                }
            }
        }
        return result;
    }

    /**
     * The loader only reads an AtomicInteger, so the checked ExecutionException is simply rethrown
     * unchecked.
     */
    public int nextIdFor(long id)
    {
        try
        {
            return idCache.get(id);
        }
        catch (ExecutionException e)
        {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onLicenseCollision(DatagramPacket collision)
    {
        // The dialog and shutdown(1) are queued on the event thread, and the message shows the
        // host address taken from the colliding packet.
        SwingUtilities.invokeLater(() -> {
            Window window = AppFrame.getActiveWindow();
            if (window != null)
            {
                window.toFront();
            }
            Resources.showMessage(window, Messages.get("license.collision.alert"), Messages.getFormat("license.collision.message", "License collision detected. The key you have entered is in use by {0,comment:IP address}.\nPlease check your license key.").format(collision.getAddress().getHostAddress()), 0);
            shutdown(1);
        });

        // Runs at once, before the queued dialog, to bring the first tracked window forward.
        openFrames.getFirst().activate();
    }

    /**
     * Checks the license through the manager and maps each failing status group to the message it
     * shows. showLicenseError shows that message and, unless headless, the key entry dialog, and a
     * cancel makes this method return false. When the user does not cancel, the code falls through
     * to commit without checking the license again.
     */
    public boolean checkLicense()
    {
        LicenseManager mgr = Configuration.getInstance().getLicenseManager();

        int status = mgr.check(null, this);
        switch (status)
        {
            case -17:
            case -16:
            case -15:
            case -14:
            case -13:
            case -5:
                if (!showLicenseError(Messages.get("license.server.communication.error.message") + "\n" + Messages.get("check.license.key.message"), true)) return false;
                break;
            case -11:
            case -10:
            case -9:
            case -8:
            case -3:
                if (!showLicenseError(Messages.get("license.key.invalid.message") + "\n" + Messages.get("check.license.key.message"), true)) return false;
                break;
            case -6:
                if (!showLicenseError(LicenseSupport.getVersionMessage(), true)) return false;
                break;
            case -4:
                if (!showLicenseError(Messages.get("license.server.invalid.message") + "\n" + Messages.get("check.license.key.message"), true)) return false;
                break;
            // In this branch a headless run only prints the expiry notice and fails, while an
            // interactive run offers the expired-license choices.
            case -2:
                if (isHeadless())
                {
                    System.err.println("Your license key has expired.");
                    return false;
                }
                if (!handleKeyEntry())
                {
                    return false;
                }
                break;
            // -1 goes straight to commit without storing a status.
            case -1:
                break;
            default:
                // Non-negative statuses are stored through setStatus, while any negative code not
                // listed above throws.
                if (status >= 0)
                {
                    mgr.setStatus(status);
                    break;
                }
                throw new RuntimeException("Unknown license status " + status);
        }
        mgr.commit();

        return true;
    }

    /**
     * Shows the expired-license dialog on the event thread and waits for the answer. Only
     * ENTER_KEY can return true, through the entry dialog with no message shown first. Purchasing
     * or requesting a new key opens a web page and returns false, so checkSetupAndLicense then
     * shuts down with status 1.
     */
    private boolean handleKeyEntry()
    {
        LicenseAction action = EdtRunner.callAndWait(() -> ExpiredLicenseDialog.show(Resources.PRODUCT_INFO));
        switch (action)
        {
            case ENTER_KEY:
                return showLicenseError((String) null, true);
            case PURCHASE:
                Util.showUrl(ORDER_URL);
                return false;
            case REQUEST_NEW_KEY:
                sendSalesRequest();
                return false;
            default:
                return false;
        }
    }

    /**
     * Records the file and forwards it to every open CommandFileHandler; handlers created later
     * can get earlier files from getOpenedFiles.
     */
    public void addCommandFile(File file)
    {
        openedFiles.add(file);

        for (ProbeData frame : openFrames)
        {
            if (frame instanceof CommandFileHandler)
            {
                CommandFileHandler handler = (CommandFileHandler) frame;
                handler.addFile(file);
            }
        }

    }

    public List<File> getOpenedFiles()
    {
        return openedFiles;
    }

    /**
     * Runs on the event thread and waits, using one-element arrays to carry results out of the
     * lambda. Over a visible active window, the cancel state is read right after show. When there
     * is no visible window, the dialog is parented to the hidden owner frame and kept for waiting
     * afterwards. Headless runs, or a false showEntry, give false.
     */
    private boolean showLicenseError(String message, final boolean showEntry)
    {
        final boolean[] result = new boolean[1];
        final LicenseDialog[] deferredDialog = new LicenseDialog[1];

        EdtRunner.runAndWait(() -> {
            Window window = AppFrame.getActiveWindow();
            if (message != null)
            {
                Resources.showMessage(window, Messages.get("license.error.alert"), message, 0);
            }

            if (showEntry && !isHeadless())
            {
                LicenseDialog dialog = new LicenseDialog();
                if (window != null && window.isVisible())
                {
                    dialog.show(window);
                }
                else
                {
                    dialog.show(getMainWindow());
                    deferredDialog[0] = dialog;
                }
                result[0] = !dialog.isCanceled();
            }
            else
            {
                result[0] = false;
            }
        });

        // The wait happens after runAndWait returns, so the event thread stays free to run the
        // dialog while the caller blocks.
        if (deferredDialog[0] != null)
        {
            deferredDialog[0].waitUntilClosed();
            return !deferredDialog[0].isCanceled();
        }
        else
        {
            return result[0];
        }
    }

    /**
     * Creates the owner frame once on the event thread and returns null in a headless graphics
     * environment; the license dialogs and the setup wizard use it as their parent.
     */
    public AppFrame getMainWindow()
    {
        if (mainWindow == null && !GraphicsEnvironment.isHeadless())
        {
            final AppFrame[] frame = new AppFrame[1];
            EdtRunner.runAndWait(() -> {

                frame[0] = new AppFrame.OwnerFrame();
                EdtRunner.initWindow(Resources.PRODUCT_INFO, frame[0]);
            });
            mainWindow = frame[0];
        }
        return mainWindow;
    }

    /**
     * The only place agentMode and workDir are set; it then runs the same startup sequence as
     * main.
     */
    void initSession(File snapshot, AgentMode agentMode, File workDir)
    {
        startupFile = snapshot;
        this.agentMode = agentMode;
        this.workDir = workDir;
        startApplication();
    }

    /**
     * Order of steps: first a splash message, then startup-listener registration, where a
     * HeadlessException is ignored so startup goes on, then the macOS command-file watcher. Next
     * it initializes the environment on the event thread, creates the main session and checks
     * setup and license, which can shut down. The window is shown later on the event thread, and a
     * native host installer failure is only printed.
     */
    private void startApplication()
    {
        showSplashMessage("Initializing profiling engine ...");

        try
        {
            StartupNotification.registerStartupListener(this::handleCommand);
        }
        catch (HeadlessException ignored)
        {
        }

        if (Util.isMacOS())
        {
            startCommandFileWatcher();
        }

        EdtRunner.runAndWait(this::initEnvironment);

        showSplashMessage("Opening main window ...");

        // The window is created before the license check but is shown only afterwards, through the
        // invokeLater below.
        MainFrame f = createMainSession();

        checkSetupAndLicense();

        if (Util.isMacOS())
        {
            MacOsSupport.install();
        }

        // The lambda reads the startupFile field when it runs, so a path that handleCommand stores
        // on macOS before then is still opened.
        SwingUtilities.invokeLater(() -> showMainWindow(startupFile, f));

        try
        {
            NativeHostInstaller.start(com.zendeno.attach.AgentSupport.getInstallationDirectory());
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    /**
     * Watches a per-session directory under TMPDIR for newly created files. It accepts only the
     * file whose name is the fixed prefix plus this process id, reads all its text, deletes it and
     * hands the text to handleCommand. The daemon thread does not keep the JVM alive, and it stops
     * once the watch key becomes invalid.
     */
    private void startCommandFileWatcher()
    {
        String tmpDir = System.getenv("TMPDIR");
        if (tmpDir == null)
        {
            System.err.println("TMPDIR not set");
            return;
        }
        Path path = Path.of(tmpDir, CommandFactory.currentSessionId());

        try
        {
            Files.createDirectories(path);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return;
        }

        try
        {
            WatchService watchService = FileSystems.getDefault().newWatchService();
            path.register(watchService, StandardWatchEventKinds.ENTRY_CREATE);

            Thread t = new Thread(() -> {
                while (true)
                {
                    WatchKey key;
                    try
                    {
                        key = watchService.take();
                    }
                    catch (InterruptedException e)
                    {
                        throw new RuntimeException(e);
                    }
                    for (WatchEvent<?> event : key.pollEvents())
                    {
                        if (event.kind() == StandardWatchEventKinds.ENTRY_CREATE)
                        {
                            // The event context is relative to the watched directory, so it is
                            // resolved against path.
                            Path file = path.resolve((Path) event.context());
                            String expectedFileName = "zendeno_command_" + PathFilesKt.getCurrentPid();
                            if (file.getFileName().toString().equals(expectedFileName))
                            {
                                if (DEBUG_ARGS)
                                {
                                    System.err.println("Command file " + file + " detected");
                                }
                                try
                                {
                                    String parameters = Files.readString(file);
                                    // Deleting the file lets the next command recreate it, which
                                    // fires a new create event; only creations are watched.
                                    Files.deleteIfExists(file);
                                    if (DEBUG_ARGS)
                                    {
                                        System.err.println("Parameters: " + parameters);
                                    }
                                    // Runs on the watcher thread, not on the event thread.
                                    handleCommand(parameters);
                                }
                                catch (IOException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    boolean valid = key.reset();
                    if (!valid)
                    {
                        break;
                    }
                }
            });
            t.setDaemon(true);
            t.setName("Command File Checker");
            t.start();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Accepts two forms. "-ide 8849 3 2" becomes port 8849, mode 3 and minimum version 2, and a
     * communicator is started at once. Fewer than three tokens, or any token that is not a number,
     * is ignored; because the split is on single spaces, a doubled space gives an empty token and
     * the command is dropped. Any other text is taken as a path.
     */
    private void handleCommand(String msg)
    {
        // Double quotes turn into spaces before trimming, so "\"/x/y\"" becomes /x/y; quotes
        // inside the text also become spaces.
        String sanitized = msg.replace('"', ' ').trim();

        if (msg.startsWith("-ide"))
        {
            String trimmed = msg.substring("-ide".length()).trim();
            String[] parts = trimmed.split(" ");
            if (parts.length >= 3)
            {
                try
                {
                    int port = Integer.parseInt(parts[0]);
                    int mode = Integer.parseInt(parts[1]);
                    int minVersion = Integer.parseInt(parts[2]);
                    IdeCommunicator communicator = new IdeCommunicator(port, false, mode, createIdeConnection(mode, minVersion));
                    communicator.start();
                }
                catch (NumberFormatException e)
                {
                   // ignore
                }
            }
        }
        else
        {
            File file = new File(sanitized);
            // On macOS, while no window is registered, the path becomes the pending startup file
            // without a format check. Otherwise only recognized snapshot files open, each in a new
            // session window; anything else is ignored.
            if (Util.isMacOS() && openFrames.isEmpty())
            {
                startupFile = file;
            }
            else if (SnapshotFormat.isSnapshotFile(sanitized))
            {
                EventQueue.invokeLater(() -> {
                    MainFrame frame = getInstance().createSession(false);
                    frame.activate();
                    frame.openSnapshot(file);
                });
            }
        }
    }

    /**
     * Mode 100 or above selects the serial command model and lower modes a Kryo channel, so mode 3
     * gives Kryo and mode 105 gives serial.
     */
    private static IdeConnection createIdeConnection(int mode, int minVersion)
    {
        if (mode >= 100)
        {
            return CommandFactory.createSerialModel(SerialCommandSet.create(), mode, minVersion);
        }
        else
        {
            return new KryoChannel(KryoCommandSet.create(), mode, minVersion);
        }
    }

    private MainFrame createMainSession()
    {
        // Passes true where createSession passes false; the frame is not registered until
        // showSessionWindow adds it.
        EdtFactory<MainFrame> creator = new EdtFactory<>(() -> new MainFrame(true));
        return creator.create();
    }

    /**
     * Unlike startApplication, this runs environment setup and the setup and license checks on the
     * calling thread, and registers the handler without showing it.
     */
    CommandFileHandler createIdeSession()
    {
        initEnvironment();
        checkSetupAndLicense();

        CommandFileHandler commandFile = new CommandFileHandler();
        addSession(commandFile);
        return commandFile;
    }

    public void checkSetupAndLicense()
    {
        // Short-circuits, so the license is not checked when setup fails. Either failure calls
        // shutdown(1), which returns in test mode and lets execution go on.
        if (!runSetupWizard() || !checkLicense())
        {
            shutdown(1);
        }
    }

    private void showMainWindow(File startUpFile, MainFrame frame)
    {
        // && binds tighter than ||, so the checkEDT property alone is enough, and otherwise all
        // four conditions on the right must hold.
        if (Boolean.getBoolean("zendeno.checkEDT") || !AgentSupport.isInstalled() && !headless && System.getProperty("zendeno.runNo") == null && !isTestMode())
        {
            System.out.println("Using checking repaint manager during development");
            RepaintManager.setCurrentManager(new CheckingRepaintManager(true));
        }

        EdtRunner.initialize();

        // An IDE launch and a startup file both show the plain frame, and the IDE communicator is
        // started only now; with neither, the quickstart or start center appears.
        if (ideSession != null)
        {
            showSessionWindow(frame, false);
            ideSession.start();
        }
        else if (startUpFile != null)
        {
            showSessionWindow(frame, false);
            frame.openSnapshot(startUpFile);
        }
        else
        {
            showSessionWindow(frame, true);
        }
    }

    private void showSplashMessage(String message)
    {
        try
        {
            // Failures to reach the splash screen are ignored, so startup goes on without a splash
            // screen.
            SplashScreen.writeMessage(message);
        }
        catch (SplashScreen.ConnectionException ignore)
        {
        }
    }

    private void initEnvironment()
    {
        // May exit the process before any look-and-feel or agent setup.
        checkJavaVersion();

        // The look-and-feel is turned off only in test mode when no display is available.
        if (isTestMode() && !EdtRunner.isDisplayAvailable())
        {
            LookAndFeelManager.getInstance().setActive(false);
        }
        else
        {
            LookAndFeelInstaller.install();
        }

        // Initializes Configuration, which runSetupWizard and checkLicense later read through
        // getInstance.
        initAttachAgent();
        redirectErrorLog();
        UiSetup.initialize();
        Resources.setInteractive(true);

        warnAbout32BitUi();
    }

    private void initAttachAgent()
    {
        try
        {
            com.zendeno.attach.AgentSupport.initialize();
        }
        catch (AgentSupport.SetupException ex)
        {
            // A setup problem is reported but is not fatal; the directories below are still
            // configured.
            Resources.showMessage(null, ex.getTitle(), ex.getMessage(), 2);
        }
        Configuration.initialize(com.zendeno.attach.AgentSupport.getConfigDirectory());
        ScriptCompiler.setTempDirectory(com.zendeno.attach.AgentSupport.getTempDirectory());
        ExternalTools.setBaseDirectory(com.zendeno.attach.AgentSupport.getToolsDirectory());
    }

    private void redirectErrorLog()
    {
        // Only installed, non-headless runs redirect stderr, to the ERROR_LOG_NAME file in the JVM
        // temp directory with autoflush on; otherwise getErrorLogFile stays null.
        if (com.zendeno.attach.AgentSupport.isInstalled() && !headless)
        {
            errorLogFile = new File(System.getProperty("java.io.tmpdir"), ERROR_LOG_NAME);
            System.setErr(new PrintStream(new WrappedOutputStream(new LazyFileOutputStream(errorLogFile.getPath())), true));
        }
    }

    /**
     * The wizard runs only outside test mode and when the skip property is unset, and then either
     * when setup is not done or when an interactive run forces it by property. Headless runs fail
     * with a message, while an uninstalled run shows a notice and returns true. An installed run
     * launches the wizard in process, parented to the hidden owner frame.
     */
    private boolean runSetupWizard()
    {
        SetupStatus status = Configuration.getInstance().getSetupStatus();
        if (!isTestMode() && !Boolean.getBoolean("zendeno.dontrunsetup") &&
            (!status.isSetupDone() || !isHeadless() && Boolean.getBoolean("zendeno.runsetup")))
        {
            if (isHeadless())
            {
                System.err.println("ZendeNo has not been initialized. Please run the ZendeNo executable first");
                return false;
            }
            else
            {
                final boolean[] done = new boolean[1];
                if (!com.zendeno.attach.AgentSupport.isInstalled())
                {
                    EdtRunner.runAndWait(() -> Resources.showMessage(null, "Setup cannot be started in development environment", null, 2));
                }
                else
                {
                    System.setProperty("zendeno.setupWizardInProcess", "true");
                    System.setProperty("zendeno.actualVersion", Configuration.getInstance().getActualVersion());
                    com.zendeno.model.Configuration.getInstance().prepareSetupWizard();

                    ApplicationLauncher.launchApplicationInProcess("setupWizard", null, new ApplicationLauncher.Callback()
                    {
                        public void exited(int exitValue)
                        {
                            // Only exit value 0 counts as success; done stays false if the
                            // callback never reports.
                            done[0] = exitValue == 0;
                        }

                        public void prepareShutdown()
                        {
                        }
                    }, Boolean.getBoolean("zendeno.setupDialog") ? ApplicationLauncher.WindowMode.DIALOG : ApplicationLauncher.WindowMode.FRAME, getMainWindow());
                    return done[0];
                }
            }
        }
        return true;
    }

    public void addSession(final ProbeData f)
    {
        // Appends without checking for duplicates.
        openFrames.add(f);
    }

    private void showSessionWindow(final ProbeData frame, final boolean showQuickStart)
    {
        // Registered even when headless, so headless sessions can still be found by the lookups.
        addSession(frame);
        if (headless)
        {
            return;
        }

        EdtRunner.runLater(() -> {
            if (showQuickStart)
            {
                // Shows the quickstart only when its alert is enabled and the run is not in test
                // mode, and shows the start center otherwise.
                if (com.zendeno.model.Configuration.getInstance().getSetupStatus().getAlert(AlertKind.QUICKSTART).isEnabled() && !isTestMode())
                {
                    frame.showQuickstart();
                }
                else
                {
                    frame.showStartCenter();
                }
            }
            else
            {
                frame.showFrame();
            }
        });
    }

    void shutdown(final int status)
    {
        // When connected, the release runs as a background task with a progress dialog; otherwise
        // it is called directly.
        if (LicenseServer.isConnected())
        {
            BackgroundTask.runWithProgress(() -> {
                LicenseServer.release();
                return null;
            }, LicenseLabels.get("contacting.license.server.label"), AppFrame.getActiveWindow());
        }
        else
        {
            LicenseServer.release();
        }

        // In test mode neither Configuration disposal nor System.exit happens, so callers go on
        // running.
        if (!isTestMode())
        {
            com.zendeno.model.Configuration.dispose();
            System.exit(status);
        }
    }

    private void openEntry(ProbeData requester, ClassDescriptor2 descriptor,
                           CallInfo callInfo, EntryResolver resolver, boolean bringToFront,
                           SessionConfig config)
    {
        // A null descriptor is ignored without any message.
        if (descriptor == null)
        {
            return;
        }
        EntryKind kind = descriptor.getKind();
        if (EntryKind.hasNoClass(kind))
        {
            Resources.showMessage(requester.getWindow(), Messages.get("no.class.for.entry.alert"), null, 1);
        }
        else if (kind == EntryKind.CUMULATION_CLASS)
        {
            // For cumulation entries, callInfo must be non-null, because its class id picks the
            // class through the resolver.
            ClassDescriptor2 target = resolver.resolve(callInfo.getClassId());
            if (target == null)
            {
                Resources.showMessage(requester.getWindow(), Messages.get("no.class.for.entry.alert"), null, 1);
                return;
            }
            openSourceLocation(requester, target.getClassName(), target.getProbeId(), target.isApplyInstrumentation(), null, null, bringToFront, config);
        }
        else
        {
            String methodName = null;
            String methodSignature = null;

            // Other entries use the descriptor's own class, and method details only when callInfo
            // is present.
            if (callInfo != null)
            {
                methodName = callInfo.getMethodName();
                methodSignature = callInfo.getMethodSignature();
            }

            openSourceLocation(requester, descriptor.getClassName(), descriptor.getProbeId(), descriptor.isApplyInstrumentation(),
                methodName, methodSignature, bringToFront, config);
        }
    }

    /**
     * Derives the main and top-level class names and strips "[]" so that array types are checked
     * by their element type. For example, "int[][]" becomes "int", which is primitive, so a
     * message is shown: with bringToFront it is the no-bytecode text, without it the no-source
     * text.
     */
    private void openSourceLocation(ProbeData requester, String className,
                                    int probeId, boolean applyInstrumentation, String methodName,
                                    String methodSignature, boolean bringToFront, SessionConfig config)
    {
        String mainClass = ClassNames.getMainClass(className);
        String topLevelClass = ClassNames.getTopLevelClass(className);
        topLevelClass = topLevelClass.replace("[]", "");
        if (PrimitiveTypes.isPrimitive(topLevelClass))
        {
            Resources.showMessage(requester.getWindow(), Messages.get("primitive.class.selected.alert"), bringToFront ? Messages.get("no.bytecode.for.primitive.classes.message") : Messages.get("no.source.code.for.primitive.classes.message"), 2);
            return;
        }

        String[] parameterTypes = null;

        // The verbose signature is split on commas and each token trimmed, so "int,
        // java.lang.String" yields two entries; only the IDE path uses this array.
        if (methodSignature != null)
        {
            String verboseSignature = SignatureParser.getVerbose(methodSignature);
            List<String> paramList = new LinkedList<>();
            StringTokenizer tokenizer = new StringTokenizer(verboseSignature, ",");
            while (tokenizer.hasMoreTokens())
            {
                paramList.add(tokenizer.nextToken().trim());
            }
            parameterTypes = paramList.toArray(new String[0]);
        }

        IdeCommunicator session = null;
        MainFrame sessionFrame = null;
        // Only a MainFrame requester can route a request to an IDE communicator.
        if (requester instanceof MainFrame)
        {
            MainFrame frame = (MainFrame) requester;
            session = frame.getIdeCommunicator();
            sessionFrame = frame;
        }

        // The IDE is used only when it supports the requested mode: background when bringToFront
        // is false, foreground when it is true. Otherwise the requester opens the source itself,
        // with the raw signature rather than parsed types.
        if (session == null || !(session.canOpenInBackground() && !bringToFront || session.canOpenInForeground() && bringToFront))
        {
            requester.openSource(mainClass, topLevelClass, methodName, methodSignature, bringToFront, config);
        }
        else
        {
            session.openSource(mainClass, topLevelClass, probeId, applyInstrumentation,
                methodName, parameterTypes, methodSignature, sessionFrame, bringToFront);
        }
    }

    private static void checkJavaVersion()
    {
        // 32-bit JVMs at Java 11 or later show an error and exit with status 1; older versions
        // pass without any check.
        if (SystemInfo.JAVA_MAJOR_VERSION >= 11)
        {
            if (SystemInfo.IS_32_BIT)
            {
                Resources.showMessage(null, Messages.get("32.bit.java.11.not.supported.alert"), Messages.getWithDefault("32.bit.java.11.not.supported.alert", "Starting with Java 11, 32-bit Java is no longer developed, and new bugs prevent the ZendeNo UI from functioning correctly.\n\nPlease run ZendeNo with a 64-bit JVM.\n\nYou can set the environment variable INSTALL4J_JAVA_HOME_OVERRIDE to specify a JRE."), 0);
                System.exit(1);
            }
        }
    }

    private static void warnAbout32BitUi()
    {
        // Warns only for 32-bit JVMs on platforms other than Windows and macOS, tied to its own
        // alert kind.
        if (SystemInfo.IS_32_BIT && !Util.isWindows() && !Util.isMacOS())
        {
            Resources.showMessage(null, Messages.get("64.bit.java.recommended"), Messages.getWithDefault("64.bit.java.recommended", "The ZendeNo UI was started with a 32-bit JVM, which is not recommended\n\nPlease run ZendeNo with a 64-bit JVM.\n\nYou can set the environment variable INSTALL4J_JAVA_HOME_OVERRIDE to specify a JRE.\n\nThis only applies to the UI, 32-bit JVMs can still be profiled without restrictions."), 2, AlertKind.UI_32BIT_WARNING);
        }
    }

    /**
     * Runs only once; it creates the instance and runs agent setup, without starting the
     * application or showing windows.
     */
    public static void startUi()
    {
        if (instance != null)
        {
            return;
        }

        instance = new FrontendApplication();
        instance.initAttachAgent();
    }

    public static void startHeadless()
    {
        if (instance != null)
        {
            return;
        }
        // headless is set before anything runs, so the later checks already see a headless
        // instance.
        instance = new FrontendApplication();
        instance.headless = true;
        com.zendeno.model.Configuration.setGuiMode(false);
        checkJavaVersion();
        instance.initAttachAgent();
        Resources.setInteractive(true);

        warnAbout32BitUi();
    }

    public static void startWithoutWindow()
    {
        if (instance != null)
        {
            return;
        }

        instance = new FrontendApplication();
        instance.initAttachAgent();
        // Unlike startHeadless, this marks resources as non-interactive.
        Resources.setInteractive(false);
    }

    public static void main(String[] args)
    {
        if (Boolean.getBoolean("zendeno.profileStartup"))
        {
            StartupProfiler.start();
        }
        // The snapshot handler is set on every launch, while profiling runs only when its property
        // is set.
        StartupProfiler.setSnapshotHandler(FrontendApplication::showSnapshotSaved);

        File startUpFile = null;

        InstallerUtil.setStartupVmParameters();

        if (DEBUG_ARGS)
        {
            System.err.println("Arguments: " + Arrays.asList(args));
        }

        TerminalLauncher.start();

        // An IDE launch needs at least four arguments, as in "-ide 8849 3 2"; any bad number makes
        // the process exit with status 1.
        if (args.length >= 4 && args[0].equals("-ide"))
        {
            int port = parsePort(args, DEBUG_ARGS);
            // The -1 values only satisfy definite assignment, because System.exit below does not
            // end the block as far as the compiler knows.
            int mode = -1;
            int minVersion = -1;
            try
            {
                mode = Integer.parseInt(args[2]);
                minVersion = Integer.parseInt(args[3]);
            }
            catch (NumberFormatException e)
            {
                System.err.println("must specify protocol and minimum protocol version after port");
                System.exit(1);
            }
            instance = new FrontendApplication(new IdeCommunicator(port, true, mode, createIdeConnection(mode, minVersion)));
        }
        else
        {
            instance = new FrontendApplication();
            // Otherwise a single argument naming a snapshot file becomes the startup file, and
            // other argument shapes are ignored.
            if (args.length == 1 && SnapshotFormat.isSnapshotFile(args[0]))
            {
                startUpFile = new File(args[0]);
            }
        }
        // An OutOfMemoryError goes to its own handler, and other uncaught exceptions print to
        // stderr, which may already point to the error log.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
        {
            public void uncaughtException(Thread t, Throwable e)
            {
                if (e instanceof OutOfMemoryError)
                {
                    OutOfMemoryHandler.handle();
                }
                else
                {
                    e.printStackTrace();
                }
            }
        });
        // Stays null for IDE launches, so showMainWindow takes the IDE branch.
        instance.startupFile = startUpFile;
        instance.startApplication();

    }

    private static void showSnapshotSaved(File file)
    {
        // On confirmation the saved file opens in a new session window without quick start.
        if (Resources.showOptionDialog(AppFrame.getActiveWindow(), Messages.get("jfr.snapshot.saved.alert"), Messages.format("jfr.snapshot.saved.message", file), MessageOption.YES, MessageOption.NO, 3).isConfirmed())
        {
            FrontendApplication fa = FrontendApplication.getInstance();
            fa.createSession(false).openSnapshot(file);
        }
    }

    /**
     * args[1] must be an integer from 1 to 65534: "0" and "65535" make the process exit with
     * status 1, while "8849" is accepted.
     */
    private static int parsePort(String[] args, boolean traceStartup)
    {
        int port = -1;
        try
        {
            port = Integer.parseInt(args[1]);
        }
        catch (NumberFormatException e)
        {
            System.err.println("argument after " + args[0] + " must be numeric");
            System.exit(1);
        }

        if (port <= 0 || port >= 65535)
        {
            System.err.println("invalid port after " + args[0]);
            System.exit(1);
        }

        if (traceStartup)
        {
            System.err.println("Parsed integration port is " + port);
        }
        return port;
    }


    public static FrontendApplication getInstance()
    {
        return instance;
    }

    public static boolean isTestMode()
    {
        // Reads the system property on every call rather than caching it.
        return Boolean.getBoolean("zendeno.test");
    }

    public static void reportError(final Throwable t)
    {
        // Requires an existing instance. Headless runs print the stack trace, and other runs use
        // the framework error reporter.
        if (instance.isHeadless())
        {
            t.printStackTrace();
        }
        else
        {
            ErrorReporter.report(t);
        }
    }

    private static URL parseUrl(String urlString)
    {
        try
        {
            return new URI(urlString).toURL();
        }
        catch (MalformedURLException | URISyntaxException e)
        {
            // Only the URL text goes into the message, not the original exception.
            throw new RuntimeException("Invalid URL " + urlString);
        }
    }

    public static boolean isScreencastMode()
    {
        return Boolean.getBoolean("zendeno.screencast");
    }

    /**
     * Each label is resolved when the enum initializes, and toString returns it so that dialogs
     * show the translated text; choosing REOPEN makes checkSnapshotAlreadyOpen return false.
     */
    private enum OpenWindowChoice
    {
        SHOW(Messages.get("show.window.action")),
        REOPEN(Messages.get("reopen.action"));

        private final String label;

        OpenWindowChoice(String label)
        {
            this.label = label;
        }

        @Override
        public String toString()
        {
            return label;
        }
    }

}
