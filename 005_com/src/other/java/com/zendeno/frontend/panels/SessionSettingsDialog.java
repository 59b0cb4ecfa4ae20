/*
 * Edits one session configuration through a tree of settings views grouped by topic, with one
 * cached dialog per window. Each view sits in a ViewNode and is built by reflection on first
 * access, with this dialog as its SettingsHost. Showing the dialog resets the modified flag,
 * selects any pending view and runs onActivate, then onDeactivate, over the enabled views.
 * Applying requires every enabled view's canClose, then compiles scripts and refreshes the windows
 * that use the session. Cancelling and script errors restore the key saved by setSessionConf.
 * Without a frontend the dialog edits the default session.
 */
package com.zendeno.frontend.panels;

import com.zendeno.frontend.FrontendMessages;

import com.welneria.b.b.settings.EnumSelector;
import com.welneria.b.b.settings.SettingsHolder;
import com.welneria.framework.gui.BaseDialog;
import com.welneria.framework.gui.AbstractDialog;
import com.welneria.framework.gui.EditorComponent;
import com.welneria.framework.gui.LazyItem;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.nodes.CompositeNode;
import com.welneria.framework.gui.nodes.ItemNode;
import com.welneria.framework.gui.nodes.Node2;
import com.welneria.framework.gui.nodes.NodeAction;
import com.welneria.framework.gui.nodes.NodeVisitor;
import com.welneria.framework.gui.nodes.TreeBase;
import com.welneria.framework.gui.nodes.TreeNodeInfo;
import com.welneria.framework.listener.ActionPairModel;
import com.zendeno.core.calltree.request.MethodCallRecordingType;
import com.zendeno.core.snapshot.LoadInfo;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.panels.advanced.ClassLoadingSettingsPanel;
import com.zendeno.frontend.settings2.CpuSettingsPanel;
import com.zendeno.frontend.panels.advanced.ExtraSettingsPanel;
import com.zendeno.frontend.panels.advanced.HeapSettingsPanel;
import com.zendeno.frontend.settings2.MemoryProfilingPanel;
import com.zendeno.frontend.application.CodeEditorPanel;
import com.zendeno.frontend.application.ProfiledJvmPanel;
import com.zendeno.frontend.panels.filters.ExcludeFiltersPanel;
import com.zendeno.frontend.panels.filters.IncludeFiltersPanel;
import com.zendeno.frontend.filter.tree.FilterSource;
import com.zendeno.frontend.methodviews.ExceptionalMethodsView;
import com.zendeno.frontend.methodviews.MethodCallRecordingView;
import com.zendeno.frontend.methodviews.SplitMethodsView;
import com.zendeno.frontend.probes.BuiltInProbesPanel;
import com.zendeno.frontend.probes.CustomProbesPanel;
import com.zendeno.frontend.probes.ScriptProbesPanel;
import com.zendeno.frontend.scripteditor.ScriptCompileChecker;
import com.zendeno.frontend.triggers.OutputViewPanel;
import com.zendeno.frontend.triggers.TriggersViewPanel;
import com.zendeno.frontend.probes2.TelemetryIcons;
import com.zendeno.config.ConfigManager;
import com.zendeno.settings.ProbeCategory;
import com.zendeno.settings.SessionConfig2;
import com.zendeno.settings.SessionSettings;
import com.zendeno.settings3.JdkInfo;
import com.zendeno.settings2.JdkMode;
import com.zendeno.b.probe.ProbeConfig;

import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Constructor;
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
import javax.swing.JPanel;

public class SessionSettingsDialog extends AbstractDialog implements SettingsHost
{
  public static final String applicationSettingsTitle = FrontendMessages.getMessage("application.settings.view.title");
  public static final String callTreeRecordingTitle = FrontendMessages.getMessage("call.tree.recording.view.title");
  public static final String callTreeFiltersTitle = FrontendMessages.getMessage("call.tree.filters.view.title");
  public static final String triggerSettingsTitle = FrontendMessages.getMessage("trigger.settings.view.title");
  public static final String advancedSettingsTitle = FrontendMessages.getMessage("advanced.settings.view.title");

  public static final Icon openIcon = DialogUtil.loadIcon("open_16.png");
  public static final Icon saveIcon = DialogUtil.loadIcon("save_16.png");

  public static final Icon filtersIcon = DialogUtil.loadIcon("settings_filters_16.png");
  public static final Icon triggersIcon = DialogUtil.loadIcon("settings_triggers_16.png");
  public static final Icon profilingIcon = DialogUtil.loadIcon("settings_profiling_16.png");

  private static final Icon applicationIcon = DialogUtil.loadIcon("settings_application_32.png");
  private static final Icon callTreeIcon = DialogUtil.loadIcon("settings_call_tree_32.png");
  private static final Icon filtersIcon32 = DialogUtil.loadIcon("settings_filters_32.png");
  private static final Icon triggersIcon32 = DialogUtil.loadIcon("settings_triggers_32.png");
  private static final Icon profilingIcon32 = DialogUtil.loadIcon("settings_profiling_32.png");
  /**
   * Weak keys let a window's dialog be dropped once the window itself is no longer referenced.
   */
  private static WeakHashMap<Window,SessionSettingsDialog> dialogsByWindow = new WeakHashMap<>();
  private ActiveViewHolder project;
  private SessionConfig2 sessionConf;
  /**
   * Key captured in setSessionConf. cancel and the script-error path write it back, undoing key
   * changes made while editing.
   */
  private String sessionKey;
  private ScriptCompileChecker validator;
  private FilterSource configurationView;
  /**
   * Pending navigation request from setPendingView, consumed and cleared by the next onShow.
   */
  private Class<? extends SettingsView> pendingViewClass;
  private Object pendingViewParam;
  private TreeBase viewTree;
  /**
   * Reset on each showing and set through setModified. It gates applyDialog in applyChanges and
   * the change notification in persist.
   */
  private boolean modified;
  private ActivationListener pendingCallback;
  private JButton copyButton;
  private CopySettingsDialog copyDialog;
  private LoadInfo availability;

  public static SessionSettingsDialog forWindow(Window window, ActiveViewHolder frontend)
  {
    // The frontend matters only when the window has no dialog yet. Later calls return the cached
    // dialog with its original frontend.
    return dialogsByWindow.computeIfAbsent(window, (win) -> new SessionSettingsDialog(win, frontend));
  }

  public static void clearDialogs()
  {
    // Empties the cache so the next forWindow call builds a fresh dialog.
    dialogsByWindow.clear();
  }

  private SessionSettingsDialog(Window window, ActiveViewHolder frontend)
  {
    super(window);
    this.project = frontend;
    // isDefaultSession reads project, so project is assigned before initialize2.
    initialize2();
  }

  public SessionSettingsDialog(Window window)
  {
    this(window, null);
  }

  @Override
  protected String createTitle()
  {
    return isDefaultSession() ? FrontendMessages.getMessage("default.session.settings.title") : FrontendMessages.getMessage("session.settings.title");
  }

  @Override
  protected JComponent getScaledSavedBounds()
  {
    return viewTree.getContentPanel();
  }

  @Override
  protected LayoutMode getLayoutMode()
  {
    return LayoutMode.NONE;
  }

  @Override
  protected int getBaseWidth()
  {
    return 850;
  }

  @Override
  protected int getBaseHeight()
  {
    return FrontendApplication.isScreencast() ? ActiveViewHolder.getScreencastHeight() : 800;
  }

  public void setConfigurationView(FilterSource configurationView)
  {
    this.configurationView = configurationView;
  }

  @Override
  public FilterSource getConfigurationView()
  {
    return configurationView;
  }

  @Override
  public void showView(Class<? extends SettingsView> viewClass)
  {
    viewTree.showItem(viewClass);
  }

  @Override
  public void selectCategory(ProbeCategory category)
  {
    // Picks the first built-in probes view whose probe group matches. createViews gives every
    // category one such view, and a missing one throws.
    BuiltInProbesPanel panel = viewTree.getItemNodes(BuiltInProbesPanel.class).stream()
      .filter(n -> n.getProbeGroup() == category)
      .findFirst()
      .orElseThrow(RuntimeException::new);
    viewTree.selectNode((Node2)panel);
  }

  @Override
  public SessionConfig2 getSessionConf()
  {
    return sessionConf;
  }

  @Override
  public void onMousePressed(MouseEvent event)
  {
    viewTree.onMousePressed(event);
  }

  @Override
  public void onMouseReleased(MouseEvent event)
  {
    viewTree.onMouseReleased(event);
  }

  public void setSessionConf(SessionConfig2 sessionConf)
  {
    this.sessionConf = sessionConf;
    // Requires a non-null configuration; the key captured here is the one cancel restores.
    this.sessionKey = sessionConf.getSessionKey();
  }

  @Override
  protected void createButtons()
  {
    super.createButtons();

    viewTree = new TreeBase(TreeBase.createRootNode(205), null) {
      @Override
      protected boolean isRootVisible()
      {
        return true;
      }
    };
    createViews();
    validator = new ScriptCompileChecker(this);
    copyButton = new JButton(FrontendMessages.getMessage("copy.settings.from.action"));
    copyButton.addActionListener(e -> copySettingsFromSession());
  }

  private void createViews()
  {
    // Application views exist only for a real session, so the default session's tree starts with
    // call tree recording.
    if(!isDefaultSession()) {
      addGroup(applicationSettingsTitle, applicationIcon, createView(ProfiledJvmPanel.TITLE, ProfiledJvmPanel.class), createView(CodeEditorPanel.TITLE, CodeEditorPanel.class));
    }
    addGroup(callTreeRecordingTitle, callTreeIcon, createView(MethodCallRecordingView.title, MethodCallRecordingView.class), createView(ExceptionalMethodsView.title, ExceptionalMethodsView.class), createView(SplitMethodsView.title, SplitMethodsView.class));
    addGroup(callTreeFiltersTitle, filtersIcon32, createView(IncludeFiltersPanel.TITLE, IncludeFiltersPanel.class), createView(ExcludeFiltersPanel.TITLE, ExcludeFiltersPanel.class));
    addGroup(triggerSettingsTitle, triggersIcon32, createView(TriggersViewPanel.TITLE, TriggersViewPanel.class), createView(OutputViewPanel.TITLE, OutputViewPanel.class));
    // Adds one group per ProbeCategory in declaration order, each headed by that category's
    // built-in probes view.
    for(ProbeCategory pc: ProbeCategory.values()) {
      addGroup(pc.getDisplayName(), TelemetryIcons.forCategory(pc), viewsForCategory(pc));
    }
    addGroup(advancedSettingsTitle, profilingIcon32, createView(CpuSettingsPanel.TITLE, CpuSettingsPanel.class), createView(ExtraSettingsPanel.TITLE, ExtraSettingsPanel.class), createView(MemoryProfilingPanel.TITLE, MemoryProfilingPanel.class), createView(HeapSettingsPanel.TITLE, HeapSettingsPanel.class),
                    createView(ClassLoadingSettingsPanel.TITLE, ClassLoadingSettingsPanel.class));
  }

  private ViewNode[] viewsForCategory(ProbeCategory pc)
  {
    List<ViewNode> views = new ArrayList<>();
    views.add(createView(BuiltInProbesPanel.TITLE, BuiltInProbesPanel.class, pc));
    // Script and custom probe views are added only for categories that report isJvmAndCustom.
    if(pc.isJvmAndCustom()) {
      views.add(createView(ScriptProbesPanel.scriptProbesViewTitle, ScriptProbesPanel.class));
      views.add(createView(CustomProbesPanel.TITLE, CustomProbesPanel.class));
    }
    return views.toArray(new ViewNode[0]);
  }

  private void addGroup(String title, Icon icon, Node2... items)
  {
    viewTree.addNode(new CompositeNode(title, icon, items));
  }

  private ViewNode createView(String title, Class<? extends SettingsView> viewClass, Object... args)
  {
    // the view is constructed lazily with this host followed by the extra arguments
    Class<?>[] params = Stream.concat(Stream.of(SettingsHost.class), Arrays.stream(args)
      .map(Object::getClass)
      .map((c) -> {
        // The constructor is looked up by exact parameter types. For a ProbeCategory argument,
        // params becomes SettingsHost.class, ProbeCategory.class. When an argument's runtime class
        // is anonymous, its enclosing class is used instead so the lookup still names the declared
        // type.
        if(c.isAnonymousClass()) {
          return c.getEnclosingClass();
        }
        return c;
      })
    ).toArray(Class[]::new);
    Object[] allArgs = Stream.concat(Stream.of(this), Arrays.stream(args)).toArray();
    // Nothing is constructed here. A missing or throwing constructor surfaces as a
    // RuntimeException the first time the view is accessed.
    return new ViewNode(title, viewClass, new LazyItem<>(() -> {
      try {
        Constructor<? extends SettingsView> ctor = viewClass.getConstructor(params);
        return ctor.newInstance(allArgs);
      }
      catch(Exception e) {
        throw new RuntimeException(e);
      }
    }));
  }

  @Override
  protected void addButtonPanelExtras(JPanel buttonPanel)
  {
    super.addButtonPanelExtras(buttonPanel);
    // The extra left-hand button exists only for a real session, and its two actions run
    // beforeApply and afterApply on every enabled view. The copy button is added in every case.
    if(!isDefaultSession()) {
      JButton sessionButton = new JButton(new ActionPairModel(project.getHandle(), new AbstractAction() {
          @Override
          public void actionPerformed(ActionEvent evt)
          {
            setVisibilityListener(SettingsView::beforeApply);
          }
        }, new AbstractAction() {
          @Override
          public void actionPerformed(ActionEvent evt)
          {
            setVisibilityListener(SettingsView::afterApply);
          }
        }, null));
      SwingLafUtils.resetButtonStyle(sessionButton);
      buttonPanel.add(sessionButton, "tag left, sgy buttons");
    }
    buttonPanel.add(copyButton, "tag left, sgy buttons");
  }

  @Override
  protected void cancel()
  {
    // Restored before the superclass cancel, so key changes made while editing do not survive
    // cancelling.
    sessionConf.applySessionKey(sessionKey);
    super.cancel();
  }

  @Override
  protected void applySize()
  {
    // Stops at the first enabled view whose canClose fails. visitViews selects that view so the
    // user sees it, and nothing is applied.
    if(!visitViews(SettingsView::canClose)) {
      return;
    }
    if(applyChanges()) {
      super.applySize();
    }
  }

  protected boolean applyChanges()
  {
    // The default session skips script compilation and window refreshing and always succeeds.
    if(isDefaultSession()) {
      return true;
    }
    // On compile errors the key is restored and each probe config in the built-in probes table is
    // written back into the session's map under its probe name. Returning false makes applySize
    // skip the superclass call.
    if(validator.compileScripts(sessionConf).hasErrors()) {
      // restore the original session key
      sessionConf.applySessionKey(sessionKey);
      BuiltInProbesPanel builtInProbesPanel = findView(BuiltInProbesPanel.class);
      if(builtInProbesPanel != null) {
        for(ProbeConfig pc: builtInProbesPanel.getProbeTable().getProbeConfigs()) {
          sessionConf.getProbeConfigMap().put(pc.getProbeName(), pc);
        }
      }
      return false;
    }
    // Each window showing this session is refreshed. The dialog is applied to a window only when a
    // view marked the settings modified.
    List<FrontendContext> fcs = FrontendApplication.getInstance().findWindowsForSession(sessionConf);
    if(fcs.size() > 0) {
      for(FrontendContext fc: fcs) {
        fc.getWindow().refresh();
        if(isModified()) {
          fc.applyDialog(this, false);
        }
      }
    }
    return true;
  }

  @Override
  public void setVisible(boolean bln)
  {
    if(bln) {
      onShow();
    }
    else {
      // Hiding drops the filter source, so a later showing has none unless it is set again.
      configurationView = null;
    }
    super.setVisible(bln);
  }

  public void persist()
  {
    FrontendApplication.getInstance().hasUnsavedWindows();
    // Saves asynchronously. Listeners are notified only when a view marked the settings modified.
    ConfigManager.getInstance().saveAsync();
    if(isModified()) {
      SessionChanges.notifyModified(sessionConf);
    }
  }

  @Override
  public List<String> getSelectedNames()
  {
    // Prefers the entries held by an enabled ProfiledJvmPanel over the session configuration. The
    // default session has no such panel.
    if(!isDefaultSession()) {
      ProfiledJvmPanel panel = findView(ProfiledJvmPanel.class);
      if(panel != null) {
        return panel.getClassPathEntries2();
      }
    }
    return sessionConf.getSelectedNames();
  }

  @Override
  public void setSelectedNames(List<String> value)
  {
    // Writes go where reads come from, which keeps getSelectedNames consistent with what was set.
    if(!isDefaultSession()) {
      ProfiledJvmPanel panel = findView(ProfiledJvmPanel.class);
      if(panel != null) {
        panel.setClassPathEntries2(value);
      }
      else {
        sessionConf.setSelectedNames(value);
      }
    }
    else {
      sessionConf.setSelectedNames(value);
    }
  }

  @Override
  public SettingsHolder<JdkInfo> getRecordSource()
  {
    if(!isDefaultSession()) {
      CodeEditorPanel panel = findView(CodeEditorPanel.class);
      if(panel != null) {
        return panel;
      }
    }
    // Without an enabled code editor panel, a new SessionSettings over this host is returned on
    // each call.
    return new SessionSettings(this);
  }

  @Override
  public EnumSelector<JdkMode> getRecorder()
  {
    if(!isDefaultSession()) {
      CodeEditorPanel panel = findView(CodeEditorPanel.class);
      if(panel != null) {
        return panel.getEditor();
      }
    }
    return new SessionSettings(this);
  }

  @Override
  public MethodCallRecordingType getSnapshotSource()
  {
    // The recording view is checked for every session type, because its group is also created for
    // the default session.
    MethodCallRecordingView panel = findView(MethodCallRecordingView.class);
    if(panel != null) {
      return panel.getRecordingType();
    }
    return sessionConf.getRecordingType();
  }

  public void openView(Class<? extends SettingsView> viewClass)
  {
    setPendingView(viewClass, null, null);
  }

  public void openViewWithCallback(Class<? extends SettingsView> viewClass, ActivationListener listener)
  {
    setPendingView(viewClass, null, listener);
  }

  public void setPendingView(Class<? extends SettingsView> viewClass, Object param, ActivationListener listener)
  {
    pendingViewClass = viewClass;
    pendingViewParam = param;
    pendingCallback = listener;
    // Any earlier selection is cleared; the request itself is acted on only by the next onShow.
    if(viewClass != null) {
      viewTree.getTree().clearSelection();
    }
  }

  private void onShow()
  {
    modified = false;
    setBounds(computeBounds());

    // Copying is offered only when the session may be modified.
    copyButton.setEnabled(isModifiable());

    if(pendingViewClass != null) {
      // The finally block clears the request even when findViewNode throws, so a bad request is
      // not retried on the next showing.
      try {
        TreeNodeInfo nodeInfo = findViewNode();
        viewTree.selectNode(nodeInfo);
        if(pendingCallback != null) {
          ViewNode node = (ViewNode)nodeInfo.getNode();
          // The activation callback is queued with invokeLater instead of running inside onShow.
          SettingsView view = node.getItem();
          notifyActivated(view, pendingCallback);
        }

      }
      finally {
        pendingViewClass = null;
        pendingViewParam = null;
        pendingCallback = null;
      }
    }
    else if(viewTree.getSelectedNode() == null) {
      viewTree.expandDefault();
    }
    // Every enabled view gets onActivate and then onDeactivate, in that order.
    setVisibilityListener(SettingsView::onActivate);
    setVisibilityListener(SettingsView::onDeactivate);
  }

  private void notifyActivated(SettingsView view, ActivationListener listener)
  {
    EventQueue.invokeLater(() -> {
      listener.activated(view);
    });
  }

  private TreeNodeInfo findViewNode()
  {
    Collection<TreeNodeInfo> results = viewTree.findNodes(pendingViewClass);
    // Without a parameter, exactly one node must match. BuiltInProbesPanel appears once per
    // ProbeCategory, so requesting it without a category throws.
    if(pendingViewParam == null) {
      int count = results.size();
      if(count > 1) {
        throw new RuntimeException("Multiple nodes of class " + pendingViewClass.getName() + " were found");
      }
      else if(count == 0) {
        throw new RuntimeException("No nodes of class " + pendingViewClass.getName() + " were found");
      }
      return results.iterator().next();
    }
    for(TreeNodeInfo node: results) {
      // Only BuiltInProbesPanel accepts a parameter, which must be a ProbeCategory compared with
      // the panel's probe group by identity.
      if(pendingViewClass == BuiltInProbesPanel.class) {
        if(!(pendingViewParam instanceof ProbeCategory)) {
          throw new RuntimeException("View class parameter is not of type " + ProbeCategory.class.getName());
        }
        BuiltInProbesPanel panel = (BuiltInProbesPanel)((ViewNode)node.getNode()).getItem();
        if(panel.getProbeGroup() == pendingViewParam) {
          return node;
        }
      }
      else {
        throw new RuntimeException("Cannot handle view class parameter for property sheet class " + pendingViewClass.getName());
      }
    }
    throw new RuntimeException("No nodes of class " + pendingViewClass.getName() + " with parameter " + pendingViewParam + " were found");
  }

  @Override
  public BaseDialog getDialogHost()
  {
    return this;
  }

  @Override
  public ActiveViewHolder getFrontend()
  {
    return project;
  }

  @Override
  public void setModified(boolean modified)
  {
    this.modified = modified;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T extends SettingsView> T getView(Class<T> viewClass)
  {
    // Returns the item without checking whether its node is enabled, unlike findView.
    return (T)viewTree.findItem(viewClass);
  }

  @Override
  public void selectEditor(EditorComponent editor)
  {
    // The casts assume the editor is a SettingsView that is also a tree node.
    viewTree.selectNode((Node2)(SettingsView)editor);
  }

  public boolean isModified()
  {
    return modified;
  }

  private <T extends SettingsView> T findView(Class<T> cls)
  {
    // Unlike getView, a disabled node gives null, and a node of any other type throws.
    Node2 node = viewTree.findNodeInfo(cls).getNode();
    if(node instanceof ViewNode) {
      ViewNode vn = (ViewNode)node;
      if(vn.isEnabled()) {
        return cls.cast(vn.getItem());
      }
      return null;
    }
    else {
      throw new RuntimeException("item is of unexpected class " + node.getClass());
    }
  }

  private void setVisibilityListener(ViewVisitor visitor)
  {
    viewTree.forEachNode((NodeAction)(node)-> {
      if(node instanceof ViewNode) {
        ViewNode vn = (ViewNode)node;
        // Disabled nodes are skipped, so the visitor never sees their views.
        if(vn.isEnabled()) {
          visitor.visit(vn.getItem());
        }
      }
    });
  }

  private boolean visitViews(ViewFilter viewFilter)
  {
    return viewTree.visitNodes((NodeVisitor)node -> {
      if(node instanceof ViewNode) {
        ViewNode viewNode = (ViewNode)node;
        if(viewNode.isEnabled()) {
          boolean result = viewFilter.visit(viewNode.getItem());
          // A failing view's node is selected before the false result is returned.
          if(!result) {
            viewTree.selectNode(viewNode);
          }
          return result;
        }
      }
      return true;
    });
  }

  @Override
  public boolean isDefaultSession()
  {
    // The public one-argument constructor passes null and so edits the default session.
    return project == null;
  }

  private void copySettingsFromSession()
  {
    // Created once and reused, so later openings keep the previous checkbox choices.
    if(copyDialog == null) {
      copyDialog = new CopySettingsDialog(this);
    }
    copyDialog.setVisible(true);
    // After the copy dialog's setVisible returns, the copy runs only when isReady is false and a
    // source session was chosen. The views are then activated again against the updated
    // configuration.
    if(!copyDialog.isReady()) {
      SessionConfig2 source = copyDialog.getCredentials();
      if(source != null) {
        source.copyCategories(getSessionConf(), copyDialog.getSelectedCategories());
        setVisibilityListener(SettingsView::onActivate);
        DialogUtil.showMessage(this, FrontendMessages.getMessage("session.settings.copied.alert"), null, 1);
      }
    }
  }

  public void setAvailability(LoadInfo availability)
  {
    this.availability = availability;
  }

  @Override
  public boolean isModifiable()
  {
    // Not modifiable when the load info forbids it, or when the frontend is a window with an
    // editable session whose configuration is this same object. In all other cases, including the
    // default session, it is modifiable.
    if(availability != null && !availability.isConfiguredSessionModifiable()) {
      return false;
    }
    ActiveViewHolder frontend = getFrontend();
    boolean isCurrent = frontend instanceof FrontendContext && ((FrontendContext)frontend).getWindow().isSessionEditable() && ((FrontendContext)frontend).getSessionConf() == sessionConf;
    return !isCurrent;
  }

  private interface ViewVisitor {
    void visit(SettingsView panel);
  }

  private interface ViewFilter {
    boolean visit(SettingsView panel);
  }

  private static class ViewNode extends ItemNode<SettingsView> {
    public ViewNode(String title, Class<? extends SettingsView> cls, LazyItem<? extends SettingsView> item)
    {
      super(title, cls, item);
      // Registers each view's onActivate and onDeactivate as listeners of its lazy item.
      item.addListener(SettingsView::onActivate);
      item.addListener(SettingsView::onDeactivate);
    }
  }
}
