/*
 * Bootstraps and runs the profiler's desktop front end as a process-wide singleton held in
 * INSTANCE. main, or one of initForGui, initForConsole and initForTools, creates it. resolvePaths
 * and resolveBinDirectories then work out the install, library, native and JRE directories, and
 * startApplication drives splash messages, main window creation, first-run setup and the license
 * check. Frames registered through addComponent are kept in the components list, which the session
 * lookups, window closing and exit logic all walk. Closing the last frame, or confirming exit,
 * ends the process through exitApplication. Source navigation goes either to a connected IDE
 * through the frame's IdeCommunicator or to the frame itself.
 */
package com.zendeno.frontend;

import com.welneria.framework.AppContext;
import com.welneria.framework.AppFramework;
import com.welneria.framework.gui.AppFrame;
import com.welneria.framework.gui.DebugRepaintManager;
import com.welneria.framework.gui.ErrorDialog;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.YesNo;
import com.welneria.framework.license.PacketListener;
import com.welneria.framework.license.ExpiredKeyDialog;
import com.welneria.framework.util.InstallLayout;
import com.welneria.framework.listener.ClassFinder;
import com.welneria.framework.platform.PlatformChecks;
import com.welneria.framework.platform.StringUtils;
import com.welneria.framework.platform.SystemUtil;
import com.exe4j.runtime.util.LazyFileOutputStream;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.install4j.api.Util;
import com.install4j.api.launcher.ApplicationLauncher;
import com.install4j.api.launcher.ApplicationLauncher.WindowMode;
import com.install4j.api.launcher.SplashScreen;
import com.install4j.api.launcher.SplashScreen.ConnectionException;
import com.install4j.api.launcher.StartupNotification;
import com.install4j.api.update.UpdateScheduleRegistry;
import com.install4j.runtime.installer.helper.ClasspathModificator;
import com.zendeno.session.agent.AgentLocator;
import com.zendeno.core.comm.response.TreeSource;
import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.ComponentType;
import com.zendeno.core.model.MethodInfo2;
import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.installer.IdeCommunicator;
import com.zendeno.frontend.settings.license.LicenseDialog;
import com.zendeno.frontend.window.BaseFrame;
import com.zendeno.session.ConfigStore;
import com.zendeno.session.ProbeIdResolver;
import com.zendeno.session.ProbeSettings;
import com.zendeno.session.Session;
import com.zendeno.session.SessionConfigBase;
import com.zendeno.settings.GeneralSettings;
import com.zendeno.settings.HelpTopic;
import com.zendeno.session.settings.JavadocSettings;
import com.zendeno.export.JreInstall;
import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.integrations.protocol.AbstractProfilingRequest;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.DatagramPacket;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

/**
 * Holds the process-wide front-end state; the constructors are private, so instances come only
 * from main and the static init methods, which store them in INSTANCE.
 */
public class FrontendApplication implements PacketListener {
    public static final String TEST_MODE_PROPERTY = "zendeno.test";
    public static final String PRODUCT_NAME = "ZendeNo";
    /**
     * Falls back to the given placeholder text when the build did not supply a buildNumber
     * compiler variable.
     */
    public static final String BUILD_NUMBER = ConfigStore.getCompilerVariable("buildNumber", "@BUILD_NUMBER@");
    public static final String FULL_PRODUCT_NAME = PRODUCT_NAME + " " + ConfigStore.VERSION;
    /**
     * Evaluated once at class initialization, so the test-mode system property must be set before
     * this class loads to drop the version from the title.
     */
    public static final String WINDOW_TITLE = PRODUCT_NAME + (isTestMode() ? "" : (" " + ConfigStore.VERSION));
    public static final String PRODUCT_VERSION = "7";
    public static final String WEBSITE_DOMAIN = "www.product-home.example";
    public static final URL HOMEPAGE_URL = parseUrl("http://" + WEBSITE_DOMAIN);
    public static final String WEBSITE_HOST = "www.product-home.example";
    private static final String DOWNLOAD_URL_BASE = "http://download.vendor.example/zendeno/";
    public static final String REDIRECT_URL = "http://www.vendor.example/redir";
    public static final String SUPPORT_TARGET = "support";
    public static final String SALES_TARGET = "sales";
    public static final URL ORDER_URL = parseUrl(REDIRECT_URL + "?product=zendeno&target=order");
    public static final URL SCREENCASTS_URL = parseUrl(REDIRECT_URL + "?product=zendeno&target=screencasts");
    public static final URL DOWNLOAD_URL = parseUrl(DOWNLOAD_URL_BASE);
    public static final URL UPGRADE_CHECK_URL = parseUrl(REDIRECT_URL + "?product=zendeno&target=upgrade");
    /**
     * The update descriptor location can be replaced at startup with the zendeno.updatesUrl system
     * property; without it the file name is appended to the download base.
     */
    public static final String UPDATE_URL = System.getProperty("zendeno.updatesUrl", DOWNLOAD_URL_BASE + "updates15.xml");
    public static final URL TRIAL_URL = parseUrl(REDIRECT_URL + "?target=trial");
    public static final URL COMPANY_URL = parseUrl("http://www.vendor.example");
    public static final String SUPPORT_EMAIL = "support@vendor.example";
    public static final String SALES_EMAIL = "sales@vendor.example";
    public static final String RESELLER_SALES_EMAIL = "sales@reseller.example";
    public static final String RESELLER_LICENSE_PREFIX = "E-CODEWORK#";
    /**
     * These three separators are assigned in the static block at the end of the class from the
     * default locale at class-load time, so a later locale change does not affect them.
     */
    public static final char GROUPING_SEPARATOR;
    public static final char DECIMAL_SEPARATOR;
    public static final String CSV_SEPARATOR;
    private static final String ERROR_LOG_FILE_NAME = "zendeno_error.log";
    private static final String ORDER_FILE_NAME;
    /**
     * Package-visible so helper tasks can reach it; stays null until main or an init method runs,
     * and reportError and resolveAgainstDistDir dereference it without a check.
     */
    static FrontendApplication INSTANCE;
    /**
     * Ordered registry of open frames, appended by addComponent. onPacket brings the first entry
     * to the front, and exit releases evaluation resources only for the last one.
     */
    private List<BaseFrame> components;
    AtomicInteger idCounter;
    /**
     * Guava LoadingCache keyed by boxed long values; getCachedValue casts each loaded value to
     * Integer.
     */
    private LoadingCache valueCache;
    private File errorLogFile;
    private File installDir;
    private File jreDir;
    private File binDir;
    private File altBinDir;
    private File integrationsDir;
    private File libDir;
    private File distDir;
    private File testDir;
    private File javadocDir;
    private File apiDir;
    private File baseDir;
    private File agentJar;
    private boolean developmentMode;
    /**
     * Stays -1 unless main parses a -connect port; isConnectMode treats any value above zero as
     * connect mode.
     */
    private int connectPort;
    private boolean consoleMode;
    /**
     * Set when the last frame is removed or exit is confirmed; readers use it to tell whether
     * shutdown is under way.
     */
    private boolean exiting;
    /**
     * getOpenedFiles returns this list itself, so callers see later additions and share the same
     * instance.
     */
    private List openedFiles;
    private boolean updateCheckStarted;
    /**
     * Monitor for launchSecondInstance, guarding the applicationLaunched flag.
     */
    final Object launchLock;
    boolean applicationLaunched;

    public static FrontendApplication getInstance() {
        return INSTANCE;
    }

    public static boolean isTestMode() {
        // Boolean.getBoolean is true only when the property exists and equals "true" ignoring
        // case; it is re-read on every call.
        return Boolean.getBoolean("zendeno.test");
    }

    /**
     * Requires INSTANCE to be set, since console mode is read from it; in console mode the stack
     * trace goes to standard error instead of a dialog.
     */
    public static void reportError(final Throwable error) {
        if (FrontendApplication.INSTANCE.isConsoleMode()) {
            error.printStackTrace();
        } else {
            ErrorDialog.showError(error);
        }
    }

    private static String getCsvSeparator() {
        // An explicit zendeno.csvSeparator system property wins over the locale-based choice.
        final String property = System.getProperty("zendeno.csvSeparator");
        if (property != null) {
            return property;
        }
        // Locales that write decimals with a comma get ";" as the field separator so values such
        // as 3,5 stay in one column; otherwise ",".
        if (new DecimalFormatSymbols().getDecimalSeparator() == ',') {
            return ";";
        }
        return ",";
    }

    /**
     * Used by static field initializers, so a malformed constant turns into a RuntimeException
     * during class initialization and the class fails to load.
     */
    private static URL parseUrl(final String str) {
        try {
            return new URL(str);
        }
        catch (MalformedURLException ex) {
            throw new RuntimeException("Invalid URL " + str);
        }
    }

    public static String getSalesEmail() {
        // Chooses the reseller sales address when the stored license key begins with the reseller
        // prefix; any other key gets the default address.
        if (ConfigStore.getInstance().getSettings().getKey().startsWith("E-CODEWORK#")) {
            return "sales@reseller.example";
        }
        return "sales@vendor.example";
    }

    public static boolean isScreencast() {
        return Boolean.getBoolean("zendeno.screencast");
    }

    // Screencasts are recorded with the smaller default window size.
    public static boolean isCompactMode() {
        return isScreencast();
    }

    // Started by an IDE plug-in with -connect <port>.
    public static boolean isIdeIntegration() {
        // Returns false before INSTANCE is assigned.
        return INSTANCE != null && INSTANCE.isConnectMode();
    }

    // Inserts a grouping separator every three digits, ignoring a leading minus sign
    public static String formatNumber(final long number) {
        final String string = String.valueOf(number);
        // Numbers of at most three characters, including a sign, are returned unchanged, so -123
        // stays "-123".
        if (string.length() > 3) {
            final StringBuilder builder = new StringBuilder();
            final char[] charArray = string.toCharArray();
            int n = 0;
            // n marks the first digit; a separator is never placed before it, so a minus sign is
            // never followed by one.
            if (charArray.length > 0 && charArray[0] == '-') {
                n = 1;
            }
            for (int i = 0; i < charArray.length; ++i) {
                // A separator goes in front of every digit that has a multiple of three characters
                // from it to the end. Example with ',' as separator: "-1234567" has length 8, so
                // separators precede index 2 (6 left) and index 5 (3 left), giving "-1,234,567".
                if (i > n && i != charArray.length - 1 && (charArray.length - i) % 3 == 0) {
                    builder.append(FrontendApplication.GROUPING_SEPARATOR);
                }
                builder.append(charArray[i]);
            }
            return builder.toString();
        }
        return string;
    }

    /**
     * Every construction installs the framework UI support, application info and license-settings
     * store, so the guards in the init methods keep this from running twice.
     */
    private FrontendApplication() {
        this.components = Lists.newLinkedList();
        this.idCounter = new AtomicInteger(1);
        this.valueCache = CacheBuilder.newBuilder().build(new IdSequenceLoader(this));
        // -1 keeps isConnectMode false until the connect-port constructor overwrites it.
        this.connectPort = -1;
        this.consoleMode = false;
        this.exiting = false;
        this.openedFiles = new LinkedList();
        this.launchLock = new Object();
        this.applicationLaunched = false;
        AppFramework.install(new ZendeNoUiSupport());
        AppContext.install(new FrontendAppInfo());
        ProbeSettings.setStore(new LicenseLostHandler(this));
    }

    /**
     * Used only by main for -connect; the port is already range-checked there.
     */
    private FrontendApplication(final int connectPort) {
        this();
        this.connectPort = connectPort;
    }

    public File getInstallDir() {
        return this.installDir;
    }

    public File getJreDir() {
        return this.jreDir;
    }

    /**
     * A null settings object or a non-64-bit one yields binDir; 64-bit yields altBinDir, the same
     * directory chosen as the native library directory on 64-bit platforms.
     */
    public File getDirectoryFor(final JreInstall sessionSettings) {
        return this.getBinDirectory(sessionSettings != null && sessionSettings.is64Bit());
    }

    public File getBinDirectory(final boolean b) {
        if (b) {
            return this.altBinDir;
        }
        return this.binDir;
    }

    public File getBinDir() {
        return this.binDir;
    }

    public File getAltBinDir() {
        return this.altBinDir;
    }

    public File getIntegrationsDir() {
        return this.integrationsDir;
    }

    public File getLibDir() {
        return this.libDir;
    }

    public File getDistDir() {
        return this.distDir;
    }

    public File getTestDir() {
        return this.testDir;
    }

    public File getJavadocDir() {
        return this.javadocDir;
    }

    public File getApiDir() {
        return this.apiDir;
    }

    /**
     * In development mode the argument is ignored and baseDir itself is returned; otherwise
     * baseDir "/opt/p" and "x.dat" give "/opt/p/production/x.dat".
     */
    public File resolveProductionFile(final String str) {
        if (this.developmentMode) {
            return this.baseDir;
        }
        return new File(this.baseDir + File.separator + "production" + File.separator + str);
    }

    public File getAgentJar() {
        return this.agentJar;
    }

    public File getErrorLogFile() {
        return this.errorLogFile;
    }

    public boolean isConnectMode() {
        return this.connectPort > 0;
    }

    public boolean isConsoleMode() {
        return this.consoleMode;
    }

    public boolean isExiting() {
        return this.exiting;
    }

    /**
     * Ignores frames whose session is running without getDefaultAction and frames whose start time
     * is still 0. The rest are sorted with ViewDescendingComparator and the first is returned, or
     * null when none remain.
     */
    public FrontendFrame getMostRecentSession() {
        final List<FrontendFrame> list = new ArrayList<>();
        for (final BaseFrame baseFrame : this.components) {
            if (baseFrame instanceof FrontendFrame) {
                final FrontendFrame frontendFrame = (FrontendFrame)baseFrame;
                final ProfilingSessionController sessionControl = frontendFrame.getSessionControl();
                if ((sessionControl.isRunning() && !sessionControl.getDefaultAction()) || frontendFrame.getStartTime() == 0L) {
                    continue;
                }
                list.add(frontendFrame);
            }
        }
        if (list.size() > 0) {
            Collections.<FrontendFrame>sort(list, new ViewDescendingComparator(this));
            return list.get(0);
        }
        return null;
    }

    /**
     * The two open-location variants differ only in the flag passed on, which openSourceLocation
     * also uses to decide which IDE permission allows forwarding.
     */
    public void openLocation(final BaseFrame baseFrame, final String s, final String s2, final String s3, final Session sessionConfig2) {
        this.openSourceLocation(baseFrame, s, s2, s3, true, sessionConfig2);
    }

    public void openLocationReplacing(final BaseFrame baseFrame, final String s, final String s2, final String s3, final Session sessionConfig2) {
        this.openSourceLocation(baseFrame, s, s2, s3, false, sessionConfig2);
    }

    /**
     * Both entry variants pass a null tree source to openLinkedEntry and differ only in the
     * forwarded flag.
     */
    public void openEntry(final BaseFrame baseFrame, final HeapClassData classData, final MethodInfo2 methodInfo2, final Session sessionConfig2) {
        this.openLinkedEntry(baseFrame, classData, methodInfo2, null, true, sessionConfig2);
    }

    public void openEntryReplacing(final BaseFrame baseFrame, final HeapClassData classData, final MethodInfo2 methodInfo2, final Session sessionConfig2) {
        this.openLinkedEntry(baseFrame, classData, methodInfo2, null, false, sessionConfig2);
    }

    /**
     * Opens one more session frame with the flag set; existing frames are left open.
     */
    public void resetSessions() {
        this.createSession(true);
    }

    /**
     * The frame is registered before it is shown, so lookups over components find it at once.
     */
    public FrontendFrame createSession(final boolean b) {
        final FrontendFrame frontendFrame = new FrontendFrame(false);
        this.showSession(frontendFrame, b);
        return frontendFrame;
    }

    public SnapshotComparisonFrame createPanel(final boolean b) {
        final SnapshotComparisonFrame snapshotComparisonFrame = new SnapshotComparisonFrame();
        this.showSession(snapshotComparisonFrame, b);
        return snapshotComparisonFrame;
    }

    /**
     * With the force flag false, a frame that is not ready is left open and false is returned.
     * Removing the only remaining frame sets exiting, releases evaluation resources first, closes
     * it and calls exitApplication(0).
     */
    public boolean removeComponent(final BaseFrame baseFrame, final boolean b) {
        if (b || baseFrame.isReady()) {
            // Computed before removal, so a size of 1 means this frame is the last one.
            this.exiting = (this.components.size() == 1);
            if (this.exiting) {
                baseFrame.releaseEvaluationResources();
            }
            baseFrame.closeSession(true);
            this.components.remove(baseFrame);
            baseFrame.setShown(false);
            baseFrame.disposeWindow();
            // True means the frame closed and others remain; the last-frame path falls through to
            // false, which it only reaches when test mode stops exitApplication from ending the
            // process.
            if (!this.exiting) {
                return true;
            }
            this.exitApplication(0);
        }
        return false;
    }

    public void notifyWindowClose() {
        // Only session frames are notified; comparison frames and other BaseFrame kinds are
        // skipped.
        for (final BaseFrame baseFrame : this.components) {
            if (baseFrame instanceof FrontendFrame) {
                ((FrontendFrame)baseFrame).onWindowClose();
            }
        }
    }

    public void exit(final Window window, final boolean b) {
        // The force flag skips the yes/no confirmation; any answer other than yes leaves
        // everything open.
        if (b || ((YesNo)FrontendUtil.askEnumOption(window, "Really exit " + "ZendeNo" + "?", YesNo.YES, YesNo.NO, 3, HelpTopic.EXIT_APPLICATION_WARNING)).isYes()) {
            this.exiting = true;
            // Only the most recently added frame releases evaluation resources, matching what
            // removeComponent does for the last frame.
            final BaseFrame baseFrame = (this.components.size() > 0) ? this.components.get(this.components.size() - 1) : null;
            // Frames are closed and disposed but not removed from components; the process exit
            // that follows makes removal unnecessary.
            for (final BaseFrame baseFrame2 : this.components) {
                if (baseFrame != null && baseFrame2 == baseFrame) {
                    baseFrame2.releaseEvaluationResources();
                }
                baseFrame2.closeSession(true);
                baseFrame2.setShown(false);
                baseFrame2.disposeWindow();
            }
            this.exitApplication(0);
        }
    }

    /**
     * Returns one more than the highest window number among session frames whose name equals the
     * given session's name, so windows 1 and 3 give 4 and no match gives 1. Frames without a name
     * never match.
     */
    public int nextSessionIndex(final Session sessionConfig2) {
        int n = 0;
        for (final BaseFrame baseFrame : this.components) {
            if (baseFrame instanceof FrontendFrame) {
                final FrontendFrame frontendFrame = (FrontendFrame)baseFrame;
                final String sessionName = frontendFrame.getSessionName();
                if (sessionName == null || !sessionName.equals(sessionConfig2.getName())) {
                    continue;
                }
                n = Math.max(frontendFrame.getWindowNumber(), n);
            }
        }
        return n + 1;
    }

    public void requestNewEvaluationKey() {
        final ProbeSettings settings = ConfigStore.getInstance().getSettings();
        // Keys with the reseller prefix get a mail composer addressed to the reseller; an error
        // opening it is reported in a message box.
        if (settings.getKey().startsWith("E-CODEWORK#")) {
            try {
                SystemUtil.openMailto("sales@reseller.example", "Request for new evaluation key for ZendeNo", "");
            }
            catch (Exception ex) {
                FrontendUtil.showMessage(null, "Error when trying to open a mail composer window for sales@reseller.example", 0);
            }
        }
        else {
            try {
                // The description is URL-encoded as ISO-8859-1 because openRedirectUrl appends the
                // extra query text unchanged.
                this.openRedirectUrl("sales", "description=" + URLEncoder.encode("Request for new evaluation key regarding license #" + settings.getProductId(), "ISO-8859-1"));
            }
            catch (UnsupportedEncodingException ex2) {
                ex2.printStackTrace();
            }
        }
    }

    /**
     * Builds the redirect URL with the given target and, when the extra query text is non-empty,
     * appends it after "&". A malformed result is ignored silently and no browser opens.
     */
    public void openRedirectUrl(final String str, final String str2) {
        final String string = "http://www.vendor.example/redir" + "?target=" + str;
        URL parseUrl;
        try {
            parseUrl = new URL(string);
            if (str2 != null && str2.length() > 0) {
                parseUrl = new URL(parseUrl.toString() + "&" + str2);
            }
        }
        catch (MalformedURLException ex) {
            return;
        }
        Util.showUrl(parseUrl);
    }

    /**
     * Matches frames by identity with the given session object, not equals, and keeps only those
     * whose controller is running and whose getDefaultAction is false.
     */
    public List getSessionsFor(final Session sessionConfig2) {
        final ArrayList list = new ArrayList();
        for (final BaseFrame baseFrame : this.components) {
            if (baseFrame instanceof FrontendFrame) {
                final FrontendFrame frontendFrame = (FrontendFrame)baseFrame;
                final ProfilingSessionController sessionControl = frontendFrame.getSessionControl();
                if (frontendFrame.getSession2() != sessionConfig2) {
                    continue;
                }
                if (!sessionControl.isRunning()) {
                    continue;
                }
                if (sessionControl.getDefaultAction()) {
                    continue;
                }
                list.add(frontendFrame);
            }
        }
        return list;
    }

    /**
     * Returns the earliest-registered session frame, or null when only non-session frames or none
     * are open.
     */
    public FrontendFrame getFirstSession() {
        for (final BaseFrame baseFrame : this.components) {
            if (baseFrame instanceof FrontendFrame) {
                return (FrontendFrame)baseFrame;
            }
        }
        return null;
    }

    public List getAllSessions() {
        final List arrayList = Lists.newArrayList();
        for (final BaseFrame baseFrame : this.components) {
            if (baseFrame instanceof FrontendFrame) {
                arrayList.add((FrontendFrame)baseFrame);
            }
        }
        return arrayList;
    }

    /**
     * Selects running sessions whose controller start time equals the given value, so the start
     * time acts as the session's id here.
     */
    public List getSessionsById(final long n) {
        final List arrayList = Lists.newArrayList();
        for (final BaseFrame baseFrame : this.components) {
            if (baseFrame instanceof FrontendFrame) {
                final ProfilingSessionController sessionControl = ((FrontendFrame)baseFrame).getSessionControl();
                if (!sessionControl.isRunning()) {
                    continue;
                }
                if (n != sessionControl.getStartTime()) {
                    continue;
                }
                arrayList.add((FrontendFrame)baseFrame);
            }
        }
        return arrayList;
    }

    /**
     * The cache loads a value on the first request for a key; a loader failure surfaces as
     * ExecutionException and is rethrown unchecked.
     */
    public int getCachedValue(final long n) {
        try {
            return (Integer)this.valueCache.get(n);
        }
        catch (ExecutionException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Hands the packet to the Swing event thread for display and then brings the first registered
     * frame forward; an empty component list would throw IndexOutOfBoundsException here.
     */
    @Override
    public void onPacket(final DatagramPacket datagramPacket) {
        SwingUtilities.invokeLater(new LicenseCollisionNotifier(this, datagramPacket));
        this.components.get(0).bringToFront();
    }

    public boolean checkLicense() {
        final ProbeSettings settings = ConfigStore.getInstance().getSettings();
        // Validation takes the zendeno.overrideLk system property value, which is null when unset.
        // Negative codes are statuses handled below; non-negative values are passed to
        // applyStatus.
        final int validateOverride = settings.validate(System.getProperty("zendeno.overrideLk"), this);
        switch (validateOverride) {
            case -11:
            case -10:
            case -9:
            case -8:
            // These codes all share the invalid-key dialog; cancelling any license dialog returns
            // false without saving state.
            case -3: {
                if (!this.showLicenseDialog("Your license key is invalid. Please check your key.", true)) {
                    return false;
                }
                break;
            }
            case -6: {
                // The dialog text here is whatever error ProbeIdResolver last recorded.
                if (!this.showLicenseDialog(ProbeIdResolver.getLastError(), true)) {
                    return false;
                }
                break;
            }
            case -5: {
                if (!this.showLicenseDialog("There was an error communicating with the license server.\nPlease check your license key.", true)) {
                    return false;
                }
                break;
            }
            case -4: {
                if (!this.showLicenseDialog("The license server is invalid. \nPlease check your license key.", true)) {
                    return false;
                }
                break;
            }
            case -2: {
                // Console mode cannot show the expired-key dialog, so it prints the message and
                // fails.
                if (this.isConsoleMode()) {
                    System.err.println("Your license key has expired.");
                    return false;
                }
                // Continues into the next case on success, which only breaks, so state is saved as
                // for -1.
                if (!this.handleLicenseStatus()) {
                    return false;
                }
            }
            case -1: {
                break;
            }
            default: {
                // Any negative code not listed above is treated as a programming error rather than
                // a license outcome.
                if (validateOverride < 0) {
                    throw new RuntimeException("Unknown license status " + validateOverride);
                }
                settings.applyStatus(validateOverride);
                break;
            }
        }
        // Reached only on success paths; every failure returns before the state is saved.
        settings.saveState();
        return true;
    }

    private boolean handleLicenseStatus() {
        // Only entering a key can let startup continue, and then only if the license dialog is not
        // cancelled. Purchase and key requests open the browser or mail and return false, and so
        // does any other choice.
        switch (ExpiredKeyDialog.show(FrontendUtil.appImages, "zendeno.order")) {
            case PURCHASE: {
                Util.showUrl(FrontendApplication.ORDER_URL);
                return false;
            }
            case REQUEST_NEW_KEY: {
                this.requestNewEvaluationKey();
                return false;
            }
            case ENTER_KEY: {
                return this.showLicenseDialog((String)null, true);
            }
            default: {
                return false;
            }
        }
    }

    public void addOpenedFile(final File file) {
        // Each added file is also pushed to every comparison frame open at this moment.
        this.openedFiles.add(file);
        for (final BaseFrame baseFrame : this.components) {
            if (baseFrame instanceof SnapshotComparisonFrame) {
                ((SnapshotComparisonFrame)baseFrame).addSnapshot(file);
            }
        }
    }

    public List getOpenedFiles() {
        return this.openedFiles;
    }

    /**
     * One-element arrays let the event-thread task hand back either a created dialog or a direct
     * answer. When a dialog is created, the calling thread blocks until it closes and success
     * means it was not cancelled; otherwise the task's boolean is returned.
     */
    private boolean showLicenseDialog(final String s, final boolean b) {
        final boolean[] array = { false };
        final LicenseDialog[] array2 = { null };
        SwingUtils.runOnEdt(new ConfirmDialogTask(this, s, b, array2, array));
        if (array2[0] != null) {
            array2[0].waitUntilClosed();
            return !array2[0].isCancelled();
        }
        return array[0];
    }

    /**
     * Returns null in a headless environment without touching Swing; otherwise the window is
     * created on the event thread and passed back through the holder array.
     */
    final AppFrame createOptionalWindow() {
        if (!GraphicsEnvironment.isHeadless()) {
            final AppFrame[] array = { null };
            SwingUtils.runOnEdt(new DialogCreatorTask(this, array));
            return array[0];
        }
        return null;
    }

    /**
     * Startup order: engine initialization runs synchronously on the event thread, then the main
     * frame is created, then setup and the license are checked. Either failure exits with status
     * 1. The optional file is opened last, through a task queued on the event thread.
     */
    void startApplication(final File file) {
        this.showSplashMessage("Initializing profiling engine ...");
        try {
            SwingUtilities.invokeAndWait(new FrontendStartTask(this));
        }
        catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
        catch (InvocationTargetException ex2) {
            throw new RuntimeException(ex2);
        }
        this.showSplashMessage("Opening main window ...");
        final FrontendFrame mainFrame = this.createMainSession();
        // Short-circuit evaluation means the license is checked only after setup succeeded; in
        // test mode exitApplication returns and startup continues.
        if (!this.runSetupIfNeeded() || !this.checkLicense()) {
            this.exitApplication(1);
        }
        if (SystemUtil.isMacOs()) {
            MacAppSetup.installMacHandlers();
        }
        SwingUtilities.invokeLater(new OpenFileTask(this, file, mainFrame));
    }

    /**
     * The frame is built on the event thread; invokeAndWait blocks until the task has filled the
     * holder, so array[0] is set on return unless the task threw.
     */
    private FrontendFrame createMainSession() {
        final FrontendFrame[] array = { null };
        try {
            SwingUtilities.invokeAndWait(new CreateViewTask(this, array));
        }
        catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
        catch (InvocationTargetException ex2) {
            throw new RuntimeException(ex2);
        }
        return array[0];
    }

    /**
     * Performs the environment setup itself, and the comparison frame is only registered, not
     * shown, unlike frames passed through showSession.
     */
    SnapshotComparisonFrame createEventsSession() {
        this.initEnvironment();
        if (!this.runSetupIfNeeded() || !this.checkLicense()) {
            this.exitApplication(1);
        }
        final SnapshotComparisonFrame snapshotComparisonFrame = new SnapshotComparisonFrame();
        this.addComponent(snapshotComparisonFrame);
        return snapshotComparisonFrame;
    }

    void startUi(final File directory, final FrontendFrame frontendFrame) {
        if (Boolean.getBoolean("zendeno.checkEDT") || (!this.developmentMode && !this.consoleMode && System.getProperty("zendeno.runNo") == null && !isTestMode())) {
            System.out.println("Using checking repaint manager during development");
            RepaintManager.setCurrentManager(new DebugRepaintManager(true));
        }
        // The listener is registered before any frame is shown.
        StartupNotification.registerStartupListener(new StartupListener(this));
        // Connect mode shows the frame with the flag false and starts the IDE communicator on the
        // port given to main. A supplied file is opened in the frame, and otherwise the frame is
        // shown with the flag true.
        if (this.isConnectMode()) {
            this.showSession(frontendFrame, false);
            new IdeCommunicator(this.connectPort, true).start();
        }
        else if (directory != null) {
            this.showSession(frontendFrame, false);
            frontendFrame.openFile(directory);
        }
        else {
            this.showSession(frontendFrame, true);
        }
    }

    /**
     * A failed connection to the splash screen, such as when no splash screen exists, is ignored
     * so startup continues.
     */
    private void showSplashMessage(final String string) {
        try {
            SplashScreen.writeMessage(string);
        }
        catch (ConnectionException ex) {}
    }

    /**
     * resolvePaths must run first because the error log location, the bin directories and the
     * development-mode flag all depend on what it sets.
     */
    final void initEnvironment() {
        this.resolvePaths();
        this.redirectErrorLog();
        this.resolveBinDirectories();
        FrontendUtil.initLookAndFeel(true);
    }

    private void redirectErrorLog() {
        if (!this.developmentMode || this.consoleMode) {
            return;
        }
        this.errorLogFile = new File(System.getProperty("java.io.tmpdir"), "zendeno_error.log");
        // The second argument turns on autoflush, so each println is pushed through the buffer to
        // the log file immediately.
        System.setErr(new PrintStream(new BufferedOutputStream(new LazyFileOutputStream(this.errorLogFile.getPath())), true));
    }

    private void resolvePaths() {
        // A null layout means the class location could not be interpreted, and nothing else can be
        // resolved without it.
        final InstallLayout location = InstallLayout.locate(this.getClass());
        if (location == null) {
            throw new RuntimeException("Application class location has an unhandled protocol.");
        }
        this.developmentMode = location.isDevBuild();
        this.installDir = location.baseDir();
        this.baseDir = location.distDir();
        if (this.developmentMode) {
            this.agentJar = new File(this.installDir, "agent.jar");
        }
        else {
            try {
                // Outside development mode, an install directory not named "java" makes both
                // installDir and baseDir move two levels up; an IOException during
                // canonicalization is printed and the previous values stay.
                if (!this.installDir.getName().equals("java")) {
                    this.installDir = new File(this.installDir, "../..").getCanonicalFile();
                    this.baseDir = new File(this.baseDir, "../..").getCanonicalFile();
                }
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
            this.agentJar = new File(this.baseDir, "../../dist/" + "bin" + File.separator + "agent.jar");
        }
        // The config directory and agent jar are published to other components before the
        // remaining directories are computed.
        ConfigStore.setConfigDirectory(this.installDir);
        AgentLocator.registerAgent(this.agentJar);
        SessionConfigBase.setBaseDir(this.distDir);
        try {
            if (this.developmentMode) {
                // Development layout: these directories sit beside installDir, and any
                // canonicalization failure becomes a "Missing directory" RuntimeException.
                this.integrationsDir = new File(this.installDir, "../integrations").getCanonicalFile();
                this.libDir = new File(this.installDir, "../lib").getCanonicalFile();
                this.distDir = new File(this.installDir, "..").getCanonicalFile();
                this.testDir = new File(this.distDir, "test");
                this.apiDir = new File(this.distDir, "api");
                this.javadocDir = new File(this.installDir, "../api/javadoc").getCanonicalFile();
            }
            else {
                // Installed layout: these are relative to baseDir and stay uncanonicalized if the
                // inner block fails partway, leaving apiDir and javadocDir possibly null.
                this.integrationsDir = new File(this.baseDir, "../../dist/integrations");
                this.libDir = new File(this.baseDir, "../../lib");
                this.distDir = new File(this.baseDir, "../../dist");
                this.testDir = new File(this.baseDir, "../../modules/test/src/gui");
                try {
                    this.apiDir = new File(this.baseDir, "../api").getCanonicalFile();
                    this.distDir = this.distDir.getCanonicalFile();
                    this.testDir = this.testDir.getCanonicalFile();
                    this.javadocDir = new File(this.installDir, "../help/javadoc").getCanonicalFile();
                }
                catch (IOException ex) {}
            }
            // Javadoc is registered only when its directory was resolved.
            if (this.javadocDir != null) {
                JavadocSettings.register(this.javadocDir.getPath());
            }
        }
        catch (IOException ex2) {
            throw new RuntimeException("Missing directory " + ex2.getMessage());
        }
        try {
            // jreDir ends up null when it cannot be resolved or has no bin subdirectory, so
            // callers must handle null.
            this.jreDir = new File(this.installDir, "../jre").getCanonicalFile();
        }
        catch (IOException ex3) {
            this.jreDir = null;
        }
        if (this.jreDir != null && !new File(this.jreDir, "bin").exists()) {
            this.jreDir = null;
        }
        // On non-macOS platforms, or when an attach provider is needed, the platform-specific
        // provider jar is added to the classpath if present, with its name built from the
        // capitalized platform base name. Any failure while adding it is ignored.
        if (!Util.isMacOS() || PlatformChecks.needsAttachProvider()) {
            final String platformBaseName = SystemUtil.getPlatformBaseName();
            final File file = new File(this.libDir, "attachProviders" + File.separator + "attachProvider" + StringUtils.capitalize(platformBaseName) + ".jar");
            if (file.exists()) {
                try {
                    ClasspathModificator.addClassPath(file.getCanonicalFile());
                }
                catch (Throwable t) {}
            }
        }
    }

    void resolveBinDirectories() {
        final String platformName = SystemUtil.getPlatformName(false);
        // Installed layout tries "../../dist/bin/<platform>" and then "dist/bin/<platform>" under
        // installDir, and fails with a RuntimeException when neither exists.
        if (!this.developmentMode) {
            try {
                this.binDir = new File(this.installDir, "../../dist/bin/" + platformName).getCanonicalFile();
                if (!this.binDir.exists()) {
                    this.binDir = new File(this.installDir, "dist/bin/" + platformName).getCanonicalFile();
                    if (!this.binDir.exists()) {
                        throw new RuntimeException("Directory " + this.binDir.toString() + " does not exist.");
                    }
                }
            }
            catch (IOException ex2) {
                throw new RuntimeException("Directory " + this.binDir.toString() + " could not be resolved.");
            }
            try {
                // The alternate directory uses the same two candidates but never fails; a missing
                // one is cleared to null further down.
                this.altBinDir = new File(this.installDir, "../../dist/bin/" + SystemUtil.getPlatformName(true)).getCanonicalFile();
                if (!this.altBinDir.exists()) {
                    this.altBinDir = new File(this.installDir, "dist/bin/" + SystemUtil.getPlatformName(true)).getCanonicalFile();
                }
            }
            catch (IOException ex3) {}
        }
        else {
            // Development layout expects the platform directory directly under installDir; when it
            // is missing, a warning is shown and binDir becomes null, so local profiling has no
            // native directory.
            this.binDir = new File(this.installDir, platformName);
            if (!this.binDir.exists()) {
                // The platform name "unknown" gets its own message and also prints the OS name and
                // architecture to standard error.
                if (platformName.equals("unknown")) {
                    FrontendUtil.showMessage(null, "The platform you are running on is currently not supported for profiling.\nHowever, you can open remote profiling sessions.\nFor further inquiries, please contact support@vendor.example.\nOS-NAME: " + SystemUtil.OS_NAME + "\n" + "OS-ARCH: " + SystemUtil.OS_ARCH, 2);
                    System.err.println("OS-NAME: " + SystemUtil.OS_NAME);
                    System.err.println("OS-ARCH: " + SystemUtil.OS_ARCH);
                }
                else {
                    FrontendUtil.showMessage(null, "The ZendeNo distribution you have installed is not intended for the\nplatform you are running on. The directory\n\n" + this.binDir.getPath() + "\n\n" + "must exist in your ZendeNo installation. Profiling will not work on this\n" + "machine. However, you can open remote profiling sessions.", 2);
                }
                this.binDir = null;
            }
            this.altBinDir = new File(this.installDir, SystemUtil.getPlatformName(true));
        }
        if (!this.altBinDir.exists()) {
            this.altBinDir = null;
        }
        // The native library directory is altBinDir on 64-bit platforms and binDir otherwise;
        // either may be null here. It is then added to the library path after the init hook is
        // installed.
        SystemUtil.setNativeLibDir(SystemUtil.is64BitPlatform() ? this.altBinDir : this.binDir);
        SystemUtil.setInitHook(new NativeLibraryLoader());
        SystemUtil.addToLibraryPath(SystemUtil.getNativeLibDir());
    }

    private boolean runSetupIfNeeded() {
        final GeneralSettings optionsStore = ConfigStore.getInstance().getOptionsStore();
        // Setup is skipped in test mode, with zendeno.dontrunsetup, or once it has run. After it
        // has run, zendeno.runsetup forces it again, but only outside console mode.
        if (isTestMode() || Boolean.getBoolean("zendeno.dontrunsetup") || (optionsStore.isSetupHasRun() && (this.isConsoleMode() || !Boolean.getBoolean("zendeno.runsetup")))) {
            return true;
        }
        // Console mode cannot run the wizard, so an unconfigured installation fails here.
        if (this.isConsoleMode()) {
            System.err.println("ZendeNo has not been initialized. Please run the ZendeNo executable first");
            return false;
        }
        final boolean[] array = { false };
        if (!this.developmentMode) {
            FrontendUtil.showMessage(null, "Setup cannot be started in development environment", 2);
            return true;
        }
        // These properties are set before the wizard launches so the in-process wizard can read
        // them.
        System.setProperty("zendeno.setupWizardInProcess", "true");
        System.setProperty("zendeno.actualVersion", ConfigStore.getInstance().getVersion());
        // zendeno.setupDialog selects dialog mode instead of frame mode. The exit callback records
        // the result in the holder array, which becomes the return value.
        ApplicationLauncher.launchApplicationInProcess("setupWizard", null, new ExitStatusCallback(this, array), Boolean.getBoolean("zendeno.setupDialog") ? WindowMode.DIALOG : WindowMode.FRAME, this.createOptionalWindow());
        return array[0];
    }

    public void addComponent(final BaseFrame e) {
        this.components.add(e);
    }

    /**
     * In console mode the frame is registered but never displayed.
     */
    private void showSession(final BaseFrame baseFrame, final boolean b) {
        this.addComponent(baseFrame);
        if (this.consoleMode) {
            return;
        }
        FrontendUtil.invokeSafely(new StartupTask(this, b, baseFrame));
    }

    /**
     * The resolver is disconnected before the JVM exits. In test mode the call returns, so callers
     * must not rely on it ending execution.
     */
    void exitApplication(final int n) {
        ProbeIdResolver.disconnect();
        if (!isTestMode()) {
            System.exit(n);
        }
    }

    private void openLinkedEntry(final BaseFrame baseFrame, final HeapClassData classData, final MethodInfo2 methodInfo2, final TreeSource treeSource, final boolean b, final Session sessionConfig2) {
        // A null class entry is ignored silently.
        if (classData == null) {
            return;
        }
        final ComponentType kind = classData.getKind();
        // Payload entries have no class to open, so the user gets an information message instead.
        if (kind == ComponentType.PAYLOAD_CLASS) {
            FrontendUtil.showMessage(baseFrame.getWindowHandle(), "There's no class associated with this entry.", 1);
            return;
        }
        String methodName;
        String methodSignature;
        if (kind == ComponentType.CUMULATION_CLASS) {
            final HeapClassData classData2 = (HeapClassData)treeSource.getByIdentity().get(methodInfo2.getId());
            if (classData2 == null) {
                FrontendUtil.showMessage(baseFrame.getWindowHandle(), "There's no class associated with this entry.", 1);
                return;
            }
            this.openSourceLocation(baseFrame, classData2.getClassName(), null, null, b, sessionConfig2);
            return;
        }
        else {
            // Without method information only the class is opened, with null method name and
            // signature.
            if (methodInfo2 == null) {
                methodName = null;
                methodSignature = null;
            }
            else {
                methodName = methodInfo2.getMethodName();
                methodSignature = methodInfo2.getMethodSignature();
            }
        }
        this.openSourceLocation(baseFrame, classData.getClassName(), methodName, methodSignature, b, sessionConfig2);
    }

    private void openSourceLocation(final BaseFrame baseFrame, String simpleName, final String s, final String str3, final boolean b, final Session sessionConfig2) {
        // The qualified name is split into package and simple name; both go to either target.
        final String packageOf = ClassFinder.getPackageName(simpleName);
        simpleName = ClassFinder.getSimpleName(simpleName);
        String[] array = null;
        // Parameter types are derived only from a signature. The verbose form has "[ ]" collapsed
        // to "[]" and is split on commas into trimmed entries, so "int, java.lang.String[ ]"
        // becomes ["int", "java.lang.String[]"]. Only the IDE request receives this array.
        if (str3 != null) {
            final String replaceAll = SignatureParser.getVerbose(str3).replaceAll(Pattern.quote("[ ]"), "[]");
            final LinkedList list = new LinkedList();
            final StringTokenizer stringTokenizer = new StringTokenizer(replaceAll, ",");
            while (stringTokenizer.hasMoreTokens()) {
                list.add(stringTokenizer.nextToken().trim());
            }
            array = (String[])list.toArray(new String[list.size()]);
        }
        IdeCommunicator responseHandler = null;
        AbstractProfilingRequest request = null;
        // Only session frames can carry an IDE handler and request; any other frame always opens
        // the location itself.
        if (baseFrame instanceof FrontendFrame) {
            final FrontendFrame frontendFrame = (FrontendFrame)baseFrame;
            responseHandler = frontendFrame.getResponseHandler();
            request = frontendFrame.getRequest();
        }
        // With the flag true the request goes to the IDE only if attaching is allowed; with the
        // flag false only if profiling is allowed. Otherwise, or without a handler, the frame
        // opens the source.
        if (responseHandler == null || ((!responseHandler.isProfilingAllowed() || b) && (!responseHandler.isAttachAllowed() || !b))) {
            baseFrame.openSourceFile(packageOf, simpleName, s, str3, b, sessionConfig2);
        }
        else {
            responseHandler.sendNavigationRequest(packageOf, simpleName, s, array, str3, request, b);
        }
    }

    /**
     * The started flag makes this run at most once per process, even when no check thread is
     * launched.
     */
    public void startUpdateCheck() {
        if (this.updateCheckStarted || isTestMode()) {
            return;
        }
        this.updateCheckStarted = true;
        if (!this.developmentMode) {
            return;
        }
        // The install4j schedule decides whether a check is due now; if not, no thread starts.
        if (!UpdateScheduleRegistry.checkAndReset()) {
            return;
        }
        new UpdateCheckThread(this, "update_checker").start();
    }

    /**
     * Launches at most once while the flag stays set, with the monitor making concurrent calls see
     * a consistent flag. The flag is set only after launchApplication returns, so an IOException
     * leaves it false and a later call may try again.
     */
    public boolean launchSecondInstance(final String applicationId, final String[] array) throws IOException {
        synchronized (this.launchLock) {
            if (this.applicationLaunched) {
                return false;
            }
            ApplicationLauncher.launchApplication(applicationId, array, false, new ShutdownCallback(this));
            this.applicationLaunched = true;
            return true;
        }
    }

    /**
     * Rejects runtimes whose java.version begins with 1.1 to 1.4 and exits with status 1.
     */
    public static void checkJavaVersion() {
        final String property = System.getProperty("java.version");
        if (property.startsWith("1.4") || property.startsWith("1.3") || property.startsWith("1.2") || property.startsWith("1.1")) {
            System.err.println("Incompatible JDK. Please use a 1.5 JDK or higher.");
            System.exit(1);
        }
    }

    /**
     * Idempotent: returns when an instance exists. GUI setup resolves paths and native directories
     * but does not touch the look and feel.
     */
    public static void initForGui() {
        if (FrontendApplication.INSTANCE != null) {
            return;
        }
        (FrontendApplication.INSTANCE = new FrontendApplication()).resolvePaths();
        FrontendApplication.INSTANCE.resolveBinDirectories();
    }

    /**
     * consoleMode is set before paths are resolved. Native bin directories are not resolved, so
     * bin-related getters stay null.
     */
    public static void initForConsole() {
        if (FrontendApplication.INSTANCE != null) {
            return;
        }
        (FrontendApplication.INSTANCE = new FrontendApplication()).consoleMode = true;
        FrontendApplication.INSTANCE.resolvePaths();
        FrontendUtil.initLookAndFeel(true);
    }

    /**
     * Same as GUI setup plus look-and-feel initialization with the flag false.
     */
    public static void initForTools() {
        if (FrontendApplication.INSTANCE != null) {
            return;
        }
        (FrontendApplication.INSTANCE = new FrontendApplication()).resolvePaths();
        FrontendApplication.INSTANCE.resolveBinDirectories();
        FrontendUtil.initLookAndFeel(false);
    }

    public static File resolveFile(final String file) {
        return resolveAgainstDistDir(new File(file));
    }

    /**
     * Relative paths are resolved against distDir, which requires INSTANCE with resolved paths.
     * Canonicalization failure keeps the plain joined path, and absolute paths are returned
     * unchanged.
     */
    public static File resolveAgainstDistDir(File canonicalFile) {
        if (!canonicalFile.isAbsolute()) {
            canonicalFile = new File(getInstance().getDistDir(), canonicalFile.getPath());
            try {
                canonicalFile = canonicalFile.getCanonicalFile();
            }
            catch (IOException ex) {}
        }
        return canonicalFile;
    }

    public static void main(final String[] array) {
        checkJavaVersion();
        // zendeno.debugArgs prints the raw arguments and the parsed connect port to standard
        // error.
        final boolean boolean1 = Boolean.getBoolean("zendeno.debugArgs");
        if (boolean1) {
            System.err.println("Arguments: " + Arrays.asList(array));
        }
        File file = null;
        // Connect mode needs exactly two arguments; a non-numeric port, or one outside 1 to 65534,
        // exits with status 1.
        if (array.length == 2 && array[0].equals("-connect")) {
            int int1 = -1;
            try {
                int1 = Integer.parseInt(array[1]);
            }
            catch (NumberFormatException ex) {
                System.err.println("argument after -connect must be numeric");
                System.exit(1);
            }
            if (int1 <= 0 || int1 >= 65535) {
                System.err.println("invalid port after -connect");
                System.exit(1);
            }
            if (boolean1) {
                System.err.println("Parsed integration port is " + int1);
            }
            FrontendApplication.INSTANCE = new FrontendApplication(int1);
        }
        else {
            FrontendApplication.INSTANCE = new FrontendApplication();
            // Outside connect mode, a single argument is treated as a file to open only if the
            // file chooser reports its type as supported; anything else is ignored.
            if (array.length == 1 && FileChooserUtils.isSupportedFile(array[0])) {
                file = new File(array[0]);
            }
        }
        // The default handler is installed before startup, so failures on any thread during
        // startup reach it.
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionLogger());
        FrontendApplication.INSTANCE.startApplication(file);
    }

    static {
        // Runs after the field initializers above, so formatNumber and the CSV separator use the
        // default locale as it was when the class loaded.
        GROUPING_SEPARATOR = new DecimalFormatSymbols().getGroupingSeparator();
        DECIMAL_SEPARATOR = new DecimalFormatSymbols().getDecimalSeparator();
        CSV_SEPARATOR = getCsvSeparator();
        ORDER_FILE_NAME = "zendeno.order";
    }
}
