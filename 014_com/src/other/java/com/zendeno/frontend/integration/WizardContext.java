/*
 * Drives a multi-step integration wizard. Standard phases choose a server integration, a local or
 * remote platform, a JVM and a startup mode, and the chosen template may then add its own pages.
 * onPhaseChanged reacts to each step change: it activates the matching screen, copies choices into
 * the shared fields (template, selectedRemote, restScreens), and records the step in currentStep,
 * which later steps read. Wizard types 103, 104 and 105 are "rest mode": they skip the standard
 * phases, take the template from the type, and start straight on its pages. Types 101, 102 and 106
 * start partway through the standard phases.
 */
package com.zendeno.frontend.integration;

import com.welneria.framework.wizard.PhaseListener;
import com.welneria.framework.wizard.WizardPanel;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.integration.setup.AppServerWizardPage;
import com.zendeno.frontend.integration.setup.JvmSelection;
import com.zendeno.frontend.integration.setup.PlatformSelectionScreen;
import com.zendeno.frontend.integration.setup.StartupModePage;
import com.zendeno.frontend.views.ProfilerWindow;
import com.zendeno.platform.Platform;
import com.zendeno.settings.SessionConfig;
import com.zendeno.jvm.VendorRegistry;

import java.util.ArrayList;

public class WizardContext extends WizardPanel implements PhaseListener
{
  public static final String CHOOSE_APPSERVER_STEP = "chooseAppserver";
  public static final String PLATFORM_STEP = "platform";
  public static final String JVM_VERSION_STEP = "jvmVersion";
  public static final String STARTUP_MODE_STEP = "startupMode";
  public static final String WIZARD_TITLE = "Integration Wizard";

  private static final int WIDTH = 750;
  private static final int HEIGHT = 550;
  private static final String HELP_ID = "zendeno.setup";

  private AppServerWizardPage appserverScreen;
  private PlatformSelectionScreen platformScreen;
  private JvmSelection jvmScreen;
  private StartupModePage startupScreen;
  /**
   * Current integration. It is set from the type in rest mode, or from the server screen when the
   * JVM step is entered after the platform step, and cancel() sets it to null.
   */
  private ServerIntegration template;
  /**
   * Template-supplied pages with null entries removed. Null means only the standard phases are
   * used, and buildPhases turns on the "defineRest" step only while it is null.
   */
  private WizardPage[] restScreens;
  /**
   * Stays false until createScreens has built the screens, so buildPhases does not add panels
   * before they exist.
   */
  private boolean initialized;
  
  private Platform selectedRemote;
  private int wizardType;
  private ProfilerWindow settings;
  private boolean restMode;
  /**
   * Last step handled; "" until the first step change. onPhaseChanged compares it with the
   * incoming step to decide what to copy.
   */
  protected String currentStep;

  public ProfilerWindow createSidebar() {
    return settings;
  }

  @Override
  protected boolean shouldAnimate() {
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

  public ServerIntegration showOverlay()
  {
    return template;
  }

  public ServerIntegration getSelectedAppserver()
  {
    return appserverScreen.getSelectedWizard();
  }

  public Platform hideOverlay()
  {
    return selectedRemote;
  }

  public StartupMode getStartupMode()
  {
    return startupScreen.getSelectedMode();
  }

  public JvmSelection getJvmScreen()
  {
    return jvmScreen;
  }

  public boolean isRestMode()
  {
    return restMode;
  }

  public boolean hasValidTemplate()
  {
    return template.isDeployed();
  }

  public SessionConfig getProfilingConfig()
  {
    // Null when no template is chosen or after cancel().
    if(template == null)
      return null;
    else
      return template.getSettings();
  }

  public boolean isTemplateLoaded()
  {
    return template != null && template.isRunning();
  }

  public void clearJvmScreen()
  {
    // addScreens checks for null, so after this call later rebuilds add no JVM panel.
    jvmScreen = null;
  }

  protected String getFirstPhase()
  {
    // Rest-mode types begin on the template's first page, which the constructor has already loaded
    // through "defineRest".
    if(wizardType == 103 || wizardType == 104 || wizardType == 105)
      return restScreens[0].getName();
    if(wizardType == 102 || wizardType == 106)
    {
      // Pretends the previous step was "platform", so entering "jvmVersion" still copies the
      // platform and template choices.
      currentStep = "platform";
      return "jvmVersion";
    }
    if(wizardType == 101)
    {
      // Same trick one step earlier: the wizard opens on the platform screen as if the server
      // screen had just been left.
      currentStep = "chooseAppserver";
      return "platform";
    } else
    {
      return super.getFirstPhase();
    }
  }

  public void onPhaseChanged(String step)
  {
    if(step.equals("chooseAppserver"))
    {
      appserverScreen.activate();
    } else
    if(step.equals("platform"))
    {
      platformScreen.activate();
    } else
    if(step.equals("jvmVersion"))
    {
      // Copies choices only when moving forward from the platform screen. Coming back from a later
      // step keeps the earlier values.
      if(currentStep.equals("platform"))
      {
        selectedRemote = platformScreen.getSelectedPlatform();
        if(!restMode)
          template = appserverScreen.getSelectedWizard();
        jvmScreen.updateFromSession();
      }
      jvmScreen.activate();
    }
    else if(step.equals("startupMode"))
    {
      // With "defineRest" disabled and no previous step recorded, this step is skipped at once and
      // currentStep stays unchanged.
      if(!isDefineRestEnabled() && currentStep.length() <= 0)
      {
        gotoNextPhase();
        return;
      }
      // Coming back here from template pages drops them and resets, so the standard phase list is
      // used again.
      if(restScreens != null)
      {
        setTitle("Integration Wizard");
        restScreens = null;
        reset();
      }
      startupScreen.activate();
    }
    else if(step.equals("defineRest"))
    {
       // Returns without recording the step when the template is not available, so currentStep
       // keeps its previous value.
       if(!template.isAvailable())
          return;
      if(restMode)
        setTitle(template.getName());
      else
      {
        // Example: template "Tomcat" with a remote platform described as "Linux x64" gives
        // "Integration Wizard - Tomcat on Remote Linux x64".
        StringBuilder title = new StringBuilder("Integration Wizard - " + template.getName());
        if(selectedRemote != null)
        {
          title.append(" on Remote ");
          title.append(selectedRemote.getDescription());
        }
        setTitle(title.toString());
      }
      template.setSession(this);
      // restScreens is set before reset() and gotoNextPhase() because buildPhases and addScreens
      // read it to add the template's pages.
      restScreens = filterNonNull(template.getSubItems());
      reset();
      gotoNextPhase();
      return;
    } else
    if(restScreens != null)
    {
      try
      {
        // The template can veto a move between two of its pages. A veto returns early, so neither
        // the page nor currentStep changes.
        if(!template.accepts(step, currentStep))
          return;
      }
      catch(Throwable t)
      {
        FrontendApplication.handleException(t);
        // Any failure in the template's check is reported and the wizard is cancelled.
        cancel();
      }
      WizardPage pages[] = restScreens;
      int count = pages.length;
      // Activates every page whose name equals the step, so pages with the same name are all
      // activated.
      for(int i = 0; i < count; i++)
      {
        WizardPage wizPage = pages[i];
        if(wizPage.getName().equals(step))
          wizPage.activate();
      }
    }
    currentStep = step;
  }

  protected void buildPhases()
  {
    // "defineRest" is enabled only while no template pages are loaded, so the wizard reaches that
    // step once per template choice.
    setDefineRestEnabled(restScreens == null);
    if(wizardType != 103 && wizardType != 104 && wizardType != 105)
    {
      addPhase("chooseAppserver", "Choose wizard");
      addPhase("platform", "Local or remote");
      addPhase("jvmVersion", "Profiled JVM");
      addPhase("startupMode", "Startup mode");
    }
    if(!isDefineRestEnabled())
    {
      WizardPage pages[] = restScreens;
      int count = pages.length;
      for(int i = 0; i < count; i++)
      {
        WizardPage wizPage = pages[i];
        addPhase(wizPage.getName(), wizPage.getTitle());
      }

    }
    // When restScreens is null, isDefineRestEnabled() is true, so the template-page loop above and
    // the one in addScreens are skipped.
    if(initialized)
      addScreens();
  }

  public WizardContext(int type, final ProfilerWindow settings)
  {
    super(null, "Integration Wizard");
    // Empty, so the "startupMode" check can tell that no step has run yet.
    currentStep = "";
    initialized = false;
    wizardType = type;
    this.settings = settings;
    initialize();
    // Set after initialize(), so restMode is still false while createScreens builds the screens.
    restMode = type == 103 || type == 104 || type == 105;
    if(type > 0)
      if(restMode)
        template = ServerIntegration.forType(type);
      else
        appserverScreen.selectWizardById(type);
    if(restMode)
    {
      // Loads the template's pages at once, then clears currentStep so the first real step is
      // treated as coming from nowhere.
      onPhaseChanged("defineRest");
      currentStep = "";
    }
  }

  protected void onShow()
  {
    super.onShow();
    IconLoader.getContext().bindHelpKey(getRootPane(), "zendeno.setup");
  }

  public void cancel()
  {
    // Cleared first, so after cancelling showOverlay() and getProfilingConfig() return null.
    template = null;
    super.cancel();
  }

  private void initialize()
  {
    createScreens();
    initialized = true;
  }

  private void createScreens()
  {
    appserverScreen = new AppServerWizardPage(this);
    platformScreen = new PlatformSelectionScreen(this);
    jvmScreen = new JvmSelection(this);
    startupScreen = new StartupModePage(this);
    addScreens();
  }

  private void addScreens()
  {
    // Panel order follows phase order: the four standard screens, then any template pages.
    addPanel(appserverScreen);
    addPanel(platformScreen);
    if(jvmScreen != null)
      addPanel(jvmScreen);
    addPanel(startupScreen);
    if(!isDefineRestEnabled())
    {
      WizardPage pages[] = restScreens;
      int count = pages.length;
      for(int i = 0; i < count; i++)
      {
        WizardPage wizPage = pages[i];
        addPanel(wizPage);
      }

    }
  }

  private WizardPage[] filterNonNull(WizardPage pages[])
  {
    if(pages == null)
      return null;
    ArrayList wizPages = new ArrayList(pages.length);
    WizardPage source[] = pages;
    int count = source.length;
    for(int i = 0; i < count; i++)
    {
        WizardPage wizPage = source[i];
      if(wizPage != null)
        wizPages.add(wizPage);
    }

    // Example: pages [a, null, b] become [a, b]. A null array comes back as null.
    return (WizardPage[])wizPages.toArray(new WizardPage[wizPages.size()]);
  }

  public boolean isJvmCompatible()
  {
    // Looks up the interface for the selected JVM version and mode, and reports whether that
    // interface is supported.
    return VendorRegistry.getInstance().findInterface(jvmScreen.getSelectedVersion(), jvmScreen.getSelectedMode()).isSupported();
  }

  public boolean isJvmSelected()
  {
    // False after clearJvmScreen() and whenever the JVM screen's is64Bit() is false.
    return jvmScreen != null && jvmScreen.is64Bit();
  }



}
