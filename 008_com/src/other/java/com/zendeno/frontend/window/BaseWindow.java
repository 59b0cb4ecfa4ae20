/*
 * Provides the shared skeleton for the application's top-level profiler windows. It creates and
 * registers the window actions, then builds the menu bar, toolbar and content panel in a fixed
 * order, leaving title, extra menus, view panels and close checks to subclasses. Views later swap
 * their own toolbar buttons and View-menu items in and out through static helpers that record
 * separator positions on the buttons and items themselves. A loop driven by the session panel's
 * result code decides which window class to open next, and the navigation mode decides whether the
 * current frame is reused, replaced or kept. Source browsing gathers class and source paths from
 * the session and its JVM configuration, then either fills the built-in source viewer or runs an
 * external command on a file, extracting it from an archive into the temp directory when needed.
 */
package com.zendeno.frontend.window;

import com.sylanex.support.script.editor.Hooks;
import com.sylanex.ui.io.FileUtils;
import com.sylanex.ui.license.LicenseType;
import com.sylanex.ui.license.Outcome;
import com.sylanex.ui.license.WindowHost;
import com.sylanex.ui.util.ListenerSet;
import com.welneria.framework.gui.BaseFrame;
import com.sylanex.widgets.BusyDialogRunner;
import com.welneria.framework.gui.KeyBindings;
import com.sylanex.ui.widgets.NavigationMode;
import com.welneria.framework.gui.SwingLafUtils;
import com.sylanex.ui.widgets.WidgetAction;
import com.zendeno.frontend.window.view.BaseView;
import com.zendeno.frontend.export.SearchDialog;
import com.zendeno.frontend.window.view.SessionListener;
import com.zendeno.frontend.window.view.handler.ViewActionHandler;
import com.zendeno.frontend.window.actions.ConfigAction;
import com.zendeno.frontend.window.actions.ContactAction;
import com.zendeno.frontend.window.actions.DocsAction;
import com.zendeno.frontend.window.actions.EditAction;
import com.zendeno.frontend.window.actions.FeedbackAction;
import com.zendeno.frontend.window.actions.FileActions;
import com.zendeno.frontend.window.actions.HelpAction;
import com.zendeno.frontend.window.actions.LicenseAction;
import com.zendeno.frontend.window.actions.MainActions;
import com.zendeno.frontend.window.actions.OpenAction;
import com.zendeno.frontend.window.actions.PrintAction;
import com.zendeno.frontend.window.actions.ProfileAction;
import com.zendeno.frontend.window.actions.RefreshAction;
import com.zendeno.frontend.window.actions.ReleaseNotesAction;
import com.zendeno.frontend.window.actions.SalesAction;
import com.zendeno.frontend.window.actions.SaveAction;
import com.zendeno.frontend.window.actions.SessionAction;
import com.zendeno.frontend.window.actions.SourceAction;
import com.zendeno.frontend.window.actions.StartAction;
import com.zendeno.frontend.window.actions.SupportAction;
import com.zendeno.frontend.window.actions.ThreadAction;
import com.zendeno.frontend.window.actions.TutorialAction;
import com.zendeno.frontend.window.actions.UpdateAction;
import com.zendeno.frontend.window.actions.ViewAction;
import com.zendeno.frontend.window.actions.ViewMenuAction;
import com.zendeno.frontend.window.actions.AboutAction;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.dialogs.evaluation.EvaluationDialog;
import com.zendeno.frontend.source.SourceLocator;
import com.zendeno.frontend.source.SourceViewer;
import com.zendeno.frontend.session.SessionPanel;
import com.zendeno.frontend.session.SettingsDialog;
import com.zendeno.launch.SessionType;
import com.zendeno.config.ConfigManager;
import com.zendeno.model.FilterSettings;
import com.zendeno.model.agent.AgentInfo;
import com.zendeno.model.agent.AgentModule;
import com.zendeno.model.agent.AgentRegistry;
import com.zendeno.export.AppSettings;
import com.zendeno.settings.JvmConfiguration;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

/**
 * Most action fields, the toolbar and the View menu are set only by initWindow and its steps, so
 * their getters return null until it has run.
 */
public abstract class BaseWindow extends ProfilerFrame implements WindowHost {
    /**
     * Shared empty arrays are the starting "previous" sets, so the first swap of buttons or menu
     * items removes nothing.
     */
    public static final JMenuItem[] EMPTY_MENU_ITEMS = new JMenuItem[0];
    public static final JButton[] EMPTY_BUTTONS = new JButton[0];
    private static final int DEFAULT_WIDTH = 1200;
    private static final int DEFAULT_HEIGHT = 900;
    public static final Icon CLOSE_ICON = GuiHelper.loadIcon("close_window_16.png");
    /**
     * Static, so every window shares one cascade placement state, handed out by getCascade.
     */
    private static BaseFrame.WindowCascade cascadeState = new BaseFrame.WindowCascade();
    /**
     * Maps "archivePath!entryPath" to the temp file it was extracted to, shared by all windows so
     * each archive entry is written out once per run.
     */
    private static Map<String, String> extractedFiles = new HashMap<String, String>();
    /**
     * Keyed by the action's runtime class, so registering a second action of the same class
     * replaces the first.
     */
    private Map<Class, Action> actionsByClass = new HashMap<Class, Action>();
    private OpenAction openAction;
    private PrintAction printAction;
    private MainActions fileActions;
    private EditAction editActions;
    private SessionAction sessionActions;
    private ViewAction viewAction;
    private ViewMenuAction viewMenuAction;
    private ThreadAction threadAction;
    private SaveAction saveAction;
    private HelpAction helpAction;
    private UpdateAction updateAction;
    private DocsAction docsAction;
    private WindowAction closeWindowAction;
    private WindowAction exitAction;
    private SourceAction sourceActions;
    private StartAction startAction;
    private FileActions saveActions;
    private ConfigAction configAction;
    private TutorialAction tutorialAction;
    private RefreshAction refreshAction;
    private ProfileAction profileActions;
    private AboutAction aboutAction;
    private LicenseAction licenseAction;
    private FeedbackAction feedbackAction;
    private ContactAction supportAction;
    private ContactAction salesAction;
    private JToolBar toolBar;
    private JMenu viewMenu;
    private ReleaseNotesAction releaseNotesAction;
    /**
     * The items and buttons the current view installed; kept so the next set can remove exactly
     * these before adding its own.
     */
    private JMenuItem[] menuItems = EMPTY_MENU_ITEMS;
    private AbstractButton[] toolBarButtons = EMPTY_BUTTONS;
    private SessionPanel mainPanel;
    private SettingsDialog settingsDialog;
    private SourceViewer sourceViewer;
    private SearchDialog searchDialog;
    /**
     * Registered listeners are told when the session changes; notifyListeners skips null entries.
     */
    private Set<SessionListener> listeners = Collections.synchronizedSet(new ListenerSet<SessionListener>());

    /**
     * Replaces one set of toolbar buttons with another, putting a separator before each new button
     * that carries a "spacer" client property.
     */
    public static void updateToolBarButtons(JToolBar toolBar, AbstractButton[] oldButtons, AbstractButton[] newButtons) {
        // Old buttons are removed from last to first, so a removed separator index never belongs
        // to an earlier button whose components have already shifted.
        for (int i = oldButtons.length - 1; i >= 0; i--) {
            AbstractButton oldButton = oldButtons[i];
            Integer spacerIndex = (Integer) oldButton.getClientProperty("spacerIndex");
            if (spacerIndex != null) {
                // The separator recorded for this button is removed by index first, then the
                // button itself by reference.
                toolBar.remove(spacerIndex.intValue());
                toolBar.putClientProperty("spacerIndex", null);
            }
            toolBar.remove(oldButton);
        }
        for (AbstractButton newButton : newButtons) {
            if (newButton.getClientProperty("spacer") != null) {
                // The component count before addSeparator is the index the separator lands at.
                // Example: with 4 components and new buttons A and B (spacer), A goes to 4, the
                // separator to 5 (stored on B), and B to 6.
                newButton.putClientProperty("spacerIndex", toolBar.getComponentCount());
                toolBar.addSeparator();
            }
            toolBar.add(newButton);
            newButton.setRolloverEnabled(true);
        }
        // Adding and removing components changes the layout, so the toolbar is laid out and
        // painted again.
        toolBar.revalidate();
        toolBar.repaint();
    }

    /**
     * Swaps view-specific items at the top of a menu. New items are inserted from index 0
     * downward, so they sit above whatever the menu already held, such as the View menu's
     * separator and view-menu action.
     */
    public static void updateMenuItems(JMenu menu, JMenuItem[] oldItems, JMenuItem[] newItems) {
        // Locking on the menu keeps two swaps on the same menu from interleaving their removals
        // and inserts.
        synchronized (menu) {
            // Reverse order, as in the toolbar helper, keeps each stored separator index valid
            // when it is removed.
            for (int i = oldItems.length - 1; i >= 0; i--) {
                JMenuItem oldItem = oldItems[i];
                Integer spacerIndex = (Integer) oldItem.getClientProperty("spacerIndex");
                if (spacerIndex != null) {
                    menu.remove(spacerIndex.intValue());
                }
                menu.remove(oldItem);
            }
            int index = 0;
            for (JMenuItem newItem : newItems) {
                if (newItem.getClientProperty("spacer") != null) {
                    // Example: new items X and Y, Y flagged as spacer: X goes in at 0, the
                    // separator at 1 with Y recording 1, Y at 2, and the next item would start at
                    // 3.
                    menu.insertSeparator(index);
                    newItem.putClientProperty("spacerIndex", index++);
                }
                menu.insert(newItem, index++);
                // Tooltips are cleared on every item placed in the menu.
                newItem.setToolTipText(null);
            }
        }
    }

    @Override
    public BaseFrame.WindowCascade getCascade() {
        return cascadeState;
    }

    @Override
    protected int getDefaultWidth() {
        // Compact or test mode gives 1000 pixels wide instead of 1200.
        int width = (FrontendApplication.isCompactMode() || FrontendApplication.isTestMode()) ? 1000 : 1200;
        return width;
    }

    @Override
    protected int getDefaultHeight() {
        // Compact or test mode gives 780 pixels high instead of 900.
        int height = (FrontendApplication.isCompactMode() || FrontendApplication.isTestMode()) ? 780 : 900;
        return height;
    }

    public abstract boolean canClose();

    public abstract void setBusy(boolean z);

    public abstract void prepareClose();

    public abstract void addViewPanel(BaseView baseView);

    public abstract void removeViewPanel(BaseView baseView);

    public abstract void setStatusText(String str);

    public abstract void setHelpTopic(String str);

    /**
     * Read by openWindow on the source window to choose between cancelling, reusing this frame or
     * opening a new one.
     */
    public abstract NavigationMode getNavigationMode();

    protected abstract String getWindowTitle();

    protected abstract String getMenuTitle();

    /**
     * The controller's finish is called by onFinished.
     */
    public abstract WindowController getController();

    public SessionPanel getMainPanel() {
        return this.mainPanel;
    }

    public SourceViewer getSourceViewer() {
        return this.sourceViewer;
    }

    public JToolBar getToolBar() {
        return this.toolBar;
    }

    public JMenu getViewMenu() {
        return this.viewMenu;
    }

    public MainActions getFileActions() {
        return this.fileActions;
    }

    public FileActions getSaveActions() {
        return this.saveActions;
    }

    public EditAction getEditActions() {
        return this.editActions;
    }

    public SessionAction getSessionActions() {
        return this.sessionActions;
    }

    public ProfileAction getProfileActions() {
        return this.profileActions;
    }

    public SourceAction getSourceActions() {
        return this.sourceActions;
    }

    public RefreshAction getRefreshAction() {
        return this.refreshAction;
    }

    public ConfigAction getConfigAction() {
        return this.configAction;
    }

    public StartAction getStartAction() {
        return this.startAction;
    }

    public LicenseAction getLicenseAction() {
        return this.licenseAction;
    }

    public FeedbackAction getFeedbackAction() {
        return this.feedbackAction;
    }

    public ViewAction getViewAction() {
        return this.viewAction;
    }

    public OpenAction getOpenAction() {
        return this.openAction;
    }

    public WidgetAction getHelpAction() {
        return this.helpAction;
    }

    public DocsAction getDocsAction() {
        return this.docsAction;
    }

    public ContactAction getSupportAction() {
        return this.supportAction;
    }

    public ContactAction getSalesAction() {
        return this.salesAction;
    }

    public UpdateAction getUpdateAction() {
        return this.updateAction;
    }

    public ViewMenuAction getViewMenuAction() {
        return this.viewMenuAction;
    }

    public ThreadAction getThreadAction() {
        return this.threadAction;
    }

    public void addListener(SessionListener listener) {
        this.listeners.add(listener);
    }

    public void removeListener(SessionListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * Iterates the synchronized set and calls sessionChanged on each non-null listener.
     */
    public void notifyListeners() {
        for (SessionListener listener : this.listeners) {
            if (listener != null) {
                listener.sessionChanged();
            }
        }
    }

    /**
     * The new array becomes the "old" set for the next call, so the array passed in decides what
     * the next swap removes.
     */
    public void setToolBarButtons(AbstractButton[] newButtons) {
        updateToolBarButtons(this.toolBar, this.toolBarButtons, newButtons);
        this.toolBarButtons = newButtons;
    }

    /**
     * Same pattern as the toolbar: replaces the previous view items in the View menu and remembers
     * the new ones.
     */
    public void setMenuItems(JMenuItem[] newItems) {
        updateMenuItems(this.viewMenu, this.menuItems, newItems);
        this.menuItems = newItems;
    }

    /**
     * Does nothing before createToolBar has run.
     */
    public void refreshToolBar() {
        if (this.toolBar != null) {
            this.toolBar.revalidate();
            this.toolBar.repaint();
        }
    }

    /**
     * The window is shown first and the update check runs after it.
     */
    public void showProfilerOverview() {
        setFrameVisible(true);
        FrontendApplication.getInstance().checkForUpdates();
    }

    /**
     * Shows the frame, then hands control to runWindowLoop until a navigation is handled.
     */
    public void showLoopWindow() {
        setFrameVisible(true);
        runWindowLoop();
    }

    public void showDialogWindow() {
        setFrameVisible(true);
        showSettingsDialog();
    }

    /**
     * paintImmediately paints the content pane and the menu bar at once instead of queuing a
     * repaint. The content pane must be a JComponent and the menu bar must be set.
     */
    public void repaintWindow() {
        JComponent contentPane = (JComponent) getContentPane();
        contentPane.paintImmediately(0, 0, contentPane.getWidth(), contentPane.getHeight());
        JMenuBar menuBar = getMenuBar();
        menuBar.paintImmediately(0, 0, menuBar.getWidth(), menuBar.getHeight());
    }

    /**
     * Shows the evaluation dialog only under an evaluation license; the result is true in every
     * case.
     */
    public boolean showDebugDialog() {
        if (ConfigManager.getInstance().getLicenseSettings().getType() == LicenseType.EVAL) {
            new EvaluationDialog(this).setVisible(true);
        }
        return true;
    }

    public SearchDialog getSearchDialog() {
        return this.searchDialog;
    }

    /**
     * The dialog is created on first use and reused afterwards. With the text set, existing
     * results are shown directly; otherwise the dialog itself is made visible.
     */
    public void showSearchDialog(String searchText) {
        if (this.searchDialog == null) {
            this.searchDialog = new SearchDialog(this);
        }
        this.searchDialog.setSearchText(searchText);
        if (this.searchDialog.hasResults()) {
            this.searchDialog.showResults();
        } else {
            this.searchDialog.setDialogVisible(true);
        }
    }

    /**
     * Builds a class path and a source path for the session, then picks the viewer. The session
     * must not be null and its main jar string must not be null.
     */
    public void openSourceForSession(String pkg, String name, String sourceString, String className, boolean sourceOnly, FilterSettings session) {
        AppSettings generalSettings = ConfigManager.getInstance().getGlobalSettings();
        JvmConfiguration config = generalSettings.findJvmConfiguration(session.getJvmConfigName());
        ArrayList<String> classPath = new ArrayList<String>();
        // The agent module goes first on the class path only for launch sessions whose JVM
        // configuration exists and is enabled.
        if ((config != null) && (session.getSessionConfig().getSessionType() == SessionType.LAUNCH) && (!config.isDisabled())) {
            AgentInfo agentInfo = AgentRegistry.getInstance().find(config.getAgentName());
            if (agentInfo != null) {
                AgentModule module = agentInfo.getModule(config.getModuleName());
                if (module != null) {
                    String file = module.getFileName();
                    String suffix = module.getSuffix();
                    // The module suffix is joined with "!". Example: file "agent.jar" with suffix
                    // "lib" becomes "agent.jar!lib", resolved against the working directory.
                    if (suffix.length() > 0) file = file + "!" + suffix;
                    classPath.add(new File(config.getWorkingDirectory(), file).toString());
                }
            }
        }
        classPath.addAll(session.getClassPathEntries());
        ArrayList<String> sourcePath = new ArrayList<String>();
        // For launch sessions with a configuration the agent jar heads the source path, whether or
        // not the configuration is disabled.
        if ((config != null) && (session.getSessionConfig().getSessionType() == SessionType.LAUNCH)) sourcePath.add(config.getAgentJarPath());
        sourcePath.addAll(session.getSourcePathEntries());
        String mainJar = session.getMainJar();
        // The main jar is searched for sources only when its name ends in ".jar", compared
        // case-insensitively.
        if (mainJar.toLowerCase().endsWith(".jar")) sourcePath.add(mainJar);
        String command = generalSettings.getExternalSourceViewerCommand().trim();
        // An empty external command, or a request for source only, uses the built-in viewer and
        // brings it to the front; otherwise the external command is run.
        if ((command.trim().length() == 0) || (sourceOnly))
            showSourceViewer(pkg, name, sourceString, className, classPath, sourcePath, sourceOnly, true);
        else
            openInSourceViewer(command, pkg, name, sourceString, className, classPath, sourcePath);
    }

    public void showSettingsDialog() {
        // Created on first use and reused afterwards, so settings entered stay in the same dialog
        // instance.
        if (this.settingsDialog == null) this.settingsDialog = new SettingsDialog(this);

        this.settingsDialog.setVisible(true);
    }

    /**
     * Repeatedly shows the session panel, reads its result code and opens the matching window.
     * Example: code 1 opens a MainWindow and leaves the loop once the selected session opens; code
     * 3 opens the comparison frame and always leaves.
     */
    public void runWindowLoop() {
        SessionPanel panel = getMainPanel();
        panel.setBounds(panel.getPreferredBounds());
        BaseWindow current = this;
        int result;
        do {
            // When a previous pass switched to another window, that window is hidden before the
            // panel is shown again.
            if (current != this) current.setFrameVisible(false);

            panel.setVisible(true);
            result = panel.getResult();
            Class<? extends BaseWindow> windowClass = getWindowClass(result);
            // A code with no window class ends the loop at once, skipping handleNavigation.
            if (windowClass == null) break;
            BaseWindow next = openWindow(windowClass, current);
            // A cancelled navigation turns the code into 0, which handleNavigation reports as not
            // handled; the cast in handleNavigation is therefore never reached with null.
            if (next == null)
                result = 0;
            else
                current = next;
        }
        while ((!handleNavigation(result, current, panel)) && (current == this));

        // A locked frame stays registered; otherwise this window is removed from the application.
        if (!isLocked()) FrontendApplication.getInstance().removeWindow(this, true);
    }

    @Override
    public void onFinished(Outcome outcome) {
        // The outcome is ignored; finishing the controller is deferred to the event dispatch
        // thread.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                BaseWindow.this.getController().finish(null);
            }
        });
    }

    /**
     * Codes 1 and 2 both need a MainWindow, 3 the snapshot comparison frame; any other code
     * returns null.
     */
    private Class<? extends BaseWindow> getWindowClass(int result) {
        switch (result) {
            case 1:
            case 2:
                return MainWindow.class;
            case 3:
                return SnapshotComparisonFrame.class;
        }
        return null;
    }

    /**
     * Code 0 is never handled, 1 opens the panel's selected session, 2 asks the main window to
     * confirm closing, and 3 or any other code counts as handled.
     */
    private boolean handleNavigation(int result, BaseWindow next, SessionPanel mainPanel) {
        boolean handled;
        switch (result) {
            case 0:
                handled = false;
                break;
            case 1:
                handled = ((MainWindow) next).openSelectedSession(mainPanel.getSelectedSession());
                break;
            case 2:
                handled = ((MainWindow) next).confirmClose();
                break;
            case 3:
            default:
                handled = true;
        }
        return handled;
    }

    /**
     * With CANCEL nothing opens and null is returned. With THIS_WINDOW the source is prepared for
     * closing and, when it is already of the wanted class, returned as is without relinking.
     */
    public <Win extends BaseWindow> Win openWindow(Class<Win> windowClass, BaseWindow source) {
        NavigationMode navigationMode = source.getNavigationMode();
        if (navigationMode == NavigationMode.CANCEL) return null;
        if (navigationMode == NavigationMode.THIS_WINDOW) source.prepareClose();
        if ((navigationMode == NavigationMode.THIS_WINDOW) && (windowClass.isInstance(source)))
            return windowClass.cast(source);
        Win window;
        // This window is reused in place when it is of the wanted class and the mode is
        // THIS_WINDOW.
        if ((navigationMode == NavigationMode.THIS_WINDOW) && (windowClass.isInstance(this))) {
            window = windowClass.cast(this);
        } else {
            try {
                // Needs an accessible no-argument constructor; any failure to create or register
                // the window is rethrown unchecked.
                window = windowClass.newInstance();
                // New windows are locked and registered with the application before they are
                // shown.
                window.getBaseFrame().setLocked(true);
                FrontendApplication.getInstance().addWindow(window);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }

        // NEW_WINDOW leaves the source window as it is; any other mode lets the new window take
        // over the old window's place.
        if (navigationMode == NavigationMode.NEW_WINDOW) window.setFrameVisible(true);
        else {
            linkWindows(window, source);
        }
        return window;
    }

    private void linkWindows(BaseWindow newWindow, BaseWindow oldWindow) {
        // The new window takes the old window's normal bounds, so it appears where the old one
        // was.
        newWindow.setNormalBounds(oldWindow.getNormalBounds());
        newWindow.setFrameVisible(true);
        // This window is hidden rather than removed, because runWindowLoop still runs on it; any
        // other old window is removed from the application.
        if (oldWindow == this) oldWindow.setFrameVisible(false);
        else
            FrontendApplication.getInstance().removeWindow(oldWindow, true);
    }

    /**
     * The order matters: menus and toolbar add the actions, so actions come first; the layout
     * places the toolbar, so the toolbar must exist before it; finishLayout installs on that
     * toolbar last.
     */
    protected void initWindow(boolean relative) {
        createActions();
        createMainPanel();
        createMenuBar();
        createToolBar();
        buildLayout(relative);
        finishLayout();
    }

    /**
     * Each action is registered under its class. The close and exit actions are not registered;
     * WindowAction tells them apart by identity.
     */
    protected void createActions() {
        registerAction(this.fileActions = new MainActions(this));
        registerAction(this.saveActions = new FileActions(this));
        registerAction(this.editActions = new EditAction(this));
        registerAction(this.sessionActions = new SessionAction(this));
        registerAction(this.profileActions = new ProfileAction(this));
        registerAction(this.sourceActions = new SourceAction(this));
        registerAction(this.refreshAction = new RefreshAction(this));
        registerAction(this.configAction = new ConfigAction(this));
        registerAction(this.startAction = new StartAction(this));
        registerAction(this.printAction = new PrintAction());
        registerAction(this.viewMenuAction = new ViewMenuAction(this));
        registerAction(this.threadAction = new ThreadAction());
        registerAction(this.viewAction = new ViewAction(getBaseFrame()));
        registerAction(this.tutorialAction = new TutorialAction(this));
        registerAction(this.openAction = new OpenAction(this));
        registerAction(this.saveAction = new SaveAction(this));
        registerAction(this.aboutAction = new AboutAction(getBaseFrame()));
        registerAction(this.licenseAction = new LicenseAction(FrontendApplication.LICENSE_URL));
        registerAction(this.feedbackAction = new FeedbackAction());
        registerAction(this.supportAction = new SupportAction("Contact Support"));
        registerAction(this.salesAction = new SalesAction("Contact Sales"));
        registerAction(this.updateAction = new UpdateAction(getBaseFrame()));
        registerAction(this.helpAction = new HelpAction(this));
        registerAction(this.docsAction = new DocsAction());
        registerAction(this.releaseNotesAction = new ReleaseNotesAction(getBaseFrame()));
        this.closeWindowAction = new WindowAction("Close Window", CLOSE_ICON);
        this.closeWindowAction.putValue("ShortDescription", "Close the current window");
        this.exitAction = new WindowAction("Exit ZendeNo", GuiHelper.emptyIcon);
        this.exitAction.putValue("ShortDescription", "Close all profiling sessions and exit ZendeNo");
    }

    protected void createMainPanel() {
        // In no-GUI mode no session panel is created and getMainPanel returns null.
        if (!FrontendApplication.getInstance().isNoGui()) this.mainPanel = new SessionPanel(this);
    }

    /**
     * Menus are added in order: the File menu with its items, close and exit; the View menu; any
     * subclass menus; the search field; then Help last.
     */
    private void createMenuBar() {
        JMenuBar menuBar = new JMenuBar();
        JMenu menu = new KeyBindings(getMenuTitle());
        // Subclass items come before close and exit, so those two stay at the bottom of the File
        // menu.
        addFileMenuItems(menu);
        bindAccelerator(menu.add(this.closeWindowAction), this.closeWindowAction, KeyStroke.getKeyStroke(87, KeyBindings.MENU_MASK));
        // Exit uses the menu mask with the 0x8 modifier bit added on top.
        bindAccelerator(menu.add(this.exitAction), this.exitAction, KeyStroke.getKeyStroke(88, KeyBindings.MENU_MASK | 0x8));
        menuBar.add(menu);
        this.viewMenu = new KeyBindings("View");
        this.viewMenu.setMnemonic('V');
        // The separator is added first, so view items inserted from index 0 land above it and the
        // view-menu action stays below.
        this.viewMenu.addSeparator();
        bindAccelerator(this.viewMenu.add(this.viewMenuAction), this.viewMenuAction, KeyStroke.getKeyStroke(84, KeyBindings.MENU_MASK));
        menuBar.add(this.viewMenu);
        // Subclass menus are placed between View and the search field.
        customizeMenuBar(menuBar);
        menuBar.add(getSearchField());
        JMenu helpMenu = new KeyBindings("Help");
        helpMenu.setMnemonic('H');
        bindAccelerator(helpMenu.add(this.helpAction), this.helpAction, KeyStroke.getKeyStroke(112, 0));
        bindAccelerator(helpMenu.add(this.tutorialAction), this.tutorialAction, KeyStroke.getKeyStroke(112, 1));
        helpMenu.add(this.docsAction);
        helpMenu.addSeparator();
        helpMenu.add(this.updateAction);
        helpMenu.addSeparator();
        helpMenu.add(this.feedbackAction);
        helpMenu.add(this.salesAction);
        helpMenu.add(this.supportAction);
        helpMenu.add(this.licenseAction);
        helpMenu.addSeparator();
        helpMenu.add(this.aboutAction);
        helpMenu.add(this.releaseNotesAction);
        menuBar.add(helpMenu);
        setMenuBar(menuBar);
    }

    protected void customizeMenuBar(JMenuBar menuBar) {
    }

    /**
     * Open and save share a key code; save adds the 0x8 modifier bit to the menu mask.
     */
    protected void addFileMenuItems(JMenu menu) {
        bindAccelerator(menu.add(this.openAction), this.openAction, KeyStroke.getKeyStroke(79, KeyBindings.MENU_MASK));
        bindAccelerator(menu.add(this.saveAction), this.saveAction, KeyStroke.getKeyStroke(79, KeyBindings.MENU_MASK | 0x8));
        menu.add(this.printAction);
        menu.addSeparator();
    }

    /**
     * The keystroke is set on the menu item and also stored as the action's accelerator value, so
     * anything else built from the action can read the same binding.
     */
    protected void bindAccelerator(JMenuItem item, Action action, KeyStroke keyStroke) {
        item.setAccelerator(keyStroke);
        action.putValue("AcceleratorKey", keyStroke);
    }

    /**
     * Subclass buttons come first, then the view-menu and help buttons, each followed by a
     * separator; buttons installed through setToolBarButtons are appended after these.
     */
    protected void createToolBar() {
        this.toolBar = new JToolBar();
        this.toolBar.setFloatable(false);
        customizeToolBar(this.toolBar);
        this.toolBar.add(this.viewMenuAction.createToolBarButton(true));
        this.toolBar.addSeparator();
        this.toolBar.add(this.helpAction.createToolBarButton(true));
        this.toolBar.addSeparator();
    }

    protected void customizeToolBar(JToolBar toolBar) {
    }

    protected void buildLayout(boolean relative) {
        setTitle(getWindowTitle());
        // Example of the test-mode shift on a 1920-pixel-wide screen: x 100 and width 1000 add
        // 1920 - 1100 - 5 = 815, so x becomes 915 and the right edge sits 5 pixels inside the
        // screen.
        Rectangle bounds = computeBounds(relative);
        if (FrontendApplication.isTestMode()) {
            // Move the window to the right edge of the default screen
            GraphicsConfiguration config = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
            Rectangle screenBounds = config.getBounds();
            bounds.x += screenBounds.width - (bounds.x + bounds.width) - 5;
        }
        setNormalBounds(bounds);
        applyBounds();
        // Without a GUI, an offscreen panel supplies graphics from an image instead of from a
        // screen.
        JPanel contentPanel = FrontendApplication.getInstance().isNoGui() ? new OffscreenPanel() : new JPanel();
        contentPanel.setLayout(new BorderLayout());
        contentPanel.add(this.toolBar, "North");
        // The toolbar holds the north edge; subclasses fill the rest of the panel.
        customizePanel(contentPanel);
        setContentPanel(contentPanel);
    }

    protected void customizePanel(JPanel bottomPanel) {
    }

    protected void finishLayout() {
        // Closing from the window frame is routed through the listener below, which asks the
        // application to remove this window without forcing it.
        setDefaultCloseOperation(0);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                FrontendApplication.getInstance().removeWindow(BaseWindow.this, false);
            }
        });
        new ToolBarInstaller().install(this.toolBar);
    }

    protected void registerAction(Action action) {
        // Actions are stored in the class-keyed map.
        this.actionsByClass.put(action.getClass(), action);
    }

    private void openInSourceViewer(String command, String pkg, String name, String sourceString, String className, ArrayList<String> classPath, ArrayList<String> sourcePath) {
        // Inner classes are looked up through the source file of their outer class
        String outerName = name;
        // Inner classes use the source of their outer class. Example: "Outer$Inner$1" is cut at
        // the first '$' to "Outer".
        int dollarIndex = name.indexOf('$');
        if (dollarIndex > -1) outerName = name.substring(0, dollarIndex);
        SourceLocator locator = SourceLocator.locate(pkg, outerName, classPath, sourcePath, null);
        if (locator == null) {
            // The message names the class with its package, or the bare name when the package is
            // empty.
            String shownName = pkg.length() == 0 ? name : pkg + "." + name;
            GuiHelper.showMessage(getBaseFrame(), "The class " + shownName + "\ncould not be found in the source path.", 0);
            return;
        }
        String sourceFilename;
        if (locator.isArchive()) {
            String jar = locator.getArchivePath();
            String root = locator.getArchiveRoot();
            if (root.length() > 0) root = root + "/";
            // Example: root "src" and package "com.a" give "src/com/a/Outer.java" inside the
            // archive.
            String path = root + pkg.replace('.', '/') + "/" + outerName + ".java";
            sourceFilename = extractSourceFile(jar, path);
            // Extraction failures have already been reported to the user, so nothing is run.
            if (sourceFilename == null) return;
        } else {
            File file = locator.getFile();
            sourceFilename = file.getPath();
        }
        // The file name is wrapped in quotes, and quoteReplacement keeps any '$' or '\' in the
        // path literal during replaceAll.
        String fullCommand = command.replaceAll("\\$FILE", "\"" + Matcher.quoteReplacement(sourceFilename) + "\"");
        if (fullCommand.indexOf("$LINE") > 1) {
            // To get a line number, the built-in viewer loads the source without being brought
            // forward, and its editor's current line replaces $LINE.
            showSourceViewer(pkg, name, sourceString, className, classPath, sourcePath, false, false);
            fullCommand = fullCommand.replaceAll("\\$LINE", String.valueOf(this.sourceViewer.getEditor().getCurrentLine()));
        }
        try {
            Runtime.getRuntime().exec(fullCommand);
        } catch (IOException ex) {
            // A failing command is reported with the full command and the error text instead of
            // being thrown.
            GuiHelper.showMessage(getBaseFrame(), "The external source viewer command:\n\n" + fullCommand + "\n\nfailed with the following error message:\n\n" + ex.getMessage(), 0);
        }
    }

    private String extractSourceFile(String jar, String filename) {
        // The key combines archive and entry, so equal entry paths from different archives are
        // cached apart.
        String key = jar + "!" + filename;
        String sourcePath = extractedFiles.get(key);
        if (sourcePath == null) {
            try {
                ZipFile zipFile = new ZipFile(jar);
                ZipEntry entry = zipFile.getEntry(filename);
                if (entry != null) {
                    // The temp file name flattens the entry path. Example: "src/com/a/Outer.java"
                    // becomes "src_com_a_Outer.java" in the system temp directory, deleted when
                    // the JVM exits.
                    File file = new File(System.getProperty("java.io.tmpdir"), filename.replace('/', '_'));
                    FileUtils.copy(zipFile.getInputStream(entry), file);
                    file.deleteOnExit();
                    sourcePath = file.getPath();
                    // Only successful extractions are cached; a missing entry or an I/O error
                    // returns null without caching, so the next request tries again.
                    extractedFiles.put(key, sourcePath);
                } else {
                    GuiHelper.showMessage(getBaseFrame(), "Could not find ZIP entry\n\n" + filename + "\n\nin archive\n\n" + jar, 0);
                    return null;
                }
            } catch (IOException ex) {
                GuiHelper.showMessage(getBaseFrame(), "Error when extracting\n\n" + filename + "\n\nfrom archive\n\n" + jar + "\n\nErrorMessage: " + ex.getMessage(), 0);
                return null;
            }
        }
        return sourcePath;
    }

    private void showSourceViewer(final String pkg, final String name, final String sourceString, final String className, final ArrayList<String> classPath, final ArrayList<String> sourcePath, final boolean sourceOnly, final boolean select) {
        // The viewer is built once, on the event dispatch thread, while a busy dialog with the
        // given message is shown over this frame.
        if (this.sourceViewer == null) {
            this.sourceViewer = BusyDialogRunner.runWithWaitQuietly(new Callable<SourceViewer>() {
                @Override
                public SourceViewer call() {
                    return SwingLafUtils.callOnEdt(new Callable<SourceViewer>() {
                        @Override
                        public SourceViewer call() {
                            return new SourceViewer(BaseWindow.this);
                        }
                    });
                }
            }, "Loading source and bytecode viewer ...", getBaseFrame());
        }
        loadSource(this.sourceViewer, select, pkg, name, sourceString, className, classPath, sourcePath, sourceOnly);
    }

    private void loadSource(SourceViewer sourceViewer, boolean select, String pkg, String name, String sourceString, String className, ArrayList<String> classPath, ArrayList<String> sourcePath, boolean sourceOnly) {
        // When select is set, the viewer is made visible and prepared before the source is loaded
        // into it.
        if (select) {
            sourceViewer.setFrameVisible(true);
            sourceViewer.prepareDisplay();
        }
        sourceViewer.showSource(pkg, name, sourceString, className, classPath, sourcePath, sourceOnly);
    }

    /**
     * No state is written here.
     */
    public void writeState(PrintWriter writer) {
    }

    /**
     * The view argument is unused; the handler goes to the search field.
     */
    public void handleAction(ViewActionHandler handler, BaseView view) {
        getSearchField().handleAction(handler);
    }

    public boolean canRestore() {
        return true;
    }

    /**
     * Hooks are activated only when enabled and never in test mode.
     */
    public void checkEvalExpiry() {
        if ((Hooks.isEnabled()) && (!FrontendApplication.isTestMode()))
            Hooks.activate();
    }

    // Panel that hands out graphics of an offscreen image when no GUI is shown
    private static class OffscreenPanel extends JPanel {
        /**
         * The graphics handed out draw into this 100-by-100 image rather than onto a screen.
         */
        private BufferedImage image = new BufferedImage(100, 100, 2);

        public OffscreenPanel() {
            // addNotify makes the panel displayable without being placed in a visible window.
            addNotify();
        }

        @Override
        public Graphics getGraphics() {
            Graphics g = this.image.getGraphics();
            // The panel's font is set on the image graphics, so callers get it just as they would
            // from an on-screen panel.
            g.setFont(getFont());
            return g;
        }
    }

    /**
     * One class serves both the close and exit items; actionPerformed checks which of the two
     * fields this instance is.
     */
    protected class WindowAction extends AbstractAction {
        public WindowAction(String name) {
            super(name);
        }

        public WindowAction(String name, Icon icon) {
            super(name, icon);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            FrontendApplication application = FrontendApplication.getInstance();
            // Close removes only this window without forcing it; exit asks the application to exit
            // from this frame; any other instance does nothing.
            if (this == BaseWindow.this.closeWindowAction)
                application.removeWindow(BaseWindow.this, false);
            else if (this == BaseWindow.this.exitAction)
                application.exitApplication(BaseWindow.this.getBaseFrame(), false);
        }
    }
}
