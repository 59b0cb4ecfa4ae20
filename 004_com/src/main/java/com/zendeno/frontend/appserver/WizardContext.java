/*
 * Drives a multi-page setup dialog: four fixed screens (integration chooser, platform, JVM,
 * startup mode) followed by the screens that the chosen AppServerIntegration supplies. The
 * constructor builds the fixed screens first. Then, depending on the launch code, it either
 * preselects an integration in the chooser or, for codes 103–105, creates the integration itself
 * and jumps to its screens. showScreen records the page being left in currentPage and uses it to
 * decide which state to capture. buildIndex and addPages rebuild the index and the page list
 * whenever the integration's screen array changes.
 */
package com.zendeno.frontend.appserver;

import com.zendeno.frontend.FrontendUtil;
import com.welneria.framework.wizard.ScreenNavigator;
import com.welneria.framework.wizard.Wizard;
import com.zendeno.config.SessionConfig;
import com.zendeno.jvm.VendorRegistry;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.appserver.wizard.AppServerChooserPage;
import com.zendeno.frontend.appserver.wizard.JvmSelectionPanel;
import com.zendeno.frontend.appserver.wizard.ProfiledAppLocationPanel;
import com.zendeno.frontend.appserver.wizard.StartupModePage;
import com.zendeno.frontend.windows.FrameSession;
import com.zendeno.platform.HostPlatform;

import java.util.ArrayList;

/**
 * Handles the integration wizard flow and associated pages,
 * along with the integration-specific sub-pages.
 */
public class WizardContext extends Wizard implements ScreenNavigator {
    /**
     * These names are the keys for the fixed screens; showScreen and buildIndex compare against
     * the same literal strings, so the two must stay equal.
     */
    public static final String chooseAppserverPage = "chooseAppserver";
    public static final String platformPage = "platform";
    public static final String jvmVersionPage = "jvmVersion";
    public static final String startupModePage = "startupMode";

    public static final String TITLE = FrontendMessages.getMessage("integration.wizard.title");

    private static final int WIDTH = 750;
    private static final int HEIGHT = 550;
    private static final String HELP_ID = "zendeno.setup";

    private AppServerChooserPage chooserScreen;
    private ProfiledAppLocationPanel platformScreen;
    private JvmSelectionPanel jvmScreen;
    private StartupModePage startupScreen;

    /**
     * The integration whose own screens follow the fixed ones; it stays null until the user
     * chooses one or rest mode creates one, and closeWizard sets it back to null.
     */
    private AppServerIntegration appserverSettings;
    /**
     * Integration screens with nulls removed; a null value means only the fixed pages exist, which
     * buildIndex records as the partial state.
     */
    private WizardPage[] screens;

    /**
     * The name of the screen shown last; during a transition showScreen reads it before
     * overwriting it, so it holds the page being left, and it is empty when nothing has been shown
     * yet.
     */
    protected String currentPage = "";
    /**
     * buildIndex re-adds pages only once this is true, so an earlier call cannot add screen fields
     * that are still null.
     */
    private boolean initialized = false;

    private HostPlatform remoteTarget;
    /**
     * The launch code: 103–105 select rest mode, 106 and 101 move the entry point in
     * getFirstScreenName, and any positive value is handed to the chooser or to the integration
     * factory.
     */
    private int launchMode;
    private FrameSession launchTarget;

    private boolean restMode;

    public WizardContext(int configType, FrameSession launchTarget) {
        super(null, TITLE);

        this.launchMode = configType;
        this.launchTarget = launchTarget;

        // This must run before the branch below, because selectWizardById and showScreen use the
        // screen objects that init creates.
        init();

        // these launch modes go straight to the integration-specific screens
        this.restMode = configType == 103
                || configType == 104
                || configType == 105;
        // A zero or negative code leaves the chooser without a preselection and leaves the
        // integration unset.
        if (configType > 0) {
            if (this.restMode) {
                this.appserverSettings = AppServerIntegration.create(configType);
            }
            else {
                this.chooserScreen.selectWizardById(configType);
            }
        }

        if (this.restMode) {
            showScreen("defineRest");
            // Clears the page marker left behind by the jump, so later navigation starts as if
            // coming from no page.
            currentPage = "";
        }
    }

    public FrameSession getLaunchTarget() {
        return launchTarget;
    }

    @Override
    protected boolean isInteractive() {
        return !FrontendApplication.getInstance().isHeadless();
    }

    @Override
    protected int getDialogWidth() {
        return WIDTH;
    }

    @Override
    protected int getDialogHeight() {
        return HEIGHT;
    }

    public AppServerIntegration getAppserverSettings() {
        return appserverSettings;
    }

    /**
     * Reads the chooser's current selection live; this can differ from appserverSettings until the
     * user moves from the platform screen to the JVM screen.
     */
    public AppServerIntegration getChooserSettings() {
        return chooserScreen.getSelectedWizard();
    }

    public HostPlatform getRemoteTarget() {
        return remoteTarget;
    }

    public ConversionWizard getStartupSettings() {
        return startupScreen.getSelectedMode();
    }

    public JvmSelectionPanel getJvmScreen() {
        return jvmScreen;
    }

    public boolean isRestMode() {
        return restMode;
    }

    /**
     * Expects appserverSettings to be set, because it is not checked for null here, unlike in
     * getAppserverConfig.
     */
    public boolean hasValidAppserver() {
        return this.appserverSettings.supportsConfigReuse();
    }

    public SessionConfig getAppserverConfig() {
        if(appserverSettings == null) {
            return null;
        }
        else {
            return appserverSettings.getSavedSettings();
        }
    }

    @Override
    protected String getFirstScreenName() {
        // Codes 103–105 start on the integration's first screen. Code 106 starts on the JVM screen
        // with currentPage primed to "platform", so showScreen captures the platform and the
        // integration first. Code 101 starts on the platform screen as if coming from the chooser.
        if (launchMode != 103
                && launchMode != 104
                && launchMode != 105) {
            if (launchMode == 106) {
                currentPage = platformPage;
                return jvmVersionPage;
            }
            else if (launchMode == 101) {
                currentPage = chooseAppserverPage;
                return platformPage;
            }
            else {
                return super.getFirstScreenName();
            }
        }
        else {
            // This needs screens to be loaded and non-empty, which happens when the constructor's
            // "defineRest" step runs.
            return screens[0].getName();
        }
    }

    @Override
    public void showScreen(String pageName) {
        if (pageName.equals("chooseAppserver")) {
            chooserScreen.activate();
        }
        else if (pageName.equals("platform")) {
            platformScreen.activate();
        }
        else if (pageName.equals("jvmVersion")) {
            // State is captured only when arriving from the platform screen, so returning to the
            // JVM screen from a later page keeps the earlier choices.
            if (currentPage.equals("platform")) {
                remoteTarget = platformScreen.getSelectedPlatform();

                // In rest mode the integration came from the constructor, and the chooser's
                // selection must not replace it.
                if (!restMode) {
                    appserverSettings = chooserScreen.getSelectedWizard();
                }

                // Refreshed after the target platform and the integration are updated, so the JVM
                // list reflects them.
                jvmScreen.refreshFromSession();
            }

            jvmScreen.activate();
        }
        else if (pageName.equals("startupMode")) {
            // The startup screen is shown when no integration screens are loaded or when a page
            // was shown before. Otherwise goNext skips past it and the method returns without
            // changing currentPage.
            if (isPartial() || currentPage.length() > 0) {
                // Going back to startup mode drops the integration screens and the title suffix,
                // and updateIndex rebuilds the index in the partial state.
                if (screens != null) {
                    setWizardTitle(TITLE);

                    screens = null;
                    updateIndex();
                }

                startupScreen.activate();
            } else {
                goNext();
                return;
            }
        } else {
            // "defineRest" is a transition step, not a screen: it loads the integration's screens
            // and advances, and it never becomes currentPage.
            if (pageName.equals("defineRest")) {
                // An unavailable integration stops navigation here and leaves the current page
                // showing.
                if (!appserverSettings.isAvailable()) {
                    return;
                }

                if (restMode) {
                    setWizardTitle(appserverSettings.getName());
                }
                else {
                    // Builds a title of the form "TITLE - name", or uses the localized
                    // remote-title message with the name and the remote platform when a remote
                    // target is set.
                    StringBuilder title = new StringBuilder(TITLE + " - ");
                    if (remoteTarget != null) {
                        title.append(FrontendMessages.getMessage("0.on.remote.1.title", appserverSettings.getName(), remoteTarget.getDisplayName()));
                    }
                    else {
                        title.append(appserverSettings.getName());
                    }
                    setWizardTitle(title.toString());
                }

                // The integration receives this wizard before its steps are requested. updateIndex
                // then rebuilds the index and page list from the null-free array, and goNext moves
                // into it.
                appserverSettings.initialize(this);
                screens = removeNullScreens(appserverSettings.getSteps());
                updateIndex();

                goNext();
                return;
            }

            if (screens != null) {
                // The integration can veto the move from currentPage to pageName; any Throwable it
                // raises is reported and the wizard is closed.
                try {
                    if (!appserverSettings.accepts(pageName, currentPage)) {
                        return;
                    }
                } catch (Throwable e) {
                    FrontendApplication.handleError(e);
                    closeWizard();
                }

                // Activates each screen whose name matches; if no screen matches, nothing is
                // activated, but pageName still becomes currentPage.
                for (WizardPage screen : screens) {
                    if (screen.getName().equals(pageName)) {
                        screen.activate();
                    }
                }
            }
        }
        // Reached only on paths that fall through; the early returns above leave currentPage at
        // the page being left.
        currentPage = pageName;
    }

    /**
     * @return true if integration settings are set and have profiling options
     */
    public boolean hasProfilingOptionsFor() {
        return appserverSettings != null && appserverSettings.hasProfilingOptions();
    }

    @Override
    protected void buildIndex() {
        // The index is partial while no integration screens are loaded; codes 103–105 list only
        // the integration's entries and none of the fixed ones.
        setPartial(screens == null);

        if (launchMode != 103
                && launchMode != 104
                && launchMode != 105) {
            addIndexEntry("chooseAppserver", FrontendMessages.getMessage("choose.wizard.index.label"));
            addIndexEntry("platform", FrontendMessages.getMessage("local.or.remote.index.label"));
            addIndexEntry("jvmVersion", FrontendMessages.getMessage("profiled.jvm.index.label"));
            addIndexEntry("startupMode", FrontendMessages.getMessage("startup.mode.index.label"));
        }

        if (!isPartial()) {
            for (WizardPage screen : this.screens) {
                this.addIndexEntry(screen.getName(), screen.getScreenName());
            }
        }

        if (this.initialized) {
            addPages();
        }
    }

    @Override
    protected void initDialog() {
        super.initDialog();
        FrontendUtil.enableHelpKey(getRootPane(), HELP_ID);
    }

    /**
     * Drops the integration before the superclass closes, so afterwards getAppserverConfig returns
     * null and hasProfilingOptionsFor returns false.
     */
    @Override
    public void closeWizard() {
        appserverSettings = null;
        super.closeWizard();
    }

    private void init() {
        createScreens();
        initialized = true;
    }

    private void createScreens() {
        chooserScreen = new AppServerChooserPage(this);
        platformScreen = new ProfiledAppLocationPanel(this);
        jvmScreen = new JvmSelectionPanel(this);
        startupScreen = new StartupModePage(this);

        addPages();
    }

    /**
     * Adds the fixed pages in navigation order, skips the JVM screen once clearJvmScreen has run,
     * and appends the integration screens when the index is not partial.
     */
    private void addPages() {
        addScreen(chooserScreen);
        addScreen(platformScreen);

        if (jvmScreen != null)
            addScreen(jvmScreen);

        addScreen(startupScreen);

        if (!isPartial()) {
            for (WizardPage screen : this.screens) {
                addScreen(screen);
            }
        }
    }

    /**
     * Keeps the order and drops nulls, so [a, null, b] becomes [a, b]; a null input stays null,
     * which buildIndex treats as partial.
     */
    private WizardPage[] removeNullScreens(WizardPage[] pages) {
        if (pages == null) {
            return null;
        }
        else {
            ArrayList wizardPages = new ArrayList(pages.length);

            for (WizardPage page : pages) {
                if (page != null) {
                    wizardPages.add(page);
                }
            }

            return (WizardPage[]) wizardPages.toArray(new WizardPage[0]);
        }
    }

    /**
     * After this call, addPages omits the JVM screen and isJvmScreenActive returns false, while
     * hasValidJvmConfig still reads from jvmScreen.
     */
    public void clearJvmScreen() {
        jvmScreen = null;
    }

    /**
     * @return true if the selected jvm version and mode are supported
     */
    public boolean hasValidJvmConfig() {
        // Looks up the registry entry for the selected JVM version and mode and returns its
        // support flag.
        return VendorRegistry.getInstance().find(jvmScreen.getSelectedVersion(), jvmScreen.getSelectedMode()).isSupported();
    }

    /**
     * This is true only when the JVM screen still exists and its 64-bit option is set.
     */
    public boolean isJvmScreenActive() {
        return jvmScreen != null && jvmScreen.isUse64Bit();
    }
}
