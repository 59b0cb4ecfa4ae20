/*
 * Starts and coordinates the profiler's desktop front end as a process-wide singleton held in
 * instance. main parses the command line (an IDE port with optional protocol numbers, or a single
 * snapshot file), builds the singleton and calls initProfilingEngine, which prepares the
 * environment on the event dispatch thread, runs setup and license checks and then shows the first
 * session window; the start methods build lighter instances for other launch paths. Windows are
 * registered in frames through addFrame, and the lookup methods scan that list to find sessions by
 * file, configuration, timestamp or focus. Source and bytecode requests funnel through
 * openClassEntry into openSource, which forwards them to a connected IDE or to the window.
 * License, update and collision callbacks end in dialogs or in exit, which closeFrame and
 * requestExit also reach.
 */
package com.zendeno.frontend;

import com.welneria.bytecode.types.PrimitiveTypes;
import com.welneria.framework.FrameworkApplication;
import com.welneria.framework.gui.CascadingFrame;
import com.welneria.framework.gui.CheckingRepaintManager;
import com.welneria.framework.gui.Dimens;
import com.welneria.framework.gui.ErrorReporter;
import com.welneria.framework.gui.ProceedOption;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.ToggleableValue;
import com.welneria.framework.gui.YesNo;
import com.welneria.framework.io.PathUtil;
import com.welneria.framework.license.LicenseChoice;
import com.welneria.framework.license.LicenseDialogs;
import com.welneria.framework.license.LicenseEvents;
import com.welneria.framework.update.UpdateHost;
import com.welneria.framework.update.UpdateState;
import com.welneria.framework.util.ClassNames;
import com.welneria.framework.util.MailComposer;
import com.exe4j.runtime.util.LazyFileOutputStream;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.install4j.api.SystemInfo;
import com.install4j.api.Util;
import com.install4j.api.launcher.ApplicationLauncher;
import com.install4j.api.launcher.SplashScreen;
import com.install4j.api.launcher.StartupNotification;
import com.install4j.runtime.installer.helper.InstallerUtil;
import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.attach.AttachPaths;
import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.calltree.ClassKind;
import com.zendeno.core.calltree.MethodInfo2;
import com.zendeno.core.obfuscation.ObfuscatorType;
import com.zendeno.core.snapshot.ClassDataSource;
import com.zendeno.core.comm.javascript.EnvironmentFactory;
import com.zendeno.frontend.comparison.AnalysisHost;
import com.zendeno.frontend.license.LicenseErrorHandler;
import com.zendeno.frontend.ide2.ClassSerializerFactory;
import com.zendeno.frontend.ide2.IdeCommunicator;
import com.zendeno.frontend.views.ProfilerWindow;
import com.zendeno.integrations.commands.AbstractProfilingCommand;
import com.zendeno.integrations.protocol.LegacyIDESerializer;
import com.zendeno.integrations.serialization.KryoConnection;
import com.zendeno.settings.LicenseValidator;
import com.zendeno.settings.ProbeLicenseValidator;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.settings.SessionConfig;
import com.zendeno.classpath.ClassFileCollector;
import com.zendeno.export.AppSettings;
import com.zendeno.export.JreInstall;
import com.zendeno.export.JreList;
import com.zendeno.export.MessageFlag;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.DatagramPacket;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

public class FrontendApplication implements LicenseEvents.CollisionListener, UpdateHost {

    public final static String PRODUCT_NAME = "ZendeNo";
    /**
     * A system property overrides the compile-time value, and the compile-time lookup falls back
     * to its own default when no build number was compiled in.
     */
    public final static String BUILD_NUMBER = System.getProperty("zendeno.buildNumber",
            ProfilerConfig.getCompilerVariable("buildNumber", "@BUILD_NUMBER@"));
    /**
     * In test mode the title carries no version, so titles stay the same across versions when
     * tests compare them.
     */
    public final static String WINDOW_TITLE = PRODUCT_NAME +
            (isTestMode() ? "" : (" " + ProfilerConfig.VERSION));

    public final static String VENDOR_HOST = "www.vendor.example";

    public final static URL PRODUCT_URL = toUrl("https://www.vendor.example/products/zendeno/overview.html");
    public final static String UPDATES_URL = System.getProperty("zendeno.updatesUrl",
            "https://download.vendor.example/zendeno/updates10.xml");
    private final static String CHANGELOG_URL = "https://www.vendor.example/download/zendeno/changelog.html";
    public final static String REDIRECT_URL = "https://www.vendor.example/redir";
    public final static String SUPPORT_TARGET = "support";
    public final static String SALES_TARGET = "sales";
    public final static URL ORDER_URL = toUrl(REDIRECT_URL + "?product=zendeno&target=order");
    public final static URL SCREENCASTS_URL = toUrl(REDIRECT_URL + "?product=zendeno&target=screencasts");
    public final static URL TRIAL_URL = toUrl(REDIRECT_URL + "?target=trial");
    public final static URL FILES_URL = toUrl(REDIRECT_URL + "?target=files");
    public final static URL HOME_URL = toUrl("https://www.vendor.example");
    public final static URL DOC_URL = toUrl(REDIRECT_URL + "?product=zendeno&target=doc");
    public final static URL CHROME_EXTENSION_URL = toUrl("https://chrome.google.com/webstore/detail/zendeno-origin-tracker/mnicmpklpjkhohdbcdkflhochdfnmmbm");

    public final static String SUPPORT_EMAIL = "support@vendor.example";
    public final static String SALES_EMAIL = "sales@vendor.example";
    public final static String RESELLER_SALES_EMAIL = "sales@reseller.example";
    /**
     * A probe license key that starts with this prefix switches the sales contact in getSalesEmail
     * and requestNewEvaluationKey to the reseller address.
     */
    public final static String RESELLER_KEY_PREFIX = "E-CODEWORK#";

    private final static String ERROR_LOG_NAME = "zendeno_error.log";

    /**
     * Set once by main or by one of the start methods; the static helpers below dereference it, so
     * they need one of those to have run first.
     */
    private static FrontendApplication instance;

    public static FrontendApplication getInstance() {
        return instance;
    }

    public static boolean isTestMode() {
        return Boolean.getBoolean("zendeno.test");
    }

    /**
     * Reads instance.isHeadless(), so calling this before the singleton exists throws a
     * NullPointerException; headless runs print the trace instead of opening an error dialog.
     */
    public static void handleException(Throwable t) {
        if (instance.isHeadless()) {
            t.printStackTrace();
        } else {
            ErrorReporter.report(t);
        }
    }

    /**
     * Turns a malformed literal into an unchecked exception so the static URL constants can be
     * initialised in field initialisers, where a checked exception is not allowed.
     */
    private static URL toUrl(String urlString) {
        try {
            return new URL(urlString);
        } catch (MalformedURLException ex) {
            throw new RuntimeException("Invalid URL " + urlString);
        }
    }

    /**
     * Only the key prefix decides the address; the key is read from the current probe license each
     * time, so a changed key takes effect without a restart.
     */
    public static String getSalesEmail() {
        ProbeLicenseValidator license = ProfilerConfig.getInstance().getProbeLicense();
        return license.getKey().startsWith(RESELLER_KEY_PREFIX) ? RESELLER_SALES_EMAIL : SALES_EMAIL;
    }

    public static boolean isScreencast() {
        return Boolean.getBoolean("zendeno.screencast");
    }

    /**
     * Inserts the thousands separator before every digit whose distance from the end is a multiple
     * of three, never directly after the sign; for example 1234567 becomes 1, 234 and 567 joined
     * by the separator, and -1234 becomes -1 and 234 joined by it.
     */
    public static String formatNumber(long n) {
        String s = String.valueOf(n);
        // Strings of three characters or fewer are returned unchanged, which covers every value
        // from -99 to 999.
        if (s.length() > 3) {
            final StringBuilder sb = new StringBuilder();
            char[] chars = s.toCharArray();
            // f is 1 for a negative number so the check i > f skips the position right after the
            // minus sign; for -123 the digit 1 sits at i = 1 with three chars left, yet no
            // separator is added, giving -123.
            int f = (chars.length > 0 && chars[0] == '-') ? 1 : 0;
            for (int i = 0; i < chars.length; i++) {
                if (i > f && (i != chars.length - 1) && (chars.length - i) % 3 == 0) {
                    sb.append(Dimens.THOUSANDS_SEPARATOR);
                }
                sb.append(chars[i]);
            }
            return sb.toString();
        } else {
            return s;
        }
    }

    /**
     * Registered windows in registration order; getActiveFrame falls back to the first session in
     * it, and requestExit treats the last entry as the last window.
     */
    private List<ProfilerWindow> frames = Lists.newLinkedList();
    /**
     * Source of the small sequential ids handed out by idFor, starting at 1.
     */
    private AtomicInteger idCounter = new AtomicInteger(1);
    /**
     * Maps each timestamp to a stable id: the first lookup of a timestamp takes the next counter
     * value and later lookups return the same one; no size limit or expiry is configured, so
     * entries stay for the life of the process.
     */
    private LoadingCache<Long, Integer> idCache = CacheBuilder.newBuilder().build(
            new CacheLoader<Long, Integer>() {
                @Override
                public Integer load(Long key) {
                    return idCounter.getAndIncrement();
                }
            });
    private File errorLogFile;
    private IdeCommunicator ideConnection;
    private boolean headless = false;
    /**
     * Set to true by requestExit and by closeFrame when the window being closed is the only one
     * left; otherwise closeFrame resets it to false.
     */
    private boolean lastWindow = false;
    /**
     * Every file passed to registerOpenedFile, kept so analysis windows created later can be given
     * the same list through getOpenedFiles.
     */
    private List<File> openedFiles = new LinkedList<File>();
    /**
     * Read when showInitialWindow runs; a startup notification on macOS can still replace it after
     * initProfilingEngine has scheduled that call.
     */
    private File initialFile;
    private ObfuscatorType launchMode = ObfuscatorType.NONE;
    private File settingsFile;
    /**
     * Last update state handed over by setState; null until the first update callback.
     */
    private UpdateState updateInfo;

    /**
     * Installs the UI adapter and registers the callback the license validator invokes when the
     * license server connection is lost.
     */
    private FrontendApplication() {
        FrameworkApplication.install(new ZendeNoUiAdapter());
        ProbeLicenseValidator.setCallback(() -> {
            Window window = CascadingFrame.getActiveWindow();
            if (window != null) {
                window.toFront();
            }
            // On a yes answer a fresh initLicense run decides the outcome; only a successful
            // validation keeps the application running.
            if (IconLoader.showOptionDialog(window, "License server connection problem",
                    "Contact with the license server has been lost.\n\nWould you like to try to connect again?",
                    YesNo.YES, YesNo.NO, JOptionPane.QUESTION_MESSAGE).isYes()) {
                if (FrontendApplication.getInstance().initLicense()) {
                    return;
                }
            }
            // Reached after a no answer or a failed revalidation; the message is followed by a
            // silent exit with status 0.
            IconLoader.showMessage(window, "License server connection problem",
                    "Contact with the license server has been lost.\n" +
                            "ZendeNo will now quit.", JOptionPane.ERROR_MESSAGE);
            FrontendApplication.getInstance().requestExit(null, true);
        });
    }

    /**
     * Used when the process is launched by an IDE; the stored connection makes showInitialWindow
     * start the communicator thread once the first window is shown.
     */
    private FrontendApplication(IdeCommunicator ideConnection) {
        this();
        this.ideConnection = ideConnection;
    }

    public ObfuscatorType getLaunchMode() {
        return launchMode;
    }

    public File getSettingsFile() {
        return settingsFile;
    }

    /**
     * Only a non-null JRE flagged as bundled selects the bundled native directory; a null JRE is
     * treated like an unbundled one.
     */
    public File getNativeBinDirFor(JreInstall jre) {
        return AttachPaths.getNativeBinDir(jre != null && jre.isBundled());
    }

    public File getErrorLogFile() {
        return errorLogFile;
    }

    public boolean isHeadless() {
        return headless;
    }

    public boolean isLastWindow() {
        return lastWindow;
    }

    @Override
    public boolean isUpdateCheckEnabled() {
        // Update checks are enabled exactly when AttachPaths reports dev mode.
        return AttachPaths.isDevMode();
    }

    @Override
    public String getDownloadUrl() {
        return UPDATES_URL;
    }

    @Override
    public String getChangelogUrl() {
        return CHANGELOG_URL;
    }

    @Override
    public void setState(UpdateState updateInfo, boolean checkReason) {
        this.updateInfo = updateInfo;
        for (ProfilerWindow frame : frames) {
            frame.getViewContainer().setState(updateInfo, checkReason);
        }
    }

    public UpdateState getUpdateInfo() {
        return updateInfo;
    }

    @Override
    public boolean isInstallAllowed() {
        return true;
    }

    @Override
    public void runInstaller() {
        requestExit(null, true);
    }

    @Override
    public String getTitle() {
        return "backgroundUpdater";
    }

    @Override
    public String getHelpText() {
        return "You can switch on auto-update checking again under Session->General Settings->Updates.";
    }

    @Override
    public List<String> getExtraArguments() {
        // Hands the updates URL to the updater process so it checks the same feed this process
        // uses, including an override from the system property.
        return Collections.singletonList("-VupdatesUrl=" + UPDATES_URL);
    }

    /**
     * Returns the session window focused most recently among those that are not connected or that
     * have a snapshot open, ignoring windows never focused (focus time 0); null when none
     * qualifies.
     */
    public SessionFrame getMostRecentFrame() {
        List<SessionFrame> sessions = new ArrayList<SessionFrame>();
        for (ProfilerWindow frame : frames) {
            if (frame instanceof SessionFrame) {
                SessionFrame sessionFrame = (SessionFrame) frame;
                ProfilingController controller = sessionFrame.getController();
                if ((!controller.isConnected() || controller.isSnapshotOpen()) && sessionFrame.getFocusTime() != 0) {
                    sessions.add(sessionFrame);
                }
            }
        }
        if (sessions.size() > 0) {
            // most recently focused first
            sessions.sort((a, b) -> {
                // Subtracting b from a sorts descending, so index 0 holds the largest focus time.
                return (int) (b.getFocusTime() - a.getFocusTime());
            });
            return sessions.get(0);
        } else {
            return null;
        }
    }

    /**
     * Compares canonical paths, so two spellings of the same file match; a matching window counts
     * only if its controller is connected and profiling is active.
     */
    public boolean isSnapshotOpen(File path) {
        File canonical = PathUtil.canonical(path);
        for (SessionFrame sessionFrame : getAllSnapshotFrames()) {
            final ProfilingController controller = sessionFrame.getController();
            if (controller != null && controller.isConnected()
                    && canonical.equals(PathUtil.canonical(controller.getSnapshotFile()))) {
                if (controller.isProfilingActive()) {
                    return true;
                }
            }
        }
        return false;
    }

    public void viewSource(ProfilerWindow window, String className, String methodName,
            String methodSignature, SessionConfig sessionConf) {
        // Class-name entry point: instance size -1 and loaded true, with the flag true selecting
        // the source view.
        openSource(window, className, -1, true, methodName, methodSignature, true, sessionConf);
    }

    public void viewBytecode(ProfilerWindow window, String className, String methodName,
            String methodSignature, SessionConfig sessionConf) {
        // Same as viewSource except that the flag passed to openSource is false.
        openSource(window, className, -1, true, methodName, methodSignature, false, sessionConf);
    }

    public void viewSource(ProfilerWindow window, ClassData classData,
            MethodInfo2 methodInfo, SessionConfig sessionConf, ClassDataSource source) {
        openClassEntry(window, classData, methodInfo, source, true, sessionConf);
    }

    public void viewBytecode(ProfilerWindow window, ClassData classData,
            MethodInfo2 methodInfo, SessionConfig sessionConf, ClassDataSource source) {
        openClassEntry(window, classData, methodInfo, source, false, sessionConf);
    }

    public void openNewSnapshot() {
        createSession(true);
    }

    public SessionFrame createSession(boolean showStartCenter) {
        // The frame is constructed through the supplier on get(); the window is registered and
        // shown by addFrameAndShow.
        ToggleableValue<SessionFrame> sessionFrame = new ToggleableValue<SessionFrame>(() -> new SessionFrame(false));
        SessionFrame sf = sessionFrame.get();
        addFrameAndShow(sf, showStartCenter);
        return sf;
    }

    public void openAnalysisWindow(boolean showStartCenter) {
        addFrameAndShow(new AnalysisHost(), showStartCenter);
    }

    /**
     * Returns false when the window refuses to close, and also when it was the last one, because
     * closing that one leads to exit.
     */
    public boolean closeFrame(ProfilerWindow frame, boolean force) {
        if (!force) {
            if (!frame.canClose()) {
                return false;
            }
        }

        // Computed before the window is removed, while the list still contains it; a size of 1
        // means this is the only window.
        lastWindow = frames.size() == 1;
        IdeCommunicator ideConnection = null;
        if (lastWindow) {
            // Demo license check and IDE connection lookup happen only for the last window, and
            // the connection is read before release() tears the frame down.
            frame.checkDemoLicense();
            if (frame instanceof SessionFrame) {
                SessionFrame sessionFrame = (SessionFrame) frame;
                ideConnection = sessionFrame.getIdeConnection();
            }
        }
        // Marks the window busy before it is removed, hidden and released, in that order.
        frame.setBusy(true);
        frames.remove(frame);
        frame.setWindowVisible(false);
        frame.release();
        if (lastWindow) {
            if (ideConnection != null) {
                ideConnection.shutdown();
            }
            // exit does not stop the process in test mode, so the return false below is then
            // reached.
            exit(0);
            return false;
        }
        return true;
    }

    public void refreshFrames() {
        for (ProfilerWindow frame : frames) {
            if (frame instanceof SessionFrame) {
                ((SessionFrame) frame).saveSessionName();
            }
        }
    }

    /**
     * Unless silent, asks for confirmation and returns without doing anything on a no answer;
     * otherwise releases every window and exits with status 0.
     */
    public void requestExit(Window owner, boolean silent) {
        if (!silent) {
            if (!IconLoader.showOptionDialogWithFlag(owner, "Confirm exit",
                    "Really exit " + PRODUCT_NAME + "?", YesNo.YES, YesNo.NO,
                    JOptionPane.QUESTION_MESSAGE, MessageFlag.EXIT_APPLICATION_WARNING).isYes()) {
                return;
            }
        }
        lastWindow = true;
        // Only the most recently registered window runs the demo license check; with no windows
        // none does.
        ProfilerWindow lastFrame = frames.size() > 0 ? frames.get(frames.size() - 1) : null;
        // Looked up before the loop because release() may clear each window's connection.
        IdeCommunicator ideConnection = findIdeConnection();
        for (ProfilerWindow frame : frames) {
            if (lastFrame != null && frame == lastFrame) {
                frame.checkDemoLicense();
            }
            frame.setBusy(true);
            frame.setWindowVisible(false);
            frame.release();
        }
        if (ideConnection != null) {
            ideConnection.shutdown();
        }
        exit(0);
    }

    /**
     * Returns the IDE connection of the first registered session window that has one, or null.
     */
    private IdeCommunicator findIdeConnection() {
        for (SessionFrame sessionFrame : getAllSnapshotFrames()) {
            IdeCommunicator ide = sessionFrame.getIdeConnection();
            if (ide != null) {
                return ide;
            }
        }
        return null;
    }

    /**
     * Returns one more than the highest index among windows whose session name equals the
     * configuration's name; with indices 1 and 3 open it returns 4, and with none it returns 1.
     */
    public int nextIndexFor(SessionConfig sessionConf) {
        int index = 0;
        for (ProfilerWindow frame : frames) {
            if (frame instanceof SessionFrame) {
                SessionFrame sf = (SessionFrame) frame;
                String sessionName = sf.getSessionName();
                if (sessionName != null && sessionName.equals(sessionConf.getName())) {
                    index = Math.max(sf.getSessionIndex(), index);
                }
            }
        }
        return index + 1;
    }

    /**
     * Resellers' keys open a mail composer addressed to the reseller; all other keys open the
     * sales redirect page with the license number in the query.
     */
    public void requestNewEvaluationKey() {
        ProbeLicenseValidator license = ProfilerConfig.getInstance().getProbeLicense();
        if (license.getKey().startsWith(RESELLER_KEY_PREFIX)) {
            try {
                MailComposer.compose(RESELLER_SALES_EMAIL,
                        "Request for new evaluation key for " + PRODUCT_NAME, "");
            } catch (Exception ex) {
                IconLoader.showMessage(null, "Cannot open mail composer",
                        "There was an error while trying to open a mail composer window for " +
                        RESELLER_SALES_EMAIL, JOptionPane.ERROR_MESSAGE);
            }
        } else {
            try {
                String licenseNumber = license.getLicenseNumber();
                // The query text is form-encoded as ISO-8859-1 so spaces and the # sign survive in
                // the URL.
                openRedirectUrl(SALES_TARGET, "description="
                        + URLEncoder.encode("Request for new evaluation key regarding license #"
                        + licenseNumber, "ISO-8859-1"));
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Builds REDIRECT_URL plus ?target= and the target, then appends & and the query when it is
     * non-empty; for target sales and query description=x the page opened ends in
     * ?target=sales&description=x.
     */
    public void openRedirectUrl(String target, String query) {
        String targetUrl = REDIRECT_URL + "?target=" + target;
        URL url;
        try {
            url = new URL(targetUrl);
            if (query != null && query.length() > 0) {
                url = new URL(url.toString() + "&" + query);
            }
        } catch (MalformedURLException e) {
            // A URL that cannot be built is dropped silently and nothing is opened.
            return;
        }
        Util.showUrl(url);
    }

    /**
     * Collects windows bound to this exact configuration object (identity, not equals) that are
     * connected live, that is connected without an open snapshot.
     */
    public List<SessionFrame> sessionsFor(SessionConfig sessionConf) {
        List<SessionFrame> list = new ArrayList<SessionFrame>();
        for (ProfilerWindow frame : frames) {
            if (frame instanceof SessionFrame) {
                SessionFrame sessionFrame = (SessionFrame) frame;
                ProfilingController controller = sessionFrame.getController();
                if (sessionFrame.getSessionConf() == sessionConf && controller.isConnected()
                        && !controller.isSnapshotOpen()) {
                    list.add(sessionFrame);
                }
            }
        }
        return list;
    }

    /**
     * Prefers the content of the last active cascading frame when it is a session window still
     * registered here; otherwise the first registered session window; null when there is none.
     */
    public SessionFrame getActiveFrame() {
        CascadingFrame lastActive = CascadingFrame.getLastActive();
        if (lastActive != null) {
            Object contentKey = lastActive.getContentKey();
            if ((contentKey instanceof SessionFrame) && frames.contains(contentKey)) {
                return (SessionFrame) contentKey;
            }
        }
        for (ProfilerWindow frame : frames) {
            if (frame instanceof SessionFrame) {
                return (SessionFrame) frame;
            }
        }
        return null;
    }

    /**
     * Returns a new list on each call, so callers may modify it without touching frames.
     */
    public List<SessionFrame> getAllSnapshotFrames() {
        List<SessionFrame> sessionFrames = Lists.newArrayList();
        for (ProfilerWindow frame : frames) {
            if (frame instanceof SessionFrame) {
                sessionFrames.add((SessionFrame) frame);
            }
        }
        return sessionFrames;
    }

    /**
     * Returns true when the caller must not open the file (the existing window was shown or the
     * user declined to reopen), false when it should open it.
     */
    public static boolean confirmOpen(File selectedFile, ProfilerWindow windowToFront) {
        FrontendApplication instance = getInstance();
        SessionFrame existingSession = instance.findOpenSession(selectedFile);
        if (existingSession != null) {
            // Another window already holds the snapshot: the user may bring that window to the
            // front instead of opening a second copy.
            if (windowToFront != existingSession) {
                if (IconLoader.showOptionDialog(windowToFront.getDialogParent(), "Snapshot already open",
                        "The snapshot is already open in another window.\n\n" +
                        "Do you want to show that window or open the snapshot again?",
                        ReopenChoice.SHOW, ReopenChoice.SHOW, JOptionPane.QUESTION_MESSAGE) == ReopenChoice.SHOW) {
                    existingSession.bringToFront();
                    return true;
                }
            } else {
                // The requesting window itself holds the snapshot: anything but an explicit
                // proceed cancels the reopen.
                if (!IconLoader.showOptionDialog(CascadingFrame.getActiveWindow(), "Snapshot already open",
                        "The snapshot is already open in this window.\n\n" +
                        "Do you want to reopen the snapshot?",
                        ProceedOption.CANCEL, ProceedOption.CANCEL, JOptionPane.QUESTION_MESSAGE).isProceed()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Choices for the snapshot-already-open dialog; toString supplies the button labels.
     */
    private static enum ReopenChoice {
        SHOW("Show Window"), REOPEN("Reopen");
        private String label;
        ReopenChoice(String label) {
            this.label = label;
        }
        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Matches with File.equals, without canonicalising, against connected windows only; returns
     * the first match or null.
     */
    public SessionFrame findOpenSession(File selectedFile) {
        for (ProfilerWindow frame : frames) {
            if (frame instanceof SessionFrame) {
                SessionFrame sessionFrame = (SessionFrame) frame;
                ProfilingController controller = sessionFrame.getController();
                if (controller.isConnected() && selectedFile.equals(controller.getSnapshotFile())) {
                    return sessionFrame;
                }
            }
        }
        return null;
    }

    /**
     * Returns the connected session windows whose controller reports exactly this timestamp.
     */
    public List<SessionFrame> sessionsByTimestamp(long timestamp) {
        List<SessionFrame> sessionFrames = Lists.newArrayList();
        for (ProfilerWindow frame : frames) {
            if (frame instanceof SessionFrame) {
                ProfilingController controller = ((SessionFrame) frame).getController();
                if (controller.isConnected() && timestamp == controller.getCurrentTimestamp()) {
                    sessionFrames.add((SessionFrame) frame);
                }
            }
        }
        return sessionFrames;
    }

    /**
     * The loader never throws a checked exception, so the ExecutionException branch only rewraps
     * an unexpected failure.
     */
    public int idFor(long timestamp) {
        try {
            return idCache.get(timestamp);
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onCollision(DatagramPacket p) {
        SwingUtilities.invokeLater(() -> {
            Window activeWindow = CascadingFrame.getActiveWindow();
            if (activeWindow != null) {
                activeWindow.toFront();
            }
            IconLoader.showMessage(activeWindow, "License collision",
                    "License collision detected. The key you have entered is in use by "
                    + p.getAddress().getHostAddress() + ".\n" +
                    "Please check your license key.",
                    JOptionPane.ERROR_MESSAGE);
            exit(1);
        });
        frames.get(0).bringToFront();
    }

    /**
     * Validates the probe license and returns false when the user gave up or the run is headless
     * and the key expired; every path that returns true saves the license first.
     */
    public boolean initLicense() {
        ProbeLicenseValidator license = ProfilerConfig.getInstance().getProbeLicense();
        int status = license.validate(null, this);
        switch (status) {
            // These status values share one message; each handled negative status shows a message
            // and continues only if showLicenseProblem reports that the user fixed the problem.
            case -11:
            case -10:
            case -9:
            case -8:
            case -3:
                if (!showLicenseProblem("Your license key is invalid. Please check your key.", true)) {
                    return false;
                }
            break;
            case -6:
                if (!showLicenseProblem(LicenseValidator.getErrorMessage(), true)) {
                    return false;
                }
                break;
            case -5:
                if (!showLicenseProblem("There was an error communicating with the license server.\n" +
                        "Please check your license key.", true)) {
                    return false;
                }
                break;
            case -4:
                if (!showLicenseProblem("The license server is invalid. \n" +
                        "Please check your license key.", true)) {
                    return false;
                }
                break;
            // For status -2 headless runs only print a line and fail; interactive runs offer
            // entering a key, requesting a new one or purchasing.
            case -2:
                if (isHeadless()) {
                    System.err.println("Your license key has expired.");
                    return false;
                } else {
                    if (!handleInvalidKey()) {
                        return false;
                    }
                }
                break;
            // Status -1 is accepted as is, without applyStatus, and the license is saved.
            case -1:
                break;
            default:
                // Zero and positive statuses are applied to the license; a negative status not
                // listed above is treated as a programming error.
                if (status < 0) {
                    throw new RuntimeException("Unknown license status " + status);
                }
                license.applyStatus(status);
            break;
        }
        license.saveLicense();
        return true;
    }

    /**
     * Only entering a new key can succeed; requesting a key or purchasing opens mail or a web page
     * and returns false, which makes initLicense fail.
     */
    private boolean handleInvalidKey() {
        LicenseChoice licenseChoice = LicenseDialogs.choose(IconLoader.hiddenFrame);
        switch (licenseChoice) {
            case ENTER_KEY:
                return showLicenseProblem((String)null, true);
            case REQUEST_NEW_KEY:
                requestNewEvaluationKey();
                return false;
            case PURCHASE:
                Util.showUrl(ORDER_URL);
                return false;
        }
        return false;
    }

    /**
     * Adds the file to the shared list and to every analysis window already open.
     */
    public void registerOpenedFile(File file) {
        openedFiles.add(file);
        for (ProfilerWindow frame : frames) {
            if (frame instanceof AnalysisHost) {
                ((AnalysisHost) frame).addFile(file);
            }
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<File> getOpenedFiles() {
        return openedFiles;
    }

    /**
     * Runs the dialog work on the event dispatch thread and passes results out through one-element
     * arrays because the lambda cannot assign local variables.
     */
    private boolean showLicenseProblem(String message, final boolean more) {
        boolean[] result = new boolean[1];
        final LicenseErrorHandler[] licenseErrorHandler = new LicenseErrorHandler[1];
        SwingLafUtils.runOnEdt(() -> {
            if (message != null) {
                IconLoader.showMessage(null, "License error", message, JOptionPane.ERROR_MESSAGE);
            }
            // With more false or in headless mode the problem is reported as unresolved.
            if (!more || isHeadless()) {
                result[0] = false;
            } else {
                LicenseErrorHandler licenseError = new LicenseErrorHandler();
                Window activeWindow = CascadingFrame.getActiveWindow();
                // Without a visible active window the handler is parked on a hidden frame and kept
                // in licenseErrorHandler so its dialog is shown after leaving the event dispatch
                // block.
                if (activeWindow == null || !activeWindow.isVisible()) {
                    licenseError.showOn(createHiddenFrame());
                    licenseErrorHandler[0] = licenseError;
                } else {
                    licenseError.showOn(activeWindow);
                }
                result[0] = !licenseError.isDismissed();
            }
        });
        // When a handler was parked, the outcome of its showDialog call replaces the value
        // computed on the event dispatch thread.
        final LicenseErrorHandler licenseErrorHandler1 = licenseErrorHandler[0];
        if (licenseErrorHandler1 != null) {
            licenseErrorHandler1.showDialog();
            return !licenseErrorHandler1.isDismissed();
        } else {
            return result[0];
        }
    }

    /**
     * Builds an invisible frame that carries the application icons to own dialogs; returns null
     * when the graphics environment is headless.
     */
    private CascadingFrame createHiddenFrame() {
        if (!GraphicsEnvironment.isHeadless()) {
            final CascadingFrame[] hiddenFrame = new CascadingFrame[1];
            SwingLafUtils.runOnEdt(() -> {
                hiddenFrame[0] = new CascadingFrame.DefaultFrame();
                SwingLafUtils.copyIconImages(IconLoader.hiddenFrame, hiddenFrame[0]);
            });
            return hiddenFrame[0];
        } else {
            return null;
        }
    }

    /**
     * Used by launch paths other than main to supply the initial file, launch mode and settings
     * file before the engine is started.
     */
    void configure(File initialPath, ObfuscatorType launchMode, File settingsFile) {
        this.initialFile = initialPath;
        this.launchMode = launchMode;
        this.settingsFile = settingsFile;
        initProfilingEngine();
    }

    /**
     * Order matters: the startup listener must exist before windows appear, the environment must
     * be ready before the main window is built, and the license must pass before the window is
     * shown.
     */
    private void initProfilingEngine() {
        showSplashMessage("Initializing profiling engine ...");
        // arguments handed over by a further launch of the executable
        StartupNotification.registerStartupListener(new StartupNotification.Listener() {
            @Override
            public void newStartup(String args) {
                // Quotes are stripped only for the file path branch; the -connect and -ide checks
                // test the raw string.
                String trimmedArgs = args.replace('"', ' ').trim();
                if (args.startsWith("-connect")) {
                    int port;
                    try {
                        // The port is whatever follows -connect; a non-numeric value silently
                        // ignores the request.
                        port = Integer.parseInt(args.substring("-connect".length()).trim());
                    } catch (NumberFormatException ex) {
                        return;
                    }
                    IdeCommunicator ide = new IdeCommunicator(port, false, new LegacyIDESerializer());
                    ide.startCommunicatorThread();
                } else if (args.startsWith("-ide")) {
                    int port, protocol, minProtocol;

                    // Expects port, protocol and minimum protocol separated by single spaces;
                    // fewer than three parts or any non-number ignores the request.
                    String[] s = args.substring("-ide".length()).trim().split(" ");
                    if (s.length < 3) {
                        return;
                    }
                    try {
                        port = Integer.parseInt(s[0]);
                        protocol = Integer.parseInt(s[1]);
                        minProtocol = Integer.parseInt(s[2]);
                    } catch (NumberFormatException ex) {
                        return;
                    }
                    IdeCommunicator ide = new IdeCommunicator(port, false,
                            new KryoConnection(ClassSerializerFactory.createConfig(),
                                    protocol, minProtocol));
                    ide.startCommunicatorThread();
                } else {
                    File snapshotFile = new File(trimmedArgs);
                    // On macOS a file that arrives before any window is registered becomes the
                    // initial file, because showInitialWindow reads the field only when it runs.
                    if (Util.isMacOS() && frames.size() == 0) {
                        initialFile = snapshotFile;
                    } else {
                        // Files of an unsupported type are ignored; supported ones open in a new
                        // session window brought to the front.
                        if (SnapshotType.isSupportedFile(trimmedArgs)) {
                            SessionFrame sessionFrame = instance.createSession(false);
                            sessionFrame.bringToFront();
                            sessionFrame.openFile(snapshotFile);
                        }
                    }
                }
            }
        });
        try {
            // Blocks until the environment is set up on the event dispatch thread; an interruption
            // or failure aborts startup with an unchecked exception.
            SwingUtilities.invokeAndWait(() -> initEnvironment());
        } catch (InterruptedException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
        showSplashMessage("Opening main window ...");
        SessionFrame sessionFrame = openMainWindow();
        // Can end the process with status 1 before the main window is ever shown.
        checkLicenseOrQuit();
        if (Util.isMacOS()) {
            MacAppHandlers.configureMacHandlers();
        }
        // The lambda reads initialFile when it runs, not when it is queued.
        SwingUtilities.invokeLater(() -> showInitialWindow(initialFile, sessionFrame));
        try {
            // Failures here are only printed, so the front end still starts without this
            // environment.
            EnvironmentFactory.init(AttachPaths.getDistDir());
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The session window is created here but registered only later by showInitialWindow through
     * addFrameAndShow.
     */
    private SessionFrame openMainWindow() {
        ToggleableValue<SessionFrame> sessionFrame = new ToggleableValue<SessionFrame>(() -> new SessionFrame(true));
        return sessionFrame.get();
    }

    /**
     * Startup path that registers an analysis window without showing it; it runs the same
     * environment and license steps as initProfilingEngine but on the calling thread.
     */
    AnalysisHost createStartupFrame() {
        initEnvironment();
        checkLicenseOrQuit();
        AnalysisHost analysisHost = new AnalysisHost();
        addFrame(analysisHost);
        return analysisHost;
    }

    public void checkLicenseOrQuit() {
        // Setup runs first, and a failed setup skips license validation; either failure exits with
        // status 1.
        if (!runSetupIfNeeded()
                || !initLicense()) {
            exit(1);
        }
    }

    private void showInitialWindow(File initialFile, SessionFrame sessionFrame) {
        // The checking repaint manager is installed when the zendeno.checkEDT property is set, or
        // when dev mode is off, the run is not headless, zendeno.runNo is unset and test mode is
        // off.
        if (Boolean.getBoolean("zendeno.checkEDT") || (!AttachPaths.isDevMode() && !headless &&
                System.getProperty("zendeno.runNo") == null && !isTestMode())) {
            System.out.println("Using checking repaint manager during development");
            RepaintManager.setCurrentManager(new CheckingRepaintManager(true));
        }
        SwingLafUtils.preloadNativeFont();
        // With an IDE connection the window opens without the start center and the communicator
        // starts only after the window is registered; otherwise an initial file is opened
        // directly, or the start center is shown.
        if (ideConnection != null) {
            addFrameAndShow(sessionFrame, false);
            ideConnection.startCommunicatorThread();
        } else {
            if (initialFile != null) {
                addFrameAndShow(sessionFrame, false);
                sessionFrame.openFile(initialFile);
            } else {
                addFrameAndShow(sessionFrame, true);
            }
        }
    }

    /**
     * Without a splash screen connection the message is dropped.
     */
    private void showSplashMessage(String message) {
        try {
            SplashScreen.writeMessage(message);
        } catch (SplashScreen.ConnectionException ignored) {
        }
    }

    /**
     * Attach paths come first because the later steps read the base directory and dev-mode flag
     * they set.
     */
    private void initEnvironment() {
        initAttach();
        redirectErrorLog();
        if (!AttachPaths.isDevMode() && Util.isMacOS()) {
            MacAppHandlers.initialize();
        }
        writeMaxHeapFile();

        IconLoader.setSplashVisible(true);
    }

    /**
     * A failure to initialise the attach paths only shows a warning; the base directory, agent jar
     * and javadoc path are still applied with whatever AttachPaths then returns.
     */
    private void initAttach() {
        try {
            AttachPaths.initialize();
        } catch (AttachPaths.AttachException e) {
            IconLoader.showMessage(null, e.getReason(), e.getMessage(), JOptionPane.WARNING_MESSAGE);
        }
        ProfilerConfig.setBaseDirectory(AttachPaths.getBaseDir());
        ClassFileCollector.setAgentJar(AttachPaths.getAgentJar());

        File javadocDir = AttachPaths.getJavadocDir();
        if (javadocDir != null) {
            JreList.addPath(javadocDir.getPath());
        }
    }

    /**
     * Redirects stderr only when AttachPaths reports dev mode and the run is not headless;
     * getErrorLogFile stays null otherwise.
     */
    private void redirectErrorLog() {
        if (!AttachPaths.isDevMode() || headless) {
            return;
        }
        errorLogFile = new File(System.getProperty("java.io.tmpdir"), ERROR_LOG_NAME);
        // Autoflush is on so each line reaches the file, and the lazy stream creates the file only
        // once something is written.
        System.setErr(new PrintStream(new BufferedOutputStream(
                new LazyFileOutputStream(errorLogFile.getPath())), true));
    }

    private boolean runSetupIfNeeded() {
        final AppSettings settings = ProfilerConfig.getInstance().getSettingsStore();
        // Setup is due when it has never run, or when zendeno.runsetup forces it in a non-headless
        // run; test mode and zendeno.dontrunsetup always skip it.
        if (!isTestMode() && !Boolean.getBoolean("zendeno.dontrunsetup")
                && (!settings.isSetupHasRun() || (!isHeadless() && Boolean.getBoolean("zendeno.runsetup")))) {
            // Headless runs cannot show the wizard, so an uninitialised installation fails here.
            if (isHeadless()) {
                System.err.println("ZendeNo has not been initialized. " +
                                   "Please run the ZendeNo executable first");
                return false;
            }
            final boolean[] exited = new boolean[1];
            // When AttachPaths does not report dev mode a warning is shown and startup continues
            // as if setup had succeeded.
            if (!AttachPaths.isDevMode()) {
                IconLoader.showMessage(null, "Setup cannot be started in development environment",
                        null, JOptionPane.WARNING_MESSAGE);
                return true;
            } else {
                // These properties and the saved configuration are handed to the in-process wizard
                // before it starts.
                System.setProperty("zendeno.setupWizardInProcess", "true");
                System.setProperty("zendeno.actualVersion",
                        ProfilerConfig.getInstance().getConfigVersion());
                ProfilerConfig.getInstance().saveToConfigFile();
                ApplicationLauncher.launchApplicationInProcess("setupWizard", null,
                        new ApplicationLauncher.Callback() {
                            @Override
                            public void exited(int exitValue) {
                                exited[0] = exitValue == 0;
                            }

                            @Override
                            public void prepareShutdown() {
                            }
                        },
                        Boolean.getBoolean("zendeno.setupDialog")
                                ? ApplicationLauncher.WindowMode.DIALOG
                                : ApplicationLauncher.WindowMode.FRAME, createHiddenFrame());
                // Returns what the callback recorded by the time the launch call returns: true
                // only after an exit value of 0.
                return exited[0];
            }
        }
        return true;
    }

    /**
     * Registration only; nothing is shown, and duplicates are not checked.
     */
    public void addFrame(ProfilerWindow profilerWindow) {
        frames.add(profilerWindow);
    }

    private void addFrameAndShow(final ProfilerWindow frame, final boolean showStartCenter) {
        addFrame(frame);
        if (headless) {
            return;
        }
        // With showStartCenter the quick start dialog appears while the QUICKSTART flag is set,
        // except in test mode, where the start center page is shown; without it the welcome view
        // is shown.
        IconLoader.runOnEdt(() -> {
            if (showStartCenter) {
                if (ProfilerConfig.getInstance().getSettingsStore().getMessageFlag(MessageFlag.QUICKSTART).isSet() && !isTestMode()) {
                    frame.showQuickStartDialog();
                } else {
                    frame.showStartCenterPage();
                }
            } else {
                frame.showWelcome();
            }
        });
    }

    /**
     * The license validator is released in every case; in test mode the executor keeps running and
     * the JVM is not stopped, so callers continue after this returns.
     */
    void exit(int status) {
        LicenseValidator.release();
        if (!isTestMode()) {
            ProfilerConfig.shutdownExecutor();
            System.exit(status);
        }
    }

    /**
     * Does nothing for a null class; source2 is the source flag that openSource receives.
     */
    private void openClassEntry(ProfilerWindow window, ClassData classDat,
            MethodInfo2 methodInfo, ClassDataSource source, boolean source2, SessionConfig sessionConf) {
        if (classDat == null) {
            return;
        }
        String methodName = null;
        String methodSignature = null;
        ClassKind provenance = classDat.getProvenance();
        // Unassociated entries only show an information message and open nothing.
        if (ClassKind.isUnassociated(provenance)) {
            IconLoader.showMessage(window.getDialogParent(), "There's no class associated with this entry.",
                null, JOptionPane.INFORMATION_MESSAGE);
        } else if (provenance == ClassKind.CUMULATION_CLASS) {
            // Cumulated entries name their class through the method key, which is looked up in the
            // source's class map; this branch needs a non-null methodInfo and opens the class
            // without a method.
            ClassData d = (ClassData) source.getClassesByName().get(methodInfo.getKey());
            if (d == null) {
                IconLoader.showMessage(window.getDialogParent(), "There's no class associated with this entry.",
                        null, JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            openSource(window, d.getClassName(), d.getInstanceSize(),
                    d.isLoadedFlag(), null, null, source2, sessionConf);
        } else {
            // A null methodInfo opens the class itself, without a method to jump to.
            if (methodInfo == null) {
                methodName = null;
                methodSignature = null;
            } else {
                methodName = methodInfo.getMethodName();
                methodSignature = methodInfo.getMethodSignature();
            }
            openSource(window, classDat.getClassName(), classDat.getInstanceSize(), classDat.isLoadedFlag(), methodName, methodSignature, source2, sessionConf);
        }
    }

    /**
     * Splits the qualified name into a simple name and a display name with "[ ]" removed, turns
     * the signature into parameter type names, and sends the request to the IDE when the
     * connection supports the requested kind, otherwise to the window.
     */
    private void openSource(ProfilerWindow window, String qualifiedClassName,
            int instanceSize, boolean loaded, String nameString, String signatureString,
            boolean source, SessionConfig sessionConf) {
        String packageName;
        String className;
        className = ClassNames.toSimpleName(qualifiedClassName);
        packageName = ClassNames.toDisplayName(qualifiedClassName).replace("[ ]", "");

        // The display name is checked as a primitive type name, so an entry for a primitive or a
        // primitive array stops here with a warning.
        if (PrimitiveTypes.isPrimitive(packageName)) {
            IconLoader.showMessage(window.getDialogParent(), "Primitive class selected",
                    "There is no " + (source ? "bytecode" : "source code") + " for primitive classes.", JOptionPane.WARNING_MESSAGE);
            return;
        }
        String[] parameterTypes = null;
        if (signatureString != null) {
            // The verbose signature is split on commas and each part trimmed; for example a
            // signature for an int and a String array yields the two entries int and String[]
            // after "[ ]" is turned into "[]".
            String signature = SignatureParser.getVerbose(signatureString).replaceAll(Pattern.quote("[ ]"), "[]");
            List<String> types = new LinkedList<String>();
            StringTokenizer tok = new StringTokenizer(signature, ",");
            while (tok.hasMoreTokens()) {
                types.add(tok.nextToken().trim());
            }
            parameterTypes = types.toArray(new String[types.size()]);
        }
        IdeCommunicator ideConnection = null;
        AbstractProfilingCommand command = null;
        if (window instanceof SessionFrame) {
            ideConnection = ((SessionFrame) window).getIdeConnection();
            command = ((SessionFrame) window).getProfilingCommand();
        }
        // The IDE path is taken when it reports source navigation and source is false, or bytecode
        // navigation and source is true; in all other cases the window handles the request itself.
        if (ideConnection != null && (ideConnection.isSourceNavigation() && !source || ideConnection.isBytecodeNavigation() && source)) {
            ideConnection.sendNavigation(className, packageName, instanceSize, loaded, nameString,
                    parameterTypes, signatureString, command, source);
        } else {
            window.viewSource(className, packageName, nameString, signatureString, source, sessionConf);
        }
    }

    /**
     * Rejects versions whose string starts with 1.1 to 1.4 and exits with status 1; any other
     * version string passes.
     */
    public static void checkJavaVersion() {
        String javaVersion = System.getProperty("java.version");
        if (javaVersion.startsWith("1.4") || javaVersion.startsWith("1.3") ||
                javaVersion.startsWith("1.2") || javaVersion.startsWith("1.1")) {
            System.err.println("Incompatible JDK. Please use a 1.5 JDK or higher.");
            System.exit(1);
        }
    }

    /**
     * Each start method does nothing when an instance already exists, so only the first call
     * configures the singleton.
     */
    public static void startApplication() {
        if (instance != null) {
            return;
        }
        instance = new FrontendApplication();
        instance.initAttach();
    }

    /**
     * Headless mode also turns off asynchronous config saving, so settings are written before
     * calls return.
     */
    public static void startHeadlessApplication() {
        if (instance != null) {
            return;
        }
        instance = new FrontendApplication();
        instance.headless = true;
        ProfilerConfig.setAsyncSave(false);
        instance.initAttach();
        IconLoader.setSplashVisible(true);
    }

    public static void startApplicationWithoutSetup() {
        if (instance != null) {
            return;
        }
        instance = new FrontendApplication();
        instance.initAttach();
        IconLoader.setSplashVisible(false);
    }

    /**
     * Above 8e9 bytes of physical memory grants 1024 MB plus 256 MB per full 4 GB beyond 8; 16e9
     * bytes gives 8 / 4 = 2 steps and -Xmx1536m, 32e9 gives 6 steps and -Xmx2560m, and 8.5e9 gives
     * 0 steps and -Xmx1024m; null at or below 8e9 bytes.
     */
    public static String getMaxHeapOption() {
        long physicalMemory = SystemInfo.getPhysicalMemory();
        if (physicalMemory > (long) 8e9) {
            long gbs = physicalMemory / 1000000000;
            long mbs = 1024 + 256 * ((gbs - 8) / 4);
            return "-Xmx" + mbs + "m";
        } else {
            return null;
        }
    }

    /**
     * The default template is written first on every platform; only macOS then writes the heap
     * option, and only when that options file does not exist yet and enough memory is installed.
     */
    private static void writeMaxHeapFile() {
        writeDefaultVmOptions();
        if (!Util.isMacOS()) {
            return;
        }
        try {
            final File vmOptionsFile = IconLoader.getVmOptionsFile(false);
            if (!vmOptionsFile.exists()) {
                vmOptionsFile.getParentFile().mkdirs();
                String option = getMaxHeapOption();
                if (option != null) {
                    PrintWriter p = new PrintWriter(vmOptionsFile);
                    p.println(option);
                    p.close();
                }
            }
        } catch (Throwable ex) {
            // Any failure, including an unwritable directory, is printed and startup continues.
            ex.printStackTrace();
        }
    }

    /**
     * Never overwrites an existing file; on macOS it also skips writing when the parent directory
     * is missing instead of creating it.
     */
    private static void writeDefaultVmOptions() {
        File vmOptionsFile = IconLoader.getVmOptionsFile(true);
        if (vmOptionsFile.exists()) {
            return;
        }
        if (Util.isMacOS() && !vmOptionsFile.getParentFile().isDirectory()) {
            return;
        }
        vmOptionsFile.getParentFile().mkdirs();
        try (PrintWriter writer = new PrintWriter(new FileWriter(vmOptionsFile))) {
            writer.println("# uncomment the following line to set a maximum heap value of 2 GB");
            writer.println("#-Xmx2g");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public static void main(String[] args) {
        checkJavaVersion();

        // With zendeno.debugArgs set, the raw arguments and the parsed port are printed to stderr.
        final boolean debugArgs = Boolean.getBoolean("zendeno.debugArgs");
        if (debugArgs) {
            System.err.println("Arguments: " + Arrays.asList(args));
        }
        InstallerUtil.setWindowClass("ZendeNo");
        File file = null;
        // Exactly two arguments starting with -connect use the legacy serializer; four or more
        // starting with -ide use the Kryo connection with the given protocol numbers.
        if (args.length == 2 && args[0].equals("-connect")) {
            int port = parsePort(args, debugArgs);
            instance = new FrontendApplication(new IdeCommunicator(port, true, new LegacyIDESerializer()));
        } else if (args.length >= 4 && args[0].equals("-ide")) {
            int port = parsePort(args, debugArgs);
            int protocol = -1;
            int minProtocol = -1;
            try {
                protocol = Integer.parseInt(args[2]);
                minProtocol = Integer.parseInt(args[3]);
            } catch (NumberFormatException e1) {
                System.err.println("must specify protocol and minimum protocol version after port");
                System.exit(1);
            }
            instance = new FrontendApplication(new IdeCommunicator(port, true, new KryoConnection(ClassSerializerFactory.createConfig(), protocol, minProtocol)));
        } else {
            instance = new FrontendApplication();
            // Otherwise only a single argument naming a supported snapshot type becomes the
            // initial file; anything else starts without one.
            if (args.length == 1) {
                if (SnapshotType.isSupportedFile(args[0])) {
                    file = new File(args[0]);
                }
            }
        }
        // Installed before startup so uncaught exceptions are printed, and an OutOfMemoryError
        // also opens a dedicated dialog.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                e.printStackTrace();
                if (e instanceof OutOfMemoryError) {
                    IconLoader.showOutOfMemoryDialog();
                }
            }
        });
        instance.initialFile = file;
        instance.initProfilingEngine();
    }

    /**
     * Reads args[1] as the port and exits with status 1 when it is not numeric or not in 1 to
     * 65534; 65535 itself is rejected.
     */
    private static int parsePort(String[] args, boolean debugArgs) {
        int port = -1;
        try {
            port = Integer.parseInt(args[1]);
        } catch (NumberFormatException e1) {
            System.err.println("argument after " + args[0] + " must be numeric");
            System.exit(1);
        }
        if (port <= 0 || port >= 65535) {
            System.err.println("invalid port after " + args[0]);
            System.exit(1);
        }
        if (debugArgs) {
            System.err.println("Parsed integration port is " + port);
        }
        return port;
    }
    
}
