/*
 * Abstract base for the application's frames. initialize builds actions, the start center, the
 * menu bar, the grouped toolbar, the content layout and close handling in that order; subclasses
 * supply content, session handling and extra menu or toolbar entries through abstract methods and
 * hooks. runViewLoop shows the start center, maps its result code to a frame class and uses
 * navigateWindow to reuse, switch to or create that frame. openSourceFile builds path lists from
 * the session and its JVM configuration, then opens the class with an external viewer command or
 * with one lazily built ClassViewerFrame per frame. The static shortcut cascade and extracted-file
 * cache are shared by all frames.
 */
package com.zendeno.frontend.window;

import com.welneria.framework.gui.BaseFrame.WindowCascade;
import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.WaitDialogs;
import com.welneria.framework.gui.WindowChoice;
import com.welneria.framework.gui.toolbar.ButtonBarBuilder;
import com.welneria.framework.gui.toolbar.ButtonProvider;
import com.welneria.framework.gui.toolbar.CompositeButtonProvider;
import com.welneria.framework.gui.toolbar.CompositeMenuItemProvider;
import com.welneria.framework.gui.toolbar.GroupLabel;
import com.welneria.framework.gui.menutoolbar.GroupedToolBar;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.MenuItemProvider;
import com.welneria.framework.gui.menutoolbar.Refreshable;
import com.welneria.framework.io.FileUtils;
import com.welneria.framework.license.LicenseListener;
import com.welneria.framework.license.LicenseEvent;
import com.welneria.framework.license.LicenseType;
import com.welneria.framework.listener.IconSize;
import com.welneria.framework.platform.WeakHashSet;
import com.welneria.codeeditor.analysis.eclipse.EclipseRuntime;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.classbrowser.SourceLocation;
import com.zendeno.frontend.classbrowser.ClassViewerFrame;
import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.license.EvaluationDialog;
import com.zendeno.frontend.startcenter.QuickStartDialog;
import com.zendeno.frontend.startcenter.StartCenter;
import com.zendeno.frontend.selection.TerminalFrame;
import com.zendeno.frontend.window.actions.AboutAction;
import com.zendeno.frontend.actions2.MailAction;
import com.zendeno.frontend.window.actions.DetachAction;
import com.zendeno.frontend.actions2.ExportViewAction;
import com.zendeno.frontend.window.actions.HeapDumpAction;
import com.zendeno.frontend.actions2.CompareSnapshotsAction;
import com.zendeno.frontend.actions2.CheckForUpdateAction;
import com.zendeno.frontend.actions2.EnterLicenseKeyAction;
import com.zendeno.frontend.actions2.GeneralSettingsAction;
import com.zendeno.frontend.actions2.HelpContentsAction;
import com.zendeno.frontend.actions2.NewSessionAction;
import com.zendeno.frontend.actions2.NewWindowAction;
import com.zendeno.frontend.window.actions.OpenFileAction;
import com.zendeno.frontend.window.actions.ProfilingAction;
import com.zendeno.frontend.actions2.PurchaseOnlineAction;
import com.zendeno.frontend.actions2.QuickAttachAction;
import com.zendeno.frontend.actions2.QuickstartAction;
import com.zendeno.frontend.actions2.SalesRequestAction;
import com.zendeno.frontend.actions2.SupportMailAction;
import com.zendeno.frontend.window.actions.SaveSessionAction;
import com.zendeno.frontend.actions2.ScreencastsAction;
import com.zendeno.frontend.window.actions.SnapshotAction;
import com.zendeno.frontend.actions2.StartCenterAction;
import com.zendeno.frontend.actions2.UrlLinkAction;
import com.zendeno.frontend.actions2.ViewSettingsAction;
import com.zendeno.frontend.export.BaseViewPanel;
import com.zendeno.frontend.export.ChangeListener2;
import com.zendeno.frontend.export.DetailPanel;
import com.zendeno.frontend.view.actions.DockToggleAction;
import com.zendeno.session.ConfigStore;
import com.zendeno.session.Session;
import com.zendeno.a.option.AttachMode;
import com.zendeno.jvm.JvmVersion;
import com.zendeno.jvm.VendorDefinition;
import com.zendeno.jvm.VendorRegistry;
import com.zendeno.settings.GeneralSettings;
import com.zendeno.export.JreInstall;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

public abstract class BaseFrame extends ManagedWindow implements LicenseListener, Refreshable {
    /**
     * Icon of the Close Window action created in createActions.
     */
    public static final Icon CLOSE_WINDOW_ICON = FrontendUtil.loadImage("close_window_16.png");

    /**
     * Used only outside compact mode and IDE integration; in either of those modes the default
     * size is 1000 x 780.
     */
    private static final int DEFAULT_WIDTH  = 1200;
    private static final int DEFAULT_HEIGHT = 900;

    /**
     * removeAll empties the toolbar before the combined providers add their buttons, so repeated
     * calls don't pile up entries. revalidate and repaint are needed because Swing does not lay
     * out or redraw a container on its own after children are removed and added.
     */
    public static void rebuildToolBar(GroupedToolBar groupedToolBar, ButtonProvider buttonBar1, ButtonProvider buttonBar2) {
        groupedToolBar.removeAll();
        CompositeButtonProvider compositeButtonProvider = new CompositeButtonProvider(buttonBar1, buttonBar2);
        compositeButtonProvider.addTo(groupedToolBar);
        groupedToolBar.addSeparator();
        groupedToolBar.revalidate();
        groupedToolBar.repaint();
    }

    /**
     * Locking on the menu keeps two rebuilds of the same menu from interleaving removeAll and
     * addTo. Note that otherMenu is passed to the composite before viewMenu.
     */
    public static void rebuildMenu(JMenu menu, MenuItemProvider viewMenu, MenuItemProvider otherMenu) {
        synchronized (menu) {
            menu.removeAll();
            CompositeMenuItemProvider compositeProvider = new CompositeMenuItemProvider(otherMenu, viewMenu);
            compositeProvider.addTo(menu);
        }
    }

    /**
     * Static, so getShortcuts returns the same cascade for every frame, and resetActionManager
     * clears it for all of them at once.
     */
    private static WindowCascade actionManager = new WindowCascade();

    @Override
    public WindowCascade getShortcuts() { return actionManager; }

    public static void resetActionManager() {
        actionManager.reset();
    }

    /**
     * Clears the static state of terminal frames, floating view windows, class viewer frames and
     * the shared shortcut cascade.
     */
    public static void shutdownResources() {
        TerminalFrame.clearCache();
        FloatingViewWindow.resetSharedState();
        resetActionManager();
        ClassViewerFrame.clearCache();
    }

    public BaseFrame() {
    }

    @Override
    protected int getDefaultWidth() {
        // Example: in compact mode this gives 1000 instead of 1200; getDefaultHeight likewise
        // gives 780 instead of 900.
        return FrontendApplication.isCompactMode() || FrontendApplication.isIdeIntegration() ? 1000 : DEFAULT_WIDTH;
    }

    @Override
    protected int getDefaultHeight() {
        return FrontendApplication.isCompactMode() || FrontendApplication.isIdeIntegration() ? 780 : DEFAULT_HEIGHT;
    }

    public abstract boolean isReady();

    public abstract void onWindowClose();

    public abstract void addListener(BaseViewPanel listener);

    public abstract void removeListener(BaseViewPanel listener);

    public abstract void setPageName(String pageName);

    public abstract void setDetailText(String text);

    public abstract WindowChoice getCloseMode();

    /**
     * Called by the application before the window is disposed. A window with a profiling session
     * stops or detaches it here; query also unregisters it from the settings and refreshes the view.
     */
    public abstract void closeSession(boolean query);

    /**
     * The order matters: createActions fills the action fields that createMenuBar and
     * createViewToolBar add, and createViewToolBar creates menuBarState before buildLayout places
     * it in the content pane and calls refresh, which dereferences it. finishInit comes last
     * because it attaches a controller to that toolbar.
     */
    protected void initialize(boolean saveLocation) {
        createActions();
        createOfflineState();
        createMenuBar();
        createViewToolBar();
        buildLayout(saveLocation);
        finishInit();
    }

    public void writeState(PrintWriter writer) {
    }

    protected abstract String getAppName();

    protected abstract String getMenuTitle();

    public abstract MessagePanel getStartupPage();

    /**
     * Hands the view's toggle action to the menu manager as its placeholder action.
     */
    public void handleViewEvent(DockToggleAction toggleAction, BaseViewPanel tabbedPane) {
        getMenuManager().setPlaceholderAction(toggleAction);
    }

    /**
     * The settings of the view with this key were changed and confirmed in its settings dialog
     * (ViewSettingsAction); frames with a session tell the session's item listeners.
     */
    public void applySettings(String viewKey) {
    }

    /**
     * The settings dialog of the view with this key was cancelled (ViewSettingsAction).
     */
    public void revertSettings(String viewKey) {
    }

    /**
     * Toolbar button labels are shown only when the configured icon mode is LARGE_WITH_TEXT; this
     * runs at the end of buildLayout and whenever the frame is refreshed.
     */
    @Override
    public void refresh() {
        menuBarState.setLabelsVisible(ConfigStore.getInstance().getOptionsStore().getIconMode() == IconSize.LARGE_WITH_TEXT);
    }

    /**
     * Shows this frame, then asks the application to start its update check.
     */
    public void newSessionFromMenu() {
        setShown(true);
        FrontendApplication.getInstance().startUpdateCheck();
    }

    /**
     * Null in console mode, because createOfflineState creates no start center there.
     */
    public com.zendeno.frontend.startcenter.StartCenter getOfflineState() {
        return offlineState;
    }

    /**
     * Null until showSourceViewer first builds the viewer.
     */
    public ClassViewerFrame getSourceViewer() {
        return sourceViewer;
    }

    /**
     * Null until createViewToolBar runs during initialize.
     */
    public GroupedToolBar getMenuBarState() {
        return menuBarState;
    }

    public boolean isVisibleOnStart() {
        return true;
    }

    public QuickAttachAction getViewAction() {
        return viewAction;
    }

    public NewSessionAction getNewSessionDialogAction() {
        return newSessionAction2;
    }

    public HeapDumpAction getServerIntegrationAction() {
        return heapDumpAction;
    }

    public SnapshotAction getRemoteIntegrationAction() {
        return snapshotAction;
    }

    public ProfilingAction getAppletIntegrationAction() { return profilingAction; }

    public DetachAction getInstallerIntegrationAction() { return detachAction; }

    public AboutAction getConvertToRemoteAction() { return aboutAction; }

    public SaveSessionAction getConvertToOfflineAction() {
        return saveSessionAction;
    }

    public OpenFileAction getConvertToRedistributedAction() {
        return openFileAction;
    }

    public UrlLinkAction getUrlLinkAction() {
        return urlLinkAction;
    }

    public PurchaseOnlineAction getPurchaseOnlineAction() {
        return purchaseOnlineAction;
    }

    public GeneralSettingsAction getHelpCenterAction() {
        return helpCenterAction;
    }

    public StartCenterAction getNewSessionAction() {
        return newSessionAction;
    }

    public ToolbarAction getHelpAction() {
        return helpAction;
    }

    public ScreencastsAction getScreencastsAction() {
        return screencastsAction;
    }

    public MailAction getContactSupportAction() {
        return contactSupportAction;
    }

    public MailAction getContactSalesAction() {
        return contactSalesAction;
    }

    public CheckForUpdateAction getSupportAction() {
        return supportAction;
    }

    public ViewSettingsAction getViewMenuAction() {
        return viewMenuAction;
    }

    public ExportViewAction getExtraAction() {
        return extraAction;
    }

    /**
     * Listeners are kept in a synchronized set wrapper; adding the same listener twice keeps one
     * entry.
     */
    public void addViewListener(ChangeListener2 l) {
        viewListeners.add(l);
    }

    public void removeViewListener(ChangeListener2 l) {
        viewListeners.remove(l);
    }

    /**
     * Calls onFilterChanged on each listener, skipping null entries.
     */
    public void notifyViewListeners() {
        for (ChangeListener2 listener : (Set<ChangeListener2>)viewListeners) {
            if (listener != null) {
                listener.onFilterChanged();
            }
        }
    }

    /**
     * The frame's fixed view toolbar entries go first and the caller's provider second;
     * createViewToolBar passes null here for the first build.
     */
    public void updateToolBar(ButtonProvider toolBarProvider) {
        rebuildToolBar(menuBarState, viewToolBar, toolBarProvider);
    }

    /**
     * Rebuilds the View menu from its fixed entries in viewMenuGroup plus the caller's provider.
     * Until this is first called, the View menu created in createMenuBar stays empty.
     */
    public void updateMenu(MenuItemProvider menuItemProvider) {
        rebuildMenu(viewMenu, viewMenuGroup, menuItemProvider);
    }

    /**
     * Does nothing before createViewToolBar has created the toolbar.
     */
    public void refreshMenuBar() {
        if (menuBarState != null) {
            menuBarState.revalidate();
            menuBarState.repaint();
        }
    }

    /**
     * Shows this frame, then runs the start-center loop, which may replace or remove it.
     */
    public void showWindowAndClose() {
        setShown(true);
        runViewLoop();
    }

    /**
     * Shows this frame, then the dialog held in aboutDialog.
     */
    public void showAboutAndClose() {
        setShown(true);
        showAboutDialog();
    }

    /**
     * paintImmediately draws synchronously instead of queuing a repaint, so the content pane and
     * menu bar are redrawn before this returns; as with any Swing painting, call it on the event
     * dispatch thread. The cast holds after buildLayout has set a JPanel as the content pane.
     */
    public void repaintFrame() {
        JComponent c = (JComponent)getContentPane();
        c.paintImmediately(0, 0, c.getWidth(), c.getHeight());

        JMenuBar menuBar = getMenuBar();
        menuBar.paintImmediately(0, 0, menuBar.getWidth(), menuBar.getHeight());
    }

    /**
     * Shows the evaluation dialog only for an EVAL license type; the result is true in every case.
     */
    public boolean checkEvaluationLicense() {
        LicenseType licenseType = ConfigStore.getInstance().getSettings().getType();
        if (licenseType == LicenseType.EVAL) {
            EvaluationDialog evaluationDialog = new EvaluationDialog(this);
            evaluationDialog.setVisible(true);
            return true;
        }

        return true;
    }

    public void afterClose() {
    }

    /**
     * Shuts the Eclipse runtime down, with progress shown, only if it was started and the
     * application is not running as an IDE integration.
     */
    public void releaseEvaluationResources() {
        if (EclipseRuntime.isStarted() && !FrontendApplication.isIdeIntegration()) {
            EclipseRuntime.shutdownWithProgress();
        }
    }

    public DetailPanel getMessageDialog() {
        return messageDialog;
    }

    /**
     * One DetailPanel is created lazily and reused; the text is set first, then the panel is
     * raised if already shown or shown otherwise.
     */
    public void showMessage(String message) {
        if (messageDialog == null) {
            messageDialog = new DetailPanel(this);
        }

        messageDialog.showDetails(message);

        if (messageDialog.isShown()) {
            messageDialog.bringToFront();
        } else {
            messageDialog.setShown(true);
        }
    }

    /**
     * The session must be non-null and have a non-null main class, as both are dereferenced. Both
     * lists are resolved to file paths; a non-blank external viewer command is used only for
     * non-interpreted classes, and every other case opens the built-in viewer with focus.
     */
    public void openSourceFile(String packageName, String className, String innerClass, String baseFileName, boolean interpreted, final Session session) {
        GeneralSettings options = ConfigStore.getInstance().getOptionsStore();
        JreInstall jvmConfig = options.findJvmConfiguration(session.getJvmConfigurationId());

        // For a launched session whose configuration is a JDK rather than a JRE with a known
        // vendor and version, this list starts with the source archive under the Java home. When
        // the version has a directory prefix it is appended after '!', so file "src.zip" with
        // prefix "src" becomes "src.zip!src". The session's source path follows.
        ArrayList classPath = new ArrayList();
        if (jvmConfig != null && session.getConnectionType().getAttachMode() == AttachMode.LAUNCH && !jvmConfig.isJre()) {
            VendorRegistry registry = VendorRegistry.getInstance();
            VendorDefinition group = registry.findVendor(jvmConfig.getVendor());
            if (group != null) {
                JvmVersion type = group.findVersionOrPrevious(jvmConfig.getVersion());
                // A null version skips the archive entry, and the list then holds only the
                // session's source path.
                if (type != null) {
                    String jarName = type.getSrcFileName();
                    String entryName = type.getSrcFileDirPrefix();
                    if (entryName.length() > 0) {
                        jarName += '!' + entryName;
                    }

                    classPath.add(new File(jvmConfig.getJavaHome(), jarName).toString());
                }
            }
        }
        classPath.addAll(session.getSourcePath());


        // This list gets the configuration's rt jar for any launched session, JRE or JDK, then the
        // session's class path, then the main class itself when it names a jar, checked
        // case-insensitively, so "App.JAR" is included.
        ArrayList sourcePath = new ArrayList();
        if (jvmConfig != null && session.getConnectionType().getAttachMode() == AttachMode.LAUNCH) {
            sourcePath.add(jvmConfig.getRtJarFile().toString());
        }

        sourcePath.addAll(session.getClassPath());

        String mainClass = session.getMainClass();
        if (mainClass.toLowerCase().endsWith(".jar")) {
            sourcePath.add(mainClass);
        }

        final ArrayList absSourcePath = toFilePaths(sourcePath);
        final ArrayList absClassPath = toFilePaths(classPath);

        // The command is trimmed first, so a command of only spaces counts as blank and leads to
        // the built-in viewer.
        String externalViewer = options.getExternalSourceViewerCommand().trim();
        if (externalViewer.trim().length() != 0 && !interpreted) {
            launchExternalViewer(externalViewer, packageName, className, innerClass, baseFileName, absClassPath, absSourcePath);
        } else {
            showSourceViewer(packageName, className, innerClass, baseFileName, absClassPath, absSourcePath, interpreted, true);
        }
    }

    /**
     * Keeps order and length; each element must be a String, and each is resolved through
     * FrontendApplication.resolveFile.
     */
    private ArrayList toFilePaths(List fileNames) {
        ArrayList paths = new ArrayList(fileNames.size());
        for (String fileName : (List<String>)fileNames) {
            paths.add(FrontendApplication.resolveFile(fileName).getPath());
        }

        return paths;
    }

    /**
     * Keyed by the action's class, so registering a second action of the same class replaces the
     * first. The two AboutAction classes from different packages get separate keys.
     */
    private Map actionsByClass = new HashMap();

    private StartCenterAction newSessionAction;
    private CompareSnapshotsAction recentSessionsAction;
    private QuickAttachAction viewAction;
    private NewSessionAction newSessionAction2;
    private HeapDumpAction heapDumpAction;
    private SnapshotAction snapshotAction;
    private ProfilingAction profilingAction;
    private DetachAction detachAction;
    private AboutAction aboutAction;
    private SaveSessionAction saveSessionAction;
    private OpenFileAction openFileAction;
    private QuickstartAction quickstartAction;
    private NewWindowAction openSessionAction;
    /**
     * Package-private because WindowAction.actionPerformed compares itself with this field and
     * with exitAction to decide whether to close this frame or exit.
     */
    WindowAction closeWindowAction;
    WindowAction exitAction;
    private EnterLicenseKeyAction settingsAction;
    private HelpContentsAction helpAction;
    private ScreencastsAction screencastsAction;
    private UrlLinkAction urlLinkAction;
    private MailAction contactSupportAction;
    private MailAction contactSalesAction;
    private CheckForUpdateAction supportAction;
    private com.zendeno.frontend.actions2.AboutAction documentationAction;
    private GeneralSettingsAction helpCenterAction;
    private ViewSettingsAction viewMenuAction;
    private ExportViewAction extraAction;
    /**
     * The grouped toolbar at the top of the content pane; updateToolBar refills it.
     */
    private GroupedToolBar menuBarState;
    /**
     * Fixed toolbar entries that updateToolBar combines with each view's own provider.
     */
    private ButtonBarBuilder viewToolBar;
    private JMenu viewMenu;
    /**
     * Fixed View menu entries, a separator and the view settings action, combined with each view's
     * provider by updateMenu.
     */
    private MenuBuilder viewMenuGroup;

    /**
     * The start center driven by runViewLoop; null in console mode.
     */
    private com.zendeno.frontend.startcenter.StartCenter offlineState;
    private com.zendeno.frontend.startcenter.QuickStartDialog aboutDialog;
    private ClassViewerFrame sourceViewer;

    private DetailPanel messageDialog;

    /**
     * Each registered action is also stored in a field read by the getters and the menu and
     * toolbar builders. Some actions receive this frame and others only its window handle. Close
     * Window and Exit are not registered; both are WindowAction instances, told apart by identity
     * in actionPerformed.
     */
    protected void createActions() {
        registerAction(viewAction = new QuickAttachAction(this));
        registerAction(newSessionAction2 = new NewSessionAction(this));
        registerAction(heapDumpAction = new HeapDumpAction(this));
        registerAction(snapshotAction = new SnapshotAction(this));
        registerAction(profilingAction = new ProfilingAction(this));
        registerAction(detachAction = new DetachAction(this));
        registerAction(aboutAction = new AboutAction(this));
        registerAction(saveSessionAction = new SaveSessionAction(this));
        registerAction(openFileAction = new OpenFileAction(this));
        registerAction(recentSessionsAction = new CompareSnapshotsAction());
        registerAction(viewMenuAction = new ViewSettingsAction(this));
        registerAction(extraAction = new ExportViewAction());
        registerAction(helpCenterAction = new GeneralSettingsAction(getWindowHandle()));
        registerAction(quickstartAction = new QuickstartAction(this));
        registerAction(newSessionAction = new StartCenterAction(this));
        registerAction(openSessionAction = new NewWindowAction(this));
        registerAction(settingsAction = new EnterLicenseKeyAction(getWindowHandle()));
        registerAction(urlLinkAction = new UrlLinkAction(FrontendApplication.HOMEPAGE_URL));
        registerAction(purchaseOnlineAction = new PurchaseOnlineAction());
        registerAction(contactSupportAction = new SupportMailAction("Contact Support"));
        registerAction(contactSalesAction = new SalesRequestAction("Contact Sales"));
        registerAction(supportAction = new CheckForUpdateAction(getWindowHandle()));
        registerAction(helpAction = new HelpContentsAction(this));
        registerAction(screencastsAction = new ScreencastsAction());
        registerAction(documentationAction = new com.zendeno.frontend.actions2.AboutAction(getWindowHandle()));
        closeWindowAction = new WindowAction(this, "Close Window", CLOSE_WINDOW_ICON);
        closeWindowAction.putValue(Action.SHORT_DESCRIPTION, "Close the current window");
        exitAction = new WindowAction(this, "Exit ZendeNo", FrontendUtil.spacerIcon);
        exitAction.putValue(Action.SHORT_DESCRIPTION, "Close all profiling sessions and exit ZendeNo");
    }

    private PurchaseOnlineAction purchaseOnlineAction;

    /**
     * runViewLoop dereferences the start center, so it needs a frame built outside console mode.
     */
    protected void createOfflineState() {
        if (!FrontendApplication.getInstance().isConsoleMode()) {
            offlineState = new StartCenter(this);
        }
    }

    /**
     * Menu order is File, View, any subclass menus from populateMenuBar, the menu manager's menu,
     * then Help. The File menu ends with Close Window on shortcut+W and Exit on shortcut+Alt+X
     * after the entries from populateFileMenu.
     */
    private void createMenuBar() {
        JMenuBar menuBar = new JMenuBar();

        JMenu fileMenu = new KeyBindings(getMenuTitle());

        populateFileMenu(fileMenu);

        registerAccelerator(fileMenu.add(closeWindowAction), closeWindowAction, KeyStroke.getKeyStroke(KeyEvent.VK_W, KeyBindings.SHORTCUT_MASK));
        registerAccelerator(fileMenu.add(exitAction), exitAction, KeyStroke.getKeyStroke(KeyEvent.VK_X, KeyBindings.SHORTCUT_MASK|InputEvent.ALT_MASK));

        menuBar.add(fileMenu);

        // Left empty here; updateMenu fills it from viewMenuGroup and a view's provider.
        viewMenu = new KeyBindings("View");
        viewMenu.setMnemonic('V');
        menuBar.add(viewMenu);
        viewMenuGroup = new MenuBuilder();

        // add the default menu item
        viewMenuGroup.addSeparator(MenuBuilder.PRIORITY_LOW);
        viewMenuGroup.addAction(viewMenuAction, MenuBuilder.PRIORITY_LOW);

        populateMenuBar(menuBar);
        menuBar.add(getMenuManager());

        JMenu helpMenu = new KeyBindings("Help");
        helpMenu.setMnemonic('H');
        // Help contents is bound to plain F1 and the quickstart action to Shift+F1.
        registerAccelerator(helpMenu.add(helpAction), helpAction, KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
        registerAccelerator(helpMenu.add(quickstartAction), quickstartAction, KeyStroke.getKeyStroke(KeyEvent.VK_F1, KeyEvent.SHIFT_MASK));
        helpMenu.add(screencastsAction);
        helpMenu.addSeparator();
        helpMenu.add(supportAction);
        helpMenu.addSeparator();
        helpMenu.add(purchaseOnlineAction);
        helpMenu.add(contactSalesAction);
        helpMenu.add(contactSupportAction);
        helpMenu.add(urlLinkAction);
        helpMenu.addSeparator();
        helpMenu.add(settingsAction);
        helpMenu.add(documentationAction);

        menuBar.add(helpMenu);

        setMenuBar(menuBar);
    }

    protected void populateMenuBar(JMenuBar menuBar) {
    }

    /**
     * Default File entries, open on shortcut+O and the second session action on shortcut+Alt+O;
     * subclasses may override this to supply different entries.
     */
    protected void populateFileMenu(JMenu fileMenu) {
        registerAccelerator(fileMenu.add(newSessionAction), newSessionAction, KeyStroke.getKeyStroke(KeyEvent.VK_O, KeyBindings.SHORTCUT_MASK));
        registerAccelerator(fileMenu.add(openSessionAction), openSessionAction, KeyStroke.getKeyStroke(KeyEvent.VK_O, KeyBindings.SHORTCUT_MASK|InputEvent.ALT_MASK));
        fileMenu.add(recentSessionsAction);
        fileMenu.addSeparator();
    }

    /**
     * The key is set on the menu item and also stored as the action's ACCELERATOR_KEY, so any
     * other Swing component built from the action carries the same shortcut.
     */
    protected void registerAccelerator(JMenuItem item, Action action, KeyStroke shortcut) {
        item.setAccelerator(shortcut);
        action.putValue(Action.ACCELERATOR_KEY, shortcut);
    }

    /**
     * Subclass entries from configureButtonBar come first, then the optional "View specific" group
     * label, then view settings, glue, help and glue at low priority. The final call fills the
     * toolbar with these fixed entries alone.
     */
    protected void createViewToolBar() {
        menuBarState = new GroupedToolBar();
        viewToolBar = new ButtonBarBuilder(true);
        configureButtonBar(viewToolBar);
        if (showViewHint()) {
            viewToolBar.addGroup(new GroupLabel("View specific")
                .setTooltip("View specific actions only have an effect of the currently selected view"),
                ButtonBarBuilder.PRIORITY_NORMAL);
        }
        viewToolBar.addAction(viewMenuAction, ButtonBarBuilder.PRIORITY_LOW);
        viewToolBar.addGlue(ButtonBarBuilder.PRIORITY_LOW);
        viewToolBar.addAction(helpAction, ButtonBarBuilder.PRIORITY_LOW);
        viewToolBar.addGlue(ButtonBarBuilder.PRIORITY_LOW);

        updateToolBar((ButtonProvider)null);
    }

    protected boolean showViewHint() {
        return true;
    }

    protected void configureButtonBar(ButtonBarBuilder builder) {
    }

    /**
     * The saveLocation flag is passed on to getNormalBounds to get the starting bounds.
     */
    protected void buildLayout(boolean saveLocation) {
        setTitle(getAppName());

        Rectangle r = getNormalBounds(saveLocation);

        if (FrontendApplication.isIdeIntegration()) {
            // Align the window with the right edge of the default screen
            GraphicsDevice graphicsDevice = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
            GraphicsConfiguration conf = graphicsDevice.getDefaultConfiguration();
            Rectangle screenSize = conf.getBounds();
            // Shifts the window so its right edge sits 5 pixels inside the default screen's right
            // edge: for a 1920-wide screen and bounds at x 100 with width 1000, newX is 1920 -
            // 1100 - 5 = 815, so x becomes 915 and the right edge 1915.
            int gap = 5;
            int newX = screenSize.width-(r.x+r.width)-gap;
            r.x += newX;
        }

        setBounds(r);
        applyIcon();

        JPanel contentPane;
        // Console mode uses OffscreenPanel, whose getGraphics draws into an in-memory image
        // instead of the screen.
        if (FrontendApplication.getInstance().isConsoleMode()) {
            contentPane = new OffscreenPanel();
        } else {
            contentPane = new JPanel();
        }

        // The toolbar takes the NORTH slot; subclasses add the rest of the content in addContent
        // before the panel becomes the content pane.
        contentPane.setLayout(new BorderLayout());
        contentPane.add(menuBarState, BorderLayout.NORTH);
        addContent(contentPane);
        setContentPane((Container)contentPane);

        refresh();
    }

    protected void addContent(JPanel contentPane) {
    }

    /**
     * With DO_NOTHING_ON_CLOSE the window system neither hides nor disposes the frame;
     * WindowCloseListener instead routes the close through FrontendApplication.removeComponent,
     * the same call the Close Window action makes.
     */
    protected void finishInit() {
        setCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowCloseListener(this));
        new SessionWindowController().attachToToolBar(menuBarState);
    }

    /**
     * Stores the action under its runtime class in actionsByClass.
     */
    protected void registerAction(Action action) {
        actionsByClass.put(action.getClass(), action);
    }

    private void launchExternalViewer(String viewerCommand, String packageName, String className, String innerClass, String baseFileName, ArrayList classPath, ArrayList sourcePath) {
        String outerClass = className;
        // Source files are named after the top-level class, so "Outer$Inner" is looked up as
        // "Outer".
        int dollarPos = className.indexOf('$');
        if (dollarPos > -1) {
            outerClass = className.substring(0, dollarPos);
        }

        SourceLocation location = SourceLocation.findSource(packageName, outerClass, classPath, sourcePath, null);
        if (location == null) {
            // An empty package yields the bare class name, so the message never starts with a dot.
            String fqn = packageName.length() == 0 ? className : packageName + '.' + className;
            FrontendUtil.showMessage(getWindowHandle(), "The class " + fqn + "\ncould not be found in the source path.", JOptionPane.ERROR_MESSAGE);
            return;
        }

        String absoluteFileName;
        // For an archive the entry path is built from the location's prefix, the package path and
        // the outer class: prefix "src", package "a.b" and class "C" give "src/a/b/C.java". The
        // entry is extracted to a temp file; a null result means an error message has already been
        // shown.
        if (location.isArchive()) {
            String archivePath = location.getRoot();
            String entryRoot = location.getEntryPrefix();
            if (entryRoot.length() > 0) {
                entryRoot += '/';
            }
            absoluteFileName = entryRoot + packageName.replace('.', '/') + '/' + outerClass + ".java";
            absoluteFileName = extractArchiveEntry(archivePath, absoluteFileName);
            if (absoluteFileName == null) {
                return;
            }
        } else {
            absoluteFileName = location.getFile().getPath();
        }

        // Every $FILE is replaced by the quoted path; quoteReplacement keeps any '$' or '\' in the
        // path literal instead of treating it as a group reference.
        viewerCommand = viewerCommand.replaceAll("\\$FILE", '"' + Matcher.quoteReplacement(absoluteFileName) + '"');

        if (viewerCommand.indexOf("$LINE") > 1) {
            // The line number is taken from the built-in source viewer
            showSourceViewer(packageName, className, innerClass, baseFileName, classPath, sourcePath, false, false);
            viewerCommand = viewerCommand.replaceAll("\\$LINE", String.valueOf(sourceViewer.getSourcePanel().getCurrentLine()));
        }

        // On an IOException the message shows the command after all substitutions.
        try {
            Runtime.getRuntime().exec(viewerCommand);
        } catch (IOException e) {
            FrontendUtil.showMessage(getWindowHandle(), "The external source viewer command:\n\n" + viewerCommand +
                "\n\nfailed with the following error message:\n\n" + e.getMessage(), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Static and shared by all frames: maps "archive!entry" to the path of its extracted temp
     * file. Only successful extractions are stored, so a failed one is attempted again on the next
     * request.
     */
    private static Map extractedFileCache = new HashMap();

    /**
     * The temp file is named from the entry path with '/' turned into '_', so "src/a/b/C.java"
     * becomes "src_a_b_C.java" in java.io.tmpdir, and it is marked for deletion at JVM exit. A
     * missing entry or an IOException shows an error and returns null.
     */
    private String extractArchiveEntry(String archivePath, String entryPath) {
        String cacheKey = archivePath + '!' + entryPath;
        String extractedFileName = (String)extractedFileCache.get(cacheKey);
        if (extractedFileName == null) {
            try {
                ZipFile zipFile = new ZipFile(archivePath);
                ZipEntry entry = zipFile.getEntry(entryPath);
                if (entry != null) {
                    File file = new File(System.getProperty("java.io.tmpdir"), entryPath.replace('/', '_'));
                    FileUtils.copyToFile(zipFile.getInputStream(entry), file);
                    file.deleteOnExit();
                    extractedFileName = file.getPath();
                    extractedFileCache.put(cacheKey, extractedFileName);
                } else {
                    FrontendUtil.showMessage(getWindowHandle(), "Could not find ZIP entry\n\n" + entryPath +
                        "\n\nin archive\n\n" + archivePath, JOptionPane.ERROR_MESSAGE);
                    return null;
                }
            } catch (IOException e) {
                FrontendUtil.showMessage(getWindowHandle(), "Error when extracting\n\n" + entryPath +
                    "\n\nfrom archive\n\n" + archivePath +
                    "\n\nErrorMessage: " + e.getMessage(), JOptionPane.ERROR_MESSAGE);
                return null;
            }
        }

        return extractedFileName;
    }

    /**
     * The viewer is built once per frame, under a wait dialog, by SourceViewerLoader, which builds
     * it through SwingUtils.callOnEdt; later calls reuse it.
     */
    private void showSourceViewer(String packageName, String className, String innerClass, String baseFileName, ArrayList classPath, ArrayList sourcePath, boolean interpreted, boolean requestFocus) {
        if (sourceViewer == null) {
            sourceViewer = (ClassViewerFrame)WaitDialogs.runWaitingQuietly(
                new SourceViewerLoader(this),
                "Loading source and bytecode viewer ...",
                getWindowHandle());
        }

        fillSourceViewer(sourceViewer, requestFocus, packageName, className, innerClass, baseFileName, classPath, sourcePath, interpreted);
    }

    /**
     * Only with requestFocus is the viewer shown and raised; the external viewer path passes
     * false, so it only loads the class to read its current line.
     */
    private void fillSourceViewer(final ClassViewerFrame sourceViewer, final boolean requestFocus, final String packageName, final String className, final String innerClass, final String baseFileName, final ArrayList classPath, final ArrayList sourcePath, final boolean interpreted) {
        if (requestFocus) {
            sourceViewer.setShown(true);
            sourceViewer.bringToFront();
        }

        sourceViewer.showClass(packageName, className, innerClass, baseFileName, classPath, sourcePath, interpreted);
    }

    /**
     * Listeners registered by addViewListener and called by notifyViewListeners.
     */
    private Set viewListeners = Collections.synchronizedSet(new WeakHashSet());

    /**
     * One dialog per frame, created lazily and reused.
     */
    public void showAboutDialog() {
        if (aboutDialog == null) {
            aboutDialog = new QuickStartDialog(this);
        }
        aboutDialog.setVisible(true);
    }

    /**
     * The loop ends when handleResult returns true or when another frame has become current;
     * otherwise the start center is shown again. Example: result 1 with navigateWindow returning
     * this frame calls openSession, and if that returns false the start center reappears. A
     * cancelled navigation yields mode 0, which never counts as handled. Afterwards this frame is
     * removed from the application if it is not visible.
     */
    public void runViewLoop() {
        StartCenter startCenter = getOfflineState();
        startCenter.setBounds(startCenter.computeBounds());

        BaseFrame currentWindow = this;
        int mode;

        do {
            if (currentWindow != this) {
                currentWindow.setShown(false);
            }

            startCenter.setVisible(true);

            // The returned code selects the frame class: 1 or 2 give FrontendFrame, 3 gives
            // SnapshotComparisonFrame, and any other value leaves the loop.
            mode = startCenter.getDialogTitle();
            Class windowClass = windowClassForResult(mode);

            if (windowClass == null) {
                break;
            }

            BaseFrame nextWindow = navigateWindow(windowClass, currentWindow);
            if (nextWindow == null) {
                mode = 0;
            } else {
                currentWindow = nextWindow;
            }
        } while (!(handleResult(mode,currentWindow,startCenter) || currentWindow != this));

        if (!isVisibleWindow()) {
            FrontendApplication.getInstance().removeComponent(this, true);
        }
    }

    /**
     * Defers to the event dispatch thread through invokeLater, where InitialPageRunner clears the
     * startup page message.
     */
    @Override
    public void onLicenseEvent(LicenseEvent e) {
        EventQueue.invokeLater(new InitialPageRunner(this));
    }

    private Class windowClassForResult(int mode) {
        switch (mode) {
            case 1:
            case 2:
                return FrontendFrame.class;

            case 3:
                return SnapshotComparisonFrame.class;

            default:
                return null;
        }
    }

    /**
     * A true result ends runViewLoop. The casts for modes 1 and 2 hold because navigateWindow
     * returns only instances of the class chosen for that mode. Mode 3 needs no further step, so
     * it counts as handled at once.
     */
    private boolean handleResult(int mode,BaseFrame window,StartCenter startCenter) {
        switch (mode) {
            case 0:
                return false;

            case 1:
                return ((FrontendFrame)window).openSession(startCenter.getSession());

            case 2:
                return ((FrontendFrame)window).openSnapshot();

            case 3:
                return true;

            default:
                return true;
        }
    }

    /**
     * The current frame's close mode decides the outcome: CANCEL returns null, and THIS_WINDOW
     * first runs onWindowClose. Reuse is tried in order, the current frame and then this one, each
     * only under THIS_WINDOW and if it is of the requested class; returning the current frame
     * skips any switching. Otherwise a new instance is made through the class's no-argument
     * constructor and registered with the application, and any failure is rethrown as a
     * RuntimeException.
     */
    public BaseFrame navigateWindow(Class windowClass, BaseFrame currentWindow) {
        WindowChoice choice = currentWindow.getCloseMode();

        if (choice == WindowChoice.CANCEL) {
            return null;
        }

        if (choice == WindowChoice.THIS_WINDOW) {
            currentWindow.onWindowClose();
        }

        if (choice == WindowChoice.THIS_WINDOW && windowClass.isInstance(currentWindow)) {
            return (BaseFrame)windowClass.cast(currentWindow);
        }

        BaseFrame targetWindow;

        if (choice == WindowChoice.THIS_WINDOW && windowClass.isInstance(this)) {
            targetWindow = (BaseFrame)windowClass.cast(this);
        } else {
            try {
                targetWindow = (BaseFrame)windowClass.newInstance();
                targetWindow.getWindowHandle().setVisibleOnStart(true);
                FrontendApplication.getInstance().addComponent(targetWindow);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }

        // NEW_WINDOW leaves the current frame open; every other choice moves to the target with
        // switchToWindow.
        if (choice == WindowChoice.NEW_WINDOW) {
            targetWindow.setShown(true);
        } else {
            switchToWindow(targetWindow, currentWindow);
        }

        return targetWindow;
    }

    /**
     * The target takes over the current frame's bounds so it appears in the same place. This frame
     * is only hidden, and runViewLoop removes it afterwards if it is not visible; any other
     * current frame is removed from the application at once.
     */
    private void switchToWindow(BaseFrame targetWindow, BaseFrame currentWindow) {
        targetWindow.setBounds(currentWindow.getBounds2());
        targetWindow.setShown(true);

        if (currentWindow == this) {
            currentWindow.setShown(false);
        } else {
            FrontendApplication.getInstance().removeComponent(currentWindow, true);
        }
    }

}
