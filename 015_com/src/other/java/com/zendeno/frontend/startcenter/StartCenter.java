/*
 * Start dialog whose vertical tabs hold four session panels, each created lazily the first time it
 * is needed. A newly created panel gets this dialog as property listener, and each panel also gets
 * it as action listener; an openEnabled change from the selected tab's panel toggles the Start
 * button, and an action from a panel whose start was triggered acts like OK. The chosen outcome is
 * kept in result, which OK takes from the current panel and Cancel sets to canceled; both save the
 * open-session panel's state.
 */
package com.zendeno.frontend.startcenter;

import com.welneria.framework.application.StartupHelper;
import com.welneria.framework.gui.CroppedIcon;
import com.welneria.framework.gui.DialogBase;
import com.welneria.framework.gui.EditorUiUtils;
import com.welneria.framework.gui.Lazy;
import com.welneria.framework.gui.tabs.LazyTab;
import com.welneria.framework.gui.tabs.TabbedView;
import com.zendeno.attach.JavaProcess;
import com.zendeno.config.SessionConfig;
import com.zendeno.config.SessionConfigProvider;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.main.MainFrame;
import com.zendeno.frontend.main.Theme;
import com.zendeno.frontend.attach.QuickAttachPanel;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class StartCenter extends DialogBase {
  private static final Icon startCenterIcon = Dialogs.loadIcon("startcenter.png");
  private static final Icon openIcon = Dialogs.loadIcon("startcenter_open_32.png");
  private static final Icon attachIcon = Dialogs.loadIcon("startcenter_attach_32.png");
  private static final Icon newIcon = Dialogs.loadIcon("startcenter_new_32.png");
  private static final Icon snapshotIcon = Dialogs.loadIcon("startcenter_snapshot_32.png");

  /**
   * TYPE_NONE only until the first show; setVisible(true) resets it to TYPE_CANCELED so closing
   * without Start reads as canceled.
   */
  private StartCenterResult result = StartCenterResult.TYPE_NONE;

  private TabbedView tabs;
  /**
   * Factories in tab order, used to reach only panels that have already been created.
   */
  private Collection<Lazy<SessionPanel>> panelFactories;
  private MainFrame frontend;

  public StartCenter(MainFrame frontend) {
    super(frontend.getOwnerWindow());
    this.frontend = frontend;
    // createComponents must run first because the tab view it builds is what createMainComponent
    // returns.
    createComponents();
    layoutComponents();
    addListeners();
    completeInit();
  }

  @Override
  protected String getDialogTitle() {
    return "ZendeNo Start Center";
  }

  @Override
  protected JComponent createMainComponent() {
    return tabs.getComponent();
  }

  public void actionPerformed(ActionEvent e) {
    Object source = e.getSource();
    if (source instanceof SessionPanel && ((SessionPanel)source).isStartTriggered()) {
      doOk();
    } else {
      super.actionPerformed(e);
    }
  }

  public void propertyChange(PropertyChangeEvent evt) {
    Object source = evt.getSource();
    // Only the selected tab's panel may toggle Start; openEnabled events from other panels go to
    // the base handler.
    if (evt.getPropertyName().equals("openEnabled") && tabs.getSelectedTab().getComponent() == source) {
      getOkButton().setEnabled((Boolean)evt.getNewValue());
    } else {
      super.propertyChange(evt);
    }
  }

  public void showQuickAttach() {
    tabs.selectTab(QuickAttachPanel.class);
  }

  public StartCenterResult getResult() {
    return result;
  }

  public JavaProcess getAttachTarget() {
    return getQuickAttachPanel().getAttachTarget();
  }

  public SelectedSnapshot getSelectedSnapshot() {
    return getSnapshotsPanel().getSelectedSnapshot();
  }

  public SessionConfig getSessionConfig() {
    return getCurrentPanel().getSessionConfig();
  }

  public void setVisible(boolean b) {
    if (b) {
      result = StartCenterResult.TYPE_CANCELED;
      // Only created panels are reset; tabs never opened stay uncreated.
      Lazy.forEachCreated(panelFactories, SessionPanel::reset);
      updateSelection();
    }
    super.setVisible(b);
  }

  public void openSession(SessionConfig sessionConfig) {
    OpenSessionPanel openSessionPanel = getOpenSessionPanel();
    openSessionPanel.reset();
    openSessionPanel.selectSession(sessionConfig);
    tabs.selectTab(OpenSessionPanel.class);
  }

  private OpenSessionPanel getOpenSessionPanel() {
    return tabs.getTabComponent(OpenSessionPanel.class);
  }

  private QuickAttachPanel getQuickAttachPanel() {
    return tabs.getTabComponent(QuickAttachPanel.class);
  }

  private SnapshotsPanel getSnapshotsPanel() {
    return tabs.getTabComponent(SnapshotsPanel.class);
  }

  public void closeWithSession() {
    // Set before hiding, and hiding does not reset it, so callers see TYPE_SESSION rather than the
    // canceled default.
    result = StartCenterResult.TYPE_SESSION;
    setVisible(false);
  }

  public boolean validateSession(SessionConfig sessionConfig) {
    return getOpenSessionPanel().validateSession(sessionConfig);
  }

  @Override
  protected void createComponents() {
    super.createComponents();
    getOkButton().setText("Start");
    getCancelButton().setText("Close");

    tabs = new TabbedView(100, null);
    tabs.setOrientation(TabbedView.Orientation.VERTICAL);

    panelFactories = new ArrayList<>();
    addTab("<html><center>Open<br>Session", OpenSessionPanel.class, new Lazy<SessionPanel>(() -> (new OpenSessionPanel(frontend, this, true))), openIcon);
    // The quick attach tab gets its own provider holding one new SessionConfig and uses the
    // compact layout.
    addTab("<html><center>Quick<br>Attach", QuickAttachPanel.class, new Lazy<SessionPanel>(() -> (new QuickAttachPanel(frontend, this, new SessionConfigProvider() {
      SessionConfig sessionConfig = new SessionConfig();

      @Override
      public SessionConfig getSessionConf() {
        return sessionConfig;
      }
    }, true))), attachIcon);
    addTab("<html><center>New<br>Session", NewSessionPanel.class, new Lazy<SessionPanel>(() -> (new NewSessionPanel(frontend, this))), newIcon);
    addTab("<html><center>Open<br>Snapshots", SnapshotsPanel.class, new Lazy<SessionPanel>(() -> (new SnapshotsPanel(frontend, this))), snapshotIcon);

    tabs.layoutTabs();
  }

  private void addTab(String label, Class<? extends SessionPanel> panelClass, Lazy<SessionPanel> factory, Icon icon) {
    // Registered before the tab is added so each panel is wired to this dialog as soon as its
    // factory creates it.
    factory.onCreated(sessionPanel -> sessionPanel.addPropertyChangeListener(this));
    panelFactories.add(factory);
    tabs.addTab(new LazyTab<SessionPanel>(label, panelClass, factory) {
      @Override
      public boolean isTextOnly() {
        return false;
      }

      @Override
      public Icon getIcon(boolean selected) {
        return icon;
      }
    });
  }

  @Override
  protected void layoutComponents() {
    super.layoutComponents();
    getContentPane().add(createNorthPanel(), "North");
  }

  @Override
  protected boolean hasCustomHeader() {
    return true;
  }

  @Override
  protected void addListeners() {
    super.addListeners();
    tabs.addChangeListener(e -> updateSelection());
  }

  @Override
  protected void afterShown() {
    super.afterShown();
    getContentPane().requestFocus();
    // Startup is reported as finished only after the dialog has been shown and focused.
    StartupHelper.startupFinished(FrontendApplication.getInstance());
  }

  @Override
  protected ToolbarPosition getToolbarPosition() {
    return ToolbarPosition.NONE;
  }

  @Override
  protected int getDefaultWidth() {
    return 670;
  }

  @Override
  protected int getDefaultHeight() {
    return 500;
  }

  private JPanel createNorthPanel() {
    JPanel panel = new JPanel(new MigLayout("insets 0", "[]push[]"));
    panel.setBackground(Theme.HEADER_BACKGROUND);
    int imgHeight = startCenterIcon.getIconHeight();
    int imgWidth = startCenterIcon.getIconWidth();
    // The header icon is split into left and right halves pushed to opposite edges; a
    // 400-pixel-wide icon gives two 200-pixel crops at x 0 and 200. With an odd width such as 401,
    // integer division makes both halves 200 wide.
    panel.add(new JLabel(new CroppedIcon(startCenterIcon, 0, 0, imgWidth / 2, imgHeight)));
    panel.add(new JLabel(new CroppedIcon(startCenterIcon, imgWidth / 2, 0, imgWidth / 2, imgHeight)));
    panel.add(EditorUiUtils.createSeparator(), "newline 0, spanx, growx");
    return panel;
  }

  @Override
  protected void doOk() {
    SessionPanel sessionPanel = getCurrentPanel();
    // Nothing happens unless the current panel is ready, leaving the dialog open with the previous
    // result.
    if (sessionPanel.isReady()) {
      result = sessionPanel.getResult();
      OpenSessionPanel openSessionPanel = getOpenSessionPanel();
      // Saved even when another tab started the session, because the open-session panel is fetched
      // independently of the selection.
      openSessionPanel.saveState();
      super.doOk();
    }
  }

  @Override
  protected void doCancel() {
    result = StartCenterResult.TYPE_CANCELED;
    OpenSessionPanel openSessionPanel = getOpenSessionPanel();
    openSessionPanel.saveState();
    super.doCancel();
  }

  private void updateSelection() {
    SessionPanel selectedPanel = getCurrentPanel();
    // Only the selected panel is active; every other created panel is deactivated before the
    // selected one enables opening.
    Lazy.forEachCreated(panelFactories, (p)-> p.setActive((p == selectedPanel)));
    selectedPanel.setOpenEnabled(true);
  }

  public void openType(StartType type) {
    // A null type leaves the current tab unchanged; types without a case fall back to the
    // open-session tab.
    if (type != null) {
      Class<? extends SessionPanel> classToShow = tabClassFor(type);
      tabs.selectTab(classToShow);
      getCurrentPanel().applyStartType(type);
    }
  }

  private Class<? extends SessionPanel> tabClassFor(StartType type) {
    switch (type) {
      case APPSERVER:
        return NewSessionPanel.class;
      case LOCAL_ATTACH:
        return QuickAttachPanel.class;
      case SNAPSHOT:
        return SnapshotsPanel.class;
      default:
        return OpenSessionPanel.class;
    }
  }

  @Override
  protected void addButtons(JPanel root) {
    super.addButtons(root);
    Lazy.onEachCreated(panelFactories, (p) -> p.addButtons(root));
  }

  private SessionPanel getCurrentPanel() {
    // The selected tab's component is cast to SessionPanel; each tab added here is backed by a
    // SessionPanel factory.
    SessionPanel sessionPanel = (SessionPanel)tabs.getSelectedComponent();
    return sessionPanel;
  }
}
