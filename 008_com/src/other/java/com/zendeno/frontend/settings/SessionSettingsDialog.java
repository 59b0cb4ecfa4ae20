/*
 * Tabbed editor for one FilterSettings session, with application, filter, profiling, trigger and
 * probe tabs whose panels are each built by a SettingsTabAction that passes in the current
 * session. Instances are cached per owner Window through forWindow, so callers reuse one dialog
 * and must call setSession before showing it. setSession remembers the session name so that a
 * cancel or a failed script compile can restore it. On accept, validateSettings compiles the
 * session's scripts and refreshes the windows showing the session, and refreshAfterClose then
 * saves the config. Other settings code reads filter names and evaluation sources from here,
 * preferring the live values of the application tab.
 */
package com.zendeno.frontend.settings;

import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.BaseDialog;
import com.sylanex.ui.widgets.TabbedDialog;
import com.sylanex.ui.actions.CompositeAction;
import com.sylanex.core.config.eval.JdkRegistry;
import com.sylanex.core.config.eval.ValueSource;
import com.install4j.api.Util;
import com.zendeno.frontend.settings.filters.FilterSettingsPanel;
import com.zendeno.frontend.settings.profiling.ProfilingSettingsPanel;
import com.zendeno.frontend.settings.probes.ProbesSettingsPanel;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.settings.filters.selection.FilterSelection;
import com.zendeno.frontend.scripteditor.ScriptCompileChecker;
import com.zendeno.frontend.settings.application.ApplicationSettingsPanel;
import com.zendeno.frontend.triggers.TriggerSettingsPanel;
import com.zendeno.frontend.window.BaseWindow;
import com.zendeno.launch.JdkChoice;
import com.zendeno.config.ConfigManager;
import com.zendeno.model.EvalContext;
import com.zendeno.model.FilterSettings;
import com.zendeno.model.SessionProvider;
import com.zendeno.model.probe.ProbeDefinition;
import com.zendeno.model.settings.ProbeOption;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.WeakHashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;

public class SessionSettingsDialog extends TabbedDialog<ProbeSettingsPanelBase> implements SessionProvider
{
  private static final String sessionsId = "zendeno.sessions";

  public static final String APPLICATION_TAB = "application", FILTERS_TAB = "filters", PROFILING_TAB = "profiling",
    TRIGGERS_TAB = "triggers", PROBES_TAB = "probes";

  public static final Icon OPEN_ICON = GuiHelper.loadIcon("open_16.png"),
      SAVE_ICON = GuiHelper.loadIcon("save_16.png"),
      APPLICATION_ICON_SMALL = GuiHelper.loadIcon("settings_application_16.png"),
      FILTERS_ICON_SMALL = GuiHelper.loadIcon("settings_filters_16.png"),
      PROFILING_ICON_SMALL = GuiHelper.loadIcon("settings_profiling_16.png"),
      TRIGGERS_ICON_SMALL = GuiHelper.loadIcon("settings_triggers_16.png"),
      PROBES_ICON_SMALL = GuiHelper.loadIcon("probes_16.png");

  private static final Icon APPLICATION_ICON_LARGE = GuiHelper.loadIcon("settings_application_32.png"),
      FILTERS_ICON_LARGE = GuiHelper.loadIcon("settings_filters_32.png"),
      PROFILING_ICON_LARGE = GuiHelper.loadIcon("settings_profiling_32.png"),
      TRIGGERS_ICON_LARGE = GuiHelper.loadIcon("settings_triggers_32.png"),
      PROBES_ICON_LARGE = GuiHelper.loadIcon("probes_32.png");

  private static final int dialogWidth = 750, dialogHeight = 750;

  /**
   * Keys are the owner windows; a WeakHashMap drops an entry once its window is no longer
   * reachable elsewhere, and clearCache empties the map.
   */
  private static WeakHashMap<Window,SessionSettingsDialog> dialogsByWindow = new WeakHashMap<Window,SessionSettingsDialog>();

  /**
   * Set by callers, and cleared every time the dialog is hidden.
   */
  private FilterSelection selectedSettings;

  /**
   * The window that controls this dialog.
   */
  BaseWindow owner;

  private FilterSettings session;
  /**
   * Captured in setSession and written back to the session on cancel or on a failed compile.
   */
  private String sessionName;
  private ScriptCompileChecker sessionValidator;

  private JButton actionButton;
  private Action buttonAction;

  public static SessionSettingsDialog forWindow(Window owner, BaseWindow window)
  {
    // A cached dialog is returned as it is, so the BaseWindow passed in a later call for the same
    // owner is ignored.
    SessionSettingsDialog dialog = dialogsByWindow.get(owner);
    if (dialog == null) {
      // Owners that are not a BaseFrame are cast to BaseDialog, so any other Window type throws
      // ClassCastException.
      if (owner instanceof BaseFrame) {
        dialog = new SessionSettingsDialog((BaseFrame)owner, window);
      }
      else {
        dialog = new SessionSettingsDialog((BaseDialog)owner, window);
      }
      dialogsByWindow.put(owner, dialog);
    }

    return dialog;
  }

  public static void clearCache()
  {
    dialogsByWindow.clear();
  }

  private SessionSettingsDialog(BaseFrame owner, BaseWindow window)
  {
    super(owner);

    this.owner = window;
    initDialog();
  }

  private SessionSettingsDialog(BaseDialog owner, BaseWindow window)
  {
    super(owner);

    this.owner = window;
    initDialog();
  }

  public void setSelectedSettings(FilterSelection selectedSettings)
  {
    this.selectedSettings = selectedSettings;
  }
  public FilterSelection getSelectedSettings()
  {
    return selectedSettings;
  }

  @Override
  public FilterSettings getSession()
  {
    return session;
  }

  @Override
  protected String getTitleText()
  {
    return "Session Settings";
  }

  @Override
  protected void createTabs()
  {
    // The first argument is the tab id constant, and the HTML label breaks the caption into two
    // centred lines.
    addTab(new SettingsTabAction(APPLICATION_TAB, APPLICATION_ICON_LARGE, "<html><center>Application<br>Settings") {
      @Override
      protected ProbeSettingsPanelBase createPanel()
      {
        return new ApplicationSettingsPanel(SessionSettingsDialog.this, owner);
      }
    });

    addTab(new SettingsTabAction(FILTERS_TAB, FILTERS_ICON_LARGE, "<html><center>Filter<br>Settings") {
      @Override
      protected ProbeSettingsPanelBase createPanel()
      {
        return new FilterSettingsPanel(SessionSettingsDialog.this, owner);
      }
    });

    addTab(new SettingsTabAction(PROFILING_TAB, PROFILING_ICON_LARGE, "<html><center>Profiling<br>Settings") {
      @Override
      protected ProbeSettingsPanelBase createPanel()
      {
        return new ProfilingSettingsPanel(SessionSettingsDialog.this, owner);
      }
    });

    addTab(new SettingsTabAction(TRIGGERS_TAB, TRIGGERS_ICON_LARGE, "<html><center>Triggers<br>Settings") {
      @Override
      protected ProbeSettingsPanelBase createPanel()
      {
        return new TriggerSettingsPanel(SessionSettingsDialog.this, owner);
      }
    });

    addTab(new SettingsTabAction(PROBES_TAB, PROBES_ICON_LARGE, "<html><center>JEE &<br>Probes") {
      @Override
      protected ProbeSettingsPanelBase createPanel()
      {
        return new ProbesSettingsPanel(SessionSettingsDialog.this, owner);
      }
    });
  }

  public void setSession(FilterSettings session)
  {
    this.session = session;

    sessionName = session.getName();

    // Tabs that already exist are updated here, while tabs built later receive the session in
    // SettingsTabAction.initPanel.
    for (ProbeSettingsPanelBase panel : getTabs())
      panel.setSession(session);
  }

  @Override
  protected String getDialogId()
  {
    return sessionsId;
  }

  @Override
  protected void createComponents()
  {
    super.createComponents();

    // The button's action combines the owner's view action with one action that applies every tab
    // and one that resets every tab; the trailing null is passed on as given.
    actionButton = new JButton(buttonAction = new CompositeAction(owner.getViewAction(),
      new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          applyAllSettings();
        }
      },
      new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          resetAllSettings();
        }
      }, null
    ));
    actionButton.setMnemonic('G');
    // The icon is cleared so the button shows no icon.
    actionButton.setIcon(null);

    // The checker is given this dialog, which implements SessionProvider, so it checks whatever
    // session is currently set.
    sessionValidator = new ScriptCompileChecker(this);
  }

  @Override
  protected void onCancel()
  {
    // Restore the session name that was present when the session was set.
    session.setName(sessionName);

    super.onCancel();
  }

  @Override
  protected boolean validateSettings()
  {
    // When compiling fails, the name is restored and each built-in probe definition from the
    // probes tab is written back into the session's probe map under its key, replacing entries
    // with the same key; returning false rejects the settings.
    if (!sessionValidator.compileAll(session))
    {
      session.setName(sessionName);

      ProbesSettingsPanel probesPanel = findProbesTab();
      if (probesPanel != null)
        for (ProbeDefinition probe : probesPanel.getBuiltInPanel().getProbeModel().getDefinitions())
          session.getProbeMap().put(probe.getKey(), probe);

      return false;
    }

    // Every main window showing this session refreshes its session view, and calls updateFor as
    // well when shouldRefreshWindows holds.
    List<MainWindow> windows = FrontendApplication.getInstance().getWindowsFor(session);
    if (windows.size() > 0) {
      for (MainWindow window : windows) {
        window.getSessionView().refresh();
        if (shouldRefreshWindows())
          window.updateFor(this, false);
      }
    }

    return true;
  }

  @Override
  protected void addButtons(JPanel buttonPanel)
  {
    super.addButtons(buttonPanel);

    // Tagged to the left and placed in the "buttons" size group, so it matches the height of the
    // standard buttons.
    buttonPanel.add(actionButton, "tag left, sgy buttons");
  }

  @Override
  protected int getDefaultWidth()
  {
    return dialogWidth;
  }

  @Override
  protected int getDefaultHeight()
  {
    // 765 pixels on macOS, 750 elsewhere.
    return Util.isMacOS() ? dialogHeight + 15 : dialogHeight;
  }

  private void applyAllSettings()
  {
    for (ProbeSettingsPanelBase panel : getTabs())
      panel.apply();
  }

  private void resetAllSettings()
  {
    for (ProbeSettingsPanelBase panel : getTabs())
      panel.reset();
  }

  @Override
  public void setVisible(boolean b)
  {
    // Hiding drops the filter selection so that it is not carried over to the next session edited
    // in this cached dialog.
    if (!b)
      selectedSettings = null;

    super.setVisible(b);
  }

  public void refreshAfterClose()
  {
    ConfigManager analysisCache = ConfigManager.getInstance();

    // The config is saved even if no tab changed, but the view is refreshed only when some tab
    // reports a change and the owner is a MainWindow showing this very session object.
    analysisCache.saveConfig();

    if (anyTabModified()) {
      if (owner instanceof MainWindow)
      {
        MainWindow frontend = (MainWindow)owner;
        if (frontend.getSession() == session)
          frontend.refreshSessionView();
      }
    }
  }

  private boolean anyTabModified()
  {
    for (ProbeSettingsPanelBase panel : getTabs()) {
      if (panel.isModified())
        return true;
    }

    return false;
  }

  public List<String> getFilterNames()
  {
    // The live selection in the application tab wins, and the session's stored names are used only
    // when that tab does not exist.
    ApplicationSettingsPanel applicationPanel = findSettingsTab();
    if (applicationPanel != null)
      return applicationPanel.getFilterSelection().getNames();

    return session.getFilterNames();
  }

  public void setFilterNames(List<String> filterNames)
  {
    ApplicationSettingsPanel applicationPanel = findSettingsTab();
    // Without an application tab, the names are not stored anywhere.
    if (applicationPanel != null)
      applicationPanel.getFilterSelection().setNames(filterNames);
  }

  /**
   * @return The registry from the Application Settings tab, if it exists. Else a new context for this dialog.
   */
  public JdkRegistry<ProbeOption> getProbeConfig()
  {
    ApplicationSettingsPanel applicationPanel = findSettingsTab();
    return applicationPanel != null ? applicationPanel.getRegistry() : new EvalContext(this);
  }

  public ValueSource<JdkChoice> getEventConfig()
  {
    ApplicationSettingsPanel applicationPanel = findSettingsTab();
    // Uses the same fallback as getProbeConfig, but returns the registry's choices when the tab
    // exists.
    return applicationPanel != null ? applicationPanel.getRegistry().getChoices() : new EvalContext(this);
  }

  private ApplicationSettingsPanel findSettingsTab()
  {
    // Returns the first matching tab in tab order, or null when there is none.
    for (ProbeSettingsPanelBase panel : getTabs()) {
      if (panel instanceof ApplicationSettingsPanel)
        return (ApplicationSettingsPanel)panel;
    }

    return null;
  }

  private ProbesSettingsPanel findProbesTab()
  {
    for (ProbeSettingsPanelBase panel : getTabs()) {
      if (panel instanceof ProbesSettingsPanel)
        return (ProbesSettingsPanel)panel;
    }

    return null;
  }

  /**
   * As an inner class, each action reads the dialog's current session at the moment its panel is
   * initialised.
   */
  abstract class SettingsTabAction extends TabbedDialog<ProbeSettingsPanelBase>.TabAction<ProbeSettingsPanelBase>
  {
    protected SettingsTabAction(String title, Icon icon, String label)
    {
      super(title, icon, label);
    }

    @Override
    protected void initPanel(ProbeSettingsPanelBase panel)
    {
      // The session is set before the base initialisation, so that step already sees the session
      // that is being edited.
      panel.setSession(session);

      super.initPanel(panel);
    }
  }
}
