/*
 * Drives the integration wizard. Two fixed pages choose an integration and a local or remote
 * platform, then the chosen AppServerIntegration supplies the remaining steps. The constructor
 * creates both pages and then uses mode to pick the start. Modes 103 to 105 fix the integration
 * and drop the fixed pages. Mode 102 and those three build the steps at once, and mode 101 starts
 * on the platform page. onPhaseChanged reacts to each page change, and entering "defineRest"
 * builds the steps. definePhases and addPanels register phases and panels from the steps array,
 * which stays null until then.
 */
package com.zendeno.frontend.integration.appserver;

import com.zendeno.frontend.FrontendUtil;

import com.welneria.framework.platform.Platform;
import com.quavofen.ui.PhaseListener;
import com.quavofen.ui.Wizard;
import com.zendeno.frontend.classpath.SessionConfig2;
import com.zendeno.frontend.integration.wizard.IntegrationWizardPage;
import com.zendeno.frontend.integration.wizard.ProfiledLocationPage;
import com.zendeno.frontend.FrontendApplication;

import java.util.ArrayList;

/**
 * Configuration wizard
 */
@SuppressWarnings({"UnqualifiedFieldAccess", "IfMayBeConditional", "AccessingNonPublicFieldOfAnotherObject",
                                   "HardCodedStringLiteral"})
public class WizardDialog extends Wizard implements PhaseListener {
  public static final String PAGE_APPSERVER = "chooseAppserver";
  public static final String PAGE_PLATFORM = "platform";
  public static final String TITLE = "Integration Wizard";
  private static final int WIDTH4 = 650;
  private static final int HEIGHT4 = 450;
  private static final String HELP_ID = "zendeno.setup"; //NON-NLS

  private IntegrationWizardPage appserverPage;
  private ProfiledLocationPage platformPage;

  private AppServerIntegration config;

  // Null until "defineRest" builds it; while null, definePhases puts the wizard in rest mode with
  // only the fixed pages.
  private IntegrationItem[] steps;
  // Name of the last phase shown; empty means no page has been visited yet, which lets
  // onPhaseChanged skip the platform page.
  protected String currentPage = "";
  // definePhases adds panels only once this is true, so it never adds pages that have not been
  // created yet.
  private boolean initialized = false;
  private Platform remote;

  @SuppressWarnings({"InstanceVariableMayNotBeInitializedByReadObject"})
  private int mode;
  private boolean restricted;

  public WizardDialog(int mode) {
    super(null, TITLE);
    this.mode = mode;

    // The pages must exist before the mode handling below, which may call
    // appserverPage.selectWizard.
    initialize();

    // which wizard shall be executed
    restricted = mode == 103 ||
            mode == 104 ||
            mode == 105;
    // Mode zero or below leaves the choice of integration to the user.
    if (mode > 0) {
      if (restricted) {
        config = AppServerIntegration.forType(mode);
      } else {
        // Unrestricted positive modes only preselect the integration on the choose page.
        appserverPage.selectWizard(mode);
      }
    }

    // if restricted, go directly to the definition of steps
    if (mode == 102 || restricted) {
      // Builds the integration's steps right away; currentPage is then cleared so the first page
      // counts as not yet visited.
      onPhaseChanged("defineRest");
      currentPage = "";
    }
  }

  @Override
  protected int getDefaultWidth() {
    return WIDTH4;
  }

  @Override
  protected int getDefaultHeight() {
    return HEIGHT4;
  }

  public AppServerIntegration getConfig() {
    return config;
  }

  public Platform getRemote() {
    return remote;
  }

  public boolean isRestricted() {
    return restricted;
  }

  public boolean isDone() {
    return config.isOfflineCapable();
  }

  @Override
  protected String firstPhase() {

    if (mode == 102 || mode == 103 || mode == 104 || mode == 105) {
      // These modes start at the first integration step, which the constructor has already built.
      return steps[0].getName();
    } else if (mode == 101) {
      currentPage = PAGE_APPSERVER;
      // Mode 101 opens on the platform page, with the choose page recorded as already visited.
      return PAGE_PLATFORM; // phase of the remote config page
    } else {
      return super.firstPhase();
    }
  }

  @Override
  public void onPhaseChanged(String phase) {
    if (phase.equals(PAGE_APPSERVER)) {
      appserverPage.activate();
    } else if (phase.equals(PAGE_PLATFORM)) {

      // Once steps exist and no page has been shown yet, as after the constructor's early build,
      // the platform page is skipped by moving to the next phase.
      if (!isRest() && currentPage.length() <= 0) {
        selectNext();
        return;
      }

      // Coming back to the platform page discards the built steps and rebuilds with only the fixed
      // pages, so another integration or platform can be chosen.
      if (steps != null) {
        updateTitle(TITLE);
        steps = null;
        rebuild();
      }
      platformPage.activate();

    } else if (phase.equals("defineRest")) {

      // get remote
      remote = platformPage.getRemotePlatform();

      // get wizard
      if (!restricted) {
        // Restricted mode keeps the config the constructor got from AppServerIntegration.forType.
        config = appserverPage.getSelectedWizard();
      }
      if (!config.isAvailable()) {
        // An unavailable integration leaves the steps unbuilt and currentPage unchanged.
        return;
      }

      // create wizard steps
      if (restricted) {
        updateTitle(config.getName4());
      } else {
        // Gives, for example, "Integration Wizard - <name> on Remote <description>" when a remote
        // platform was chosen.
        StringBuffer sb = new StringBuffer(TITLE + " - " + config.getName4()); // NON-NLS
        if (remote != null) {
          sb.append(" on Remote ");
          sb.append(remote.getDescription());
        }
        updateTitle(sb.toString());
      }

      // build wizard
      config.initialize(this);
      // The integration is initialized with this dialog before its items are read; null items are
      // dropped by filterSteps.
      steps = filterSteps(config.getItems());
      rebuild();

      // select first step
      selectNext();
      // Returns before currentPage is set, so "defineRest" is never remembered as a visited page.
      return;

    } else if (steps != null) {

      // early exit if incompatible phases
      try {
        // When the integration rejects moving from currentPage to this phase, no step is activated
        // and currentPage keeps its old value.
        if (!config.isCompatible(phase, currentPage)) {
          return;
        }
      } catch (Throwable t) {
        FrontendApplication.reportError(t);
        // Any failure in the check is reported and the current step is aborted.
        abortStep();
      }

      // show corresponding step
      for (IntegrationItem step : steps) {
        // Every step whose name equals the phase is activated.
        if (step.getName().equals(phase)) step.activate();
      }
    }

    // remember
    currentPage = phase;
  }

  public SessionConfig2 getProfileSettings() {
    // Null until an integration has been chosen.
    if (config == null) return null;
    return config.getSession();
  }

  public boolean isProfileAvailable() {
    return config != null && config.hasSettings();
  }

  @Override
  protected void definePhases() {

    // Rest mode, with no integration steps, is on exactly while steps is null.
    setRestMode(steps == null);

    // add mandatory pages
    if (!(mode == 103 || mode == 104 ||
            mode == 105)) {
      addPhase(PAGE_APPSERVER, "Choose wizard");
      addPhase(PAGE_PLATFORM, "Local or remote");
    }

    // add config-specific pages
    if (!isRest()) {
      for (IntegrationItem step : steps) {
        addPhase(step.getName(), step.getLabel());
      }
    }

    // add as soon as possible
    if (initialized) {
      // Panels are re-added after each rebuild so they match the current phases.
      addPanels();
    }
  }

  @Override
  protected void onShow() {
    super.onShow();
    FrontendUtil.enableHelpKey(getRootPane(), HELP_ID);
  }

  private void initialize() {
    createPages();
    initialized = true;
  }

  private void createPages() {
    appserverPage = new IntegrationWizardPage(this);
    platformPage = new ProfiledLocationPage(this);
    // Registers the two fixed pages, plus the steps when not in rest mode.
    addPanels();
  }

  private void addPanels() {
    addPanel(appserverPage);
    addPanel(platformPage);
    // STEPS
    if (!isRest()) {
      for (IntegrationItem item : steps) {
        addPanel(item);
      }
    }
  }

  private IntegrationItem[] filterSteps(IntegrationItem[] source) {
    if (source == null) return null;
    // Keeps non-null items in order, e.g. [a, null, b] becomes [a, b]; a null source returns null,
    // leaving steps null.
    ArrayList<IntegrationItem> target = new ArrayList<IntegrationItem>(source.length);
    for (IntegrationItem item : source) {
      if (item != null) {
        target.add(item);
      }
    }
    return target.toArray(new IntegrationItem[target.size()]);
  }
}
