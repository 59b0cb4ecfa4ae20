/*
 * Drives the integration wizard through four base screens (wizard type, local or remote platform,
 * JVM and startup mode) followed by the screens of the selected IntegrationConfig. goToScreen
 * routes each page change: it loads the converter's screens on the defineRest step and discards
 * them when the startup page is revisited. While converter pages are loaded, it passes every other
 * change to the converter's onScreenChange before activating the page. buildIndex and addPages
 * rebuild the index and screen list from the base pages plus the current converter pages. For
 * conversion types the base index entries are left out and the wizard starts in the converter's
 * pages.
 */
package com.zendeno.frontend.wizard;

import com.welneria.framework.wizard.Wizard;
import com.welneria.framework.wizard.WizardController;
import com.zendeno.config.AgentConfig;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.integration.JvmStep;
import com.zendeno.frontend.integration.PlatformPage;
import com.zendeno.frontend.integration.StartupPage;
import com.zendeno.frontend.integration.WizardChooserStep;
import com.zendeno.frontend.windows.FrontendWindow;
import com.zendeno.remote.RemoteMachine;

import java.util.ArrayList;

public class SetupWizard extends Wizard implements WizardController {
    public static final String CHOOSE_APPSERVER_PAGE = "chooseAppserver";
    public static final String PLATFORM_PAGE = "platform";
    public static final String JVM_VERSION_PAGE = "jvmVersion";
    public static final String STARTUP_MODE_PAGE = "startupMode";

    public static final String TITLE = FrontendMessages.getMessage("integration.wizard.title");
    private static final int WIDTH = 750, HEIGHT = 550;
    private static final String HELP_ID = "zendeno.setup";

    private WizardChooserStep appserverPage;
    private PlatformPage platformPage;
    private JvmStep jvmPage;
    private StartupPage startupPage;
    private IntegrationConfig sessionConverter;
    /**
     * Holds the converter screens with null slots removed, and is null while only base screens are
     * shown; many checks use it to decide whether converter pages are active.
     */
    private WizardScreen[] pages;
    /**
     * Name of the page last moved to; it starts empty and is compared in goToScreen to tell where
     * a change comes from.
     */
    protected String currentPage = "";
    private boolean initialized = false;
    private RemoteMachine remoteServer;
    private int sessionType;
    private FrontendWindow config;
    private boolean converting;

    public SetupWizard(int sessionType, FrontendWindow config) {
        super(null, TITLE);
        this.sessionType = sessionType;
        this.config = config;

        initialize();
        // session types 103 to 105 start the conversion of an existing session
        converting = sessionType == 103 ||
                sessionType == 104 ||
                sessionType == 105;
        if (sessionType > 0) {
            if (converting) {
                sessionConverter = IntegrationConfig.forType(sessionType);
            }
            else {
                appserverPage.selectWizardType(sessionType);
            }
        }
        if (converting) {
            // A conversion loads the converter's screens right away; currentPage is then reset to
            // empty, whatever the forward step recorded.
            goToScreen("defineRest");
            currentPage = "";
        }
    }

    public FrontendWindow getFrontendWindow() {
        return config;
    }

    @Override
    protected boolean isGuiMode() {
        return !FrontendApplication.getInstance().isConsoleMode();
    }

    @Override
    protected int getDefaultWidth() {
        return WIDTH;
    }

    @Override
    protected int getDefaultHeight() {
        return HEIGHT;
    }

    public IntegrationConfig getSessionConverter() {
        return sessionConverter;
    }

    public RemoteMachine getRemoteServer() {
        return remoteServer;
    }

    public StartupMode getStartupSettings() {
        return startupPage.getStartupMode();
    }

    public JvmStep getJvmPage() {
        return jvmPage;
    }

    public boolean isSessionConversion() {
        return converting;
    }

    public boolean isConverterEnabled() {
        return sessionConverter.isEnabled();
    }

    @Override
    protected String getStartScreenName() {
        if (sessionType == 103 ||
                sessionType == 104 ||
                sessionType == 105) {
            return pages[0].getName();
        }
        // Presetting currentPage makes goToScreen treat the start page as entered from the page
        // before it; for type 106 the JVM branch then reads the remote machine and converter from
        // the platform page and refreshes the JVM page.
        if (sessionType == 106) {
            currentPage = PLATFORM_PAGE;
            return JVM_VERSION_PAGE;
        }
        if (sessionType == 101) {
            currentPage = CHOOSE_APPSERVER_PAGE;
            return PLATFORM_PAGE;
       }
       return super.getStartScreenName();
    }

    @Override
    public void goToScreen(String nextPageName) {
        if (nextPageName.equals(CHOOSE_APPSERVER_PAGE)) {
            appserverPage.activate();
        }
        else if (nextPageName.equals(PLATFORM_PAGE)) {
            platformPage.activate();
        }
        else if (nextPageName.equals(JVM_VERSION_PAGE)) {
            // The remote machine and converter are only read when arriving from the platform page,
            // so going back from later pages keeps them; in a conversion the converter set in the
            // constructor is kept.
            if (currentPage.equals(PLATFORM_PAGE)) {
                remoteServer = platformPage.getRemoteMachine();
                if (!converting) {
                    sessionConverter = appserverPage.getSelectedType();
                }
                jvmPage.refreshFromConfig();
            }
            jvmPage.activate();
        }
        else if (nextPageName.equals(STARTUP_MODE_PAGE)) {
            // With converter pages loaded and no recorded current page, the startup page is passed
            // over by moving forward.
            if (!isBaseScreensOnly() && currentPage.isEmpty()) {
                goForward();
                return;
            }
            // Returning to the startup page discards the converter's screens and title, and
            // refreshIndex rebuilds the index from the base screens only.
            if (pages != null) {
                setWizardTitle(TITLE);
                pages = null;
                refreshIndex();
            }
            startupPage.activate();
        }
        else if (nextPageName.equals("defineRest")) {
            // A converter that fails its precondition check leaves the wizard where it is, without
            // recording defineRest.
            if (!sessionConverter.checkPreconditions()) {
                return;
            }
            if (converting) {
                setWizardTitle(sessionConverter.getDisplayName());
            }
            else {
                StringBuilder title = new StringBuilder(TITLE + " - ");
                if (remoteServer != null) {
                    title.append(FrontendMessages.getMessage("0.on.remote.1.title", sessionConverter.getDisplayName(), remoteServer.getDisplayName()));
                }
                else {
                    title.append(sessionConverter.getDisplayName());
                }
                setWizardTitle(title.toString());
            }
            sessionConverter.initScreens(this);
            // The new screens replace any earlier set, goForward moves on, and the early return
            // keeps defineRest out of currentPage.
            pages = compactPages(sessionConverter.getScreens());
            refreshIndex();
            goForward();
            return;
        }
        else {
            if (pages != null) {
                try {
                    // A converter returning false vetoes the change and currentPage stays as it
                    // was; a thrown error is reported and the wizard is aborted.
                    if (!sessionConverter.onScreenChange(nextPageName, currentPage)) {
                        return;
                    }
                }
                catch (Throwable t)  {
                    FrontendApplication.handleException(t);
                    abort();
                }
                for (WizardScreen page : pages) {
                    if (page.getName().equals(nextPageName)) {
                        page.activate();
                    }
                }
            }
        }
        currentPage = nextPageName;
    }

    public AgentConfig getConverterConfig() {
        if (sessionConverter == null) {
            return null;
        }
        return sessionConverter.getSession();
    }

    public boolean hasConverter() {
        return sessionConverter != null && sessionConverter.isComplete();
    }


    @Override
    protected void buildIndex() {
        // The base-screens flag is derived from whether converter pages are loaded, so every index
        // rebuild keeps it in step.
        setBaseScreensOnly(pages == null);
        if (sessionType != 103 &&
                sessionType != 104 &&
                sessionType != 105) {
            addIndexEntry(CHOOSE_APPSERVER_PAGE, FrontendMessages.getMessage("choose.wizard.index.label"));
            addIndexEntry(PLATFORM_PAGE, FrontendMessages.getMessage("local.or.remote.index.label"));
            addIndexEntry(JVM_VERSION_PAGE, FrontendMessages.getMessage("profiled.jvm.index.label"));
            addIndexEntry(STARTUP_MODE_PAGE, FrontendMessages.getMessage("startup.mode.index.label"));
        }
        if (!isBaseScreensOnly()) {
            for (WizardScreen page : pages) {
                addIndexEntry(page.getName(), page.getScreenName());
            }
        }
        // Screens are re-added only after initialize has created the page objects, since
        // createPages adds them itself the first time.
        if (initialized) {
            addPages();
        }
    }

    @Override
    protected void initDialog() {
        super.initDialog();
        DialogUtil.getHelpSupport().setDefaultButton(getRootPane(), HELP_ID);
    }

    @Override
    public void abort() {
        sessionConverter = null;
        super.abort();
    }

    private void initialize() {
        createPages();
        initialized = true;
    }

    private void createPages() {
        appserverPage = new WizardChooserStep(this);
        platformPage = new PlatformPage(this);
        jvmPage = new JvmStep(this);
        startupPage = new StartupPage(this);
        addPages();
    }

    private void addPages() {
        addScreen(appserverPage);
        addScreen(platformPage);
        // A converter may have cleared the JVM page through clearJvmPage, in which case it is not
        // added.
        if (jvmPage != null) {
            addScreen(jvmPage);
        }
        addScreen(startupPage);
        if (!isBaseScreensOnly()) {
            for (WizardScreen page : pages) {
                addScreen(page);
            }
        }
    }

    /**
     * Drops null slots from a converter's screen array, so six slots with two nulls become four
     * screens and the index and activation loops never meet null.
     */
    private WizardScreen[] compactPages(WizardScreen[] pages) {
        if (pages == null) {
            return null;
        }
        ArrayList<WizardScreen> tmp = new ArrayList<WizardScreen>(pages.length);
        for (WizardScreen page : pages) {
            if (page != null) {
                tmp.add(page);
            }
        }
        return tmp.toArray(new WizardScreen[0]);
    }

    public void clearJvmPage() {
        jvmPage = null;
    }

    public boolean isLocalJvm() {
        return jvmPage.getSelectedJvm().getType().isLocal();
    }

    public boolean hasJvmPage() {
        // True only when the JVM page still exists and reports 64-bit selected.
        return jvmPage != null && jvmPage.is64BitSelected();
    }

}
