/*
 * Starts and coordinates the profiler's desktop front end around one static instance. That
 * instance holds install-relative directories, the list of open windows, recent snapshot files and
 * the update-launch state. main parses the arguments, builds the instance and calls runMain.
 * runMain resolves locations, the error log and native binary directories on the event thread,
 * creates the first main window, runs setup and license validation, and then shows the window.
 * startApplication, startHeadless and startQuietly are lighter entry points that only prepare
 * locations and optionally bin directories or the look and feel. Windows join through addWindow or
 * showWindow, and closing the last one or calling exitApplication ends in exit; navigation
 * requests from call tree entries go either to a connected IDE communicator or back to the
 * originating window.
 */
package com.zendeno.frontend;

import com.common.core.AppContext;
import com.sylanex.widgets.BaseFrame;
import com.common.core.gui.CheckingRepaintManager;
import com.sylanex.widgets.DialogResult;
import com.sylanex.widgets.ErrorDialog;
import com.sylanex.widgets.ScreenUtils;
import com.common.core.license.LicenseChoice;
import com.common.core.license.LicenseChoices;
import com.common.core.license.LicenseClient;
import com.common.core.license.LicenseServerConnection;
import com.common.core.util.ClassLocation;
import com.common.core.util.Flags;
import com.common.core.util.NameUtil;
import com.common.core.util.TextUtil;
import com.exe4j.runtime.util.LazyFileOutputStream;
import com.install4j.api.Util;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.launcher.ApplicationLauncher;
import com.install4j.api.launcher.SplashScreen;
import com.install4j.api.launcher.StartupNotification;
import com.install4j.api.launcher.Variables;
import com.install4j.api.update.ApplicationDisplayMode;
import com.install4j.api.update.UpdateChecker;
import com.install4j.api.update.UpdateDescriptor;
import com.install4j.api.update.UpdateScheduleRegistry;
import com.install4j.runtime.installer.helper.ClasspathModificator;
import com.zendeno.model.AnalysisCache;
import com.zendeno.common.AppLifecycle;
import com.zendeno.model.FilterSettings;
import com.zendeno.common.LicenseManager;
import com.zendeno.common.agent.AgentFiles;
import com.zendeno.settings.AgentSettings;
import com.zendeno.settings.GeneralSettings;
import com.zendeno.settings.HelpTopics;
import com.zendeno.settings.JvmConfiguration;
import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.CallNodeData;
import com.zendeno.core.comm.response.EntryKind;
import com.zendeno.core.comm.response.ProfileDataSource;
import com.zendeno.frontend.settings.license.LicenseDialog;
import com.zendeno.frontend.window.BaseWindow;
import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.ide.IdeCommunicator;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

public class FrontendApplication implements LicenseClient.CollisionListener {

    /**
     * Read by isTestMode through Boolean.getBoolean, so only the value true (any case) turns test
     * mode on; test mode skips System.exit, setup, the checking repaint manager and update checks.
     */
    public static final String TEST_PROPERTY = "zendeno.test";

    public static final String APP_NAME = "ZendeNo";
    /**
     * Falls back to the literal placeholder token when AnalysisCache has no buildNumber property.
     */
    public static final String BUILD_NUMBER = AnalysisCache.getProperty("buildNumber", "@BUILD_NUMBER@");
    public static final String VERSION_TITLE = APP_NAME + " " + AnalysisCache.VERSION;

    public static final String HOST = "www.product.example";
    public static final URL HOME_URL = toUrl("http://" + HOST);

    public static final String WEBSITE_HOST = "www.product.example";
    private static final String DOWNLOAD_URL_PREFIX = "http://download.vendor.example/zendeno/";

    public static final String REDIRECT_URL = "http://www.vendor.example/redir";
    public static final String SUPPORT_TARGET = "support";
    public static final String SALES_TARGET = "sales";

    public static final URL ORDER_URL = toUrl(REDIRECT_URL + "?product=zendeno&target=order");
    public static final URL SCREENCAST_URL = toUrl(REDIRECT_URL + "?product=zendeno&target=screencasts");
    public static final URL TRIAL_URL = toUrl(REDIRECT_URL + "?target=trial");

    public static final URL VENDOR_URL = toUrl("http://www.vendor.example");
    public static final String SUPPORT_EMAIL = "support@vendor.example";
    public static final String SALES_EMAIL = "sales@vendor.example";
    public static final String RESELLER_SALES_EMAIL = "sales@reseller.example";
    /**
     * License keys starting with this prefix switch the sales contact and evaluation-key requests
     * to the reseller address instead of the regular sales flow.
     */
    public static final String RESELLER_KEY_PREFIX = "E-CODEWORK#";

    /**
     * Both separators come from the default locale and are captured once at class load; a later
     * locale change does not update them.
     */
    public static final char GROUPING_SEPARATOR = new DecimalFormatSymbols().getGroupingSeparator();
    public static final char DECIMAL_SEPARATOR = new DecimalFormatSymbols().getDecimalSeparator();
    /**
     * Fixed at class load time; see defaultCsvSeparator for how the value is chosen.
     */
    public static final String CSV_SEPARATOR = defaultCsvSeparator();

    private static final String ERROR_LOG_NAME = "error.log";
    private static final String FALLBACK_ERROR_LOG_NAME = "zendeno_error.log";
    private static final String ORDER_FILE_NAME = "zendeno.order";
    /**
     * Set by main or one of the start methods, and null before that; reportError and the license
     * callbacks dereference it, so they must not run before startup.
     */
    private static FrontendApplication instance;
    /**
     * Every registered window, in registration order. removeWindow treats a size of one as closing
     * the last window, and exitApplication picks the final element for the evaluation expiry
     * check.
     */
    private List<BaseWindow> windows = new LinkedList<BaseWindow>();
    private File errorLogFile;
    private File baseDir;
    private File jreDir;
    private File binDir;
    private File altBinDir;
    private File integrationsDir;
    private File libDir;
    private File distDir;
    private File testDir;
    private File apiDir;
    private File installDir;
    private File agentJar;
    /**
     * Taken from ClassLocation.isFromJar in initLocations; it selects which relative directory
     * layout is used for every derived path.
     */
    private boolean development;
    /**
     * Stays -1 unless main received a valid -connect port; isRemoteConnect treats any positive
     * value as a request to start an IDE communicator on startup.
     */
    private int remotePort = -1;
    private boolean noGui = false;
    /**
     * Set when the last window is removed or when exitApplication runs, so other code can tell
     * that shutdown is in progress.
     */
    private boolean exiting = false;
    private List<File> recentFiles = new LinkedList<File>();
    /**
     * Makes checkForUpdates a once-per-run action; it is set before the remaining checks, so an
     * early return still counts as checked.
     */
    private boolean updateChecked;
    /**
     * Guards updateRunning, which is read and set by the launching thread and cleared by the
     * launcher's exit callback.
     */
    private final Object updateLock = new Object();
    private boolean updateRunning = false;

    public static FrontendApplication getInstance() {
        return instance;
    }

    public static boolean isTestMode() {
        return Boolean.getBoolean(TEST_PROPERTY);
    }

    /**
     * With no GUI the stack trace goes to stderr; otherwise an error dialog is shown. The instance
     * must already exist.
     */
    public static void reportError(Throwable t) {
        if (instance.isNoGui())
            t.printStackTrace();
        else
            ErrorDialog.showError(t);
    }

    /**
     * An explicit zendeno.csvSeparator property wins. Otherwise a semicolon is used when the
     * locale writes decimals with a comma, so a value like 1,5 does not split a CSV field; in all
     * other cases a comma is used.
     */
    private static String defaultCsvSeparator() {
        String value = System.getProperty("zendeno.csvSeparator");
        if (value != null)
            return value;
        if (new DecimalFormatSymbols().getDecimalSeparator() == ',')
            return ";";
        else
            return ",";
    }

    /**
     * Turns the checked MalformedURLException into a RuntimeException so the URL constants can be
     * built in field initializers; a malformed constant would make class initialization fail.
     */
    private static URL toUrl(String url) {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            throw new RuntimeException("Invalid URL " + url);
        }
    }

    /**
     * Decides by the current license key prefix, so the license manager must already hold a key.
     */
    public static String getSalesEmail() {
        if (AnalysisCache.getInstance().getLicenseManager().getLicenseKey().startsWith(RESELLER_KEY_PREFIX))
            return RESELLER_SALES_EMAIL;
        else
            return SALES_EMAIL;
    }
    
    public static boolean isScreencast() {
        return Boolean.getBoolean("zendeno.screencast");
    }
    
    /**
     * A separator goes before each digit whose distance to the end is a multiple of three. Tracing
     * 1234567, the separator lands before index 1 and index 4, giving 1,234,567 with a comma
     * separator. Strings of at most three characters, such as 999 or -12, are returned unchanged.
     */
    public static String formatNumber(long l) {
        String s = String.valueOf(l);
        if (s.length()> 3) {
            StringBuilder builder = new StringBuilder();
            char[] chars = s.toCharArray();
            // The offset keeps a leading minus sign from counting as a digit position. For -123
            // (length 4), index 1 has distance 3, but i > offset fails, so the result stays -123
            // rather than -,123.
            int offset = chars.length > 0 && chars[0] == '-' ? 1 : 0;
            for (int i=0; i<chars.length; i++) {
                if (i > offset && i != chars.length - 1 && (chars.length - i) % 3 == 0)
                    builder.append(GROUPING_SEPARATOR);
                builder.append(chars[i]);
            }
            return builder.toString();
        }
        else
            return s;
    }

    /**
     * Installs the frontend UI delegate and a listener for lost license server connections. On
     * loss the listener brings the active frame forward and offers a retry through checkLicense.
     * If the user declines or the retry fails, it shows an error and exits without asking for
     * confirmation.
     */
    private FrontendApplication() {
        AppContext.setDelegate(new FrontendUiDelegate());
        LicenseManager.setConnectionListener(new LicenseServerConnection.ConnectionListener() {
            @Override
            public void onConnectionLost() {
                Window currentFrame = BaseFrame.getActiveFrame();
                if (currentFrame != null)
                    currentFrame.toFront();
                if (GuiHelper.selectEnum(currentFrame,
                        "Contact with the license server has been lost.\n\n" +
                                "Would you like to try to connect again?",
                        DialogResult.YES, DialogResult.NO, 3).isConfirmed()) {
                    // A successful revalidation keeps the application running; any other outcome
                    // falls through to the forced exit below.
                    if (FrontendApplication.getInstance().checkLicense())
                        return;
                }
                GuiHelper.showMessage(currentFrame,
                        "Contact with the license server has been lost.\n" +
                        "ZendeNo will now quit.", JOptionPane.ERROR_MESSAGE);
                FrontendApplication.getInstance().exitApplication(null, true);
            }
        });
    }

    /**
     * Used only by main for the -connect argument; the port is stored after the shared
     * construction so that isRemoteConnect becomes true.
     */
    private FrontendApplication(int port) {
        this();
        remotePort = port;
    }

    public File getBaseDir() {
        return baseDir;
    }

    public File getJreDir() {
        return jreDir;
    }

    /**
     * A null configuration means the standard bin directory; the alternate one is used only when
     * the configuration asks for it.
     */
    public File getProfilerDir(JvmConfiguration jvmConfiguration) {
        return getBinDirFor(jvmConfiguration != null && jvmConfiguration.isAlternateBin());
    }

    public File getBinDirFor(boolean useAltFile) {
        if (useAltFile)
            return altBinDir;
        else
            return binDir;
    }

    public File getBinDir() {
        return binDir;
    }

    public File getAltBinDir() {
        return altBinDir;
    }

    public File getIntegrationsDir() {
        return integrationsDir;
    }

    public File getLibDir() {
        return libDir;
    }

    public File getDistDir() {
        return distDir;
    }

    public File getTestDir() {
        return testDir;
    }

    public File getApiDir() {
        return apiDir;
    }

    /**
     * When development is set, the install directory itself is returned for any module name;
     * otherwise the path is installDir/production/moduleName.
     */
    public File getModuleFile(String moduleName) {
        if (development)
            return installDir;
        return new File(installDir + File.separator + "production" + File.separator + moduleName);
    }

    public File getAgentJar() {
        return agentJar;
    }

    public File getErrorLogFile() {
        return errorLogFile;
    }

    public boolean isRemoteConnect() {
        return remotePort > 0;
    }

    public boolean isNoGui() {
        return noGui;
    }

    public boolean isExiting() {
        return exiting;
    }

    /**
     * Collects main windows, skipping those whose session is live (connected and not loading a
     * snapshot) and those never used (lastUsed 0). It returns the one with the largest lastUsed
     * value, or null when none qualify.
     */
    public MainWindow getMostRecentWindow() {
        List<MainWindow> list = new ArrayList<MainWindow>();
        for (BaseWindow window : windows) {
            if (window instanceof MainWindow) {
                MainWindow mainWindow = (MainWindow)window;
                SessionController session = mainWindow.getSession();
                if (session.isConnected() && !session.isLoadingSnapshot() ||
                        mainWindow.getLastUsed() == 0)
                    continue;
                list.add(mainWindow);
            }
        }
        if (list.size() > 0) {
            Collections.sort(list, new Comparator<MainWindow>() {
                @Override
                public int compare(MainWindow o1, MainWindow o2) {
                    // The comparator subtracts o1 from o2, so the list sorts in descending
                    // lastUsed order and index 0 is the most recently used window.
                    return (int)(o2.getLastUsed() - o1.getLastUsed());
                }
            });
            return (MainWindow)list.get(0);
        }
        else
            return null;
    }

    public void sendRequest(BaseWindow fromWindow, String className, String methodName, String signature,
                            FilterSettings filterSettings) {
        // The literal true is openRequest's newWindow flag, so this variant takes the new-window
        // routing in openRequest.
        openRequest(fromWindow, className, methodName, signature, true, filterSettings);
    }

    public void sendRequestNoCache(BaseWindow fromWindow, String className, String methodName, String signature,
                                   FilterSettings filterSettings) {
        // Passes false as openRequest's newWindow flag, so the request is routed as a same-window
        // navigation.
        openRequest(fromWindow, className, methodName, signature, false, filterSettings);
    }

    public void openEntryInNewWindow(BaseWindow fromWindow, CallNodeData callNodeData, ClassInfo classInfo,
                                       FilterSettings filterSettings) {
        // No data source is passed along, and newWindow is true; openTreeEntry uses the data
        // source only for cumulation class entries.
        openTreeEntry(fromWindow, callNodeData, classInfo, null, true, filterSettings);
    }

    public void openEntryInWindow(BaseWindow fromWindow, CallNodeData callNodeData, ClassInfo classInfo,
                                    FilterSettings filterSettings) {
        openTreeEntry(fromWindow, callNodeData, classInfo, null, false, filterSettings);
    }

    public void openNewWindow() {
        createSessionWindow(true);
    }

    /**
     * The visible flag is forwarded to showWindow as initDialog. With true the quickstart or start
     * view opens; with false the profiler overview is shown.
     */
    public MainWindow createSessionWindow(final boolean visible) {
        MainWindow result = new MainWindow(false);
        showWindow(result, visible);
        return result;
    }

    public SnapshotComparisonFrame createSnapshotWindow(final boolean visible) {
        SnapshotComparisonFrame result = new SnapshotComparisonFrame();
        showWindow(result, visible);
        return result;
    }

    /**
     * Returns false when the window vetoes closing, unless the confirmation is ignored. Removing
     * the only window sets exiting, runs the evaluation expiry check and calls exit(0). The
     * trailing false is only returned when exit does not end the process, which happens in test
     * mode.
     */
    public boolean removeWindow(BaseWindow window, boolean ignoreExitConfirmation) {
        if (!ignoreExitConfirmation && !window.canClose()) {
            return false;
        }
        exiting = windows.size() == 1;
        if (exiting) {
            window.checkEvalExpiry();
        }
        // The window is marked busy and unregistered before it is hidden and disposed, so list
        // scans such as getWindowsFor no longer see it.
        window.setBusy(true);
        windows.remove(window);
        window.setVisible(false);
        window.dispose();
        if (!exiting)
            return true;
        exit(0);
        return false;
    }

    /**
     * Only main windows are refreshed; comparison frames and other window types are left alone.
     */
    public void refreshAllWindows() {
        for (BaseWindow window : windows) {
            if (window instanceof MainWindow) {
                MainWindow mainWindow = (MainWindow)window;
                mainWindow.refresh();
            }
        }
    }

    /**
     * Unless the confirmation is skipped, asks through a dialog whose help topic lets the user
     * suppress the warning. Then every registered window is hidden and disposed, and exit(0)
     * follows. The list is not modified inside the loop.
     */
    public void exitApplication(Window parent, boolean ignoreExitConfirmation) {
        if (ignoreExitConfirmation ||
                GuiHelper.selectEnumWithSettings(parent, "Really exit ZendeNo?",
                        DialogResult.YES, DialogResult.NO, 3, HelpTopics.EXIT_APPLICATION_WARNING).isConfirmed()) {
            exiting = true;
            // Only the last registered window runs the evaluation expiry check; with no windows
            // none runs.
            BaseWindow bw = windows.size() > 0 ? windows.get(windows.size() - 1) : null;
            for (BaseWindow window : windows) {
                if (bw != null && window == bw) {
                    window.checkEvalExpiry();
                }
                window.setBusy(true);
                window.setVisible(false);
                window.dispose();
            }
            exit(0);
        }
    }

    /**
     * Returns one more than the highest session index among main windows whose session name equals
     * the filter's name. Indexes 1 and 3 give 4, and no matching window gives 1.
     */
    public int getNextSessionIndex(FilterSettings filterSettings) {
        int maxIndex = 0;
        for (BaseWindow bw : windows) {
            if (bw instanceof MainWindow) {
                MainWindow mainWindow = (MainWindow)bw;
                String sessionName = mainWindow.getSessionName();
                if (sessionName != null && sessionName.equals(filterSettings.getName()))
                    maxIndex = Math.max(mainWindow.getSessionIndex(), maxIndex);
            }
        }
        return maxIndex + 1;
    }

    /**
     * Reseller keys open a mail composer addressed to the reseller, and a failure there is
     * reported in an error dialog. Other keys open the sales redirect with the license id in a
     * URL-encoded description.
     */
    public void requestNewEvaluationKey() {
        LicenseManager manager = AnalysisCache.getInstance().getLicenseManager();
        if (manager.getLicenseKey().startsWith(RESELLER_KEY_PREFIX))
            try {
                Flags.openMailComposer(RESELLER_SALES_EMAIL, "Request for new evaluation key for ZendeNo", "");
            } catch (Exception e) {
                GuiHelper.showMessage(null, "Error when trying to open a mail composer window for " +
                        RESELLER_SALES_EMAIL, JOptionPane.ERROR_MESSAGE);
            }
        else
            try {
                String license = manager.getLicenseId();
                // ISO-8859-1 is a standard charset, so the UnsupportedEncodingException branch
                // only prints the trace and opens nothing.
                openRedirect(SALES_TARGET, "description=" + URLEncoder.encode(
                        "Request for new evaluation key regarding license #" + license, "ISO-8859-1"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
    }

    /**
     * Builds the redirect URL with the given target and appends params after an ampersand without
     * encoding them, so callers must pass already encoded text. A malformed result returns
     * silently without opening a browser.
     */
    public void openRedirect(String target, String params) {
        String urlString = REDIRECT_URL + "?target=" + target;
        URL url;
        try {
            url = new URL(urlString);
            if (params != null && params.length() > 0)
                url = new URL(url.toString() + "&" + params);
        } catch (MalformedURLException e) {
            return;
        }
        Util.showUrl(url);
    }

    /**
     * Matches on the identity of the FilterSettings object, not on equality, and keeps only
     * windows whose session is connected and not loading a snapshot.
     */
    public List<MainWindow> getWindowsFor(FilterSettings filterSettings) {
        List<MainWindow> result = new ArrayList<MainWindow>();
        for (BaseWindow window : windows) {
            if (window instanceof MainWindow) {
                MainWindow mainWindow = (MainWindow)window;
                SessionController session = mainWindow.getSession();
                if (mainWindow.getFilter() != filterSettings ||
                        !session.isConnected() || session.isLoadingSnapshot())
                    continue;
                result.add(mainWindow);
            }
        }
        return result;
    }

    /**
     * Returns the earliest registered main window, or null when only other window types are open.
     */
    public MainWindow getFirstSessionWindow() {
        for (BaseWindow w : windows) {
            if (w instanceof MainWindow)
                return (MainWindow)w;
        }
        return null;
    }

    /**
     * May be called off the event thread, so the message and exit(1) are posted with invokeLater.
     * The prepare call on the first window runs immediately on the calling thread, before that
     * message appears, and it needs at least one registered window.
     */
    @Override
    public void onLicenseCollision(final DatagramPacket packet) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                Window currentFrame = BaseFrame.getActiveFrame();
                if (currentFrame != null)
                    currentFrame.toFront();
                GuiHelper.showMessage(currentFrame,
                    "License collision detected. The key you have entered is in use by " +
                            packet.getAddress().getHostAddress() + ".\n" +
                            "Please check your license key.",
                    JOptionPane.ERROR_MESSAGE);
                exit(1);
            }
        });
        windows.get(0).prepare();
    }

    /**
     * Validates the stored key, or the zendeno.overrideLk property when set, and registers this
     * instance for collision callbacks. Each listed negative status either recovers through a
     * dialog or makes the method return false, and any unlisted negative status throws.
     * Non-negative statuses are stored as the license status, and every path that returns true
     * saves the license manager.
     */
    public boolean checkLicense() {
        LicenseManager lm = AnalysisCache.getInstance().getLicenseManager();
        String overrideLk = System.getProperty("zendeno.overrideLk");
        int status = lm.validate(overrideLk, this);
        switch (status) {
            case -11:
            case -10:
            case -9:
            case -8:
            case -3:
                if (!showLicenseDialog("Your license key is invalid. Please check your key.", true)) {
                    return false;
                }
                break;
            // An expired key cannot be handled without a GUI, so headless runs print a message and
            // fail. GUI runs offer purchase, a new evaluation key or key entry.
            case -2:
                if (isNoGui()) {
                    System.err.println("Your license key has expired.");
                    return false;
                }
                if (!handleLicenseChoice())
                    return false;
                break;
            case -5:
                if (!showLicenseDialog("There was an error communicating with the license server.\nPlease check your license key.", true))
                    return false;
                break;
            case -4:
                if (!showLicenseDialog("The license server is invalid. \nPlease check your license key.", true))
                    return false;
                break;
            // A confirmed dialog has no break and falls through into the -1 case, which only
            // breaks, so the effect matches the other dialog cases.
            case -6:
                if (!showLicenseDialog(AppLifecycle.getLicenseMessage(), true)) {
                    return false;
                }
            case -1:
                break;
            default:
                if (status < 0)
                    throw new RuntimeException("Unknown license status " + status);
                else
                    lm.setLicenseStatus(status);
        }
        lm.save();
        return true;
    }

    /**
     * Only entering a key can let startup continue. Purchasing and requesting a new key open a
     * browser or mail composer and return false, as does any other choice.
     */
    private boolean handleLicenseChoice() {
        LicenseChoice choice = LicenseChoices.ask(GuiHelper.appIcons, ORDER_FILE_NAME);
        switch (choice) {
            case PURCHASE:
                Util.showUrl(ORDER_URL);
                return false;
            case REQUEST_NEW_KEY:
                requestNewEvaluationKey();
                return false;
            case ENTER_KEY:
                return showLicenseDialog(null, true);
            default:
                return false;
        }
    }

    /**
     * Records the file, duplicates included, and immediately adds it as a snapshot to every open
     * comparison frame.
     */
    public void addFile(File file) {
        recentFiles.add(file);
        for (BaseWindow window : windows) {
            if (window instanceof SnapshotComparisonFrame) {
                SnapshotComparisonFrame frame = (SnapshotComparisonFrame)window;
                frame.addSnapshot(file);
            }
        }
    }

    public List<File> getRecentFiles() {
        return recentFiles;
    }

    /**
     * Runs its first part on the event thread and blocks until it finishes. Any message is shown
     * first, and the license dialog only opens when quitOnCancel is set and a GUI exists. With a
     * visible active frame the dialog is modal to that frame. Otherwise it gets a fresh parent
     * frame and is shown only after runAndWait returns.
     */
    private boolean showLicenseDialog(final String message, final boolean quitOnCancel) {
        // One-element arrays carry results out of the anonymous Runnable, because locals captured
        // there must be final.
        final boolean[] result = new boolean[1];
        final LicenseDialog[] dlg = new LicenseDialog[1];
        ScreenUtils.runAndWait(new Runnable() {
            @Override
            public void run() {
                if (message != null)
                    GuiHelper.showMessage(null, message, JOptionPane.ERROR_MESSAGE);
                if (quitOnCancel && !isNoGui()) {
                    LicenseDialog ld = new LicenseDialog();
                    Window currentFrame = BaseFrame.getActiveFrame();
                    if (currentFrame != null && currentFrame.isVisible())
                        ld.showModal(currentFrame);
                    else {
                        // In this branch the result computed right after is not used; the return
                        // value comes from the later showAndWait call.
                        ld.setOwner(createLicenseDialog());
                        dlg[0] = ld;
                    }
                    result[0] = !ld.isCanceled();
                }
                else
                    result[0] = false;
            }
        });
        // without a visible main window the dialog is shown outside of the event dispatch thread
        if (dlg[0] != null) {
            dlg[0].showAndWait();
            return !dlg[0].isCanceled();
        }
        else
            return result[0];
    }

    /**
     * Returns null when headless. Otherwise it creates an invisible parent frame with the
     * application icons on the event thread, used as owner for the license dialog and the setup
     * wizard.
     */
    private BaseFrame createLicenseDialog() {
        if (!GraphicsEnvironment.isHeadless()) {
            final BaseFrame[] result = new BaseFrame[1];
            ScreenUtils.runAndWait(new Runnable() {
                @Override
                public void run() {
                    result[0] = new BaseFrame.ParentFrame();
                    ScreenUtils.setIcons(GuiHelper.appIcons, result[0]);
                }
            });
            return result[0];
        }
        return null;
    }

    /**
     * Fixes the startup order: splash message, initialize on the event thread (blocking), main
     * window creation, setup and license checks, optional overlay, then showMainWindow queued on
     * the event thread. Interruption or an exception during initialization aborts startup with a
     * RuntimeException.
     */
    void runMain(final File fileToOpen) {
        showSplashMessage("Initializing profiling engine ...");
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    initialize();
                }
            });
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
        showSplashMessage("Opening main window ...");
        final MainWindow mainWindow = createMainWindow();
        // exit(1) returns only in test mode, in which case startup continues past a failed setup
        // or license check.
        if (!runSetupIfNeeded() || !checkLicense()) {
            exit(1);
        }
        if (Flags.isOverlayEnabled())
            Overlay.install();
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                showMainWindow(fileToOpen, mainWindow);
            }
        });
    }

    /**
     * Builds the window on the event thread and blocks until it exists; the one-element array
     * hands the instance back to the caller.
     */
    private MainWindow createMainWindow() {
        final MainWindow[] result = new MainWindow[1];
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    result[0] = new MainWindow(true);
                }
            });
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
        return result[0];
    }

    /**
     * Runs initialize on the calling thread, then the same setup and license checks as runMain.
     * The frame is only registered, not shown.
     */
    SnapshotComparisonFrame startSnapshotViewer() {
        initialize();
        if (!runSetupIfNeeded() || !checkLicense()) {
            exit(1);
        }
        SnapshotComparisonFrame frame = new SnapshotComparisonFrame();
        addWindow(frame);
        return frame;
    }

    private void showMainWindow(final File fileToOpen, final MainWindow mainWindow) {
        if (!development && !noGui && System.getProperty("zendeno.runNo") == null && !isTestMode()) {
            System.out.println("Using checking repaint manager during development");
            RepaintManager.setCurrentManager(new CheckingRepaintManager(true));
        }
        // Handles launch requests forwarded to this running instance. A -connect request starts a
        // non-initial IDE communicator on the given port, and a non-numeric port is ignored.
        // Snapshot files are recognized by their extension, case-insensitively, and open in a new
        // session window.
        StartupNotification.registerStartupListener(new StartupNotification.Listener() {
            public void startupPerformed(String parameters) {
                // Quotes become spaces and the result is trimmed, so a quoted path such as "C:\a
                // b\x.jps" is matched and opened without its quotes.
                String param = parameters.replace('"', ' ').trim();
                if (parameters.startsWith("-connect")) {
                    String portNum = parameters.substring("-connect".length()).trim();
                    try {
                        int port = Integer.parseInt(portNum);
                        new IdeCommunicator(port, false).start();
                    } catch (NumberFormatException ignored) {
                    }
                }
                else if (param.toLowerCase().endsWith(".jps") || param.toLowerCase().endsWith(".hprof")) {
                    MainWindow window = instance.createSessionWindow(false);
                    window.prepare();
                    window.openFile(new File(param));
                }
            }
        });
        // A remote connect or a file to open shows the profiler overview instead of the initial
        // dialog. Only the first case starts an IDE communicator, created with true on the launch
        // port.
        if (isRemoteConnect()) {
            showWindow(mainWindow, false);
            new IdeCommunicator(remotePort, true).start();
        } else if (fileToOpen != null) {
            showWindow(mainWindow, false);
            mainWindow.openFile(fileToOpen);
        } else
            showWindow(mainWindow, true);
    }

    /**
     * A missing splash screen connection is ignored, so startup works without a splash.
     */
    private void showSplashMessage(String message) {
        try {
            SplashScreen.writeMessage(message);
        } catch (SplashScreen.ConnectionException e) {
            // ignore
        }
    }

    /**
     * Locations must come first, because the error log and the bin directories are derived from
     * baseDir.
     */
    private void initialize() {
        initLocations();
        initErrorLog();
        initBinDirs();
        GuiHelper.initLookAndFeel(true);
    }

    /**
     * Returns early unless development is set and a GUI is used. If baseDir's error.log is
     * writable, only the relative bin path is recorded. Otherwise stderr is redirected to a file
     * in the system temp directory through an auto-flushing PrintStream.
     */
    private void initErrorLog() {
        if (!development || noGui)
            return;
        if (new File(baseDir, ERROR_LOG_NAME).canWrite()) {
            errorLogFile = new File("bin" + File.separator + ERROR_LOG_NAME);
        } else {
            errorLogFile = new File(System.getProperty("java.io.tmpdir"), FALLBACK_ERROR_LOG_NAME);
            System.setErr(new PrintStream(
                    new BufferedOutputStream(new LazyFileOutputStream(errorLogFile.getPath())), true));
        }
    }

    /**
     * Derives every directory from where this class was loaded, and a null location throws. When
     * development is set, paths are taken relative to baseDir. Otherwise base and install
     * directories move two levels up unless baseDir is already named java, and the other paths are
     * taken relative to installDir.
     */
    private void initLocations() {
        ClassLocation location = ClassLocation.forClass(getClass());
        if (location == null)
            throw new RuntimeException("Application class location has an unhandled protocol.");
        development = location.isFromJar();
        baseDir = location.getBaseDir();
        installDir = location.getInstallDir();
        if (development) {
            agentJar = new File(baseDir, "agent.jar");
        }
        else {
            try {
                if (!baseDir.getName().equals("java")) {
                    baseDir = new File(baseDir, "../..").getCanonicalFile();
                    installDir = new File(installDir, "../..").getCanonicalFile();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            String agentPath = "../../dist/" + "bin" + File.separator;
            agentJar = new File(installDir, agentPath + "agent.jar");

        }
        // baseDir and the agent jar are published before the other directories are resolved, so
        // components reading them see the final values.
        AnalysisCache.setBaseDir(baseDir);
        AgentFiles.setAgentJar(agentJar);
        File javadocDir = null;
        try {
            // In this layout a failed canonicalization is fatal and is reported as a missing
            // directory.
            if (development) {
                integrationsDir = new File(baseDir, "../integrations").getCanonicalFile();
                libDir = new File(baseDir, "../lib").getCanonicalFile();
                distDir = new File(baseDir, "..").getCanonicalFile();
                testDir = new File(distDir, "test");
                apiDir = new File(distDir, "api");
                javadocDir = new File(baseDir, "../api/javadoc").getCanonicalFile();
            }
            else {
                integrationsDir = new File(installDir, "../../dist/integrations");
                libDir = new File(installDir, "../../lib");
                distDir = new File(installDir, "../../dist");
                testDir = new File(installDir, "../../modules/test/src/gui");
                // Here canonicalization failures are ignored, which leaves earlier non-canonical
                // paths in place and can leave apiDir and javadocDir null.
                try {
                    apiDir = new File(installDir, "../api").getCanonicalFile();
                    distDir = distDir.getCanonicalFile();
                    testDir = testDir.getCanonicalFile();
                    javadocDir = new File(baseDir, "../javadoc/standalone").getCanonicalFile();
                } catch (IOException e) {
                    // ignore
                }
            }
            if (javadocDir != null)
                AgentSettings.setJavadocPath(javadocDir.getPath());
        } catch (IOException e) {
            throw new RuntimeException("Missing directory " + e.getMessage());
        }
        try {
            jreDir = new File(baseDir, "../jre").getCanonicalFile();
        } catch (IOException e) {
            jreDir = null;
        }
        // A JRE directory is kept only when it has a bin subdirectory; otherwise jreDir is null.
        if (jreDir != null && !new File(jreDir, "bin").exists())
            jreDir = null;
        String classpathKey = Flags.getPlatformId();
        // Looks for an attach provider jar named after the capitalized platform id and adds it to
        // the class path when present; any failure while adding it is ignored.
        File attachProvider = new File(libDir, "attachProviders" + File.separator + "attachProvider" +
                TextUtil.capitalize(classpathKey) + ".jar");
        if (attachProvider.exists()) {
            try {
                ClasspathModificator.addClassPath(attachProvider.getCanonicalFile());
            } catch (Throwable e) {
                // ignore
            }
        }
    }

    /**
     * Picks the native binary directory for this platform and the alternate one. The standard
     * directory is tried two levels up under dist/bin and then directly under dist/bin, and
     * finding neither is fatal. The native library directory, loader and mode are then set in
     * Flags.
     */
    void initBinDirs() {
        String binName = Flags.getBinDirName(false);
        if (!development) {
            try {
                binDir = new File(baseDir, "../../dist/bin/" + binName).getCanonicalFile();
                if (!binDir.exists()) {
                    binDir = new File(baseDir, "dist/bin/" + binName).getCanonicalFile();
                    if (!binDir.exists())
                        throw new RuntimeException("Directory " + binDir.toString() + " does not exist.");
                }
            } catch (IOException e) {
                throw new RuntimeException("Directory " + binDir.toString() +
                        " could not be resolved.");
            }
            try {
                altBinDir = new File(baseDir, "../../dist/bin/" + Flags.getBinDirName(true)).getCanonicalFile();
                if (!altBinDir.exists())
                    altBinDir = new File(baseDir, "dist/bin/" + Flags.getBinDirName(true)).getCanonicalFile();
            } catch (IOException e) {
                // ignore
            }
        } else {
            // In this layout a missing directory is not fatal. A warning explains why, and binDir
            // becomes null, so local profiling is unavailable while remote sessions still work.
            binDir = new File(baseDir, binName);
            if (!binDir.exists()) {
                // The bin directory name unknown means the platform itself is unsupported, so the
                // OS name and architecture are shown and also printed to stderr.
                if (binName.equals("unknown")) {
                    GuiHelper.showMessage(null,
                            "The platform you are running on is currently not supported for profiling.\n" +
                            "However, you can open remote profiling sessions.\n" +
                            "For further inquiries, please contact " + SUPPORT_EMAIL + ".\n" +
                            "OS-NAME: " + Flags.osName + "\n" +
                            "OS-ARCH: " + Flags.osArch, JOptionPane.WARNING_MESSAGE);
                    System.err.println("OS-NAME: " + Flags.osName);
                    System.err.println("OS-ARCH: " + Flags.osArch);
                }
                else
                    GuiHelper.showMessage(null, "The ZendeNo distribution you have installed is not intended for the\n" +
                            "platform you are running on. The directory\n\n" +
                            binDir.getPath() + "\n\n" +
                            "must exist in your ZendeNo installation. Profiling will not work on this\n" +
                            "machine. However, you can open remote profiling sessions.", JOptionPane.WARNING_MESSAGE);
                binDir = null;
            }
            altBinDir = new File(baseDir, Flags.getBinDirName(true));
        }
        // An alternate directory that does not exist becomes null, so getBinDirFor(true) returns
        // null instead of a missing path.
        if (!altBinDir.exists())
            altBinDir = null;
        // Flags.useAltBinDir chooses which of the two directories supplies native libraries.
        Flags.setNativeLibraryDir(Flags.useAltBinDir() ? altBinDir : binDir);
        Flags.setNativeLibraryLoader(new NativeLibraryLoader());
        Flags.setNativeMode(Flags.getNativeMode());
    }

    /**
     * Returns true without running anything in test mode, when zendeno.dontrunsetup is set, or
     * when setup has already run and it is either headless or not forced by zendeno.runsetup. A
     * headless run that still needs setup fails with a message.
     */
    private boolean runSetupIfNeeded() {
        GeneralSettings settings = AnalysisCache.getInstance().getGeneralSettings();
        if (isTestMode() || Boolean.getBoolean("zendeno.dontrunsetup") ||
                settings.isSetupHasRun() && (isNoGui() || !Boolean.getBoolean("zendeno.runsetup")))
            return true;
        if (isNoGui()) {
            System.err.println("ZendeNo has not been initialized. Please run the ZendeNo executable first");
            return false;
        }
        final boolean[] result = new boolean[1];
        if (!development) {
            GuiHelper.showMessage(null, "Setup cannot be started in development environment", JOptionPane.WARNING_MESSAGE);
            return true;
        }
        // These properties tell the in-process setup wizard that it runs inside the application
        // and which version is active.
        System.setProperty("zendeno.setupWizardInProcess", "true");
        System.setProperty("zendeno.actualVersion", AnalysisCache.getInstance().getVersion());
        // Success requires the launcher callback to report exit value 0 before the result is read;
        // otherwise result[0] stays false and the caller exits.
        ApplicationLauncher.launchApplicationInProcess("setupWizard", null, new ApplicationLauncher.Callback() {
            public void exited(int exitValue) {
                result[0] = exitValue == 0;
            }
            public void prepareShutdown() {
            }
        }, Boolean.getBoolean("zendeno.setupDialog") ? ApplicationLauncher.WindowMode.DIALOG : ApplicationLauncher.WindowMode.FRAME,
                createLicenseDialog());
        return result[0];
    }

    /**
     * Only records the window; showing it is the caller's task.
     */
    public void addWindow(BaseWindow window) {
        windows.add(window);
    }

    /**
     * The window is registered even in no-GUI mode, but nothing is shown then. With initDialog
     * set, the quickstart setting selects between the quickstart dialog and the loop window;
     * otherwise the profiler overview is shown.
     */
    private void showWindow(final BaseWindow window, final boolean initDialog) {
        addWindow(window);
        if (noGui)
            return;
        GuiHelper.runOnEventThread(new Runnable() {
            @Override
            public void run() {
                if (initDialog) {
                    if (AnalysisCache.getInstance().getGeneralSettings().isShowQuickstart())
                        window.showDialogWindow();
                    else
                        window.showLoopWindow();
                }
                else
                    window.showProfilerOverview();
            }
        });
    }

    /**
     * Lifecycle shutdown always runs. In test mode System.exit is skipped, so callers continue
     * after exit returns.
     */
    void exit(int status) {
        AppLifecycle.shutdown();
        if (!isTestMode()) {
            System.exit(status);
        }
    }

    /**
     * Ignores a null node. Payload class entries have no class to navigate to. Cumulation class
     * entries look up the real node in the data source by the class info's object id. All other
     * kinds use the node's class name, plus the method from classInfo when one is given.
     */
    private void openTreeEntry(BaseWindow fromWindow, CallNodeData callNodeData, ClassInfo classInfo, ProfileDataSource dataSource, boolean newWindow, FilterSettings filterSettings) {
        if (callNodeData == null)
            return;
        EntryKind kind = callNodeData.getKind();
        if (kind == EntryKind.PAYLOAD_CLASS) {
            GuiHelper.showMessage(fromWindow.getComponent(), "There's no class associated with this entry.", JOptionPane.INFORMATION_MESSAGE);
        } else if (kind == EntryKind.CUMULATION_CLASS) {
            CallNodeData cumulationNode = (CallNodeData)dataSource.getObjectsById().get(classInfo.getObjectId());
            if (cumulationNode == null) {
                GuiHelper.showMessage(fromWindow.getComponent(), "There's no class associated with this entry.", JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            openRequest(fromWindow, cumulationNode.getClassName(), null, null, newWindow, filterSettings);
        } else {
            String methodName;
            String methodSignature;
            if (classInfo == null) {
                methodName = null;
                methodSignature = null;
            } else {
                methodName = classInfo.getMethodName();
                methodSignature = classInfo.getMethodSignature();
            }
            openRequest(fromWindow, callNodeData.getClassName(), methodName, methodSignature, newWindow, filterSettings);
        }
    }

    /**
     * Splits the class name into package and simple name. The JVM-style signature is turned into
     * argument type names. The request then goes either to the IDE or to the window's own source
     * view.
     */
    private void openRequest(BaseWindow fromWindow, String className, String methodName, String signatureAsJovm, boolean newWindow, FilterSettings filterSettings) {
        String packageName = NameUtil.getPackageName(className);
        String simpleClassName = NameUtil.getSimpleName(className);
        String[] signatureArguments = null;
        if (signatureAsJovm != null) {
            // The verbose signature is normalized and split on commas. For example, int,
            // java.lang.String[ ] becomes the array {int, java.lang.String[]}.
            String verboseSignature = SignatureParser.getVerbose(signatureAsJovm);
            verboseSignature = verboseSignature.replaceAll(Pattern.quote("[ ]"), "[]");
            List<String> list = new LinkedList<String>();
            StringTokenizer tokenizer = new StringTokenizer(verboseSignature, ",");
            while (tokenizer.hasMoreTokens())
                list.add(tokenizer.nextToken().trim());
            signatureArguments = list.toArray(new String[list.size()]);
        }
        IdeCommunicator communicator = null;
        AbstractProfilingRequest request = null;
        // Only main windows carry an IDE communicator and a request; other windows always open the
        // source themselves.
        if (fromWindow instanceof MainWindow) {
            MainWindow mw = (MainWindow)fromWindow;
            communicator = mw.getIdeComm();
            request = mw.getRequest();
        }
        // The first server flag accepts same-window navigation and the second accepts new-window
        // navigation. A request neither flag accepts falls back to the window's own source view.
        if (communicator != null &&
                (communicator.getFirstServerFlag() && !newWindow || communicator.getSecondServerFlag() && newWindow))
            communicator.sendNavigation(packageName, simpleClassName, methodName, signatureArguments,
                    signatureAsJovm, request, newWindow);
        else
            fromWindow.openSourceForSession(packageName, simpleClassName, methodName, signatureAsJovm, newWindow, filterSettings);
    }

    public void checkForUpdates() {
        if (updateChecked || isTestMode())
            return;
        updateChecked = true;
        if (!development)
            return;
        // Proceeds only when the update schedule says a check is due; the call also resets that
        // schedule.
        if (!UpdateScheduleRegistry.checkAndReset())
            return;
        // The check runs on its own thread so network access does not block the caller. A user
        // cancel is ignored, and I/O errors are only printed.
        new Thread("update_checker") {
            @Override
            public void run() {
                try {
                    String majorVersion = Variables.getCompilerVariable("majorVersion");
                    // The descriptor address is the download prefix plus updates, the major
                    // version compiler variable and .xml. If the descriptor offers an update, the
                    // silent updater is launched.
                    UpdateDescriptor updateDescriptor = UpdateChecker.getUpdateDescriptor(
                            DOWNLOAD_URL_PREFIX + "updates" + majorVersion + ".xml", ApplicationDisplayMode.GUI);
                    if (updateDescriptor.getPossibleUpdateEntry() != null)
                        launchApplication("silentUpdater", null);
                } catch (UserCanceledException ignored) {
                } catch (IOException e) {
                    System.err.println("Could not check for update");
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Allows one launched application at a time: it returns false while one is running, and true
     * after starting one. When the launched application asks for shutdown, this application exits
     * without confirmation on the event thread, and the callback blocks until that finishes.
     */
    public boolean launchApplication(String appId, String[] parameters) throws IOException {
        synchronized (updateLock) {
            if (updateRunning)
                return false;
            ApplicationLauncher.launchApplication(appId, parameters, false, new ApplicationLauncher.Callback() {
                public void exited(int exitValue) {
                    // Clearing the flag under the same lock lets a later launch start once the
                    // previous application has exited.
                    synchronized (updateLock) {
                        updateRunning = false;
                    }
                }

                public void prepareShutdown() {
                    try {
                        SwingUtilities.invokeAndWait(new Runnable() {
                            @Override
                            public void run() {
                                exitApplication(null, true);
                            }
                        });
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }
                }
            });
            updateRunning = true;
            return true;
        }
    }

    /**
     * Rejects only versions starting with 1.1 through 1.4, exiting with status 1; any other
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
     * Does nothing when an instance exists. Otherwise it resolves locations and bin directories
     * only, without error log, look and feel, license checks or windows.
     */
    public static void startApplication() {
        if (instance != null)
            return;
        instance = new FrontendApplication();
        instance.initLocations();
        instance.initBinDirs();
    }

    /**
     * noGui is set before initLocations, and bin directories are never resolved here, so getBinDir
     * stays null.
     */
    public static void startHeadless() {
        if (instance != null)
            return;
        instance = new FrontendApplication();
        instance.noGui = true;
        instance.initLocations();
        GuiHelper.initLookAndFeel(true);
    }

    /**
     * Same as startApplication, plus the look and feel initialized with false instead of the true
     * used elsewhere.
     */
    public static void startQuietly() {
        if (instance != null)
            return;
        instance = new FrontendApplication();
        instance.initLocations();
        instance.initBinDirs();
        GuiHelper.initLookAndFeel(false);
    }

    public static void main(String[] args) {
        checkJavaVersion();
        File fileToOpen = null;
        // Exactly two arguments starting with -connect select remote mode. A non-numeric port or
        // one outside 1 to 65534 exits with status 1.
        if (args.length == 2 && args[0].equals("-connect")) {
            int port = -1;
            try {
                port = Integer.parseInt(args[1]);
            } catch (NumberFormatException e) {
                System.err.println("argument after -connect must be numeric");
                System.exit(1);
            }
            if (port <= 0 || port >= 65535) {
                System.err.println("invalid port after -connect");
                System.exit(1);
            }
            instance = new FrontendApplication(port);
        }
        else {
            instance = new FrontendApplication();
            // Only a single argument ending in .jps or .hprof (any case) is opened at startup;
            // other argument lists are ignored.
            if (args.length == 1 && (args[0].toLowerCase().endsWith(".jps") || args[0].toLowerCase().endsWith(".hprof")))
                fileToOpen = new File(args[0]);
        }
        // Installed before runMain so that failures on any thread are printed, and running out of
        // memory also shows a dedicated message.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                e.printStackTrace();
                if (e instanceof OutOfMemoryError)
                    GuiHelper.showOutOfMemoryMessage();
            }
        });
        instance.runMain(fileToOpen);
    }

}
