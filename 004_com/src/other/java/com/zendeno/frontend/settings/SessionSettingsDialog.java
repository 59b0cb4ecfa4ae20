/*
 * Settings dialog for one session, cached per owner window, that shows a tree of groups whose
 * panels are only constructed on first use. Accessors such as getExcludedNames or getSessionSource
 * return live values from a panel once it exists and fall back to sessionConf before that.
 * Navigation requests are stored by setPendingView and carried out by updateView the next time the
 * dialog is shown. OK first asks each created panel whether it can close and then runs the session
 * checker; save permission combines an optional Availability with whether the session is already
 * open and ready in its own main window.
 */
package com.zendeno.frontend.settings;

import com.welneria.framework.gui.BaseDialog;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.Lazy;
import com.welneria.framework.gui.BasePanel;
import com.welneria.framework.gui.StackedDialog;
import com.welneria.framework.gui.tree.ItemGroup;
import com.welneria.framework.gui.tree.SettingsTree;
import com.welneria.framework.gui.tree.TreeItem;
import com.welneria.framework.gui.tree.TreeNode;
import com.welneria.framework.gui.tree.ViewItem;
import com.welneria.framework.util.SplitAction;
import com.welneria.bundle.jdk.model.JdkManager;
import com.welneria.bundle.jdk.model.JdkSelection;
import com.zendeno.backend.App;
import com.zendeno.backend.ProbeCategory;
import com.zendeno.backend.SessionConfig;
import com.zendeno.backend.SessionDataSource;
import com.zendeno.backend.jdk.JdkType;
import com.zendeno.backend.jre.JreConfigItem;
import com.zendeno.backend.probes.ProbeSettings;
import com.zendeno.core.config.state.Availability;
import com.zendeno.core.config.filters.FilterSettings;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUi;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.probes.CustomProbesPanel;
import com.zendeno.frontend.probes.ProbesView;
import com.zendeno.frontend.probes.ScriptProbesView;
import com.zendeno.frontend.session.CodeEditorPanel;
import com.zendeno.frontend.session.SessionView;
import com.zendeno.frontend.settings.recording.ClassPathEditor;
import com.zendeno.frontend.settings.recording.LibraryPathEditor;
import com.zendeno.frontend.settings.recording.SourcePathEditor;
import com.zendeno.frontend.settings.validation.session.SessionChecker;
import com.zendeno.frontend.settings.filters.EventFilterDialog;
import com.zendeno.frontend.settings.filters.FilterSettingsDialog;
import com.zendeno.frontend.settings.filters.tabs.ConfigTab;
import com.zendeno.frontend.settings.advanced.AdvancedView;
import com.zendeno.frontend.settings.advanced.ClassLoadingView;
import com.zendeno.frontend.settings.advanced.MemoryView;
import com.zendeno.frontend.settings.advanced.SamplingView;
import com.zendeno.frontend.settings.advanced.ThreadView;
import com.zendeno.frontend.settings.triggers.TriggerEditor;
import com.zendeno.frontend.settings.triggers.TriggerSettingsPanel;
import com.zendeno.frontend.views.icons.CategoryIcons;
import com.zendeno.frontend.windows.FrameSession;

import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.WeakHashMap;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class SessionSettingsDialog extends BaseDialog implements SettingsHost {
  public final static String applicationSettingsTitle = FrontendMessages.getMessage("application.settings.view.title");
  public final static String callRecordingTitle = FrontendMessages.getMessage("call.tree.recording.view.title");
  public final static String callTreeFiltersTitle = FrontendMessages.getMessage("call.tree.filters.view.title");
  public final static String triggerSettingsTitle = FrontendMessages.getMessage("trigger.settings.view.title");
  public final static String advancedSettingsTitle = FrontendMessages.getMessage("advanced.settings.view.title");

  public final static Icon openIcon = FrontendUi.loadImage("open_16.png");
  public final static Icon saveIcon = FrontendUi.loadImage("save_16.png");
  public final static Icon settingsFiltersIcon = FrontendUi.loadImage("settings_filters_16.png");
  public final static Icon settingsTriggersIcon = FrontendUi.loadImage("settings_triggers_16.png");
  public final static Icon settingsProfilingIcon = FrontendUi.loadImage("settings_profiling_16.png");

  private final static Icon settingsApplicationIcon32 = FrontendUi.loadImage("settings_application_32.png");
  private final static Icon callTreeIcon32 = FrontendUi.loadImage("settings_call_tree_32.png");
  private final static Icon filtersIcon32 = FrontendUi.loadImage("settings_filters_32.png");
  private final static Icon triggersIcon32 = FrontendUi.loadImage("settings_triggers_32.png");
  private final static Icon profilingIcon32 = FrontendUi.loadImage("settings_profiling_32.png");

  /**
   * Keys are weakly held, so an entry can be dropped once its window is no longer reachable;
   * clearInstances empties the map.
   */
  private static WeakHashMap<Window, SessionSettingsDialog> dialogsByWindow = new WeakHashMap<>();

  /**
   * The frame is used only when the window has no dialog yet; later calls for the same window
   * return the cached dialog with its original frame, whatever frame is passed.
   */
  public static SessionSettingsDialog forWindow(Window w, FrameSession frame) {
    return dialogsByWindow.computeIfAbsent(w, w2 -> new SessionSettingsDialog(w2, frame));
  }

  public static void clearInstances() {
    dialogsByWindow.clear();
  }

  private FrameSession frontendContext;
  private SessionConfig sessionConf;
  private String sessionName;
  private SessionChecker sessionChecker;
  private ConfigTab pendingTab;
  private Class<? extends SettingsPanel> selectedViewClass;
  private Object selectedParam;
  private SettingsTree tree;
  private boolean dirty;
  private SettingsPanel.ActivationListener activationListener;
  private JButton copyButton;
  private CopySettingsDialog copyDialog;
  private Availability availability;

  /**
   * The frame is stored before initializeDialog, so any code run from there that calls
   * isNewSession already sees the final value.
   */
  private SessionSettingsDialog(Window w, FrameSession frame) {
    super(w);
    this.frontendContext = frame;
    initializeDialog();
  }

  /**
   * A null frame marks the dialog as editing new or default session settings: isNewSession is true
   * and the title, views and buttons change accordingly.
   */
  public SessionSettingsDialog(Window w) {
    this(w, null);
  }

  @Override
  protected String getDialogTitle() {
    return
      isNewSession()?
        FrontendMessages.getMessage("default.session.settings.title"):
        FrontendMessages.getMessage("session.settings.title");
  }

  @Override
  protected JComponent createContent() {
    return tree.getComponent();
  }

  @Override
  protected ButtonMode getButtonMode() {
    return ButtonMode.NONE;
  }

  @Override
  protected int getPreferredWidth() {
    return 850;
  }

  @Override
  protected int getPreferredHeight() {
    return 800;
  }

  public void setPendingTab(ConfigTab tab) {
    pendingTab = tab;
  }

  @Override
  public ConfigTab getPendingTab() {
    return pendingTab;
  }

  @Override
  public void openView(Class<? extends SettingsPanel> value) {
    tree.selectByClass(value);
  }

  /**
   * Picks the probes view whose group is the given category; if no view in the tree has that group
   * a RuntimeException is thrown.
   */
  @Override
  public void selectViewFor(ProbeCategory value) {
    var view = tree.findAll(ProbesView.class).stream()
      .filter(v -> v.getGroup() == value)
      .findFirst()
      .orElseThrow(RuntimeException::new);

    tree.selectItem(view);
  }

  @Override
  public SessionConfig getSessionConf() {
    return sessionConf;
  }

  @Override
  public void mousePressed(MouseEvent e) {
    tree.mousePressed(e);
  }

  @Override
  public void mouseReleased(MouseEvent e) {
    tree.mouseReleased(e);
  }

  /**
   * sessionName keeps the name as it was when the config was set; onApply writes it back into
   * sessionConf before the superclass applies.
   */
  public void setSessionConf(SessionConfig sessionConf) {
    this.sessionConf = sessionConf;
    sessionName = sessionConf.getName();
  }

  /**
   * Builds the tree and its groups, then the session checker and the copy button used by
   * addButtons and updateView.
   */
  @Override
  protected void initComponents() {
    super.initComponents();

    tree = new SettingsTree(SettingsTree.withWidth(190), null);
    buildViews();

    sessionChecker = new SessionChecker(this);

    copyButton = new JButton(FrontendMessages.getMessage("copy.settings.from.action"));
    copyButton.addActionListener(e -> showCopyDialog());
  }

  /**
   * The application group is only added when there is a frame; the groups appear in the order
   * added, with one group per probe category between the trigger and advanced groups.
   */
  private void buildViews() {
    if (!isNewSession()) {
      addGroup(applicationSettingsTitle, settingsApplicationIcon32,
        createItem(SessionView.TITLE, SessionView.class),
        createItem(CodeEditorPanel.TITLE, CodeEditorPanel.class)
      );
    }

    addGroup(callRecordingTitle, callTreeIcon32,
      createItem(ClassPathEditor.TITLE, ClassPathEditor.class),
      createItem(LibraryPathEditor.TITLE, LibraryPathEditor.class),
      createItem(SourcePathEditor.TITLE, SourcePathEditor.class)
    );

    addGroup(callTreeFiltersTitle, filtersIcon32,
      createItem(FilterSettingsDialog.TITLE, FilterSettingsDialog.class),
      createItem(EventFilterDialog.TITLE, EventFilterDialog.class)
    );

    addGroup(triggerSettingsTitle, triggersIcon32,
      createItem(TriggerSettingsPanel.TITLE, TriggerSettingsPanel.class),
      createItem(TriggerEditor.TITLE, TriggerEditor.class)
    );

    // Groups follow the declaration order of ProbeCategory.values().
    for (var category: ProbeCategory.values()) {
      addGroup(category.getTitle(), CategoryIcons.iconFor(category), createItems(category));
    }

    addGroup(advancedSettingsTitle, profilingIcon32,
      createItem(MemoryView.TITLE, MemoryView.class),
      createItem(SamplingView.TITLE, SamplingView.class),
      createItem(ClassLoadingView.TITLE, ClassLoadingView.class),
      createItem(AdvancedView.TITLE, AdvancedView.class),
      createItem(ThreadView.TITLE, ThreadView.class)
    );
  }

  /**
   * Each category gets a probes view constructed with that category; categories with sub groups
   * also get the script probes view and the custom probes panel.
   */
  private SettingsItem[] createItems(ProbeCategory category) {
    List<SettingsItem> result = new ArrayList<>();
    result.add(createItem(ProbesView.TITLE, ProbesView.class, category));

    if (category.hasSubGroups()) {
      result.add(createItem(ScriptProbesView.CONFIG_KEY, ScriptProbesView.class));
      result.add(createItem(CustomProbesPanel.TITLE, CustomProbesPanel.class));
    }

    return result.toArray(new SettingsItem[0]);
  }

  private void addGroup(String title, Icon icon, TreeItem ... items) {
    tree.addGroup(new ItemGroup(title, icon, items));
  }

  // The view is created lazily through its constructor taking the host followed by the given parameters.
  private SettingsItem createItem(String title, Class<? extends SettingsPanel> cls, Object ... params) {
    // Constructor lookup uses the host interface followed by the runtime class of each parameter.
    // An enum constant with a body has an anonymous class, so its enclosing enum is used instead;
    // a category passed for ProbesView thus looks for a (SettingsHost, ProbeCategory) constructor.
    // getConstructor needs an exact public match, and a null parameter fails at getClass.
    Class<?>[] paramTypes =
      Stream.concat(
          Stream.of(SettingsHost.class),
          Arrays.stream(params).map(Object::getClass).map(c -> c.isAnonymousClass()? c.getEnclosingClass(): c)
        )
        .toArray(Class<?>[]::new);

    Object[] args =
      Stream.concat(
        Stream.of(this),
        Arrays.stream(params)
      ).toArray();

    // Nothing is constructed here; reflection runs when the Lazy value is first requested, and any
    // failure there surfaces as a RuntimeException wrapping the cause.
    return new SettingsItem(
      title,
      cls,
      new Lazy<>(() -> {
        try {
          return cls.getConstructor(paramTypes)
            .newInstance(args);
        } catch (Exception x) {
          throw new RuntimeException(x);
        }
      })
    );
  }

  @Override
  protected void addButtons(JPanel p) {
    super.addButtons(p);

    // Sessions with a frame get a split button titled with the frame's menu title; its two actions
    // call onOpen and onSave on each panel created so far.
    if (!isNewSession()) {
      JButton openAndSave = new JButton(new SplitAction(frontendContext.getMenuTitle(), new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
          visitItems(SettingsPanel::onOpen);
        }
      }, new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
          visitItems(SettingsPanel::onSave);
        }
      }, null));

      openAndSave.setMnemonic('G');
      GuiUtils.resetButton(openAndSave);
      p.add(openAndSave, "tag left, sgy buttons");
    }

    p.add(copyButton, "tag left, sgy buttons");
  }

  /**
   * Restores the captured name first, so the superclass applies the config under that name.
   */
  @Override
  protected void onApply() {
    sessionConf.setName(sessionName);
    super.onApply();
  }

  @Override
  protected void onOk() {
    // Every created panel must agree to close; a refusal leaves the dialog open with the refusing
    // panel selected by filterItems.
    if (!filterItems(SettingsPanel::canClose)) {
      return;
    }

    if (validateSession()) {
      super.onOk();
    }
  }

  /**
   * New sessions skip the checker. When the checker reports the config valid, the captured name is
   * written back and, if the probes view exists, its probe settings are copied into the config's
   * probe settings keyed by probe name, replacing entries with the same name.
   */
  protected boolean validateSession() {
    if (isNewSession()) {
      return true;
    }

    var result = sessionChecker.check(sessionConf);
    if (result.isValid()) {
      sessionConf.setName(sessionName);

      var probesView = getItemView(ProbesView.class);
      if (probesView != null) {
        for (ProbeSettings ps: probesView.getProbeTable().getSettings()) {
          sessionConf.getProbeSettings().put(ps.getName(), ps);
        }
      }

      return false;
    } else {
      List<MainWindow> mainWindows = FrontendApplication.getInstance().getOpenWindows(sessionConf);
      if (mainWindows.size() > 0) {
        for (MainWindow mw: mainWindows) {
          mw.getUi().refreshLayout();
          if (isDirty()) {
            mw.attachDialog(this, false);
          }
        }
      }

      return true;
    }
  }

  @Override
  public void setVisible(boolean b) {
    // Showing runs updateView before the superclass makes the dialog visible, so selection and
    // bounds are set first; hiding discards any pending tab.
    if (b) {
      updateView();
    } else {
      pendingTab = null;
    }

    super.setVisible(b);
  }

  /**
   * Refreshes all frontend windows and stops the application instance; only a dirty dialog
   * registers the session with RecentSessions.
   */
  public void applySession() {
    FrontendApplication.getInstance().refreshAll();

    App.getInstance().stop();

    if (isDirty()) {
      RecentSessions.register(sessionConf);
    }
  }

  /**
   * For a session with a frame and an already created session view, the view's current class paths
   * are returned; otherwise the saved class path of sessionConf.
   */
  @Override
  public List<String> getExcludedNames() {
    if (!isNewSession()) {
      var sessionView = getItemView(SessionView.class);
      if (sessionView != null) {
        return sessionView.getClassPaths();
      }
    }

    return sessionConf.getClassPath();
  }

  /**
   * Names are written only into a created session view; for a new session, or before that view
   * exists, the call changes nothing.
   */
  @Override
  public void setExcludedNames(List<String> names) {
    if (!isNewSession()) {
      var sessionView = getItemView(SessionView.class);
      if (sessionView != null) {
        sessionView.setClassPaths(names);
      }
    }
  }

  /**
   * A created code editor panel serves as the manager itself; otherwise a fresh SessionDataSource
   * over this dialog is returned on each call.
   */
  @Override
  public JdkManager<JreConfigItem> getEventFilter() {
    if (!isNewSession()) {
      var context = getItemView(CodeEditorPanel.class);
      if (context != null) {
        return context;
      }
    }

    return new SessionDataSource(this);
  }

  /**
   * Same lookup as getEventFilter, but returns the code editor panel's editor.
   */
  @Override
  public JdkSelection<JdkType> getRecordSource() {
    if (!isNewSession()) {
      var context = getItemView(CodeEditorPanel.class);
      if (context != null) {
        return context.getEditor();
      }
    }

    return new SessionDataSource(this);
  }

  /**
   * Unlike the other accessors this does not depend on isNewSession: a created class path editor
   * supplies its filter settings, otherwise sessionConf does.
   */
  @Override
  public FilterSettings getSessionSource() {
    var context = getItemView(ClassPathEditor.class);
    if (context != null) {
      return context.getFilterSettings();
    }

    return sessionConf.getFilterSettings();
  }

  public void showView(Class<? extends SettingsPanel> cls) {
   setPendingView(cls, null, null);
  }

  public void showViewWithListener(Class<? extends SettingsPanel> cls, SettingsPanel.ActivationListener l) {
    setPendingView(cls, null, l);
  }

  /**
   * The request is only stored; it takes effect at the next setVisible(true) through updateView. A
   * non-null class also clears the current tree selection.
   */
  public void setPendingView(Class<? extends SettingsPanel> cls, Object param, SettingsPanel.ActivationListener l) {
    selectedViewClass = cls;
    selectedParam = param;
    activationListener = l;

    if (cls != null) {
      tree.getJTree().clearSelection();
    }
  }

  /**
   * Each show resets the dirty flag, recomputes bounds and enables copying only when saving is
   * allowed, then resolves the pending request or, if nothing is selected, selects the first node.
   */
  private void updateView() {
    dirty = false;

    setBounds(computeBounds());

    copyButton.setEnabled(isSaveAllowed());

    if (selectedViewClass != null) {
      try {
        var node = findView();

        tree.selectNode(node);

        // Getting the instance creates the panel if needed; the listener runs later on the event
        // queue, not inside updateView.
        if (activationListener != null) {
          var view = ((SettingsItem)node.getItem()).getInstance();
          notifyActivated(view, activationListener);
        }
      } finally {
        // The request is cleared even when findView throws, so a request that fails is not retried
        // on the next show.
        selectedViewClass = null;
        selectedParam = null;
        activationListener = null;
      }
    } else if (tree.getSelected() == null) {
      tree.selectFirst();
    }

    // Each created panel gets onEnter followed by onLeave, the same pair SettingsItem registers
    // for panels created later.
    visitItems(SettingsPanel::onEnter);
    visitItems(SettingsPanel::onLeave);
  }

  private void notifyActivated(SettingsPanel view, SettingsPanel.ActivationListener l) {
    EventQueue.invokeLater(() -> l.activated(view));
  }

  /**
   * Resolves the pending request to one tree node; any failure is a RuntimeException.
   */
  private TreeNode findView() {
    var nodes = tree.findNodes(selectedViewClass);

    // Without a parameter the class must match exactly one node; zero or several nodes are errors.
    if (selectedParam == null) {
      int nodeCount = nodes.size();
      if (nodeCount > 1) {
        throw new RuntimeException("Multiple nodes of class " + selectedViewClass.getName() + " were found");
      } else if (nodeCount == 0) {
        throw new RuntimeException("No nodes of class " + selectedViewClass.getName() + " were found");
      } else {
        return nodes.iterator().next();
      }
    } else {
      // With a parameter only ProbesView and a ProbeCategory are supported: each probes view is
      // created and compared by group, and the first match is returned. Any other class throws on
      // its first node; if no node matches, the final exception is thrown.
      for (var node: nodes) {
        if (selectedViewClass == ProbesView.class) {
          if (selectedParam instanceof ProbeCategory) {
            if (((ProbesView)((SettingsItem)node.getItem()).getInstance()).getGroup() == selectedParam) {
              return node;
            }
          } else {
            throw new RuntimeException("View class parameter is not of type " + ProbeCategory.class.getName());
          }
        } else {
          throw new RuntimeException("Cannot handle view class parameter for property sheet class " + selectedViewClass.getName());
        }
      }

      throw new RuntimeException("No nodes of class " + selectedViewClass.getName() + " with parameter " + selectedParam + " were found");
    }
  }

  @Override
  public StackedDialog getDialog() {
    return this;
  }

  @Override
  public FrameSession getFrontendContext() {
    return frontendContext;
  }

  @Override
  public void setDirty(boolean dirty) {
    this.dirty = dirty;
  }

  @Override
  public <T extends SettingsPanel> T getView(Class<T> cls) {
    return (T) tree.findItem(cls);
  }

  @Override
  public void selectView(BasePanel panel) {
    tree.selectItem((SettingsPanel)panel);
  }

  public boolean isDirty() {
    return dirty;
  }

  /**
   * Returns null for a panel not yet created, so accessors can fall back to sessionConf without
   * forcing construction; a node holding something other than a SettingsItem is an error.
   */
  private <T extends SettingsPanel> T getItemView(Class<T> cls) {
    var item = tree.findNode(cls).getItem();
    if (item instanceof SettingsItem) {
      SettingsItem si = (SettingsItem) item;
      if (si.isInstantiated()) {
        return cls.cast(si.getInstance());
      } else {
        return null;
      }
    } else {
      throw new RuntimeException("item is of unexpected class " + item.getClass());
    }
  }

  /**
   * Panels not yet created are skipped; they receive onEnter and onLeave through their
   * initializers when first built.
   */
  private void visitItems(NodeVisitor visitor) {
    tree.visit(item -> {
      if (item instanceof SettingsItem) {
        SettingsItem si = (SettingsItem) item;
        if (si.isInstantiated()) {
          visitor.visit(si.getInstance());
        }
      }
    });
  }

  /**
   * Items that are not SettingsItems or not yet created count as passing; a failing panel is
   * selected in the tree so the user sees which page refused.
   */
  private boolean filterItems(NodeFilter filter) {
    return tree.filter(item -> {
      if (item instanceof SettingsItem) {
        SettingsItem si = (SettingsItem) item;
        if (si.isInstantiated()) {
          boolean result = filter.visit(si.getInstance());
          if (!result) {
            tree.selectItem(si);
          }
          return result;
        }
      }
      return true;
    });
  }

  @Override
  public boolean isNewSession() {
    return frontendContext == null;
  }

  /**
   * The copy dialog is created once and reused. After it closes without cancelling and with a
   * source session chosen, the selected categories are copied into sessionConf, onEnter runs on
   * each created panel and a confirmation is shown.
   */
  private void showCopyDialog() {
    if (copyDialog == null) {
      copyDialog = new CopySettingsDialog(this);
    }

    copyDialog.setVisible(true);

    if (!copyDialog.isCancelled()) {
      SessionConfig sourceSession = copyDialog.getSourceSession();
      if (sourceSession != null) {
        sourceSession.copySettingsTo(getSessionConf(), copyDialog.getSelectedCategories());
        visitItems(SettingsPanel::onEnter);
        FrontendUi.showMessage(this, FrontendMessages.getMessage("session.settings.copied.alert"), null, JOptionPane.INFORMATION_MESSAGE);
      }
    }
  }

  public void setAvailability(Availability value) {
    availability = value;
  }

  // Settings of a session that is open and ready in its main window cannot be modified.
  @Override
  public boolean isSaveAllowed() {
    // An Availability that forbids changes takes precedence; otherwise saving is refused only when
    // the frame is a ready main window holding this exact config, compared by reference, so a
    // dialog without a frame stays editable.
    if (availability != null && !availability.isAllowed()) {
      return false;
    }

    var frame = getFrontendContext();
    return
      !(frame instanceof MainWindow &&
      ((MainWindow)frame).getUi().isReady() &&
      ((MainWindow)frame).getSessionConf() == sessionConf);
  }

  /**
   * Tree entry that pairs a title and panel class with the lazily built panel.
   */
  private static class SettingsItem extends ViewItem<SettingsPanel> {
    public SettingsItem(String name, Class<? extends SettingsPanel> cls, Lazy<? extends SettingsPanel> lazy) {
      super(name, cls, lazy);
      // When the lazy value builds the panel, onEnter and then onLeave are registered to run on
      // it, matching what updateView does for panels that already exist.
      lazy.addInitializer(SettingsPanel::onEnter);
      lazy.addInitializer(SettingsPanel::onLeave);
    }
  }

  private interface NodeVisitor {
    void visit(SettingsPanel comp);
  }

  private interface NodeFilter {
    boolean visit(SettingsPanel comp);
  }
}
