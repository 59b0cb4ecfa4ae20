/*
 * Hosts a settings dialog whose left-hand selector tree groups lazily built settings views, with
 * one shared dialog kept per owner window. The caller supplies the session with setSessionConf and
 * can queue a view to show with openView, openViewWithListener or openViewFor. That request is
 * consumed on the next setVisible(true), which selects the node and refreshes the views already
 * loaded. Views read and write session data through the SettingsContext methods here, which prefer
 * live values from a loaded editor view and otherwise fall back to the Session object. Confirming
 * validates every loaded view, runs the session checker, pushes settings to the matching main
 * frames and only then closes.
 */
package com.zendeno.frontend.settings;

import com.welneria.common.data.source.ItemSource;
import com.welneria.common.data.source.SettingsSource;
import com.welneria.framework.action.DualAction;
import com.welneria.framework.gui.BaseDialog;
import com.welneria.framework.gui.ComponentBinder;
import com.welneria.framework.gui.DialogHost;
import com.welneria.framework.gui.ViewComponent;
import com.welneria.framework.gui.ViewSupplier;
import com.welneria.framework.gui.viewselector.SelectorFilter;
import com.welneria.framework.gui.viewselector.SelectorGroup;
import com.welneria.framework.gui.viewselector.SelectorItem;
import com.welneria.framework.gui.viewselector.SelectorNode;
import com.welneria.framework.gui.viewselector.ViewItem;
import com.welneria.framework.gui.viewselector.ViewSelector;
import com.welneria.framework.gui.viewselector.ItemVisitor;
import com.zendeno.session.config.ConfigEntry;
import com.zendeno.session.profile.ProfileEntry;
import com.zendeno.core.connection.config.ProfilingConfig;
import com.zendeno.core.connection.data.SessionState;
import com.zendeno.frontend.AppResources;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.MainFrame;
import com.zendeno.frontend.session.SessionEditor;
import com.zendeno.frontend.settings.calltree.CallTreeRecordingView;
import com.zendeno.frontend.settings.check.session.SessionChecker;
import com.zendeno.frontend.settings.filter.control.ViewController;
import com.zendeno.frontend.settings.profiling.TypeSettingsView;
import com.zendeno.frontend.window.ApplicationWindow;
import com.zendeno.frontend.view.icons.ViewIcons;
import com.zendeno.session.ProfilingType;
import com.zendeno.session.Session;
import com.zendeno.session.SessionManager;
import com.zendeno.session.SourceLocator;
import com.zendeno.session.settings.SettingsFilter;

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

public class SessionSettingsDialog extends BaseDialog implements SettingsContext {

    public static final String applicationSettingsTitle = Messages.get("application.settings.view.title");
    public static final String callTreeRecordingTitle = Messages.get("call.tree.recording.view.title");
    public static final String callTreeFiltersTitle = Messages.get("call.tree.filters.view.title");
    public static final String triggerSettingsTitle = Messages.get("trigger.settings.view.title");
    public static final String advancedSettingsTitle = Messages.get("advanced.settings.view.title");
    public static final Icon openIcon = AppResources.loadIcon("open_16.png");
    public static final Icon saveIcon = AppResources.loadIcon("save_16.png");
    public static final Icon settingsFiltersIcon16 = AppResources.loadIcon("settings_filters_16.png");
    public static final Icon settingsTriggersIcon16 = AppResources.loadIcon("settings_triggers_16.png");
    public static final Icon settingsProfilingIcon16 = AppResources.loadIcon("settings_profiling_16.png");
    private static final Icon applicationIcon32 = AppResources.loadIcon("settings_application_32.png");
    private static final Icon callTreeIcon32 = AppResources.loadIcon("settings_call_tree_32.png");
    private static final Icon filtersIcon32 = AppResources.loadIcon("settings_filters_32.png");
    private static final Icon triggersIcon32 = AppResources.loadIcon("settings_triggers_32.png");
    private static final Icon profilingIcon32 = AppResources.loadIcon("settings_profiling_32.png");
    /**
     * Weak keys let an entry be dropped once its owner window is no longer strongly reachable;
     * clearInstances empties the map outright.
     */
    private static WeakHashMap<Window, SessionSettingsDialog> dialogsByWindow = new WeakHashMap<>();

    /**
     * The application window is used only when the dialog for parent is first created. Later calls
     * for the same parent return the cached dialog, even if they pass a different or null
     * apAppWindow.
     */
    public static SessionSettingsDialog forWindow(Window parent, ApplicationWindow apAppWindow) {
        return dialogsByWindow.computeIfAbsent(parent, k -> new SessionSettingsDialog(k, apAppWindow));
    }

    public static void clearInstances() {
        dialogsByWindow.clear();
    }

    private ApplicationWindow appWindow;
    private Session sessionConf;
    private String sessionName;
    private SessionChecker sessionChecker;
    private ViewController viewOpener;
    private Class<? extends SettingsView> activeViewClass;
    private Object activeViewArgument;
    private ViewSelector propertySheet;
    private boolean active;
    private SettingsView.ActivationListener activationListener;
    private JButton copyButton;
    private CopySettingsDialog copyDialog;
    private SessionState sessionState;

    private SessionSettingsDialog(Window owner, ApplicationWindow appWindow) {
        super(owner);
        // Assigned before initialize() runs, so any isDefaultSession check made during
        // initialization already sees its final value.
        this.appWindow = appWindow;
        initialize();
    }

    /**
     * Passing a null application window makes this a default-session dialog, because
     * isDefaultSession only tests appWindow for null.
     */
    public SessionSettingsDialog(Window owner) {
        this(owner, null);
    }

    @Override
    protected String title() {
        return isDefaultSession() ? Messages.get("default.session.settings.title") : Messages.get("session.settings.title");
    }

    @Override
    protected JComponent getContent() {
        return propertySheet.createPanel();
    }

    @Override
    protected ButtonMode buttonMode() {
        return ButtonMode.NONE;
    }

    @Override
    protected int getPreferredWidth() {
        return 850;
    }

    @Override
    protected int getPreferredHeight() {
        // In debug mode the height follows the application window default; otherwise it is fixed
        // at 800 to go with the 850 width.
        return FrontendApplication.isDebugMode() ? ApplicationWindow.getDefaultHeight() : 800;
    }

    public void setController(ViewController viewOpener) {
        this.viewOpener = viewOpener;
    }

    @Override
    public ViewController getController() {
        return viewOpener;
    }

    @Override
    public void selectView(Class<? extends SettingsView> viewClass) {
        propertySheet.selectItemOfClass(viewClass);
    }

    /**
     * Throws a plain RuntimeException when no TypeSettingsView node was built for the given type.
     * The double cast is needed because getItemsOfClass yields views, while selectItem takes a
     * SelectorItem.
     */
    @Override
    public void selectNodeFor(ProfilingType type) {
        propertySheet.selectItem(
                (SelectorItem) (TypeSettingsView) propertySheet
                        .getItemsOfClass(TypeSettingsView.class)
                        .stream()
                        .filter(d -> d.getType() == type)
                        .findFirst()
                        .orElseThrow(RuntimeException::new)
        );

    }

    @Override
    public Session getSessionConf() {
        return sessionConf;
    }

    @Override
    public void handleMousePressed(MouseEvent event) {
        propertySheet.navigateBack(event);
    }

    @Override
    public void handleMouseReleased(MouseEvent event) {
        propertySheet.navigateForward(event);
    }

    /**
     * Must be called before the dialog is used, because the name captured here is what saveSession
     * and a failed applyChanges write back onto the session.
     */
    public void setSessionConf(Session sessionConf) {
        this.sessionConf = sessionConf;
        sessionName = sessionConf.getName();
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        // The value 205 is passed to computeWidth to size the selector column; views are added
        // only after the selector exists, since populateViews writes into it.
        propertySheet = new ViewSelector(ViewSelector.computeWidth(205), null){
            @Override
            protected boolean usesPartialBorder() {
                return true;
            }
        };
        populateViews();
        sessionChecker = new SessionChecker(this);
        copyButton = new JButton(Messages.get("copy.settings.from.action"));
        // The copy button is built here for every dialog, while addButtons decides only where it
        // is placed.
        copyButton.addActionListener(evt -> showCopySettings());
    }

    /**
     * Group order here is the order shown in the tree. The application group, holding
     * SessionEditor and SourcePathEditor, is left out for the default session, so later lookups of
     * those classes must be guarded by isDefaultSession.
     */
    private void populateViews() {
        if(!isDefaultSession()) {
            addGroup(
                    applicationSettingsTitle,
                    applicationIcon32,
                    createNode(SessionEditor.TITLE, SessionEditor.class),
                    createNode(com.zendeno.frontend.settings.application.SourcePathEditor.TITLE, com.zendeno.frontend.settings.application.SourcePathEditor.class)
            );
        }
        addGroup(
                callTreeRecordingTitle,
                callTreeIcon32,
                createNode(com.zendeno.frontend.settings.calltree.CallTreeRecordingView.TITLE, com.zendeno.frontend.settings.calltree.CallTreeRecordingView.class),
                createNode(com.zendeno.frontend.settings.calltree.CallTreeDisplayView.TITLE, com.zendeno.frontend.settings.calltree.CallTreeDisplayView.class),
                createNode(com.zendeno.frontend.settings.calltree.CallTreeOptionsView.TITLE, com.zendeno.frontend.settings.calltree.CallTreeOptionsView.class)
        );
        addGroup(
                callTreeFiltersTitle,
                filtersIcon32,
                createNode(com.zendeno.frontend.settings.filter.FilterView.TITLE, com.zendeno.frontend.settings.filter.FilterView.class),
                createNode(com.zendeno.frontend.settings.filter.FilterListView.TITLE, com.zendeno.frontend.settings.filter.FilterListView.class)
        );
        addGroup(
                triggerSettingsTitle,
                triggersIcon32,
                createNode(com.zendeno.frontend.settings.trigger.TriggerSettingsView.TITLE, com.zendeno.frontend.settings.trigger.TriggerSettingsView.class),
                createNode(com.zendeno.frontend.settings.trigger.TriggerOptionsView.TITLE, com.zendeno.frontend.settings.trigger.TriggerOptionsView.class)
        );

        // Adds one group per ProfilingType constant, in the order values() returns them. Each
        // group's TypeSettingsView is bound to its own type, so TypeSettingsView appears once per
        // type.
        for (ProfilingType type : ProfilingType.values()) {
            addGroup(type.getTitle(), ViewIcons.getIcon(type), createViewNodes(type));
        }

        addGroup(
                advancedSettingsTitle,
                profilingIcon32,
                createNode(com.zendeno.frontend.settings.advanced.AdvancedBrowserView.TITLE, com.zendeno.frontend.settings.advanced.AdvancedBrowserView.class),
                createNode(com.zendeno.frontend.settings.advanced.AdvancedConnectionView.TITLE, com.zendeno.frontend.settings.advanced.AdvancedConnectionView.class),
                createNode(com.zendeno.frontend.settings.advanced.AdvancedEventView.TITLE, com.zendeno.frontend.settings.advanced.AdvancedEventView.class),
                createNode(com.zendeno.frontend.settings.advanced.AdvancedMemoryView.TITLE, com.zendeno.frontend.settings.advanced.AdvancedMemoryView.class),
                createNode(com.zendeno.frontend.settings.advanced.AdvancedLogView.TITLE, com.zendeno.frontend.settings.advanced.AdvancedLogView.class)
        );
    }

    private ViewNode[] createViewNodes(ProfilingType type) {
        List<ViewNode> nodes = new ArrayList<>();
        nodes.add(createNode(com.zendeno.frontend.settings.profiling.TypeSettingsView.TITLE, com.zendeno.frontend.settings.profiling.TypeSettingsView.class, type));
        // AgentSettingsView and EventSettingsView take no type argument, so each type with extra
        // views adds another node of the same two classes.
        if(type.hasExtraViews()) {
            nodes.add(createNode(com.zendeno.frontend.settings.profiling.AgentSettingsView.TITLE, com.zendeno.frontend.settings.profiling.AgentSettingsView.class));
            nodes.add(createNode(com.zendeno.frontend.settings.profiling.EventSettingsView.TITLE, com.zendeno.frontend.settings.profiling.EventSettingsView.class));
        }
        return nodes.toArray(new ViewNode[0]);
    }

    private void addGroup(String title, Icon icon, SelectorItem... items) {
        propertySheet.addItem(new SelectorGroup(title, icon, items));
    }

    // Views are created lazily through the constructor taking this context followed by the given arguments
    private ViewNode createNode(String title, Class<? extends SettingsView> viewClass, Object... args) {
        // Constructor signature: SettingsContext first, then the runtime class of each argument.
        // Anonymous classes are replaced by their enclosing class, so an enum constant with a body
        // still resolves to its enum type. For example, createNode(title, TypeSettingsView.class,
        // type) looks up TypeSettingsView(SettingsContext, ProfilingType).
        Class[] argTypes = Stream.concat(
                Stream.of(SettingsContext.class),
                Arrays
                        .stream(args)
                        .map(Object::getClass)
                        .map(c -> c.isAnonymousClass() ? c.getEnclosingClass() : c)
        ).toArray(Class[]::new);
        // The actual arguments mirror argTypes, with this as the context in the first slot.
        Object[] actualArgs = Stream
                .concat(Stream.of(this), Arrays.stream(args))
                .toArray();
        // Reflection runs only when the supplier is first asked for the view. getConstructor needs
        // a public constructor whose parameter types match exactly, and any lookup or construction
        // failure surfaces then, wrapped in a RuntimeException.
        return new ViewNode(title, viewClass, new ViewSupplier<>(() -> {
            try {
                return viewClass.getConstructor(argTypes).newInstance(actualArgs);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }));
    }

    @Override
    protected void addButtons(JPanel panel) {
        super.addButtons(panel);
        // The open/save button exists only for non-default sessions, since its icon comes from
        // appWindow. Each half runs canOpen or canSave over the loaded views, and the first view
        // that refuses gets selected.
        if(!isDefaultSession()) {
            DualAction action = new DualAction(
                    appWindow.getSessionIcon(),
                    new AbstractAction() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            filterViews(SettingsView::canOpen);
                        }
                    },
                    new AbstractAction() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            filterViews(SettingsView::canSave);
                        }
                    },
                    null
            );
            JButton openSaveButton = new JButton(action);
            ComponentBinder.bind(openSaveButton);
            panel.add(openSaveButton, "tag left, sgy buttons");
        }
        panel.add(copyButton, "tag left, sgy buttons");
    }

    @Override
    protected void saveSession() {
        // Puts the name captured in setSessionConf back before the base class saves, so any rename
        // left on the session object is not stored.
        sessionConf.setName(sessionName);
        super.saveSession();
    }

    @Override
    protected void confirm() {
        // Validation runs first, and a failing view is selected by filterViews. Changes are
        // applied and the dialog closed only if both steps succeed.
        if(!filterViews(SettingsView::validate)) return;
        if (!applyChanges()) {
            return;
        }
        super.confirm();
    }

    /**
     * Returns false to keep the dialog open. The default session skips the session checker and
     * frame updates entirely.
     */
    protected boolean applyChanges() {
        if(isDefaultSession()) {
            return true;
        }
        // On an invalid session the stored name is restored. Entries from a loaded
        // TypeSettingsView's session are copied into the config map, with put replacing any entry
        // under the same key, so those edits stay on sessionConf while the user corrects the
        // problem.
        if (sessionChecker.check(sessionConf).isInvalid()) {
            sessionConf.setName(sessionName);
            TypeSettingsView entryTypeView = findActiveView(TypeSettingsView.class);
            if (entryTypeView != null) {
                for (ConfigEntry entry : entryTypeView.getSession().getEntries()) {
                    sessionConf.getConfigEntries().put(entry.getKey(), entry);
                }
            }
            return false;
        }
        // Every main frame showing this session re-applies its settings. Frames are also told to
        // show this dialog again only when the session has been marked active.
        List<MainFrame> windows = FrontendApplication.getInstance().getWindowsFor(sessionConf);
        if (windows.size() > 0) {
            for (MainFrame w : windows) {
                w.getSessionPanel().applySettings();
                if (isSessionActive()) {
                    w.showSettings(this, false);
                }
            }
        }
        return true;
    }

    @Override
    public void setVisible(boolean value) {
        // Showing consumes any pending view request before the base class makes the dialog
        // visible. Hiding drops the controller, so setController has to be called again before
        // each showing that needs one.
        if (value) {
            applyPendingSelection();
        } else {
            viewOpener = null;
        }
        super.setVisible(value);
    }

    public void applyGlobalSettings() {
        FrontendApplication.getInstance().saveAll();
        SessionManager.getInstance().save();
        // The session store is updated only while the session is marked active; the
        // application-wide and session-manager saves always happen.
        if(isSessionActive()) {
            SessionStore.store(sessionConf);
        }
    }

    @Override
    public List<String> getFilterPatterns() {
        // For a non-default session, the classpath list comes from a loaded SessionEditor so that
        // unsaved edits are seen. The default session has no SessionEditor node, so it must go
        // straight to sessionConf.
        if (!isDefaultSession()) {
            SessionEditor sessionEditor = findActiveView(SessionEditor.class);
            if (sessionEditor != null) {
                return sessionEditor.getClassPathList();
            }
        }
        return sessionConf.getClassPaths();
    }

    @Override
    public void setFilterPatterns(List<String> classPaths) {
        // Writes to a loaded SessionEditor, so the editor and the session do not diverge, and
        // otherwise writes directly to sessionConf.
        if (!isDefaultSession()) {
            SessionEditor sessionEditor = findActiveView(SessionEditor.class);
            if (sessionEditor != null) {
                sessionEditor.setClassPath(classPaths);
            } else {
                sessionConf.setClassPaths(classPaths);
            }
        } else {
            sessionConf.setClassPaths(classPaths);
        }
    }

    @Override
    public SettingsSource<SettingsFilter> getSource() {
        // A loaded SourcePathEditor serves as the source itself. Without one, a new SourceLocator
        // over this context is created on every call.
        if (!isDefaultSession()) {
            com.zendeno.frontend.settings.application.SourcePathEditor e = findActiveView(com.zendeno.frontend.settings.application.SourcePathEditor.class);
            if(e != null) {
                return e;
            }
        }
        return new SourceLocator(this);
    }

    @Override
    public ItemSource<ProfileEntry> getRecordingSource() {
        if (!isDefaultSession()) {
            com.zendeno.frontend.settings.application.SourcePathEditor e = findActiveView(com.zendeno.frontend.settings.application.SourcePathEditor.class);
            if(e != null) {
                return e.getItemSource();
            }
        }
        return new SourceLocator(this);
    }

    @Override
    public ProfilingConfig getProfilingConfig() {
        // No default-session guard is needed here, because the call tree recording group is added
        // for every dialog.
        CallTreeRecordingView callTreeRecordingView = findActiveView(CallTreeRecordingView.class);
        if(callTreeRecordingView != null) {
            return callTreeRecordingView.getProfilingConfig();
        }
        return sessionConf.getProfilingConfig();
    }

    public void openView(Class<? extends SettingsView> viewClass) {
        openViewFor(viewClass, null, null);
    }

    public void openViewWithListener(Class<? extends SettingsView> viewClass, SettingsView.ActivationListener activationListener) {
        openViewFor(viewClass, null, activationListener);
    }

    /**
     * Only records the request, which applyPendingSelection consumes on the next setVisible(true).
     * Passing null for viewClass leaves nothing pending, so the current selection is kept or the
     * first child is chosen.
     */
    public void openViewFor(Class<? extends SettingsView> viewClass, Object arg, SettingsView.ActivationListener activationListener) {
        this.activeViewClass = viewClass;
        this.activeViewArgument = arg;
        this.activationListener = activationListener;
        if (viewClass != null) {
            propertySheet.getTree().clearSelection();
        }
    }

    private void applyPendingSelection() {
        // Each showing starts inactive until setActive is called. Bounds and copy-button state are
        // recomputed so they reflect the window and connection as they are now.
        active = false;
        setBounds(computeBounds());
        copyButton.setEnabled(isCopyEnabled());

        if (activeViewClass != null) {
            try {
                SelectorNode node = findPendingNode();
                propertySheet.selectNode(node);
                if(activationListener != null) {
                    // The listener gets the view of the node just selected; nodes found here are
                    // expected to hold a ViewNode.
                    notifyActivated((SettingsView) ((ViewNode)node.getItem()).getView(), activationListener);
                }
            } finally {
                // Cleared in finally, so a request that fails in findPendingNode is not retried on
                // the next showing.
                activeViewClass = null;
                activeViewArgument = null;
                activationListener = null;
            }
        } else {
            // Without a request, the previous selection survives between showings, and a first
            // node is chosen only when nothing is selected.
            if (propertySheet.getSelectedNode() == null) {
                propertySheet.selectFirstChild();
            }
        }

        // Every loaded view is refreshed before any receives onShow; views never built are
        // skipped.
        forEachView(SettingsView::refresh);
        forEachView(SettingsView::onShow);
    }

    private void notifyActivated(SettingsView view, SettingsView.ActivationListener listener) {
        // Deferred to a later turn of the AWT event queue rather than called from inside
        // setVisible.
        EventQueue.invokeLater(() -> listener.activated(view));
    }

    /**
     * Without an argument, exactly one node of the class must exist: zero or several throw. With
     * an argument, only TypeSettingsView with a ProfilingType is supported, and the node whose
     * view type is that same constant is returned. Any other view class throws on the first node
     * found, and no match at all throws after the loop.
     */
    private SelectorNode findPendingNode() {
        Collection<SelectorNode> nodes = propertySheet.findNodesOfClass(activeViewClass);
        if (activeViewArgument == null) {
            int size = nodes.size();
            if (size > 1) {
                throw new RuntimeException("Multiple nodes of class " + activeViewClass.getName() + " were found");
            }
            if(size == 0) {
                throw new RuntimeException("No nodes of class " + activeViewClass.getName() + " were found");
            }
            return nodes.iterator().next();
        } else {
            for (SelectorNode node : nodes) {
                if (activeViewClass == TypeSettingsView.class) {
                    if (activeViewArgument instanceof ProfilingType) {
                        TypeSettingsView view = (TypeSettingsView) ((ViewNode) node.getItem()).getView();
                        if (view.getType() == activeViewArgument) {
                            return node;
                        }
                    } else {
                        throw new RuntimeException("View class parameter is not of type " + ProfilingType.class.getName());
                    }
                } else {
                    throw new RuntimeException("Cannot handle view class parameter for property sheet class " + activeViewClass.getName());
                }
            }
            throw new RuntimeException("No nodes of class " + activeViewClass.getName() + " with parameter " + activeViewArgument + " were found");
        }
    }

    @Override
    public DialogHost getHost() {
        return this;
    }

    @Override
    public ApplicationWindow getFrontend() {
        return appWindow;
    }

    @Override
    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public <T extends SettingsView> T findView(Class<T> viewClass) {
        return (T) propertySheet.getItemOfClass(viewClass);
    }

    @Override
    public void removeView(ViewComponent comp) {
        propertySheet.selectItem((SelectorItem) (SettingsView) comp);
    }

    public boolean isSessionActive() {
        return active;
    }

    /**
     * Returns the view only if its node has already built it, and null otherwise, which makes
     * callers fall back to the session object. A node whose item is not a ViewNode throws.
     */
    private <T extends SettingsView> T findActiveView(Class<T> viewClass) {
        SelectorItem item = propertySheet.findNodeOfClass(viewClass).getItem();
        if (item instanceof ViewNode) {
            ViewNode node = (ViewNode) item;
            if (node.isLoaded()) {
                return viewClass.cast(node.getView());
            }
        } else {
            throw new RuntimeException("item is of unexpected class " + item.getClass());
        }
        return null;
    }

    /**
     * Only views that have been built are visited, so creating a view here never triggers
     * construction.
     */
    private void forEachView(ViewVisitor visitor) {
        propertySheet.forEachItem((ItemVisitor) item -> {
            if (item instanceof ViewNode) {
                ViewNode node = (ViewNode) item;
                if (node.isLoaded()) {
                    visitor.visit((SettingsView) node.getView());
                }
            }
        });
    }

    /**
     * Unbuilt views count as passing. A view whose check fails is selected, so the user sees which
     * page is wrong.
     */
    private boolean filterViews(ViewFilter filter) {
        return propertySheet.allMatch((SelectorFilter) item -> {
            if (item instanceof ViewNode) {
                ViewNode node = (ViewNode) item;
                if (node.isLoaded()) {
                    boolean result = filter.visit((SettingsView) node.getView());
                    if (!result) {
                        propertySheet.selectItem(node);
                    }
                    return result;
                }
            }
            return true;
        });
    }

    private interface ViewVisitor {

        void visit(SettingsView view);
    }

    private interface ViewFilter {

        boolean visit(SettingsView view);
    }

    @Override
    public boolean isDefaultSession() {
        // The default-session mode is decided entirely by whether an application window was
        // supplied.
        return appWindow == null;
    }

    private void showCopySettings() {
        // Created once and reused, so later openings keep the same CopySettingsDialog instance.
        if(copyDialog == null) {
            copyDialog = new CopySettingsDialog(this);
        }
        copyDialog.setVisible(true);
        // The result is read after setVisible(true) returns. Nothing happens when the dialog was
        // cancelled or no session was chosen. Otherwise copyConfigFrom is called on the chosen
        // session with this dialog's session and the selected options, and the loaded views are
        // refreshed.
        if (!copyDialog.isCancelled()) {
            Session fromConf = copyDialog.getSelectedSession();
            if (fromConf != null) {
                fromConf.copyConfigFrom(getSessionConf(), copyDialog.getCopyOptions());
                forEachView(SettingsView::refresh);
                AppResources.showMessage(this, Messages.get("session.settings.copied.alert"), null, JOptionPane.INFORMATION_MESSAGE);
            }
        }
    }

    /**
     * When null, isCopyEnabled skips the connection check.
     */
    public void setSessionState(SessionState sessionState) {
        this.sessionState = sessionState;
    }

    @Override
    public boolean isCopyEnabled() {
        // Copying is disabled when a known session state is disconnected. Otherwise it is disabled
        // only when the frontend is a MainFrame whose session panel is running with this same
        // session. For example, a running MainFrame on another session still allows copying.
        if(sessionState != null && !sessionState.isConnected()) {
            return false;
        }
        ApplicationWindow appWindow = getFrontend();
        return !(appWindow instanceof MainFrame) ||
                !((MainFrame) appWindow).getSessionPanel().isRunning() ||
                ((MainFrame) appWindow).getSessionConf() != sessionConf;
    }

    /**
     * The same refresh then onShow order that applyPendingSelection uses for loaded views is
     * registered as listeners on each node's supplier.
     */
    private static class ViewNode extends ViewItem<SettingsView> {

        public ViewNode(String title, Class<? extends SettingsView> viewClass, ViewSupplier<? extends SettingsView> supplier) {
            super(title, viewClass, supplier);
            supplier.addListener(SettingsView::refresh);
            supplier.addListener(SettingsView::onShow);
        }

    }

}
