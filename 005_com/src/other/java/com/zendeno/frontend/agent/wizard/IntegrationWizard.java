/*
 * Runs the integration wizard as a phased dialog. The user chooses an integration type, a local or
 * remote platform, the profiled JVM and the startup mode, then goes through pages supplied by the
 * chosen AppServerIntegration. onPhaseChanged is the hub: it activates each phase's page and
 * records the previous phase in currentStep. On the defineRest phase it attaches the integration,
 * collects its pages and resets the dialog, and definePhases and addPages then read those pages.
 * Types 103 to 105 run in agent mode and skip the four fixed phases, while 106 and 101 enter later
 * fixed phases.
 */
package com.zendeno.frontend.agent.wizard;

import com.welneria.framework.wizard.PhaseListener;
import com.welneria.framework.wizard.PhasedDialog;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.integration.wizard.JvmInfo;
import com.zendeno.frontend.agent.wizard.pages.PlatformPage;
import com.zendeno.frontend.agent.wizard.pages.StartupModePage;
import com.zendeno.frontend.integration.wizard.WizardChooserPage;
import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.probe.Platform;
import com.zendeno.settings.SessionConfig2;

import java.util.ArrayList;

public class IntegrationWizard extends PhasedDialog implements PhaseListener {

  public static final String CHOOSE_APPSERVER = "chooseAppserver";
  public static final String PLATFORM = "platform";
  public static final String JVM_VERSION = "jvmVersion";
  public static final String STARTUP_MODE = "startupMode";

  public static final String wizardTitle = FrontendMessages.getMessage("integration.wizard.title");

  private static final int WIDTH = 750;
  private static final int HEIGHT = 550;

  private static final String HELP_ID = "zendeno.setup";

  private WizardChooserPage chooseAppserverPage;
  private PlatformPage platformPage;
  private JvmInfo jvmPage;
  private StartupModePage startupPage;

  private AppServerIntegration agentOptions;
  private ConfigFileUtil[] pages;

  /**
   * Holds the name of the phase handled last. onPhaseChanged compares it with the new phase to
   * decide whether to refresh the JVM page or skip the startup phase.
   */
  protected String currentStep = "";

  /**
   * Becomes true once createPages has built the fixed pages, and definePhases adds panels only
   * after that.
   */
  private boolean initialized = false;

  private Platform remoteConfig;

  private int wizardType;

  private boolean agentMode;
  private ActiveViewHolder frontend;

  public IntegrationWizard(int wizardType, ActiveViewHolder frontend) {
    super(null, wizardTitle);
    this.wizardType = wizardType;
    this.frontend = frontend;
    initialize();

    // Agent mode follows from the type alone. A positive non-agent type preselects that wizard on
    // the chooser page, while 0 or less leaves the choice to the user.
    agentMode = wizardType == 103 ||
            wizardType == 104 ||
            wizardType == 105;
    if (wizardType > 0) {
      if (agentMode) {
        agentOptions = AppServerIntegration.create(wizardType);
      } else {
        chooseAppserverPage.selectWizardById(wizardType);
      }
    }
    if (agentMode) {
      // In agent mode the integration pages are built at once. currentStep is then cleared so the
      // first integration phase is entered with no previous step.
      onPhaseChanged("defineRest");
      currentStep = "";
    }
  }

  public ActiveViewHolder getFrontend() {
    return frontend;
  }

  @Override
  protected boolean hasBusyOverlay() {
    return !FrontendApplication.getInstance().isSilent();
  }

  @Override
  protected int getBaseWidth() {
    return WIDTH;
  }

  @Override
  protected int getBaseHeight() {
    return HEIGHT;
  }

  public AppServerIntegration getPlatformPadding() {
    return agentOptions;
  }

  public Platform createSidebar() {
    return remoteConfig;
  }

  public StartupMode showOverlay() {
    return startupPage.getStartupMode();
  }

  public JvmInfo findLayeredPane() {
    return jvmPage;
  }

  public boolean hideOverlay() {
    return agentMode;
  }

  public boolean hasAgentProfiling() {
    return agentOptions.requiresRestart();
  }

  public SessionConfig2 getAgentProfile() {
    if (agentOptions == null) {
      return null;
    }
    return agentOptions.getSessionSettings();
  }

  public boolean hasAgentConfig() {
    return agentOptions != null && agentOptions.isRemoteEnabled();
  }

  public void clearJvmPage() {
    jvmPage = null;
  }

  public boolean isOpenJ9Jvm() {
    return jvmPage.getJvmConfig().getJvmType().supportsRuntimeChange();
  }

  public boolean isJvmPageReady() {
    return jvmPage != null && jvmPage.isReady();
  }

  @Override
  protected String firstPhase() {
    // Agent types start on the first integration page, so pages must already have been set by the
    // defineRest call in the constructor.
    if (wizardType == 103 || wizardType == 104 || wizardType == 105) {
      return pages[0].getName();
    }
    if (wizardType == 106) {
      // Recording the platform phase as the previous step makes the jvmVersion branch of
      // onPhaseChanged read the selected platform and integration type and refresh the JVM page.
      currentStep = PLATFORM;
      return JVM_VERSION;
    }
    if (wizardType == 101) {
      currentStep = CHOOSE_APPSERVER;
      return PLATFORM;
    }
    return super.firstPhase();
  }

  @Override
  public void onPhaseChanged(String currentStepName) {
    if (currentStepName.equals(CHOOSE_APPSERVER)) {
      chooseAppserverPage.activate();
    } else if (currentStepName.equals(PLATFORM)) {
      platformPage.activate();
    } else if (currentStepName.equals(JVM_VERSION)) {
      // Only a forward move from the platform phase reloads the platform and integration type.
      // Coming back from a later phase just activates the page.
      if (currentStep.equals(PLATFORM)) {
        remoteConfig = platformPage.getSelectedPlatform();
        if (!agentMode) {
          agentOptions = chooseAppserverPage.getSelectedType();
        }
        jvmPage.refresh();
      }
      jvmPage.activate();
    } else if (currentStepName.equals(STARTUP_MODE)) {
      // With no rest phase and no previous step, the startup phase is skipped by advancing.
      // Otherwise any integration pages are dropped and the plain title is restored before the
      // startup page shows.
      if (!hasRestPhase() && currentStep.length() <= 0) {
        advance();
        return;
      } else {
        if (pages != null) {
          setWizardTitle(wizardTitle);
          pages = null;
          reset();
        }
        startupPage.activate();
      }
    } else if (currentStepName.equals("defineRest")) {
      // An unavailable integration leaves the wizard as it is and does not change currentStep.
      if (!agentOptions.isAvailable()) {
        return;
      }
      if (agentMode) {
        setWizardTitle(agentOptions.getDisplayName());
      } else {
        StringBuilder sb = new StringBuilder(wizardTitle + " - ");
        if (remoteConfig != null) {
          sb.append(FrontendMessages.getMessage("0.on.remote.1.title", agentOptions.getDisplayName(), remoteConfig.describe()));
        } else {
          sb.append(agentOptions.getDisplayName());
        }
        setWizardTitle(sb.toString());
      }
      agentOptions.attachTo(this);

      // Null entries from the integration are dropped. reset then follows the change to pages,
      // which definePhases and addPages read, and advance moves on. Returning here leaves
      // currentStep unchanged.
      pages = nonNullPages(agentOptions.getComponents());
      reset();
      advance();
      return;
    } else if (pages != null) {
      try {
        // The integration can refuse a move between its pages, given the target and previous phase
        // names. Any exception it throws cancels the wizard.
        if (!agentOptions.accepts(currentStepName, currentStep)) {
          return;
        }
      } catch (Throwable throwable) {
        FrontendApplication.handleError(throwable);
        cancel();
      }
      for (ConfigFileUtil page : pages) {
        if (page.getName().equals(currentStepName)) {
          page.activate();
        }
      }
    }
    currentStep = currentStepName;
  }

  /**
   * Returns null for null input, and otherwise a copy without null entries; for example, [a, null,
   * b] becomes [a, b].
   */
  private ConfigFileUtil[] nonNullPages(ConfigFileUtil[] pages) {
    if (pages == null) {
      return null;
    }
    ArrayList<ConfigFileUtil> tmp = new ArrayList<ConfigFileUtil>(pages.length);
    for (ConfigFileUtil page : pages) {
      if (page != null) {
        tmp.add(page);
      }
    }
    return tmp.toArray(new ConfigFileUtil[0]);
  }

  @Override
  protected void definePhases() {
    // Rest phases are allowed only while no integration pages are defined.
    setRestAllowed(pages == null);

    if (!(wizardType == 103 || wizardType == 104 || wizardType == 105)) {

      addPhase(CHOOSE_APPSERVER, FrontendMessages.getMessage("choose.wizard.index.label"));
      addPhase(PLATFORM, FrontendMessages.getMessage("local.or.remote.index.label"));
      addPhase(JVM_VERSION, FrontendMessages.getMessage("profiled.jvm.index.label"));
      addPhase(STARTUP_MODE, FrontendMessages.getMessage("startup.mode.index.label"));

    }
    // Each integration page gets one phase named after the page, so pages must be non-null
    // whenever hasRestPhase is false.
    if (!hasRestPhase()) {
      for (ConfigFileUtil page : pages) {
        addPhase(page.getName(), page.getIndexLabel());
      }
    }
    if (initialized) {
      addPages();
    }
  }

  @Override
  protected void registerHelp() {
    super.registerHelp();
    Dialogs.getInstance().enableHelpKey(getRootPane(), IntegrationWizard.HELP_ID);
  }

  @Override
  public void cancel() {
    // Clearing the integration first makes getAgentProfile return null and hasAgentConfig return
    // false after cancelling.
    agentOptions = null;
    super.cancel();
  }

  private void initialize() {
    createPages();
    initialized = true;
  }

  private void createPages() {
    chooseAppserverPage = new WizardChooserPage(this);
    platformPage = new PlatformPage(this);
    jvmPage = new JvmInfo(this);
    startupPage = new StartupModePage(this);
    addPages();
  }

  private void addPages() {
    addPanel(chooseAppserverPage);
    addPanel(platformPage);
    // A JVM page removed through clearJvmPage is left out of the panels.
    if (jvmPage != null) {
      addPanel(jvmPage);
    }
    addPanel(startupPage);
    if (!hasRestPhase()) {
      for (ConfigFileUtil page : pages) {
        addPanel(page);
      }
    }
  }
}
