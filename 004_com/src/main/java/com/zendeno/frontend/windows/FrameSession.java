/*
 * Builds the shared frame for every session window: its actions, menu bar, toolbar, start center,
 * lazily created message and item dialogs, and source viewing. initializeWindow runs the setup in
 * a fixed order, because the menu bar and toolbar read action fields that createActions assigns,
 * and setupWindow places the toolbar that createToolBar builds. runStartCenter shows the start
 * center, maps the chosen AttachModel to a window class, opens or reuses a window through
 * openWindow, and then hands the action to handleWindowAction. showSourceForClass gathers source
 * and class paths from the session config and a JDK home, then either runs an external viewer
 * command or drives the internal SourceViewer. The static actionState and sourceArchiveCache are
 * shared by all windows in the process.
 */
package com.zendeno.frontend.windows;

import com.welneria.framework.gui.SwingLafUtils;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.DialogUtil;
import com.welneria.bundle.core.activation.Activation;
import com.welneria.framework.app.AboutDialog;
import com.welneria.framework.app.PendingWindowState;
import com.welneria.framework.gui.FrameCascade;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.PopupMenuItem;
import com.welneria.framework.gui.ProgressDialog2;
import com.welneria.framework.gui.ScreenUtils;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.WindowOpenMode;
import com.welneria.framework.gui.commandlink.CommandLinkBuilder;
import com.welneria.framework.gui.toolbar.ActionMenuGroup;
import com.welneria.framework.gui.toolbar.ActionToolBar;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.MenuGroup;
import com.welneria.framework.gui.toolbar.ToolBarEntry;
import com.welneria.framework.gui.toolbar.ToolBarGroup;
import com.welneria.framework.gui.toolbar.ToolBarLabel;
import com.welneria.framework.gui.toolbar.ToolBarListener;
import com.welneria.framework.gui.toolbar.ToolBarPanel;
import com.welneria.framework.io.FileUtils;
import com.welneria.framework.licensing.LicenseLevel;
import com.welneria.framework.licensing.Refreshable;
import com.welneria.framework.licensing.SessionEvent;
import com.welneria.framework.util.IconSize;
import com.welneria.framework.util.ListenerSet;
import com.install4j.api.Util;
import com.zendeno.attach.AgentJar;
import com.zendeno.attach.Attachable;
import com.zendeno.attach.AttachableInfo;
import com.zendeno.config.ConfigManager;
import com.zendeno.backend.JavaHomeResolver;
import com.zendeno.config.SessionConfig;
import com.zendeno.settings3.Feature;
import com.zendeno.backend.config.GeneralSettings;
import com.zendeno.backend.config.Jre;
import com.zendeno.core.snapshot.SnapshotMetadata;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUi;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.common.FrontendCaches;
import com.zendeno.frontend.compare.CompareIcons;
import com.zendeno.frontend.license.EvaluationNagDialog;
import com.zendeno.frontend.source.SourceLocation;
import com.zendeno.frontend.source.SourceViewer;
import com.zendeno.frontend.start.AttachModel;
import com.zendeno.frontend.start.SnapshotSelection;
import com.zendeno.frontend.start.StartCenterFrame;
import com.zendeno.frontend.start.StartCenterPage;
import com.zendeno.frontend.actions2.AboutAction;
import com.zendeno.frontend.actions2.ApiDocumentationAction;
import com.zendeno.frontend.actions2.CheckForUpdateAction;
import com.zendeno.frontend.actions2.CommandLineToolsAction;
import com.zendeno.frontend.actions2.CompareInNewWindowAction;
import com.zendeno.frontend.actions2.ConvertToOfflineAction;
import com.zendeno.frontend.actions2.ConvertToRedistributedAction;
import com.zendeno.frontend.actions2.ConvertToRemoteAction;
import com.zendeno.frontend.actions2.DownloadEbookAction;
import com.zendeno.frontend.actions2.ExportViewAction;
import com.zendeno.frontend.actions2.GeneralSettingsAction;
import com.zendeno.frontend.actions2.HelpAction;
import com.zendeno.frontend.actions2.InstallIntegrationAction;
import com.zendeno.frontend.actions2.ZendeNoWebAction;
import com.zendeno.frontend.windows.actions.MacSessionMenuAction;
import com.zendeno.frontend.actions2.MailAction;
import com.zendeno.frontend.actions2.NewSessionAction;
import com.zendeno.frontend.actions2.NewWindowAction;
import com.zendeno.frontend.actions2.ProfilingAgentDownloadsAction;
import com.zendeno.frontend.actions2.PurchaseAction;
import com.zendeno.frontend.actions2.QuickstartDialogAction;
import com.zendeno.frontend.actions2.RemoteIntegrationAction;
import com.zendeno.frontend.actions2.SalesMailAction;
import com.zendeno.frontend.actions2.ScreencastsAction;
import com.zendeno.frontend.actions2.ServerIntegrationAction;
import com.zendeno.frontend.actions2.StartCenterAction;
import com.zendeno.frontend.windows.actions.SupportMailAction;
import com.zendeno.frontend.actions2.ViewSettingsAction;
import com.zendeno.frontend.display.base.Callback;
import com.zendeno.frontend.windows.display.DockableView;
import com.zendeno.frontend.display.base.ExportView;
import com.zendeno.frontend.display.base.MessageDialog;
import com.zendeno.frontend.display.base.MessageOptions;
import com.zendeno.frontend.windows.display.groups.ItemGroup;
import com.zendeno.frontend.windows.display.legend.dialog.DialogItem;
import com.zendeno.frontend.windows.display.legend.dialog.DialogWindow;
import com.zendeno.frontend.windows.display.legend.format.style.TextStyle;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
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
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.Timer;
import javax.swing.WindowConstants;

/** Abstract superclass for all frontend session windows. */
public abstract class FrameSession extends FloatingView implements Refreshable, ToolBarListener {
  /**
   * System property read with Boolean.getBoolean in showQuickStart; only the value "true" (any
   * case) skips the quick start dialog.
   */
  public static final String DISABLE_QUICK_START_KEY = "zendeno.disableQuickStart";

  /**
   * Public so other code can reuse it; createActions gives it to closeAction.
   */
  public static final Icon closeWindowIcon = FrontendUtil.loadIcon("close_window_16.png");
  private static final Icon quickStartIcon = FrontendUtil.loadIcon("quickstart_48.png");

  /**
   * With defaultHeight, this is the size the macOS resize timer restores when the frame has
   * collapsed.
   */
  private static final int defaultWidth  = 1200;
  private static final int defaultHeight = 900;

  /**
   * Looked up in three places by showSourceForClass: directly under the JDK home, under the parent
   * of a home ending in "jre", and under its lib directory.
   */
  public static final String sourceArchiveName = "src.zip";

  /**
   * Static, so every window returns the same instance from getActionState; clearActionState resets
   * it for all of them.
   */
  private static FrameCascade.CascadeState actionState = new FrameCascade.CascadeState();

  /**
   * Maps "archivePath!entryPath" to the path of the extracted temp file, so an entry is extracted
   * at most once per process, whichever window asks.
   */
  private static Map<String, String> sourceArchiveCache = new HashMap<String, String>();

  /**
   * Rebuilds the toolbar from scratch. removeAll drops the old buttons, and revalidate and repaint
   * make Swing lay out and draw the new set. createToolBar reaches this with a null second group,
   * giving a toolbar with only the base actions.
   */
  public static void fillToolBar(ToolBarPanel toolBar, ToolBarEntry group1, ToolBarEntry group2) {
    toolBar.removeAll();
    ToolBarGroup allGroups = new ToolBarGroup(group1, group2);
    allGroups.setCompact(true);
    allGroups.addTo(toolBar);
    toolBar.addSeparator();
    toolBar.revalidate();
    toolBar.repaint();
  }

  /**
   * Locking on the menu keeps concurrent rebuilds of one menu from interleaving removeAll and
   * addTo. MenuBuilder receives the second group as its first argument.
   */
  public static void fillMenu(JMenu menu, MenuGroup group, MenuGroup group2) {
    synchronized (menu) {
      menu.removeAll();
      MenuBuilder builder = new MenuBuilder(group2, group);
      builder.addTo(menu);
    }
  }

  /**
   * Resets the static cascade state shared by all windows.
   */
  public static void clearActionState() {
    actionState.reset();
  }

  /**
   * Static teardown of process-wide frontend state: caches, view state, the shared cascade state
   * and SourceViewer's static state, in that order.
   */
  public static void shutdownServices() {
    FrontendCaches.clear();
    ViewState.reset();
    clearActionState();
    SourceViewer.reset();
  }

  // actions
  private Map<Class, Action> actionMap = new HashMap<Class, Action>();

  /**
   * Created in createToolBar. It stays null until then, which is why refreshToolBar checks it.
   */
  private ToolBarPanel           toolBar;
  /**
   * Fixed base toolbar content. updateToolBarGroup combines it with a per-view entry each time the
   * toolbar is rebuilt.
   */
  private ActionToolBar          toolBarGroups;
  /**
   * Base menu groups built in createMenuBar. updateMenuGroups merges them with per-view groups to
   * fill viewMenu and helpMenu.
   */
  private ActionMenuGroup        viewMenuGroup;
  private ActionMenuGroup        helpMenuGroup;

  /**
   * Each action field is assigned once in createActions and is null before initializeWindow runs.
   */
  private CompareInNewWindowAction recentMenuAction;
  private NewSessionAction         sessionAction;
  private ServerIntegrationAction         snapshotAction;
  private RemoteIntegrationAction         compareAction;
  private InstallIntegrationAction         hprofAction;
  private ConvertToRemoteAction         remoteAction;
  private ConvertToOfflineAction        profileAction;
  private ConvertToRedistributedAction          deleteAction;

  private QuickstartDialogAction     aboutAction;
  private NewWindowAction    openSessionAction;
  /**
   * closeAction and exitAction are not put into actionMap. WindowAction.actionPerformed tells them
   * apart by identity.
   */
  private WindowAction   closeAction;
  private WindowAction         exitAction;
  private CommandLineToolsAction         quitAction;
  private HelpAction        helpAction;
  private DownloadEbookAction     supportAction;
  private ApiDocumentationAction   feedbackAction;
  private ScreencastsAction     updateAction;
  private ZendeNoWebAction      licenseAction;
  private ProfilingAgentDownloadsAction       forumAction;
  private PurchaseAction     tutorialAction;
  private MailAction contactSupportAction;
  private MailAction     contactSalesAction;
  private CheckForUpdateAction    bugReportAction;
  private AboutAction externalViewerAction;

  private GeneralSettingsAction         bytecodeAction;
  private ViewSettingsAction                 viewAction;
  private ExportViewAction           propertiesAction;

  private MacSessionMenuAction macSessionAction;

  /**
   * Created empty in createMenuBar; their items come only from updateMenuGroups.
   */
  private JMenu viewMenu;
  private JMenu helpMenu;

  private StartCenterAction       newSessionAction;

  /**
   * Stays null in offscreen mode and is cleared by clearStartCenter. runStartCenter dereferences
   * it without a check.
   */
  private StartCenterFrame startCenter;

  /**
   * Created on first use by loadSourceViewer and then reused for the window's lifetime.
   */
  private SourceViewer sourceViewer;

  /**
   * Both dialogs are created on first show and then reused; each new item replaces the previous
   * one.
   */
  private MessageDialog messageDialog;
  private DialogWindow     dialogWindow;

  /**
   * Receivers of notifyListeners. Null entries are tolerated because the loop skips them.
   */
  private Set<Callback> listeners = Collections.synchronizedSet(new ListenerSet<Callback>());

  /**
   * Replaced by a new Timer each time the frame is shown on macOS. It stops once it repairs the
   * size or when the frame is hidden.
   */
  private Timer resizeTimer;

  @Override
  protected int getMinWidth() {
    // Compact or IDE mode gives 1000 pixels, or 1014 on Windows (1000 + 14). Any other mode gives
    // 1200.
    return FrontendApplication.isCompactMode() || FrontendApplication.isIdeMode() ? 1000 + (Util.isWindows() ? 14 : 0) : 1200;
  }

  @Override
  protected int getMinHeight() {
    // Compact or IDE mode gives 780 pixels, or 787 on Windows. Otherwise 900, matching
    // defaultHeight.
    return FrontendApplication.isCompactMode() || FrontendApplication.isIdeMode() ? 780 + (Util.isWindows() ? 7 : 0) : 900;
  }

  @Override
  public void clearStartCenter() {
    // Drops this class's reference after the superclass clears its own. Later calls that use
    // startCenter then find null.
    super.clearStartCenter();
    startCenter = null;
  }

  @Override
  public FrameCascade.CascadeState getActionState() {
    // Returns the static instance, not per-window state.
    return actionState;
  }
  
  @Override
  public void setVisibleEnsuringSize(boolean b) {
    // On macOS, showing the frame starts a 1000 ms polling timer. Hiding it stops that timer.
    // Other platforms only delegate to the superclass.
    super.setVisibleEnsuringSize(b);
    if (Util.isMacOS()) {
      if (hasFrame()) {
        // on macOS the frame can end up with a collapsed size, so restore the default size
        if (b) {
          resizeTimer = new Timer(1000, e -> {
            Dimension size = getFrame().getSize();
            // For example, a 0×0 or 600×20 frame counts as collapsed and gets 1200×900; an 80×500
            // frame also qualifies because its width is under 100. A size that never collapses
            // leaves the timer running until the frame is hidden.
            if (size.height < 30 || size.width < 100) {
              getFrame().setSize(defaultWidth, defaultHeight);
              resizeTimer.stop();
            }
          });
          resizeTimer.start();
        } else {
          resizeTimer.stop();
        }
      }
    }
  }

  public abstract boolean isQuickStartEnabled();

  public abstract void setBusy(boolean b);

  public abstract void refreshContent();

  /**
   * Read by openWindow on the target window. CANCEL aborts, THIS_WINDOW replaces content in place,
   * and NEW_WINDOW opens alongside.
   */
  public abstract WindowOpenMode getWindowMode();

  protected abstract String getWindowTitle();

  protected abstract String getMenuName();

  /**
   * Must be usable during setupWindow, which applies a pending window state to it, and on session
   * events.
   */
  public abstract MainView getMainView();

  @Override
  public void updateToolBarText() {
    // Text labels appear only for the LARGE_WITH_TEXT icon size. The toolbar must already exist,
    // so this relies on createToolBar having run.
    toolBar.setShowText(ConfigManager.getInstance().getGeneralSettings().getToolbarIconSize() == IconSize.LARGE_WITH_TEXT);
  }

  public StartCenterFrame getStartCenter() {
    return startCenter;
  }

  public SourceViewer getSourceViewer() {
    return sourceViewer;
  }

  public ToolBarPanel getToolBar() {
    return toolBar;
  }

  public NewSessionAction getSessionAction() {
    return sessionAction;
  }

  public ServerIntegrationAction getSnapshotAction() {
    return snapshotAction;
  }

  public RemoteIntegrationAction getCompareAction() {
    return compareAction;
  }

  public InstallIntegrationAction getHprofAction() {
    return hprofAction;
  }

  public ConvertToRemoteAction getRemoteAction() {
    return remoteAction;
  }

  public ConvertToOfflineAction getProfileAction() {
    return profileAction;
  }

  public ConvertToRedistributedAction getDeleteAction() {
    return deleteAction;
  }

  public GeneralSettingsAction getBytecodeAction() {
    return bytecodeAction;
  }

  public StartCenterAction getNewSessionAction() {
    return newSessionAction;
  }

  public ToolbarAction getHelpAction() {
    return helpAction;
  }

  public ViewSettingsAction getViewAction() {
    return viewAction;
  }

  public ExportViewAction getPropertiesAction() {
    return propertiesAction;
  }

  public void addListener(Callback listener) {
    listeners.add(listener);
  }

  /**
   * Calls onUpdate on each registered non-null callback.
   */
  public void notifyListeners() {
    for (Callback l : listeners) {
      if (l != null) {
        l.onUpdate();
      }
    }
  }

  /**
   * A null entry yields just the base toolbar groups.
   */
  public void updateToolBarGroup(ToolBarEntry entry) {
    fillToolBar(toolBar, toolBarGroups, entry);
  }

  /**
   * The parameters shadow the fields of the same name: the fields are the base groups, and the
   * parameters are the per-view groups merged in.
   */
  public void updateMenuGroups(MenuGroup viewMenuGroup, MenuGroup helpMenuGroup) {
    fillMenu(viewMenu, this.viewMenuGroup, viewMenuGroup);
    fillMenu(helpMenu, this.helpMenuGroup, helpMenuGroup);
  }

  public void refreshToolBar() {
    if (toolBar != null) {
      toolBar.revalidate();
      toolBar.repaint();
    }
  }

  /**
   * Each of these show methods makes this frame visible first and only then opens the dialog or
   * start center.
   */
  public void showAboutDialog() {
    setVisibleEnsuringSize(true);
    AboutDialog.show(FrontendApplication.getInstance());
  }

  public void showStartCenterWindow() {
    setVisibleEnsuringSize(true);
    showStartCenter();
  }

  public void showQuickStartWindow() {
    setVisibleEnsuringSize(true);
    showQuickStart();
  }

  /**
   * paintImmediately draws synchronously rather than queuing a repaint, so this must run on the
   * event dispatch thread like other Swing painting. The menu bar must already have been set by
   * createMenuBar.
   */
  public void repaintAll() {
    JComponent contentPane = (JComponent) getContentComponent();
    contentPane.paintImmediately(0, 0, contentPane.getWidth(), contentPane.getHeight());
    JMenuBar menuBar = getFrameMenuBar();
    menuBar.paintImmediately(0, 0, menuBar.getWidth(), menuBar.getHeight());
  }

  /** Checks if an evaluation nag dialog needs to be shown, and shows it if needed. */
  public boolean showEvalDialogIfNeeded() {
    // Only the EVAL license level shows the dialog; the method returns true in every case.
    if (ConfigManager.getInstance().getLicenseInfo().getLicenseLevel() == LicenseLevel.EVAL) {
      EvaluationNagDialog dialog = new EvaluationNagDialog(this);
      dialog.setVisible(true);
    }
    return true;
  }

  public MessageDialog getMessageDialog() {
    return messageDialog;
  }

  /** Shows a plain message. */
  public void showPlainMessage(String message) {
    showMessageText(message, TextStyle.PLAIN, null);
  }

  public void showMessageItem(MessageDialog.MessageItem item) {
    showMessageDialog(item, TextStyle.PLAIN, null);
  }

  /**
   * Wraps raw text in a MessageItem so that text and prepared items share one display path.
   */
  public void showMessageText(String text, TextStyle style, MessageOptions options) {
    MessageDialog.MessageItem item = new MessageDialog.MessageItem(text);
    showMessageDialog(item, style, options);
  }

  /**
   * Shows the message represented by the given item, creating the message dialog on first use.
   */
  public void showMessageDialog(MessageDialog.MessageItem item, TextStyle style, MessageOptions options) {
    // On later calls the existing dialog only gets the new message. If it is already open, it is
    // brought to front instead of being shown again.
    if (messageDialog == null) {
      messageDialog = new MessageDialog(this);
    }
    messageDialog.setMessage(item, style, options);
    if (messageDialog.isDialogVisible()) {
      messageDialog.bringDialogToFront();
    } else {
      messageDialog.setDialogVisible(true);
    }
  }

  /** Returns the DialogWindow, if it exists. */
  public DialogWindow getDialog() {
    return dialogWindow;
  }

  /** Shows the dialog represented by the given item. */
  public void showDialogItem(DialogItem item, Set<Object> ids) {
    // Follows the same lazy-create, replace-item, then show-or-front sequence as
    // showMessageDialog.
    if (dialogWindow == null) {
      dialogWindow = new DialogWindow(this);
    }
    dialogWindow.setItem(item, ids);
    if (dialogWindow.isDialogVisible()) {
      dialogWindow.bringDialogToFront();
    } else {
      dialogWindow.setDialogVisible(true);
    }
  }

  /** Clears the item of the dialog if the dialog is visible. */
  public void hideDialog() {
    // Clears the item with nulls but leaves the dialog window open; a dialog that is not visible
    // is left untouched.
    if (dialogWindow != null && dialogWindow.isDialogVisible()) {
      dialogWindow.setItem(null, null);
    }
  }

  public void showSourceForClass(String packageName, String className,
      String fileName, String classPath, boolean openInternal, SessionConfig config) {
    GeneralSettings settings = ConfigManager.getInstance().getGeneralSettings();
    // jre is null when no configured JRE matches the session's JRE id; both later branches handle
    // that.
    Jre jre = settings.getJre(config.getJreId());
    String jdkHome;
    ArrayList<String> sourcePath = new ArrayList<String>();
    // The configured JRE home is used only for launched sessions with a non-default JRE. Attach
    // modes and the default JRE fall back to the home resolved for the session.
    if (jre != null &&
        config.getConnectionType().getMode() == com.zendeno.config.session.LaunchMode.LAUNCH &&
        !jre.isDefault()) {
      jdkHome = jre.getHome();
    } else {
      // use the Java home resolved for the session
      JavaHomeResolver resolver = new JavaHomeResolver(config);
      File javaHome = resolver.getJavaHome();
      jdkHome = javaHome.getPath();
    }
    if (jdkHome != null) {
      // look for src.zip in the JDK
      File srcZip = new File(jdkHome, sourceArchiveName);
      // For a home such as "/opt/jdk/jre", dropping the last three characters gives "/opt/jdk/",
      // the enclosing JDK where src.zip sits.
      if (!srcZip.exists() && jdkHome.endsWith("jre")) {
        srcZip = new File(jdkHome.substring(0, jdkHome.length() - 3), sourceArchiveName);
      }
      // Third place tried is <home>/lib/src.zip. The archive is added only if this last candidate
      // exists.
      if (!srcZip.exists()) {
        // try in the lib directory
        srcZip = new File(jdkHome, "lib" + File.separator + sourceArchiveName);
      }
      if (srcZip.exists()) {
        sourcePath.add(srcZip.toString());
      }
    }
    // The JDK archive, when found, precedes the session's own source path entries in the list.
    sourcePath.addAll(config.getSourcePath());

    ArrayList<String> classPathEntries = new ArrayList<String>();
    // For launched sessions the JRE's classes file joins the class path, whether or not it is the
    // default JRE.
    if (jre != null && config.getConnectionType().getMode() == com.zendeno.config.session.LaunchMode.LAUNCH) {
      File jreSrc = jre.getClassesFile();
      if (jreSrc.exists()) {
        classPathEntries.add(jreSrc.getPath());
      }
    }
    classPathEntries.addAll(config.getClassPath());
    // When getMainClass() ends in ".jar", compared case-insensitively so that "App.JAR" matches,
    // that value is also added as a class path entry.
    String workingDir = config.getMainClass();
    if (workingDir.toLowerCase().endsWith(".jar")) {
      classPathEntries.add(workingDir);
    }
    ArrayList<String> nativeClassPath = toNativePaths(classPathEntries);

    ArrayList<String> nativeSourcePath = toNativePaths(sourcePath);

    // A non-blank external viewer command is used unless openInternal is set; otherwise the
    // internal viewer opens and is shown.
    String sourceViewerCommand = settings.getExternalSourceViewerCommand().trim();
    if (sourceViewerCommand.trim().length() != 0 && !openInternal) {
      openSourceInEditor(sourceViewerCommand, packageName, className, fileName, classPath, nativeSourcePath, jdkHome, nativeClassPath);
    } else {
      loadSourceViewer(packageName, className, fileName, classPath, nativeSourcePath, jdkHome, nativeClassPath, openInternal, true);
    }
  }

  /**
   * Converts each entry with AgentJar.toNativeFile, keeping order and count.
   */
  private ArrayList<String> toNativePaths(List<String> paths) {
    ArrayList<String> pathsToTest = new ArrayList<String>(paths.size());
    for (String path : paths) {
      pathsToTest.add(AgentJar.toNativeFile(path).getPath());
    }
    return pathsToTest;
  }

  public void showQuickStart() {
    CommandLinkBuilder builder = new CommandLinkBuilder(StartCenterPage.getCommandLinks())
        .setTitle(FrontendMessages.getMessage("quickstart.title"))
        .setHeader(FrontendMessages.getText("quickstart.header", "There are many things you can do with ZendeNo. Choose below from a selection of common use cases."))
        .setIcon(quickStartIcon);
    StartCenterPage page;
    // Setting the system property "zendeno.disableQuickStart" to true skips the dialog and goes
    // straight to the start center's main page.
    if (Boolean.getBoolean(DISABLE_QUICK_START_KEY)) {
      page = StartCenterPage.STARTCENTER;
    } else {
      page = (StartCenterPage) FrontendUi.showCommandLinkDialog(getFrame(), builder, true, Feature.QUICKSTART, 600);
    }
    // SNAPSHOT is handled in this window with no start center, so handleWindowAction falls back to
    // the snapshot file dialog.
    if (page == StartCenterPage.SNAPSHOT) {
      handleWindowAction(AttachModel.TYPE_SNAPSHOT, this, null);
    } else if (page != null) {
      runStartCenter(page);
    }
  }

  public void showStartCenter() {
    runStartCenter(null);
  }

  /**
   * page selects the start center's initial page; null is passed by showStartCenter. The loop
   * repeats only while the chosen action fails and the target is still this window, so a failure
   * here reopens the start center.
   */
  public void runStartCenter(StartCenterPage page) {
    StartCenterFrame startCenter = getStartCenter();
    startCenter.setBounds(startCenter.getDefaultBounds());
    startCenter.setPage(page);

    FrameSession targetWindow = this;
    AttachModel windowAction;
    do {
      if (targetWindow != this) {
        targetWindow.setVisibleEnsuringSize(false);
      }
      startCenter.setVisible(true);
      // The selection is read as soon as setVisible returns.
      windowAction = startCenter.getSelectedAction();
      if (windowAction == AttachModel.TYPE_SNAPSHOT) {
        SnapshotSelection snapshotSelection = startCenter.getSnapshotSelection();
        // An already open snapshot ends the method early, skipping the visibility check at the
        // end.
        if (snapshotSelection != null && FrontendApplication.isSnapshotAlreadyOpen(snapshotSelection.getFile(), this)) {
          return;
        }
      }
      Class<? extends FrameSession> wc = getWindowClass(windowAction);
      // TYPE_NONE maps to null and leaves the loop with no window opened.
      if (wc == null) {
        break;
      }
      FrameSession window = openWindow(wc, targetWindow);
      // A null window means the target's window mode was CANCEL. TYPE_NONE then makes
      // handleWindowAction return false, so the start center is shown again.
      if (window == null) {
        // user has cancelled a dialog
        windowAction = AttachModel.TYPE_NONE;
      } else {
        targetWindow = window;
      }
    } while (!handleWindowAction(windowAction, targetWindow, startCenter) && targetWindow == this);
    // If this frame ended up hidden, for example after its content moved to another window through
    // transferWindowState, it is closed here.
    if (!isFrameVisible()) {
      FrontendApplication.getInstance().closeWindow(this, true);
    }
  }

  @Override
  public void onSessionEvent(SessionEvent event) {
    // The refresh is posted to the event dispatch thread whichever thread delivers the event.
    EventQueue.invokeLater(() -> getMainView().refresh());
  }

  /**
   * All attach, session and snapshot types open a MainWindow, snapshot comparison opens a
   * CompareIcons window, and TYPE_NONE maps to null. The final return covers constants not listed.
   */
  private Class<? extends FrameSession> getWindowClass(AttachModel windowAction) {
    switch (windowAction) {
      case TYPE_SESSION:
      case TYPE_ATTACH:
      case TYPE_ATTACH_HPROF:
      case TYPE_ATTACH_REMOTE:
      case TYPE_SNAPSHOT:
        return MainWindow.class;
      case TYPE_COMPARE_SNAPSHOTS:
        return CompareIcons.class;
      case TYPE_NONE:
        return null;
    }
    return null;
  }

  /**
   * Handles the selected start center action in the target window.
   */
  private boolean handleWindowAction(AttachModel windowAction, FrameSession targetWindow, StartCenterFrame startCenter) {
    // Returns true once the action has been carried out; false makes runStartCenter show the start
    // center again.
    switch (windowAction) {
      case TYPE_SESSION:
      case TYPE_ATTACH:
      case TYPE_ATTACH_REMOTE:
        return ((MainWindow) targetWindow).handleStartAction(windowAction, startCenter);
      case TYPE_ATTACH_HPROF:
        AttachableInfo attachableInfo = startCenter.getSelectedAttachable();
        // Only an Attachable can be opened as HPROF; any other AttachableInfo, or none, counts as
        // failure.
        if (attachableInfo instanceof Attachable) {
          return ((MainWindow) targetWindow).openHprof((Attachable) attachableInfo);
        } else {
          return false;
        }
      case TYPE_SNAPSHOT:
        // startCenter is null when called from showQuickStart, and then the snapshot file dialog
        // opens instead.
        SnapshotSelection snapshotSelection = startCenter != null ? startCenter.getSnapshotSelection() : null;
        if (snapshotSelection != null) {
          SnapshotMetadata metaData = snapshotSelection.getMetadata();
          File file = snapshotSelection.getFile();
          // Whether metadata exists is passed as a flag next to the metadata itself. Success means
          // openSnapshot returned a non-null result.
          return ((MainWindow) targetWindow).openSnapshot(file, false, (metaData != null), metaData, false) != null;
        } else {
          return ((MainWindow) targetWindow).openSnapshotDialog();
        }
      case TYPE_NONE:
        return false;
    }
    // Reached only for constants without a case, which count as handled.
    return true;
  }

  /**
   * CANCEL yields null. THIS_WINDOW refreshes the target and reuses it when it already has the
   * class, otherwise reuses this window if it fits. Any other situation creates a new instance and
   * registers it with the application.
   */
  public <F extends FrameSession> F openWindow(Class<F> wc, FrameSession targetWindow) {
    WindowOpenMode mode = targetWindow.getWindowMode();
    if (mode == WindowOpenMode.CANCEL) {
      return null;
    }
    if (mode == WindowOpenMode.THIS_WINDOW) {
      targetWindow.refreshContent();
    }
    if (mode == WindowOpenMode.THIS_WINDOW && wc.isInstance(targetWindow)) {
      return wc.cast(targetWindow);
    }
    FrameSession window;
    if (mode == WindowOpenMode.THIS_WINDOW && wc.isInstance(this)) {
      // reuse this window
      window = wc.cast(this);
    } else {
      try {
        // Class.newInstance calls the no-argument constructor; any failure surfaces as a
        // RuntimeException wrapping the cause.
        window = wc.newInstance();
        window.getFrame().setNewlyCreated(true);
        FrontendApplication.getInstance().registerWindow(window);
      } catch (Exception ex) {
        throw new RuntimeException(ex);
      }
    }

    // A new-window request shows the window and leaves the target untouched. The other modes move
    // the target's bounds and visibility over to the chosen window.
    if (mode == WindowOpenMode.NEW_WINDOW) {
      window.setVisibleEnsuringSize(true);
    } else {
      transferWindowState(window, targetWindow);
    }
    return (F) window;
  }

  /**
   * The window takes over the target's bounds and is shown before the target goes away. If the
   * target is this window it is only hidden, so it can be reused; any other target is closed
   * through the application.
   */
  private void transferWindowState(FrameSession window, FrameSession targetWindow) {
    window.setFrameBounds(targetWindow.getFrameBounds());
    window.setVisibleEnsuringSize(true);
    if (targetWindow == this) {
      // hide this window instead of closing it
      targetWindow.setVisibleEnsuringSize(false);
    } else {
      FrontendApplication.getInstance().closeWindow(targetWindow, true);
    }
  }

  /**
   * Order matters: the menu bar and toolbar read action fields, setupWindow adds the finished
   * toolbar to the panel, and the listeners bind that toolbar last.
   */
  protected void initializeWindow(boolean initialSession) {
    createActions();
    createStartCenter();
    createMenuBar();
    createToolBar();
    setupWindow(initialSession);
    addWindowListeners();
  }

  /**
   * Each action is stored in actionMap keyed by its runtime class, so registering a second action
   * of the same class replaces the first.
   */
  protected void createActions() {
    registerAction(sessionAction  = new NewSessionAction           (this));
    registerAction(snapshotAction = new ServerIntegrationAction           (this));
    registerAction(compareAction  = new RemoteIntegrationAction           (this));
    registerAction(hprofAction    = new InstallIntegrationAction       (this));
    registerAction(remoteAction   = new ConvertToRemoteAction           (this));
    registerAction(profileAction  = new ConvertToOfflineAction         (this));
    registerAction(deleteAction   = new ConvertToRedistributedAction      (this));
    registerAction(recentMenuAction = new CompareInNewWindowAction());
    registerAction(viewAction     = new ViewSettingsAction                   ());
    registerAction(propertiesAction = new ExportViewAction());
    registerAction(bytecodeAction = new GeneralSettingsAction        (getFrame()));
    registerAction(supportAction  = new DownloadEbookAction       (this));
    registerAction(newSessionAction = new StartCenterAction(this));
    registerAction(openSessionAction = new NewWindowAction  (this));
    registerAction(quitAction     = new CommandLineToolsAction          (getFrame()));
    registerAction(aboutAction    = new QuickstartDialogAction                (FrontendApplication.applicationInfo));
    registerAction(forumAction    = new ProfilingAgentDownloadsAction         ());
    registerAction(tutorialAction     = new PurchaseAction());
    registerAction(contactSupportAction  = new SupportMailAction(FrontendMessages.getMessage("contact.support.action")));
    registerAction(contactSalesAction   = new SalesMailAction(FrontendMessages.getMessage("contact.sales.action")));
    registerAction(bugReportAction    = new CheckForUpdateAction    (getFrame()));
    registerAction(helpAction     = new HelpAction       (this));
    registerAction(feedbackAction = new ApiDocumentationAction());
    registerAction(updateAction    = new ScreencastsAction());
    registerAction(externalViewerAction    = new AboutAction());
    registerAction(licenseAction = new ZendeNoWebAction         (getFrame()));
    registerAction(macSessionAction = new MacSessionMenuAction());

    // Close and exit are plain WindowActions built here; their behavior is chosen in
    // WindowAction.actionPerformed.
    closeAction = new WindowAction(FrontendMessages.getMessage("close.window.action"), closeWindowIcon);
    closeAction.putValue(Action.SHORT_DESCRIPTION, FrontendMessages.getMessage("close.window.description"));

    exitAction = new WindowAction(FrontendMessages.getMessage("exit.zendeno.action"), FrontendUtil.spacerIcon);
    exitAction.putValue(Action.SHORT_DESCRIPTION, FrontendMessages.getMessage("exit.zendeno.description", new Object[]{"ZendeNo"}));
  }

  protected void createStartCenter() {
    // In offscreen mode no start center exists, and startCenter stays null.
    if (!FrontendApplication.getInstance().isOffscreenMode()) {
      startCenter = new StartCenterFrame(this);
    }
  }

  /**
   * The session menu holds subclass file items followed by Close (shortcut mask + W) and Exit
   * (shortcut mask + Alt + X). View and Help start empty and are filled later by updateMenuGroups.
   */
  private void createMenuBar() {
    JMenuBar menuBar = new JMenuBar();
    JMenu menu = new PopupMenuItem(getMenuName());
    addFileMenuItems(menu);
    bindAccelerator(menu.add(closeAction), closeAction,
        KeyStroke.getKeyStroke(KeyEvent.VK_W, PopupMenuItem.shortcutKeyMask));
    bindAccelerator(menu.add(exitAction), exitAction,
        KeyStroke.getKeyStroke(KeyEvent.VK_X, PopupMenuItem.shortcutKeyMask | ActionEvent.ALT_MASK));

    menuBar.add(menu);

    viewMenu = new PopupMenuItem(FrontendMessages.getMessage("view.menu"));
    viewMenu.setMnemonic('V');
    menuBar.add(viewMenu);

    // Base view group: a separator and then the view settings action, both in the top section.
    viewMenuGroup = new ActionMenuGroup();
    viewMenuGroup.addSeparator(ActionMenuGroup.TOP_SECTION);
    viewMenuGroup.addAction(viewAction, ActionMenuGroup.TOP_SECTION);

    // Subclass menus go between View and the navigator menu.
    addMenuBarItems(menuBar);

    menuBar.add(getNavigatorMenu());

    helpMenu = new PopupMenuItem(FrontendMessages.getMessage("help.menu"));
    helpMenu.setMnemonic('H');
    helpMenuGroup = new ActionMenuGroup();
    // F1 is bound to help through the menu item that the group returns.
    bindAccelerator(helpMenuGroup.addAction(helpAction, ActionMenuGroup.FIRST_SECTION), helpAction, KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
    helpMenuGroup.addAction(feedbackAction, ActionMenuGroup.MAIN_SECTION);
    helpMenuGroup.addAction(externalViewerAction, ActionMenuGroup.MAIN_SECTION);
    helpMenuGroup.addAction(updateAction, ActionMenuGroup.MAIN_SECTION);
    helpMenuGroup.addAction(supportAction, ActionMenuGroup.MAIN_SECTION);
    helpMenuGroup.addAction(forumAction, ActionMenuGroup.MAIN_SECTION);
    helpMenuGroup.addSeparator(ActionMenuGroup.MAIN_SECTION);
    helpMenuGroup.addAction(bugReportAction, ActionMenuGroup.MAIN_SECTION);

    helpMenuGroup.addSeparator(ActionMenuGroup.MAIN_SECTION);
    helpMenuGroup.addAction(tutorialAction, ActionMenuGroup.MAIN_SECTION);
    helpMenuGroup.addAction(contactSalesAction, ActionMenuGroup.MAIN_SECTION);
    helpMenuGroup.addAction(contactSupportAction, ActionMenuGroup.MAIN_SECTION);
    helpMenuGroup.addAction(aboutAction, ActionMenuGroup.MAIN_SECTION);

    helpMenuGroup.addSeparator(ActionMenuGroup.MAIN_SECTION);
    helpMenuGroup.addAction(quitAction, ActionMenuGroup.MAIN_SECTION);
    helpMenuGroup.addAction(licenseAction, ActionMenuGroup.MAIN_SECTION);

    menuBar.add(helpMenu);
    setFrameMenuBar(menuBar);
  }

  /**
   * Hook for subclasses to add menus; empty by default.
   */
  protected void addMenuBarItems(JMenuBar menuBar) {
  }

  /**
   * Default file items are the start center (shortcut mask + O), a new window (shortcut mask + Alt
   * + O), the recent action, a macOS-only action, and a trailing separator. Overriding replaces
   * all of them.
   */
  protected void addFileMenuItems(JMenu sessionMenu) {
    bindAccelerator(sessionMenu.add(newSessionAction), newSessionAction,
        KeyStroke.getKeyStroke(KeyEvent.VK_O, PopupMenuItem.shortcutKeyMask));

    bindAccelerator(sessionMenu.add(openSessionAction), openSessionAction,
        KeyStroke.getKeyStroke(KeyEvent.VK_O, PopupMenuItem.shortcutKeyMask | ActionEvent.ALT_MASK));
    sessionMenu.add(recentMenuAction);
    if (Util.isMacOS()) {
      sessionMenu.add(macSessionAction);
    }
    sessionMenu.addSeparator();
  }

  /**
   * Setting the key on the action as well as the item makes it available to anything else
   * configured from the same action.
   */
  protected void bindAccelerator(JMenuItem menuItem, Action action, KeyStroke keyStroke) {
    menuItem.setAccelerator(keyStroke);
    action.putValue(Action.ACCELERATOR_KEY, keyStroke);
  }

  protected void createToolBar() {
    toolBar = new ToolBarPanel();
    toolBarGroups = new ActionToolBar(true);

    addToolBarItems(toolBarGroups);
    // Adds the view-specific label whenever hasSpecificToolBar returns true, which is the default.
    if (hasSpecificToolBar()) {
      toolBarGroups.addLabel(new ToolBarLabel(FrontendMessages.getMessage("view.specific.menu")).withDescription(
        FrontendMessages.getMessage("view.specific.toolbar.group.description")), ActionToolBar.SPECIFIC_GROUP);
    }
    toolBarGroups.addAction(viewAction, ActionToolBar.COMMON_GROUP);
    toolBarGroups.addSeparator(ActionToolBar.COMMON_GROUP);
    toolBarGroups.addAction(helpAction, ActionToolBar.COMMON_GROUP);
    toolBarGroups.addSeparator(ActionToolBar.COMMON_GROUP);

    // Builds the toolbar with no per-view entry yet.
    updateToolBarGroup(null);
  }

  protected boolean hasSpecificToolBar() {
    return true;
  }

  protected void addToolBarItems(ActionToolBar sessionActions) {
  }

  protected void setupWindow(boolean initialSession) {
    setFrameTitle(getWindowTitle());

    Rectangle bounds = getInitialBounds(initialSession);
    // In IDE mode on screen, the window is right-aligned with a 5-pixel margin. For example, a
    // 1920-wide screen at x 0 with a 1200-wide window gives x = 715. Only the initial session is
    // also moved to y = 50.
    if (FrontendApplication.isIdeMode() && !FrontendApplication.getInstance().isOffscreenMode()) {
      Rectangle screenBounds = ScreenUtils.getScreenDevice().getDefaultConfiguration().getBounds();
      bounds.x = screenBounds.x + screenBounds.width - bounds.width - 5;
      if (initialSession) {
        bounds.y = 50;
      }
    }
    setFrameBounds(bounds);

    setupFrame();

    JPanel mainPanel;
    // Offscreen mode uses a BufferedPanel so that getGraphics draws into an image.
    if (FrontendApplication.getInstance().isOffscreenMode()) {
      mainPanel = new BufferedPanel();
    } else {
      mainPanel = new JPanel();
    }
    mainPanel.setLayout(new BorderLayout());
    mainPanel.add(toolBar, BorderLayout.NORTH);
    addPanelItems(mainPanel);

    setContentContainer(mainPanel);
    updateToolBarText();

    // apply a pending window state if there is one
    PendingWindowState state = FrontendApplication.getInstance().getPendingWindowState();
    if (state != null) {
      getMainView().applyPendingState(state, true);
    }
  }

  protected void addPanelItems(JPanel mainPanel) {
  }

  protected void addWindowListeners() {
    // DO_NOTHING_ON_CLOSE keeps Swing from disposing the frame, so the close button goes through
    // the application's closeWindow instead.
    setCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    addFrameListener(new WindowAdapter() {
          @Override
          public void windowClosing(WindowEvent e) {
            FrontendApplication.getInstance().closeWindow(FrameSession.this, false);
          }
        });

    new ToolBarBinder().bind(toolBar);
  }

  /**
   * One entry per concrete action class.
   */
  protected void registerAction(Action action) {
    actionMap.put(action.getClass(), action);
  }

  private void openSourceInEditor(String sourceViewerCommand, String packageName, String className,
      String sourceFileName, String classPath, ArrayList<String> sourcePath, String jdkHome, ArrayList<String> classPathEntries) {
    // Anything from the first '$' on is cut off, so "Outer$Inner$1" becomes "Outer", the class
    // that owns the .java file.
    String anonymousClassName = className;
    int dollar = className.indexOf('$');
    if (dollar > -1) {
      anonymousClassName = className.substring(0, dollar);
    }
    SourceLocation sourceLocation = SourceLocation.find(packageName, anonymousClassName,
        sourcePath, classPathEntries, jdkHome, null, null);
    if (sourceLocation != null) {
      String sourceFile;
      if (sourceLocation.isInArchive()) {
        String archiveFile = sourceLocation.getArchivePath();
        String root = sourceLocation.getArchiveRoot();
        // A non-empty root gets a slash, so root "src" with class com.acme.Outer gives entry
        // "src/com/acme/Outer.java".
        if (root.length() > 0) {
          root += "/";
        }
        String baseName = packageName.replace('.', '/') + "/" + anonymousClassName + ".java";
        sourceFile = extractSourceEntry(archiveFile, root + baseName);
        if (sourceFile == null) {
          return;
        }
      } else {
        sourceFile = sourceLocation.getFile().getPath();
      }

      // $FILE becomes the quoted path. quoteReplacement keeps '$' and '\' in the path, as in
      // Windows paths, from being read as group references.
      String command = sourceViewerCommand.replaceAll("\\$FILE", "\"" + Matcher.quoteReplacement(sourceFile) + "\"");
      // When $LINE appears after index 1, the internal viewer is loaded without being shown, so
      // that its current line can replace the placeholder.
      if (command.indexOf("$LINE") > 1) {
        loadSourceViewer(packageName, className, sourceFileName, classPath, sourcePath, jdkHome, classPathEntries, false, false);
        command = command.replaceAll("\\$LINE", String.valueOf(sourceViewer.getSourceView().getCurrentLine()));
      }
      try {
        Runtime.getRuntime().exec(command);
      } catch (IOException ex) {
        // A launch failure reports the full command and the exception text in a dialog.
        DialogUtil.showMessage(getFrame(), FrontendMessages.getMessage("external.viewer.not.launched.alert"), FrontendMessages.buildText("external.viewer.not.launched.message",
                "The external source viewer command:\n\n" +
                "{0}\n\n" +
                "failed with the following error message:\n\n" +
                "{1}"
                ).format(command, ex.getMessage()), 0);
      }
    } else {
      // For the default package the bare class name is shown, for example "Foo"; otherwise
      // "com.acme.Foo".
      String message = packageName.length() == 0 ? className : packageName + "." + className;
      DialogUtil.showMessage(getFrame(), FrontendMessages.buildText("class.not.found.in.source.path.alert", "The class {0}\ncould not be found in the source path.").format(message), null, 0);
    }
  }

  // extracts an entry of a source archive to the temp directory and caches the extracted file
  private String extractSourceEntry(String archiveFile, String zipEntry) {
    String key = archiveFile + "!" + zipEntry;
    String sourceFile = sourceArchiveCache .get(key);
    if (sourceFile == null) {
      try {
        ZipFile zipFile = new ZipFile(archiveFile);
        ZipEntry entry = zipFile.getEntry(zipEntry);
        if (entry != null) {
          // The temp file name flattens the entry path, so "java/lang/String.java" becomes
          // "java_lang_String.java" in java.io.tmpdir. The file is removed when the JVM exits.
          File tmpFile = new File(System.getProperty("java.io.tmpdir"), zipEntry.replace('/', '_'));
          FileUtils.copyToFile(zipFile.getInputStream(entry), tmpFile);
          tmpFile.deleteOnExit();
          sourceFile = tmpFile.getPath();
          // Only successful extractions are cached; a missing entry or an I/O error shows a
          // dialog, returns null and is retried on the next call.
          sourceArchiveCache.put(key, sourceFile);
          return sourceFile;
        } else {
          DialogUtil.showMessage(getFrame(), FrontendMessages.getMessage("source.archive.not.extracted.alert"), FrontendMessages.buildText(
                  "source.archive.zip.entry.error.message", "Could not find ZIP entry\n\n" +
                  "{0,comment:file path}\n\n" +
                  "in archive\n\n" +
                  "{1,comment:file path}").format(zipEntry, archiveFile), 0);
          return null;
        }
      } catch (IOException ex) {
        DialogUtil.showMessage(getFrame(), FrontendMessages.getMessage("source.archive.not.extracted.alert"), FrontendMessages.buildText(
                "source.archive.extract.error.message", "Error when extracting\n\n" +
                "{0}\n\n" +
                "from archive\n\n" +
                "{1}\n\n" +
                "ErrorMessage: {2}").format(zipEntry, archiveFile, ex.getMessage()), 0);
        return null;
      }
    }
    return sourceFile;
  }

  private void loadSourceViewer(String packageName, String className, String sourceFileName,
      String classPath, ArrayList<String> nativeSourcePath, String jdkHome, ArrayList<String> classPathEntries, boolean openInternal, boolean showViewer) {
    // The viewer is built once per window, on the event dispatch thread through callOnEdt, while a
    // progress dialog runs.
    if (sourceViewer == null) {
      sourceViewer =
          ProgressDialog2.runWithProgress(
      () -> SwingLafUtils.callOnEdt(() -> new SourceViewer(this)),
          FrontendMessages.getMessage("loading.source.and.bytecode.viewer.label"), getFrame());
    }
    showSourceViewer(sourceViewer, showViewer, packageName, className, sourceFileName, classPath, nativeSourcePath, classPathEntries, jdkHome, openInternal);
  }

  private void showSourceViewer(SourceViewer sourceViewer, boolean showViewer, String packageName,
      String className, String sourceFileName, String classPath, ArrayList<String> nativeSourcePath, ArrayList<String> classPathEntries,
      String jdkHome, boolean openInternal) {
    // showViewer is false when openSourceInEditor only needs the viewer positioned to read its
    // current line.
    if (showViewer) {
      sourceViewer.setViewerVisible(true);
      sourceViewer.bringViewerToFront();
    }
    sourceViewer.showSource(packageName, className, sourceFileName, classPath, nativeSourcePath, classPathEntries, jdkHome, openInternal);
  }

  /**
   * Hook for subclasses to write export header rows; writes nothing by default.
   */
  public void writeExportHeader(PrintWriter out) {
  }

  /**
   * Writes one HTML table row holding the current date and time in the default locale's FULL date
   * and time style.
   */
  protected void writeExportTime(PrintWriter out) {
    out.print("<tr>");
    out.print("<td><b>Time of export:</b></td> ");
    out.print("<td>");
    out.print(DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL).format(new Date()));
    out.print("</td></tr>\n");
  }

  /**
   * Adds the item group to the navigator menu.
   */
  public void addEntryToNavigator(ItemGroup itemGroup, DockableView dockableView) {
    getNavigatorMenu().addGroup(itemGroup);
  }

  public boolean canCloseWindow() {
    return true;
  }

  /**
   * Activation is deactivated only outside IDE mode, and only if it is active.
   */
  public void shutdownHelper() {
    if (Activation.isActive() && !FrontendApplication.isIdeMode()) {
      Activation.deactivate();
    }
  }

  public boolean acceptItem(ExportView exportView) {
    return true;
  }

  public boolean acceptString(String method) {
    return true;
  }

  public String getLabelSuffix() {
    return "";
  }

  public <F extends FrameSession> void applyFilter(DockableView<F> dockableView) {
  }

  // inner classes follow
  protected class WindowAction extends AbstractAction {

    /**
     * Used for both close and exit; actionPerformed decides by identity which one ran.
     */
    public WindowAction(String name, Icon icon) {
      super(name, icon);
    }

    @Override

    public void actionPerformed(ActionEvent e) {
      FrontendApplication vmApp = FrontendApplication.getInstance();
      // Close closes only this window; exit asks the application to exit, with this frame as
      // parent.
      if (this == closeAction) {
        vmApp.closeWindow(FrameSession.this, false);
      } else if (this == exitAction) {
        vmApp.exitApplication(getFrame(), false);
      }
    }
  }

  // panel whose getGraphics() draws into an offscreen image
  private static class BufferedPanel extends JPanel {

    /**
     * The 100×100 ARGB image receives everything drawn through getGraphics.
     */
    private BufferedImage image;

    public BufferedPanel() {
      image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
      // addNotify is called straight away in the constructor.
      addNotify();
    }

    @Override
    public Graphics getGraphics() {
      // Each call returns a new Graphics on the same image, carrying the panel's font, so drawing
      // goes to the image rather than the screen.
      Graphics g = image.getGraphics();
      g.setFont(getFont());
      return g;
    }
  }
}
