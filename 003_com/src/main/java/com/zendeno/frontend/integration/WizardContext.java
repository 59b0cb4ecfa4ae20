package com.zendeno.frontend.integration;

import com.welneria.framework.platform.Platform;
import com.welneria.framework.wizard.PhaseHandler;
import com.welneria.framework.wizard.WizardPanel2;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.integration.console.JvmSelectionPage;
import com.zendeno.frontend.integration.console.ProfiledLocationStep;
import com.zendeno.frontend.integration.console.StartupModeStep;
import com.zendeno.frontend.integration.console.WizardListPage;
import com.zendeno.frontend.startscript.GenericApplication;
import com.zendeno.frontend.startscript.SessionScriptPage;
import com.zendeno.session.Session;

import java.io.File;
import java.util.ArrayList;

/**
 * The integration wizard: choose a wizard type, local or remote, the profiled JVM and the
 * startup mode, then the pages of the chosen integration type. Types 103 to 105 convert an
 * existing session and show only the pages of their integration type.
 */
public class WizardContext extends WizardPanel2 implements PhaseHandler {
    public static final String CHOOSE_APPSERVER_PHASE = "chooseAppserver";
    public static final String PLATFORM_PHASE = "platform";
    public static final String JVM_VERSION_PHASE = "jvmVersion";
    public static final String STARTUP_MODE_PHASE = "startupMode";
    public static final String TITLE = "Integration Wizard";

    private static final int WIDTH = 750;
    private static final int HEIGHT = 550;
    private static final String HELP_ID = "zendeno.setup";

    private WizardListPage wizardListPage;
    private ProfiledLocationStep platformPage;
    private JvmSelectionPage jvmPage;
    private StartupModeStep startupModePage;
    private IntegrationType integration;
    private WizardPage[] integrationPages;
    private boolean initialized = false;

    private Platform platform;
    private int typeId;
    private boolean conversion;
    protected String currentStep = "";

    public WizardContext(int typeId) {
        super(null, TITLE);
        this.typeId = typeId;
        // The pages must exist before a type is preselected below.
        createPages();
        initialized = true;
        conversion = typeId == IntegrationType.LOCAL_TO_REMOTE
                || typeId == IntegrationType.LOCAL_TO_OFFLINE
                || typeId == IntegrationType.LOCAL_TO_REDISTRIBUTED;
        // A type of zero or less preselects nothing.
        if (typeId > 0) {
            if (conversion) {
                integration = IntegrationType.create(typeId);
            } else {
                wizardListPage.selectWizardById(typeId);
            }
        }
        if (conversion) {
            onPhaseRequested(DEFINE_REST);
            // The first real move then sees no previous phase.
            currentStep = "";
        }
    }

    @Override
    protected int getWizardWidth() {
        return WIDTH;
    }

    @Override
    protected int getWizardHeight() {
        return HEIGHT;
    }

    /**
     * The integration type whose pages the wizard shows; null before the choice and after cancel.
     */
    public IntegrationType getIntegration() {
        return integration;
    }

    /**
     * The integration type chosen on the wizard list page.
     */
    public IntegrationType getIntegrationType() {
        return wizardListPage.getSelectedWizard();
    }

    /**
     * The remote platform chosen when the JVM phase is entered from the platform phase; null for
     * a local integration.
     */
    public Platform getPlatform() {
        return platform;
    }

    /**
     * A remote integration: a platform was chosen for the remote computer.
     */
    public boolean isRemoteSession() {
        return platform != null;
    }

    /**
     * The config file the integration type saves its session to in console mode; null if none
     * was chosen.
     */
    public File getConfigFile() {
        return integration != null ? integration.getConfigFile() : null;
    }

    /**
     * The existing session a conversion wizard starts from; null for an integration, which creates
     * a new session.
     */
    public Session getSelectedSession() {
        if (integration instanceof SessionScriptPage) {
            return ((SessionScriptPage) integration).getSelectedSession();
        }
        return null;
    }

    /**
     * Whether the required modifications are left to the user (the generic application, whose VM
     * parameters have to be added by hand) rather than performed by the wizard.
     */
    public boolean isManualSetup() {
        return integration instanceof GenericApplication;
    }

    public StartupMode getStartupMode() {
        return startupModePage.getStartupMode();
    }

    public JvmSelectionPage getJvmPage() {
        return jvmPage;
    }

    public boolean isConversion() {
        return conversion;
    }

    public boolean isConsoleMode() {
        return FrontendApplication.getInstance().isConsoleMode();
    }

    /**
     * The session the integration type created; null if the wizard was cancelled.
     */
    public Session getSession() {
        if (integration == null) {
            return null;
        }
        return integration.getLastSettings();
    }

    public boolean isCompleted() {
        return integration != null && isFinished();
    }

    /**
     * Conversions start on the first page of their integration type. Types 102 and 106 start on
     * the JVM phase and 101 on the platform phase; currentStep is set to the skipped phase before
     * them, so onPhaseRequested treats the start as arriving from it.
     */
    @Override
    protected String getFirstPhase() {
        if (conversion) {
            return integrationPages[0].getName();
        }
        if (typeId == IntegrationType.JAVA_BROWSER_PLUGIN || typeId == IntegrationType.INSTALL4J_PROJECT) {
            currentStep = PLATFORM_PHASE;
            return JVM_VERSION_PHASE;
        }
        if (typeId == IntegrationType.GENERIC_APPLICATION) {
            currentStep = CHOOSE_APPSERVER_PHASE;
            return PLATFORM_PHASE;
        }
        return super.getFirstPhase();
    }

    /**
     * currentStep holds the previous phase until the assignment at the end; every early return
     * leaves it unchanged.
     */
    public void onPhaseRequested(String phase) {
        if (phase.equals(CHOOSE_APPSERVER_PHASE)) {
            wizardListPage.activate();
        } else if (phase.equals(PLATFORM_PHASE)) {
            platformPage.activate();
        } else if (phase.equals(JVM_VERSION_PHASE)) {
            // Only a forward move from the platform phase reads the platform and the chosen type;
            // coming back from a later phase keeps the JVM page as it is.
            if (currentStep.equals(PLATFORM_PHASE)) {
                platform = platformPage.getSelectedPlatform();
                if (!conversion) {
                    integration = wizardListPage.getSelectedWizard();
                }
                jvmPage.refresh();
            }
            jvmPage.activate();
        } else if (phase.equals(STARTUP_MODE_PHASE)) {
            // With the integration pages defined and no previous phase, this phase is skipped.
            if (!isRestDefined() && currentStep.length() <= 0) {
                advance();
                return;
            }
            // Coming back here drops the integration pages and rebuilds the phases without them.
            if (integrationPages != null) {
                setTitle(TITLE);
                integrationPages = null;
                reset();
            }
            startupModePage.activate();
        } else if (phase.equals(DEFINE_REST)) {
            if (!integration.isAvailable()) {
                return;
            }
            if (conversion) {
                setTitle(integration.getName());
            } else {
                StringBuilder title = new StringBuilder(TITLE + " - " + integration.getName());
                if (platform != null) {
                    title.append(" on Remote ");
                    title.append(platform.getDescription());
                }
                setTitle(title.toString());
            }
            integration.setWizard(this);
            // Null pages are dropped; reset then rebuilds the phases with these pages.
            integrationPages = filterNonNull(integration.getSubTypes());
            reset();
            advance();
            return;
        } else if (integrationPages != null) {
            try {
                // The integration type may veto the move; if it throws, the wizard is cancelled.
                if (!integration.accepts(phase, currentStep)) {
                    return;
                }
            } catch (Throwable t) {
                FrontendApplication.reportError(t);
                cancel();
                return;
            }
            for (WizardPage page : integrationPages) {
                if (page.getName().equals(phase)) {
                    page.activate();
                }
            }
        }
        currentStep = phase;
    }

    @Override
    protected void buildPhases() {
        // The rest is still to be defined only while there are no integration pages.
        setRestDefined(integrationPages == null);
        if (!conversion) {
            addStep(CHOOSE_APPSERVER_PHASE, "Choose wizard");
            addStep(PLATFORM_PHASE, "Local or remote");
            addStep(JVM_VERSION_PHASE, "Profiled JVM");
            addStep(STARTUP_MODE_PHASE, "Startup mode");
        }
        if (!isRestDefined()) {
            for (WizardPage page : integrationPages) {
                addStep(page.getName(), page.getTitle());
            }
        }
        // The pages do not exist yet while the constructor of WizardPanel2 runs this.
        if (initialized) {
            addPages();
        }
    }

    @Override
    protected void onShow() {
        super.onShow();
        DialogUtil.getHelpSupport().setDefaultButton(getRootPane(), HELP_ID);
    }

    @Override
    public void cancel() {
        // After this, getSession returns null and isCompleted returns false.
        integration = null;
        super.cancel();
    }

    private void createPages() {
        wizardListPage = new WizardListPage(this);
        platformPage = new ProfiledLocationStep(this);
        jvmPage = new JvmSelectionPage(this);
        startupModePage = new StartupModeStep(this);
        addPages();
    }

    private void addPages() {
        addPanel(wizardListPage);
        addPanel(platformPage);
        addPanel(jvmPage);
        addPanel(startupModePage);
        if (!isRestDefined()) {
            for (WizardPage page : integrationPages) {
                addPanel(page);
            }
        }
    }

    /**
     * Drops null entries and keeps the order; a null array stays null.
     */
    private WizardPage[] filterNonNull(WizardPage[] pages) {
        if (pages == null) {
            return null;
        }
        ArrayList<WizardPage> result = new ArrayList<WizardPage>(pages.length);
        for (WizardPage page : pages) {
            if (page != null) {
                result.add(page);
            }
        }
        return result.toArray(new WizardPage[result.size()]);
    }
}
