/*
 * Abstract base for the profiler's top-level Swing windows. initialize() builds the window in a
 * fixed order: actions, start-center dialog, menus, toolbar, content panel, then window handlers.
 * That order matters because the menus and toolbar read the action fields, and the layout places
 * the toolbar. navigateTo() and openWindow() run the start-center flow, which opens, recycles or
 * swaps session and comparison windows. viewSource() gathers source and class paths and hands them
 * to the built-in viewer or to an external command. The cascade position and the extracted-source
 * cache are static, so every window shares them.
 */
package com.zendeno.frontend.views;

import com.welneria.framework.gui.CascadingFrame;
import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.ProgressDialogs;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.WindowChoice;
import com.welneria.framework.gui.commandlink.CommandLinkPanel;
import com.welneria.framework.gui.menu.IconModeListener;
import com.welneria.framework.gui.menutoolbar.ButtonGroupInfo;
import com.welneria.framework.gui.menutoolbar.ButtonSource;
import com.welneria.framework.gui.menutoolbar.CombinedButtonSource;
import com.welneria.framework.gui.menutoolbar.GroupedToolBar;
import com.welneria.framework.gui.menutoolbar.ToolBarBuilder;
import com.welneria.framework.gui.toolbar.CompositeMenuItemProvider;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.MenuItemProvider;
import com.welneria.framework.io.FileUtil;
import com.welneria.framework.license.LicenseEvent;
import com.welneria.framework.license.LicenseListener;
import com.welneria.framework.license.LicenseType;
import com.welneria.framework.update.UpdateState;
import com.welneria.framework.listener.IconSize;
import com.welneria.framework.listener.WeakHashSet;
import com.welneria.shared.base.eval.EvalMode;
import com.install4j.api.Util;
import com.zendeno.attach.AttachPaths;
import com.zendeno.core.snapshot.SnapshotOptions;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.comparison.AnalysisHost;
import com.zendeno.frontend.license.EvaluationDialog;
import com.zendeno.frontend.classbrowser.SourceLocation;
import com.zendeno.frontend.source.SourceViewer;
import com.zendeno.frontend.startcenter.StartType;
import com.zendeno.frontend.startcenter.SnapshotSelection;
import com.zendeno.frontend.startcenter.StartCenterDialog;
import com.zendeno.frontend.startcenter.ActionType;
import com.zendeno.frontend.views.actions.AboutAction;
import com.zendeno.frontend.views.actions.CheckUpdateAction;
import com.zendeno.frontend.views.actions.CommandActions;
import com.zendeno.frontend.views.actions.CompareSnapshotsAction;
import com.zendeno.frontend.views.actions.ContactAction;
import com.zendeno.frontend.views.actions.ContactSalesAction;
import com.zendeno.frontend.views.actions.ConvertToOfflineAction;
import com.zendeno.frontend.views.actions.ConvertToRedistributedAction;
import com.zendeno.frontend.views.actions.ConvertToRemoteAction;
import com.zendeno.frontend.views.actions.DownloadEbookAction;
import com.zendeno.frontend.views.actions.ExportViewAction;
import com.zendeno.frontend.views.actions.FeedbackAction;
import com.zendeno.frontend.views.actions.FileActions;
import com.zendeno.frontend.views.actions.GeneralSettingsAction;
import com.zendeno.frontend.views.actions.HelpAction;
import com.zendeno.frontend.views.actions.HelpActions;
import com.zendeno.frontend.views.actions.LicenseAction;
import com.zendeno.frontend.views.actions.MacActions;
import com.zendeno.frontend.views.actions.ProfilerActions;
import com.zendeno.frontend.views.actions.SearchAction;
import com.zendeno.frontend.views.actions.SnapshotActions;
import com.zendeno.frontend.views.actions.StartCenterAction;
import com.zendeno.frontend.views.actions.SupportAction;
import com.zendeno.frontend.views.actions.TipsAction;
import com.zendeno.frontend.views.actions.UpdateAction;
import com.zendeno.frontend.views.actions.ViewSettingsAction;
import com.zendeno.frontend.views.actions.WebsiteAction;
import com.zendeno.frontend.views.actions.WindowActions;
import com.zendeno.frontend.widgets.AutoUpdatable;
import com.zendeno.frontend.widgets.DetailDialog;
import com.zendeno.frontend.widgets.DetailProvider;
import com.zendeno.frontend.widgets.ExportableView;
import com.zendeno.frontend.widgets.UpdateListener;
import com.zendeno.frontend.views.widgets.document.DocumentView;
import com.zendeno.frontend.tree.action.TreeTextSource;
import com.zendeno.frontend.treelegend.TreeLegend;
import com.zendeno.frontend.treelegend.TreeLegendDialog;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.settings.SessionConfig;
import com.zendeno.settings3.Feature;
import com.zendeno.export.AppSettings;
import com.zendeno.export.JreInstall;
import com.zendeno.jvm.JvmVersion;
import com.zendeno.jvm.VendorDefinition;
import com.zendeno.jvm.VendorRegistry;
import com.zendeno.launch.SessionType;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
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

import javax.swing.AbstractAction;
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
import javax.swing.Timer;

/**
 * Implements the license and icon-mode callbacks through onLicenseEvent and updateToolBarSize.
 * Subclasses fill in the abstract hooks, and many protected no-op methods let them add menus,
 * toolbar groups and panel content.
 */
public abstract class ProfilerWindow extends BaseWindow implements LicenseListener, IconModeListener {

    /**
     * When this system property is "true", showQuickStart skips the chooser dialog and goes
     * straight to the start center.
     */
    public static final String QUICK_START_PROPERTY = "zendeno.disableQuickStart";

    public static final Icon closeWindowIcon = IconLoader.loadIcon("close_window_16.png");
    private static final Icon quickStartIcon = IconLoader.loadIcon("quickstart_48.png");

    /**
     * Used as the normal preferred size. On macOS it is also the size restored when a native frame
     * has collapsed.
     */
    private static final int DEFAULT_WIDTH = 1200;
    private static final int DEFAULT_HEIGHT = 900;

    /**
     * Clears the toolbar and refills it from both sources, passed to CombinedButtonSource in that
     * order, then adds a trailing separator. The revalidate and repaint are needed because
     * components change after the toolbar was laid out.
     */
    public static void rebuildMenu(GroupedToolBar menu, ButtonSource menuList, ButtonSource newMenuList) {
        menu.removeAll();
        new CombinedButtonSource(menuList, newMenuList).populateToolBar(menu);
        menu.addSeparator();
        menu.revalidate();
        menu.repaint();
    }


    /**
     * Synchronizing on the menu keeps two rebuilds of the same menu from interleaving removeAll
     * and add. Unlike rebuildMenu, the caller-supplied provider is passed first and the base
     * provider second.
     */
    public static void rebuildJMenu(JMenu jMenu, MenuItemProvider menuList, MenuItemProvider newMenuList) {
        synchronized (jMenu) {
            jMenu.removeAll();
            new CompositeMenuItemProvider(newMenuList, menuList).addTo(jMenu);
        }
    }

    /**
     * One cascade position for all windows, returned by getCloseAction, so each new cascaded frame
     * is placed relative to the earlier ones. It is cleared by resetFrameSettings and shutdown.
     */
    private static CascadingFrame.CascadePosition frameSettings = new CascadingFrame.CascadePosition();

    public static void resetFrameSettings() {
        frameSettings.reset();
    }

    /**
     * Maps a "jar!entry" key to the temp file that entry was extracted to. Because it is static,
     * each archive entry is copied at most once per process, whichever window asks for it.
     */
    private static Map<String, String> extractedSourceFiles = new HashMap<String, String>();

    /**
     * Resets static state shared by all windows: the floating-view close action, the view
     * registry, the cascade position and the source viewer.
     */
    public static void shutdown() {
        FloatingViewFrame.releaseCloseAction();
        ViewRegistry.reset();
        resetFrameSettings();
        SourceViewer.reset();
    }

    /**
     * Keyed by each action's runtime class, so registering a second action of the same class
     * replaces the first.
     */
    private Map<Class, Action> actionsByClass = new HashMap<Class, Action>();

    /**
     * Several fields below hold an action of a different type than their name suggests, for
     * example commandActions holds a ConvertToRemoteAction. The getters expose them under yet
     * other names, so check the declared type before relying on a name.
     */
    private StartCenterAction openAction;
    private CompareSnapshotsAction recentAction;
    private FileActions fileActions;
    private ProfilerActions sessionActions;
    private CommandActions toolsActions;
    private WindowActions windowActions;
    private HelpActions helpActions;
    private ConvertToRemoteAction commandActions;
    private ConvertToOfflineAction profilerActions;
    private ConvertToRedistributedAction memoryActions;
    private SnapshotActions snapshotActions;
    private UpdateAction aboutAction;
    /**
     * Not registered in actionsByClass. WindowAction.actionPerformed tells these two apart by
     * object identity.
     */
    private WindowAction closeAction;
    private WindowAction exitAction;
    private SearchAction searchAction;
    private HelpAction contactAction;
    private DownloadEbookAction onlineHelpAction;
    private FeedbackAction feedbackAction;
    private TipsAction tipsAction;
    private WebsiteAction licenseAction;
    private LicenseAction donateAction;
    private ContactAction contactSupportAction;
    private ContactAction contactSalesAction;
    private CheckUpdateAction buyAction;
    private AboutAction compareAction;

    private GeneralSettingsAction heapActions;
    private ViewSettingsAction compareActions;
    private ExportViewAction aboutActions;
    private MacActions macActions;

    private GroupedToolBar toolBar;
    private ToolBarBuilder toolBarModel;
    private JMenu viewMenu;
    private MenuBuilder viewMenuModel;
    private JMenu helpMenu;
    private MenuBuilder helpMenuModel;
    /**
     * Stays null in console mode and is set back to null by release().
     */
    private StartCenterDialog quickStartPanel;
    /**
     * Created lazily on the first openSourceViewer call and reused afterwards.
     */
    private SourceViewer sourceViewer;
    /**
     * Created on first use by showText. The same dialog is reused for every later text.
     */
    private DetailDialog textDialog;
    /**
     * Created on first use by showDetail, and only refreshed afterwards.
     */
    private TreeLegendDialog detailDialog;
    /**
     * Wrapped in Collections.synchronizedSet so that add and remove calls from different threads
     * are serialized. notifyListeners skips null elements.
     */
    private Set<UpdateListener> listeners = Collections.synchronizedSet(new WeakHashSet<UpdateListener>());
    /**
     * Created each time the window is shown on macOS with a native window. It keeps polling the
     * frame size until the window is hidden or a collapse is repaired.
     */
    private Timer macResizeTimer;

    @Override
    public void release() {
        // Drops the start-center dialog after the superclass cleanup. navigateTo must not be
        // called on a released window.
        super.release();
        this.quickStartPanel = null;
    }

    @Override
    public CascadingFrame.CascadePosition getCloseAction() {
        return frameSettings;
    }

    @Override
    protected int getPreferredWidth() {
        // Screencast and test modes use a fixed width: 1000 px, or 1014 px on Windows to allow for
        // the wider frame border. All other cases use 1200.
        return FrontendApplication.isScreencast() || FrontendApplication.isTestMode() ? 1000 + (Util.isWindows() ? 14 : 0) : DEFAULT_WIDTH;
    }

    @Override
    protected int getPreferredHeight() {
        // Screencast and test modes use 780 px, or 787 px on Windows. All other cases use 900.
        return FrontendApplication.isScreencast() || FrontendApplication.isTestMode() ? 780 + (Util.isWindows() ? 7 : 0) : DEFAULT_HEIGHT;
    }

    @Override
    public void setWindowVisible(boolean visible) {
        // On macOS with a native window, a one-second timer checks for a collapsed frame. If the
        // height is under 30 or the width under 100, for example 1200x20, it resets the frame to
        // 1200x900 and stops. An uncollapsed frame leaves the timer running until the window is
        // hidden.
        super.setWindowVisible(visible);
        // restore the default size if the frame has collapsed
        if (Util.isMacOS() && isNativeWindow()) {
            if (visible) {
                macResizeTimer = new Timer(1000, e -> {
                    Dimension size = getFrame().getSize();
                    if (size.height < 30 || size.width < 100) {
                        getFrame().setSize(DEFAULT_WIDTH, DEFAULT_HEIGHT);
                        macResizeTimer.stop();
                    }
                });
                macResizeTimer.start();
            } else {
                macResizeTimer.stop();
            }
        }
    }

    public abstract boolean canClose();

    public abstract void setBusy(boolean busy);

    public abstract void refreshView();

    public abstract void showDocument(AutoUpdatable docView);

    public abstract void hideDocument(AutoUpdatable docView);

    public abstract void openPath(String path);

    public abstract void closePath(String path);

    /**
     * openWindow reads this value. CANCEL aborts, THIS_WINDOW reuses or replaces the current
     * frame, and NEW_WINDOW opens a separate frame.
     */
    public abstract WindowChoice getNewWindowMode();

    protected abstract String getWindowTitle();

    protected abstract String getMenuTitle();

    public abstract FrontendPanel getViewContainer();

    @Override
    public void updateToolBarSize() {
        // Toolbar labels are shown only in the LARGE_WITH_TEXT icon mode. This runs from
        // createLayout and again whenever the icon mode changes.
        toolBar.setLabelsVisible(ProfilerConfig.getInstance().getSettingsStore().getIconMode() == IconSize.LARGE_WITH_TEXT);
    }

    public StartCenterDialog getQuickStartPanel() {
        return quickStartPanel;
    }

    public SourceViewer getSourceViewer() {
        return sourceViewer;
    }

    public GroupedToolBar getToolBar() {
        return toolBar;
    }

    public FileActions getFileActions() {
        return fileActions;
    }

    public ProfilerActions getSessionActions() {
        return sessionActions;
    }

    public CommandActions getToolsActions() {
        return toolsActions;
    }

    public WindowActions getWindowActions() {
        return windowActions;
    }

    public HelpActions getHelpActions() {
        return helpActions;
    }

    /**
     * Returns the ConvertToRemoteAction stored in commandActions.
     */
    public ConvertToRemoteAction getCommandActions() {
        return commandActions;
    }

    /**
     * Returns the ConvertToOfflineAction stored in profilerActions, not a view-action group.
     */
    public ConvertToOfflineAction getViewActions() {
        return profilerActions;
    }

    /**
     * Returns the ConvertToRedistributedAction stored in memoryActions.
     */
    public ConvertToRedistributedAction getProfilerActions() {
        return memoryActions;
    }

    public GeneralSettingsAction getHeapActions() {
        return heapActions;
    }

    public StartCenterAction getOpenAction() {
        return openAction;
    }

    /**
     * Returns the HelpAction, which is also bound to F1 in the Help menu.
     */
    public ToolbarAction getContactAction() {
        return contactAction;
    }

    public ViewSettingsAction getViewSettingsAction() {
        return compareActions;
    }

    public ExportViewAction getAboutAction() {
        return aboutActions;
    }

    public void addListener(UpdateListener listener) {
        listeners.add(listener);
    }

    public void removeListener(UpdateListener listener) {
        listeners.remove(listener);
    }

    /**
     * Elements may come back null from the set, so each one is checked before notifyUpdate is
     * called.
     */
    public void notifyListeners() {
        for (UpdateListener listener : listeners) {
            if (listener != null) {
                listener.notifyUpdate();
            }
        }
    }

    /**
     * The toolbar always keeps the base model built in createToolBar and appends the given source.
     * createToolBar passes null here to populate from the base model alone.
     */
    public void setMenuBarModel(ButtonSource menuList) {
        rebuildMenu(toolBar, toolBarModel, menuList);
    }

    /**
     * Rebuilds the View and Help menus from their base builders plus the given providers. Both
     * menus stay empty until this is first called.
     */
    public void setMenus(MenuItemProvider menuToolModel, MenuItemProvider newViewModel) {
        rebuildJMenu(viewMenu, viewMenuModel, menuToolModel);
        rebuildJMenu(this.helpMenu, helpMenuModel, newViewModel);
    }

    /**
     * The guard covers calls made before createToolBar has run.
     */
    public void refreshMenuBar() {
        if (toolBar != null) {
            toolBar.revalidate();
            toolBar.repaint();
        }
    }

    /**
     * Showing the window and starting the update check happen together, so the check runs only
     * once a window is on screen.
     */
    public void showWelcome() {
        setWindowVisible(true);
        FrontendApplication.getInstance().startUpdateCheck();
    }

    public void showStartCenterPage() {
        setWindowVisible(true);
        showStartCenter();
    }

    public void showQuickStartDialog() {
        setWindowVisible(true);
        showQuickStart();
    }

    /**
     * paintImmediately paints synchronously instead of queuing a repaint, so the content and menu
     * bar update even while the calling code keeps the event thread busy. The cast relies on
     * createLayout having installed a JPanel as the content pane.
     */
    public void repaintChrome() {
        JComponent contentPane = (JComponent) getContentPane();
        contentPane.paintImmediately(0, 0, contentPane.getWidth(), contentPane.getHeight());
        JMenuBar menuBar = getMenuBar();
        menuBar.paintImmediately(0, 0, menuBar.getWidth(), menuBar.getHeight());
    }

    /**
     * Opens the evaluation dialog only when the probe license type is EVAL. The result is always
     * true.
     */
    public boolean showEvalNotice() {
        if (ProfilerConfig.getInstance().getProbeLicense().getType() == LicenseType.EVAL) {
            EvaluationDialog dialog = new EvaluationDialog(this);
            dialog.setVisible(true);
        }
        return true;
    }

    public DetailDialog getTextDialog() {
        return textDialog;
    }

    public void showPlainText(String text) {
        showText(text, TreeTextSource.Format2.PLAIN, null);
    }

    /**
     * The dialog is filled with the new text before it is shown. An already visible dialog is only
     * brought to the front, so the user never gets a second text window.
     */
    public void showText(String text, TreeTextSource.Format2 format, DetailProvider detailProvider) {
        if (textDialog == null) {
            textDialog = new DetailDialog(this);
        }
        textDialog.showDetails(text, format, detailProvider);
        if (textDialog.isVisible()) {
            textDialog.bringToFront();
        } else {
            textDialog.setVisible2(true);
        }
    }

    public TreeLegendDialog getDetailDialog() {
        return detailDialog;
    }

    /**
     * Same reuse pattern as showText: the legend is refreshed first, then the dialog is either
     * raised or shown.
     */
    public void showDetail(TreeLegend treeLegend, Set<Object> columnSet) {
        if (detailDialog == null) {
            detailDialog = new TreeLegendDialog(this);
        }
        detailDialog.refresh(treeLegend, columnSet);
        if (detailDialog.isVisible()) {
            detailDialog.bringToFront();
        } else {
            detailDialog.setVisible2(true);
        }
    }

    /**
     * Clears a visible legend dialog by refreshing it with nulls. A hidden dialog keeps its old
     * content, which showDetail replaces before showing it again.
     */
    public void clearDetail() {
        if (detailDialog != null) {
            if (detailDialog.isVisible()) {
                detailDialog.refresh(null, null);
            }
        }
    }

    /**
     * Builds two lists, canonicalizes both and chooses a viewer. The first list holds source
     * roots: the JDK source archive, then the configured source paths. The second holds the class
     * path: the probe file, the class path entries and a jar main class. The value passed as
     * nodeName becomes the parameter named lineNumber in openSourceViewer and openSourceFile.
     */
    public void viewSource(String sourceFilePackage, String sourceFileClass, String sourceFileName, String nodeName, boolean discardPrevious, SessionConfig sessionSettings) {
        AppSettings settingsStore = ProfilerConfig.getInstance().getSettingsStore();
        JreInstall jre = settingsStore.findJvmConfiguration(sessionSettings.getJvmConfigurationId());
        ArrayList<String> sessionSources = new ArrayList<String>();
        String jrePath = null;
        // JDK sources are looked up only for launched sessions on a local JVM configuration whose
        // vendor and version resolve. In every other case jrePath stays null.
        if (jre != null && sessionSettings.attachToCurrentSession().getKind() == SessionType.LAUNCH && !jre.isRemote()) {
            VendorRegistry vendorRegistry = VendorRegistry.getInstance();
            VendorDefinition vendor = vendorRegistry.findVendor(jre.getVendorId());
            if (vendor != null) {
                JvmVersion jvmVersion = vendor.findVersionOrPrevious(jre.getVersion());
                if (jvmVersion != null) {
                    String jarFile = jvmVersion.getSrcFileName();
                    String jarFileSubFolder = jvmVersion.getSrcFileDirPrefix();
                    // The directory prefix is appended after a "!". For example, file name "a.zip"
                    // with prefix "p" gives "a.zip!p".
                    if (jarFileSubFolder.length() > 0) {
                        jarFile += "!" + jarFileSubFolder;
                    }
                    jrePath = jre.getJavaHome();
                    File srcJar = new File(jrePath, jarFile);
                    // Three locations are tried in order: <home>/<jarFile>; the same path under
                    // home minus its trailing "jre" (so "/opt/jdk/jre" becomes "/opt/jdk/"); and
                    // <home>/lib/<jarFile>. The first one that exists is kept.
                    if (!srcJar.exists()) {
                        // JRE path can also be JAVA_HOME
                        if (jrePath.endsWith("jre")) {
                            srcJar = new File(jrePath.substring(0, jrePath.length() - 3), jarFile);
                        }
                    }
                    if (!srcJar.exists()) {
                        srcJar = new File(jrePath, "lib" + File.separator + jarFile);
                    }
                    if (srcJar.exists()) {
                        sessionSources.add(srcJar.toString());
                    }
                }
            }
        }

        // The configured source paths come after the JDK archive, so the JDK archive is listed
        // first.
        sessionSources.addAll(sessionSettings.getSourcePaths());

        ArrayList<String> classAndSourcePath = new ArrayList<String>();
        // Unlike the JDK source lookup, the probe file is added for any launched session with a
        // known JVM configuration, including remote ones.
        if (jre != null && sessionSettings.attachToCurrentSession().getKind() == SessionType.LAUNCH) {
            File probeFile = jre.getProbeFile();
            if (probeFile.exists()) {
                classAndSourcePath.add(probeFile.getPath());
            }
        }
        classAndSourcePath.addAll(sessionSettings.getClassPathEntries());

        String mainClass = sessionSettings.getMainClass();
        // A main class ending in ".jar" in any case, such as "App.JAR", is a jar path and joins
        // the class path.
        if (mainClass.toLowerCase().endsWith(".jar")) {
            classAndSourcePath.add(mainClass);
        }
        classAndSourcePath = canonicalizePaths(classAndSourcePath);
        sessionSources = canonicalizePaths(sessionSources);

        // The built-in viewer is used, and brought to the front, when no external command is set
        // or when discardPrevious is true. Otherwise the external command opens the file.
        String externalSourceViewerCommand = settingsStore.getExternalSourceViewerCommand().trim();
        if (externalSourceViewerCommand.trim().length() == 0 || discardPrevious) {
            openSourceViewer(sourceFilePackage, sourceFileClass, sourceFileName, nodeName, sessionSources, jrePath, classAndSourcePath, discardPrevious, true);
        } else {
            openSourceFile(externalSourceViewerCommand, sourceFilePackage, sourceFileClass, sourceFileName, nodeName, sessionSources, jrePath, classAndSourcePath);
        }
    }

    /**
     * Produces one resolved path per input, in the same order.
     */
    private ArrayList<String> canonicalizePaths(List<String> paths) {
        ArrayList<String> result = new ArrayList<String>(paths.size());
        for (String path : paths) {
            result.add(AttachPaths.resolvePath(path).getPath());
        }
        return result;
    }

    /**
     * The chooser can end three ways. SNAPSHOT goes straight to handleTransition with this window
     * and no panel, which opens the snapshot file chooser. A null result from a dismissed dialog
     * does nothing. Any other choice opens the start center preselected to that type.
     */
    public void showQuickStart() {
        CommandLinkPanel quickStartCommand = new CommandLinkPanel(StartType.createCommandLinks()).
                withTitle("Quick start").
                withDescription("There are many things you can do with ZendeNo. Choose below from a selection of common use cases.").
                withIcon(quickStartIcon);
        StartType quickStart;
        if (Boolean.getBoolean(QUICK_START_PROPERTY)) {
            quickStart = StartType.STARTCENTER;
        } else {
            quickStart = (StartType) IconLoader.showCommandLinks(getFrame(), quickStartCommand, true, Feature.QUICKSTART, 600);
        }

        if (quickStart == StartType.SNAPSHOT) {
            handleTransition(ActionType.TYPE_SNAPSHOT, this, null);
        } else if (quickStart != null) {
            navigateTo(quickStart);
        }
    }

    /**
     * Opens the start center with null as the selection.
     */
    public void showStartCenter() {
        navigateTo(null);
    }

    /**
     * Loops until a transition succeeds or a different window has taken over. Each pass shows the
     * dialog, reads the chosen type and maps it to a window class, opening or recycling a window.
     * TYPE_NONE ends the loop, and a cancelled openWindow counts as a failed transition. For
     * example, if this window is an AnalysisHost in THIS_WINDOW mode and the user picks a session,
     * a new SessionFrame replaces it, the loop ends, and the hidden original is closed below.
     */
    public void navigateTo(StartType selected) {
        StartCenterDialog quickStartPanel = getQuickStartPanel();
        quickStartPanel.setBounds(quickStartPanel.getDefaultBounds());
        quickStartPanel.select(selected);

        ProfilerWindow currentWindow = this;
        ActionType type;
        do {
            if (currentWindow != this) {
                currentWindow.setWindowVisible(false);
            }
            // The selection is read as soon as setVisible returns, so this relies on the dialog
            // blocking until the user closes it.
            quickStartPanel.setVisible(true);

            type = quickStartPanel.getSelectedType();
            if (type == ActionType.TYPE_SNAPSHOT) {
                SnapshotSelection snapshotAction = quickStartPanel.getSnapshotSelection();
                // If the application accepts the chosen snapshot file through confirmOpen, no
                // window needs to be opened here, so the method returns early.
                if (snapshotAction != null && FrontendApplication.confirmOpen(snapshotAction.getFile(), this)) {
                    return;
                }
            }
            Class<? extends ProfilerWindow> windowClass = getWindowClass(type);
            if (windowClass == null) {
                break;
            }

            ProfilerWindow newWindow = openWindow(windowClass, currentWindow);
            if (newWindow == null) {
                type = ActionType.TYPE_NONE;
            } else {
                currentWindow = newWindow;
            }
        } while (!handleTransition(type, currentWindow, quickStartPanel) && currentWindow == this);

        // This window may have been hidden by attachWindow after handing over to another window.
        // In that case it is closed rather than left invisible.
        if (!isShown()) {
            FrontendApplication.getInstance().closeFrame(this, true);
        }
    }

    @Override
    public void onLicenseEvent(LicenseEvent event) {
        // Queued onto the event dispatch thread, so the message is cleared there whatever thread
        // raised the license event.
        EventQueue.invokeLater(() -> getViewContainer().clearMessage());
    }

    /**
     * All five session, attach and snapshot types use SessionFrame, snapshot comparison uses
     * AnalysisHost, and TYPE_NONE or any other value returns null.
     */
    private Class<? extends ProfilerWindow> getWindowClass(ActionType type) {
        switch (type) {
            case TYPE_NONE:
                return null;
            case TYPE_SESSION:
            case TYPE_ATTACH:
            case TYPE_ATTACH_HPROF:
            case TYPE_ATTACH_REMOTE:
            case TYPE_SNAPSHOT:
                return SessionFrame.class;
            case TYPE_COMPARE_SNAPSHOTS:
                return AnalysisHost.class;
        }
        return null;
    }

    /**
     * Returns true when the chosen action completed, and false when it failed or was cancelled,
     * which lets navigateTo show the dialog again. ATTACH_HPROF reads the panel, so it needs a
     * non-null one. Only the SNAPSHOT path accepts a null panel, and there it falls back to the
     * snapshot chooser.
     */
    private boolean handleTransition(ActionType type, ProfilerWindow createdWindow, StartCenterDialog quickStartPanel) {
        switch (type) {
            case TYPE_SESSION:
            case TYPE_ATTACH:
            case TYPE_ATTACH_REMOTE:
                SessionFrame frame = (SessionFrame) createdWindow;
                return frame.startFromStartCenter(type, quickStartPanel);
            case TYPE_ATTACH_HPROF:
                frame = (SessionFrame) createdWindow;
                if (!frame.attachHprof(quickStartPanel.getHprofSelection())) {
                    return false;
                }
                break;
            case TYPE_SNAPSHOT:
                frame = (SessionFrame) createdWindow;
                SnapshotSelection action = quickStartPanel != null ? quickStartPanel.getSnapshotSelection() : null;
                if (action != null) {
                    SnapshotOptions snapshot = action.getOptions();
                    File snapshotFile = action.getFile();
                    // The third argument is true exactly when the selection carries options. A
                    // null return from openSnapshot counts as failure.
                    if (frame.openSnapshot(snapshotFile, false, snapshot != null, snapshot, false) == null) {
                        return false;
                    }
                } else {
                    if (!frame.chooseAndOpenSnapshot()) {
                        return false;
                    }
                }
                break;
            case TYPE_COMPARE_SNAPSHOTS:
                break;
            case TYPE_NONE:
                return false;
        }
        return true;
    }

    /**
     * The mode comes from currentWindow. In THIS_WINDOW mode the current view is refreshed first,
     * and the current window is reused if it already has the requested class. Failing that, this
     * window is reused if it matches. Otherwise a new instance is made through the class's no-arg
     * constructor, cascaded and registered, and any reflective failure is rethrown as a
     * RuntimeException. Any mode other than NEW_WINDOW then goes through attachWindow.
     */
    public <F extends ProfilerWindow> F openWindow(Class<F> windowClass, ProfilerWindow currentWindow) {
        WindowChoice newWindowMode = currentWindow.getNewWindowMode();
        if (newWindowMode == WindowChoice.CANCEL) {
            return null;
        }

        if (newWindowMode == WindowChoice.THIS_WINDOW) {
            currentWindow.refreshView();
        }
        if (newWindowMode == WindowChoice.THIS_WINDOW && windowClass.isInstance(currentWindow)) {
            // recycle the current window
            return windowClass.cast(currentWindow);
        }

        ProfilerWindow window;
        if (newWindowMode == WindowChoice.THIS_WINDOW && windowClass.isInstance(this)) {
            // recycle this ProfilerWindow
            window = windowClass.cast(this);
        } else {
            try {
                window = windowClass.newInstance();
                window.getFrame().setCascaded(true);
                FrontendApplication.getInstance().addFrame(window);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }

        if (newWindowMode == WindowChoice.NEW_WINDOW) {
            window.setWindowVisible(true);
        } else {
            attachWindow(window, currentWindow);
        }

        return windowClass.cast(window);
    }

    /**
     * The new window takes the old one's bounds and is shown before the old one disappears, so a
     * window is on screen throughout. When the old window is this one it is only hidden, which
     * leaves it for navigateTo's isShown check. Any other window is closed through the
     * application.
     */
    private void attachWindow(ProfilerWindow window, ProfilerWindow currentWindow) {
        window.setBounds(currentWindow.getBounds());
        window.setWindowVisible(true);
        if (currentWindow == this) {
            currentWindow.setWindowVisible(false);
        } else {
            FrontendApplication.getInstance().closeFrame(currentWindow, true);
        }
    }

    /**
     * Actions come first because the menus and toolbar reference the action fields. The toolbar
     * must exist before createLayout places it and sizes its labels. Window handlers come last
     * because they install a context menu on the toolbar.
     */
    protected void initialize(boolean visible) {
        createActions();
        createQuickStartPanel();
        createMenus();
        createToolBar();
        createLayout(visible);
        addWindowHandlers();
    }

    /**
     * Each action is stored in its field and registered by class in one step. The Close and Exit
     * actions are built at the end and are not registered.
     */
    protected void createActions() {
        registerAction(fileActions = new FileActions(this));
        registerAction(sessionActions = new ProfilerActions(this));
        registerAction(toolsActions = new CommandActions(this));
        registerAction(windowActions = new WindowActions(this));
        registerAction(helpActions = new HelpActions(this));
        registerAction(commandActions = new ConvertToRemoteAction(this));
        registerAction(profilerActions = new ConvertToOfflineAction(this));
        registerAction(memoryActions = new ConvertToRedistributedAction(this));
        registerAction(recentAction = new CompareSnapshotsAction());
        registerAction(compareActions = new ViewSettingsAction(this));
        registerAction(aboutActions = new ExportViewAction());
        registerAction(heapActions = new GeneralSettingsAction(getFrame()));
        registerAction(snapshotActions = new SnapshotActions(this));
        registerAction(openAction = new StartCenterAction(this));
        registerAction(aboutAction = new UpdateAction(this));
        registerAction(searchAction = new SearchAction(getFrame()));
        registerAction(licenseAction = new WebsiteAction(FrontendApplication.HOMEPAGE_URL));
        registerAction(donateAction = new LicenseAction());
        registerAction(contactSupportAction = new SupportAction("Contact Support"));
        registerAction(contactSalesAction = new ContactSalesAction("Contact Sales"));
        registerAction(buyAction = new CheckUpdateAction(getFrame()));
        registerAction(contactAction = new HelpAction(this));
        registerAction(onlineHelpAction = new DownloadEbookAction());
        registerAction(feedbackAction = new FeedbackAction());
        registerAction(tipsAction = new TipsAction());
        registerAction(compareAction = new AboutAction(getFrame()));
        registerAction(macActions = new MacActions());

        closeAction = new WindowAction("Close Window", closeWindowIcon);
        closeAction.putValue(Action.SHORT_DESCRIPTION, "Close the current window");
        exitAction = new WindowAction("Exit ZendeNo", IconLoader.emptyIcon);
        exitAction.putValue(Action.SHORT_DESCRIPTION, "Close all profiling sessions and exit ZendeNo");
    }

    /**
     * No start-center dialog is built in console mode, so the start-center methods need a
     * non-console window.
     */
    protected void createQuickStartPanel() {
        if (!FrontendApplication.getInstance().isConsoleMode()) {
            quickStartPanel = new StartCenterDialog(this);
        }
    }

    /**
     * The File menu is filled by populateMenu and then gets Close (Shortcut+W) and Exit
     * (Shortcut+Alt+X). The View and Help menus are added empty and get their items later through
     * setMenus from these builders. customizeMenuBar runs after View and before the Window menu,
     * so subclass menus sit between them.
     */
    private void createMenus() {
        JMenuBar menuBar = new JMenuBar();

        JMenu fileMenu = new KeyBindings(getMenuTitle());
        populateMenu(fileMenu);
        bindAccelerator(fileMenu.add(closeAction), closeAction, KeyStroke.getKeyStroke('W', KeyBindings.SHORTCUT_MASK));
        bindAccelerator(fileMenu.add(exitAction), exitAction, KeyStroke.getKeyStroke('X', KeyBindings.SHORTCUT_MASK | InputEvent.ALT_MASK));
        menuBar.add(fileMenu);

        viewMenu = new KeyBindings("View");
        viewMenu.setMnemonic('V');
        menuBar.add(viewMenu);
        viewMenuModel = new MenuBuilder();
        // Places a separator and the view-settings action at a priority just above normal in the
        // View menu model.
        viewMenuModel.addSeparator(MenuBuilder.PRIORITY_NORMAL + 50);
        viewMenuModel.addAction(compareActions, MenuBuilder.PRIORITY_NORMAL + 50);
        customizeMenuBar(menuBar);

        menuBar.add(getWindowMenu());

        helpMenu = new KeyBindings("Help");
        helpMenu.setMnemonic('H');
        helpMenuModel = new MenuBuilder();
        // addAction returns the created item, so the F1 binding is set on that item and on the
        // HelpAction itself.
        bindAccelerator(helpMenuModel.addAction(contactAction, MenuBuilder.PRIORITY_TOP), contactAction, KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
        helpMenuModel.addAction(onlineHelpAction, MenuBuilder.PRIORITY_HIGH);
        helpMenuModel.addAction(tipsAction, MenuBuilder.PRIORITY_HIGH);
        helpMenuModel.addAction(feedbackAction, MenuBuilder.PRIORITY_HIGH);
        helpMenuModel.addAction(snapshotActions, MenuBuilder.PRIORITY_HIGH);
        helpMenuModel.addSeparator(MenuBuilder.PRIORITY_HIGH);
        helpMenuModel.addAction(buyAction, MenuBuilder.PRIORITY_HIGH);
        helpMenuModel.addSeparator(MenuBuilder.PRIORITY_HIGH);
        helpMenuModel.addAction(donateAction, MenuBuilder.PRIORITY_HIGH);
        helpMenuModel.addAction(contactSalesAction, MenuBuilder.PRIORITY_HIGH);
        helpMenuModel.addAction(contactSupportAction, MenuBuilder.PRIORITY_HIGH);
        helpMenuModel.addAction(licenseAction, MenuBuilder.PRIORITY_HIGH);
        helpMenuModel.addSeparator(MenuBuilder.PRIORITY_HIGH);
        // The Mac-specific action appears in the Help menu only on macOS, as it does in the
        // toolbar.
        if (Util.isMacOS()) {
            helpMenuModel.addAction(macActions, MenuBuilder.PRIORITY_HIGH);
        }
        helpMenuModel.addAction(searchAction, MenuBuilder.PRIORITY_HIGH);
        helpMenuModel.addAction(compareAction, MenuBuilder.PRIORITY_HIGH);
        menuBar.add(helpMenu);
        setMenuBar(menuBar);
    }

    /**
     * No-op hook; subclasses add menus here.
     */
    protected void customizeMenuBar(JMenuBar menuBar) {
    }

    /**
     * Default File menu entries: Shortcut+O and Shortcut+Alt+O bindings, the snapshot-comparison
     * action and a separator. Close and Exit are always appended after whatever an override adds.
     */
    protected void populateMenu(JMenu fileMenu) {
        bindAccelerator(fileMenu.add(openAction), openAction, KeyStroke.getKeyStroke('O', KeyBindings.SHORTCUT_MASK));
        bindAccelerator(fileMenu.add(aboutAction), aboutAction, KeyStroke.getKeyStroke('O', KeyBindings.SHORTCUT_MASK | InputEvent.ALT_MASK));
        fileMenu.add(recentAction);
        fileMenu.addSeparator();
    }

    /**
     * The item gets the key stroke directly. The action's ACCELERATOR_KEY value is set too, so
     * anything that reads the binding from the action sees the same key.
     */
    protected void bindAccelerator(JMenuItem menuItem, Action action, KeyStroke keyStroke) {
        menuItem.setAccelerator(keyStroke);
        action.putValue(Action.ACCELERATOR_KEY, keyStroke);
    }

    /**
     * customizeToolBar runs first so subclass buttons enter the model before the shared ones. The
     * "View specific" group is added only when hasViewActions is true. The final call populates
     * the toolbar from the model alone.
     */
    protected void createToolBar() {
        toolBar = new GroupedToolBar();
        toolBarModel = new ToolBarBuilder(true);

        customizeToolBar(toolBarModel);
        if (hasViewActions()) {
            toolBarModel.addButtonGroup(new ButtonGroupInfo("View specific").setToolTip("View specific actions only have an effect of the currently selected view"), ToolBarBuilder.PRIORITY_MEDIUM);
        }

        toolBarModel.addAction(compareActions, ToolBarBuilder.PRIORITY_HIGH);
        toolBarModel.addSeparator(ToolBarBuilder.PRIORITY_HIGH);

        if (Util.isMacOS()) {
            toolBarModel.addAction(macActions, ToolBarBuilder.PRIORITY_HIGH);
        }
        toolBarModel.addAction(contactAction, ToolBarBuilder.PRIORITY_HIGH);
        toolBarModel.addSeparator(ToolBarBuilder.PRIORITY_HIGH);

        setMenuBarModel((ButtonSource) null);
    }

    /**
     * Subclasses return false to leave out the "View specific" toolbar group.
     */
    protected boolean hasViewActions() {
        return true;
    }

    protected void customizeToolBar(ToolBarBuilder toolBarModel) {
    }

    /**
     * Sets the title and stored bounds and builds the content panel. It then updates the toolbar
     * labels and, if update info is pending, passes it to getViewContainer, so that container must
     * be usable by this point.
     */
    protected void createLayout(boolean visible) {
        setTitle(getWindowTitle());
        Rectangle bounds = getStoredBounds(visible);

        // in test mode, move the window to the right edge of the screen
        if (FrontendApplication.isTestMode() && !FrontendApplication.getInstance().isConsoleMode()) {
            GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
            GraphicsConfiguration defaultConfiguration = device.getDefaultConfiguration();
            Rectangle screenBounds = defaultConfiguration.getBounds();
            // Shifts the window so its right edge sits 5 px inside the screen. For example, with a
            // 1920 px screen, x=100 and width 1000, x becomes 100 + (1920 - 1100) - 5 = 915, so
            // the right edge is at 1915.
            bounds.x += (screenBounds.width - (bounds.x + bounds.width)) - 5;
            if (visible) {
                bounds.y = 50;
            }
        }
        setBounds(bounds);
        applyIconImages();

        JPanel panel;
        // Console mode uses a panel that draws into an offscreen image, so nothing depends on a
        // real screen.
        if (FrontendApplication.getInstance().isConsoleMode()) {
            panel = new BufferPanel();
        } else {
            panel = new JPanel();
        }
        panel.setLayout(new BorderLayout());
        panel.add(toolBar, BorderLayout.NORTH);
        customizePanel(panel);

        setContentPane((Container) panel);
        updateToolBarSize();
        UpdateState newUpdateInfo = FrontendApplication.getInstance().getUpdateInfo();
        if (newUpdateInfo != null) {
            getViewContainer().showLicense(newUpdateInfo, true);
        }
    }

    protected void customizePanel(JPanel panel) {
    }

    /**
     * With DO_NOTHING_ON_CLOSE the window system never disposes the frame by itself. Closing is
     * routed to closeFrame with the same false flag the Close Window action uses.
     */
    protected void addWindowHandlers() {
        setCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                FrontendApplication.getInstance().closeFrame(ProfilerWindow.this, false);
            }
        });

        ToolBarContextMenu contextMenu = new ToolBarContextMenu();
        contextMenu.install(toolBar);
    }

    /**
     * No-op hook; subclasses write diagnostic state here.
     */
    public void dumpState(PrintWriter out) {
    }

    protected void registerAction(Action action) {
        actionsByClass.put(action.getClass(), action);
    }

    /**
     * Drops any nested-class suffix after the first '$', so "Outer$Inner$1" searches for "Outer".
     * It then locates or extracts the source file, fills the placeholders in the external command
     * and runs it. If the class is not found, an error names it, using the bare class name in the
     * default package.
     */
    private void openSourceFile(String externalSourceViewer, String sourceClassPackage, String innerClassName, String editorFileName, String lineNumber, ArrayList<String> sessionSources, String jrePath, ArrayList<String> classAndSourceDirs) {
        String outerClassName = innerClassName;
        int index = innerClassName.indexOf('$');
        if (index > -1) {
            outerClassName = innerClassName.substring(0, index);
        }

        SourceLocation result = SourceLocation.findSource(sourceClassPackage, outerClassName, sessionSources, classAndSourceDirs, null);
        if (result != null) {
            String sourceFileName;
            String sourceFileFolder;
            if (result.isArchive()) {
                sourceFileName = result.getRoot();
                sourceFileFolder = result.getEntryPrefix();
                // Builds the entry path inside the archive. For example, entry prefix "src/",
                // package "com.a" and class "Outer" give "src/com/a/Outer.java".
                sourceFileName = extractSourceEntry(sourceFileName, sourceFileFolder + sourceClassPackage.replace('.', '/') + "/" + outerClassName + ".java");
                if (sourceFileName == null) {
                    return;
                }
            } else {
                sourceFileName = result.getFile().getPath();
            }

            // The path is quoted, and quoteReplacement keeps backslashes and dollar signs in it
            // from being read as regex group references.
            String cmdLine = externalSourceViewer.replaceAll("\\$FILE", "\"" + Matcher.quoteReplacement(sourceFileName) + "\"");
            // A "$LINE" found at index 2 or later is replaced by the caret line. To get that line,
            // the built-in viewer is loaded without being brought to the front.
            if (cmdLine.indexOf("$LINE") > 1) {
                openSourceViewer(sourceClassPackage, innerClassName, editorFileName, lineNumber, sessionSources, jrePath, classAndSourceDirs, false, false);
                cmdLine = cmdLine.replaceAll("\\$LINE", String.valueOf(sourceViewer.getSourcePanel().getCaretLine()));
            }

            // A launch failure is shown as an error dialog that includes the command and the
            // exception message.
            try {
                Runtime.getRuntime().exec(cmdLine);
            } catch (IOException e) {
                IconLoader.showMessage(getFrame(), "External viewer could not be launched", "The external source viewer command:\n\n" + cmdLine + "\n\nfailed with the following error message:\n\n" + e.getMessage(), JOptionPane.ERROR_MESSAGE);
            }

        } else {
            String fileName;
            if (sourceClassPackage.length() == 0) {
                fileName = innerClassName;
            } else {
                fileName = sourceClassPackage + "." + innerClassName;
            }
            IconLoader.showMessage(getFrame(), "The class " + fileName + "\ncould not be found in the source path.", null, JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Returns the cached temp file when the entry was extracted before. Otherwise it copies the
     * entry to the temp directory, with '/' turned into '_' (for example "src/com/a/Outer.java"
     * becomes "src_com_a_Outer.java"), marks it for deletion on exit and caches it. A missing
     * entry or an I/O error shows a message and returns null. Failures are not cached, so the next
     * request tries again.
     */
    private String extractSourceEntry(String jar, String entryName) {
        String key = jar + "!" + entryName;
        String fileName = extractedSourceFiles.get(key);
        if (fileName == null) {
            try {
                ZipFile zipFile = new ZipFile(jar);
                ZipEntry entry = zipFile.getEntry(entryName);
                if (entry != null) {
                    File file = new File(System.getProperty("java.io.tmpdir"), entryName.replace('/', '_'));
                    FileUtil.copyToFile(zipFile.getInputStream(entry), file);
                    file.deleteOnExit();
                    fileName = file.getPath();
                    extractedSourceFiles.put(key, fileName);
                } else {
                    IconLoader.showMessage(getFrame(), "Source archive cou.d not be extracted", "Could not find ZIP entry\n\n" + entryName + "\n\nin archive\n\n" + jar, JOptionPane.ERROR_MESSAGE);
                    return null;
                }
            } catch (IOException ex) {
                IconLoader.showMessage(getFrame(), "Source archive could not be extracted", "Error when extracting\n\n" + entryName + "\n\nfrom archive\n\n" + jar + "\n\nErrorMessage: " + ex.getMessage(), JOptionPane.ERROR_MESSAGE);
                return null;
            }
        }
        return fileName;
    }

    /**
     * The viewer is built on the event dispatch thread behind a progress dialog the first time it
     * is needed, then reused.
     */
    private void openSourceViewer(String sourceClassPackage, String innerClassName, String editorFileName, String lineNumber, ArrayList<String> sessionSources, String jrePath, ArrayList<String> classAndSourceDirs, boolean discardPrevious, boolean bringToFront) {
        if (sourceViewer == null) {
            sourceViewer = ProgressDialogs.runQuietly(() -> SwingLafUtils.callOnEdt(() -> new SourceViewer(this)), "Loading source and bytecode viewer ...", getFrame());
        }
        showSourceViewer(sourceViewer, bringToFront, sourceClassPackage, innerClassName, editorFileName, lineNumber, sessionSources, classAndSourceDirs, jrePath, discardPrevious);
    }

    /**
     * The external-viewer path passes bringToFront as false, which loads the source only to read
     * its caret line.
     */
    private void showSourceViewer(SourceViewer sourceViewer, boolean bringToFront, String sourceClassPackage, String innerClassName, String editorFileName, String lineNumber, ArrayList<String> sessionSources, ArrayList<String> classAndSourceDirs, String jrePath, boolean discardPrevious) {
        if (bringToFront) {
            sourceViewer.setWindowVisible(true);
            sourceViewer.toFront();
        }
        sourceViewer.showSource(sourceClassPackage, innerClassName, editorFileName, lineNumber, sessionSources, classAndSourceDirs, jrePath, discardPrevious);
    }

    /**
     * Only the document view is added to the window menu.
     */
    public void addSearchResult(DocumentView docView, AutoUpdatable searchRoot) {
        getWindowMenu().addDocument(docView);
    }

    /**
     * Default hooks accept every request; subclasses override them to refuse.
     */
    public boolean canHandleEvent(ExportableView exportableView) {
        return true;
    }

    public boolean accepts(String name) {
        return true;
    }

    public boolean canQuit() {
        return true;
    }

    /**
     * Used in console mode. Calling addNotify at construction makes the panel displayable without
     * a visible frame. getGraphics draws onto a 100x100 offscreen image with the panel's font, so
     * text measurement still works.
     */
    private static class BufferPanel extends JPanel {

        private BufferedImage buffer = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);

        public BufferPanel() {
            addNotify();
        }

        @Override
        public Graphics getGraphics() {
            Graphics g = buffer.getGraphics();
            g.setFont(getFont());
            return g;
        }
    }

    /**
     * The evaluation reminder is skipped in test mode even when evaluation mode is active.
     */
    public void checkDemoLicense() {
        if (EvalMode.isActive() && !FrontendApplication.isTestMode()) {
            EvalMode.showReminder();
        }
    }

    /**
     * Empty by default; subclasses supply their own status text.
     */
    public String getStatusText() {
        return "";
    }

    /**
     * One class serves both the Close and Exit actions. actionPerformed compares this with the two
     * fields: Close closes only this frame, Exit asks the application to exit, and any other
     * instance does nothing.
     */
    protected class WindowAction extends AbstractAction {

        public WindowAction(String name, Icon icon) {
            super(name, icon);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            FrontendApplication app = FrontendApplication.getInstance();
            if (this == closeAction) {
                app.closeFrame(ProfilerWindow.this, false);
            } else if (this == exitAction) {
                app.exit(getFrame(), false);
            }
        }
    }

}
