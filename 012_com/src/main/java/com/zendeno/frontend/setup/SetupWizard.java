/*
 * First-run setup wizard built from named phases, each backed by a page panel. createPages builds
 * every panel. definePhases registers only the phases allowed by preconfiguration, an optional set
 * of available pages and browser support on the platform. onPhaseChanged activates the matching
 * page each time the phase changes. The JVM phases form a chain: the chosen search mode starts a
 * JvmSearchThread that advances the wizard itself when done, and the check page takes that
 * thread's results only when entered straight from the search phase. applySettings and
 * saveAllPages push page state out. cancel asks for confirmation, stops the search and marks the
 * wizard aborted.
 */
package com.zendeno.frontend.setup;

import com.zendeno.frontend.FrontendUtil;

import com.app.core.PlatformInfo;
import com.quavofen.ui.PhaseListener;
import com.quavofen.ui.Wizard;
import com.zendeno.frontend.app.AppServices;
import com.zendeno.frontend.classpath.SessionConfig2;
import com.zendeno.frontend.settings2.JvmRegistry;
import com.zendeno.frontend.setup.pages.BrowserPage;
import com.zendeno.frontend.setup.pages.CheckJvmPage;
import com.zendeno.frontend.setup.pages.IdeIntegrationPage;
import com.zendeno.frontend.setup.pages.ImportSettingsPage;
import com.zendeno.frontend.setup.pages.JvmSearchModePage;
import com.zendeno.frontend.setup.pages.LicenseKeyPage;
import com.zendeno.frontend.setup.pages.SearchJvmPage;
import com.zendeno.frontend.setup.pages.SetupCompletePage;
import com.zendeno.frontend.setup.pages.WelcomePage;

import java.util.Set;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class SetupWizard extends Wizard implements PhaseListener
{
    public static final String WELCOME = "welcome";
    public static final String IMPORT = "import";
    public static final String LICENSE = "license";
    public static final String JVM_SEARCH_TYPE = "jvmSearchType";
    public static final String JVM_SEARCH = "jvmSearch";
    public static final String JVM_CHECK = "jvmCheck";
    public static final String IDE_INTEGRATION = "ideIntegration";
    public static final String BROWSER = "browser";
    public static final String FINISHED = "finished";
    private static final int PREFERRED_WIDTH_BASE = 650;
    private static final int PREFERRED_HEIGHT_BASE = 450;
    private static final String TITLE = "ZendeNo Setup";
    private static final String HELP_ID = "zendeno.setup";
    private static final Icon WIZARD_ICON = FrontendUtil.loadImage("wizard.png");

    protected WelcomePage welcomePage;
    protected ImportSettingsPage importPage;
    protected LicenseKeyPage licensePage;
    protected JvmSearchModePage jvmSearchTypePage;
    protected SearchJvmPage jvmSearchProgressPage;
    protected CheckJvmPage jvmCheckPage;
    protected IdeIntegrationPage ideIntegrationPage;
    protected BrowserPage browserPage;
    protected SetupCompletePage finishedPage;
    /**
     * Set only after the user confirms a cancel. The search thread reads it while holding the
     * wizard's lock.
     */
    protected boolean aborted = false;
    /**
     * Inside onPhaseChanged this still holds the previous phase until the last line updates it. It
     * starts empty.
     */
    protected String currentPage = "";
    /**
     * Null means no restriction: addPage then accepts every page.
     */
    protected Set availablePages;

    public SetupWizard()
    {
        super(null, TITLE);
        // Subclasses can return false here to skip creating the pages in the constructor.
        if (isInitRequired())
            initialize();
    }

    protected boolean isInitRequired()
    {
        return true;
    }

    /**
     * Saves browsers and JVMs first, then gives every session whose JVM id is the empty string the
     * registry's default id. Sessions with any other id keep it. Finally it marks setup as run and
     * refreshes the windows.
     */
    public void applySettings()
    {
        browserPage.saveBrowsers();
        jvmCheckPage.applyJvms();

        AppServices appServices = AppServices.getInstance();
        JvmRegistry jvmRegistry = AppServices.getInstance().getJvmRegistry();
        String defaultJvmConfigurationId = jvmRegistry.getDefaultJvmConfigurationId();
        for (SessionConfig2 config : appServices.getSessionConfigs()) {
            if (config.getJvmConfigurationId().equals(""))
                config.setJvmConfigurationId(defaultJvmConfigurationId);
        }

        jvmRegistry.setSetupHasRun(true);
        appServices.refreshWindows();
    }

    public boolean isAborted()
    {
        return aborted;
    }

    public void saveAllPages()
    {
        licensePage.saveSettings();
        jvmCheckPage.saveSettings();
        browserPage.saveSettings();
    }

    public void onPhaseChanged(String name)
    {
        if (name.equals(WELCOME)) {
            welcomePage.activate();
        }
        else if (name.equals(LICENSE)) {
            licensePage.activate();
        }
        else if (name.equals(IMPORT)) {
            importPage.activate();
        }
        else if (name.equals(JVM_SEARCH_TYPE)) {
            jvmSearchTypePage.activate();
        }
        else if (name.equals(JVM_SEARCH)) {
            JvmSearchType searchType = jvmSearchTypePage.getSelectedMode();
            // The thread is built before the NONE check, so it becomes the page's listener even
            // when no search runs. The check page then receives the thread's empty list.
            JvmSearchThread thread = new JvmSearchThread(jvmSearchProgressPage, searchType);
            if (searchType == JvmSearchType.NONE) {
                // Setting this before selectNext makes the nested JVM_CHECK call see JVM_SEARCH as
                // the previous phase. The return keeps that nested update of currentPage from
                // being overwritten.
                currentPage = name;
                selectNext();
                return;
            }
            jvmSearchProgressPage.activate();
            // The page is activated before the search starts. The thread itself calls selectNext
            // when it finishes.
            thread.start();
        }
        else if (name.equals(JVM_CHECK)) {
            // Only a move straight from the search phase replaces the list. Coming back from later
            // phases keeps the check page's current JVMs.
            if (currentPage.equals(JVM_SEARCH))
                jvmCheckPage.setJvms(jvmSearchProgressPage.getSearchListener().getFoundJvms());
            jvmCheckPage.activate();
        }
        else if (name.equals(IDE_INTEGRATION)) {
            ideIntegrationPage.activate();
        }
        else if (name.equals(BROWSER)) {
            browserPage.activate();
        }
        else if (name.equals(FINISHED)) {
            finishedPage.activate();
        }
        currentPage = name;
    }

    /**
     * Synchronized on the wizard, the same lock the search thread takes before deciding whether to
     * advance.
     */
    public synchronized void cancel()
    {
        // Index 0 is the first option, "Cancel setup", so only that choice aborts.
        if (FrontendUtil.askOption2(this, "Setup is incomplete. If you cancel now, ZendeNo will\n" +
            "exit and setup will run again at the next startup.", new String[] {"Cancel setup", "Continue setup"},
            3) == 0) {

            // The search is stopped and aborted is set inside the lock, so a finishing search
            // thread no longer advances the wizard.
            jvmSearchProgressPage.stopSearch();
            aborted = true;
            super.cancel();
        }
    }

    protected int getDefaultWidth()
    {
        // Aqua gets a wider default of 780 instead of 650.
        return PlatformInfo.isAquaLookAndFeel() ? 780 : PREFERRED_WIDTH_BASE;
    }

    protected int getDefaultHeight()
    {
        // Compact screens get 450, others 450 + 90 = 540.
        return PlatformInfo.isCompactHeight() ? PREFERRED_HEIGHT_BASE : PREFERRED_HEIGHT_BASE + 90;
    }

    protected void initialize()
    {
        createPages();
    }

    protected void definePhases()
    {
        availablePages = AppServices.getInstance().getAvailablePages();

        addPage(WELCOME, "Welcome", true);
        // Preconfigured installs skip the import page and all three JVM phases.
        if (!AppServices.isPreconfigured())
            addPage(IMPORT, "Import settings", false);
        addPage(LICENSE, "Enter license information", false);
        if (!AppServices.isPreconfigured()) {
            addPage(JVM_SEARCH_TYPE, "JVM search mode", false);
            addPage(JVM_SEARCH, "Search for JVMs", false);
            addPage(JVM_CHECK, "Check found JVMs", false);
        }
        addPage(IDE_INTEGRATION, "IDE Integration", false);
        if (PlatformInfo.isBrowserConfigurable() || PlatformInfo.hasBrowserRegistry() ||
            PlatformInfo.isBrowserPlatform())
            addPage(BROWSER, "Browser configuration", false);
        addPage(FINISHED, "Finished", true);
    }

    protected void addPage(String name, String title, boolean forcePage)
    {
        // Forced pages (welcome and finished) are always added. Other pages need either no
        // restriction set or their name in availablePages.
        if (forcePage || (availablePages == null) || availablePages.contains(name))
            super.addPhase(name, title);
    }

    protected void onShow()
    {
        super.onShow();
        FrontendUtil.enableHelpKey(getRootPane(), HELP_ID);
    }

    protected boolean isPhaseSelectable(String currentPhase)
    {
        // The search phase is never selectable, whatever the base class would allow.
        if (currentPhase.equals(JVM_SEARCH))
            return false;
        return super.isPhaseSelectable(currentPhase);
    }

    protected JComponent createSidebarFooter()
    {
        return new JLabel(WIZARD_ICON);
    }

    protected void createPages()
    {
        // The welcome page is told whether the page set is restricted.
        welcomePage = new WelcomePage(this, availablePages != null);
        importPage = new ImportSettingsPage(this);
        licensePage = new LicenseKeyPage(this);
        jvmSearchTypePage = new JvmSearchModePage(this);
        jvmSearchProgressPage = new SearchJvmPage(this);
        jvmCheckPage = new CheckJvmPage(this, null);
        ideIntegrationPage = new IdeIntegrationPage(this);
        browserPage = new BrowserPage(this);
        finishedPage = new SetupCompletePage(this);

        // Every panel is added, even those whose phase definePhases left out.
        addPanel(welcomePage);
        addPanel(importPage);
        addPanel(licensePage);
        addPanel(jvmSearchTypePage);
        addPanel(jvmSearchProgressPage);
        addPanel(jvmCheckPage);
        addPanel(ideIntegrationPage);
        addPanel(browserPage);
        addPanel(finishedPage);
    }
}
