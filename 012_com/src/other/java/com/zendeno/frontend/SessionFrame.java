/*
 * Runs one top-level profiler window: it holds the session or snapshot the window shows and the
 * actions behind its menus and toolbar. The protected overrides give components, actions, menus
 * and toolbar buttons to the GraphModel base. addMenus and fillToolBar read view groups from
 * mainPanel, so they depend on createComponents having run first. Opening a session or snapshot
 * goes through getActiveWindow, which may send the request to a new window; it then replaces
 * session and displaySession and asks the SessionController to start. synchronizeConfig pushes the
 * config file to a remote session behind a progress dialog, and close saves the external key, can
 * add the session to the saved list, and releases the running connection.
 */
package com.zendeno.frontend;

import com.app.common.io.FileUtil;
import com.app.common.ui.Context;
import com.app.ui.MessageDialogs;
import com.app.ui.ProgressDialog2;
import com.app.ui.ShortcutMenu;
import com.app.common.ui.WindowChoice;
import com.zendeno.core.comm.LoadPerformer;
import com.zendeno.core.model.ProfileNode;
import com.zendeno.frontend.actions2.BookmarkAddAction;
import com.zendeno.frontend.actions2.CallTreeAction;
import com.zendeno.frontend.actions2.FreezeSessionAction;
import com.zendeno.frontend.actions2.GeneralSettingsAction;
import com.zendeno.frontend.actions2.GlobalFiltersAction;
import com.zendeno.frontend.actions2.Host;
import com.zendeno.frontend.actions2.HeapWalkerAction;
import com.zendeno.frontend.actions2.MainViewAction;
import com.zendeno.frontend.actions2.Model;
import com.zendeno.frontend.actions2.NewSessionAction;
import com.zendeno.frontend.actions2.OpenSessionAction;
import com.zendeno.frontend.actions2.OpenSnapshotAction;
import com.zendeno.frontend.actions2.PrintAction;
import com.zendeno.frontend.actions2.RefreshAction;
import com.zendeno.frontend.actions2.RunGarbageCollectorAction;
import com.zendeno.frontend.actions2.SaveAction;
import com.zendeno.frontend.actions2.SaveHprofAction;
import com.zendeno.frontend.actions2.SessionSettingsAction;
import com.zendeno.frontend.actions2.SwitchViewAction;
import com.zendeno.frontend.actions2.ViewAction;
import com.zendeno.frontend.config.AppServices;
import com.zendeno.frontend.config.integration.requests.ProfilingCallback;
import com.zendeno.frontend.config.options.DialogOption;
import com.zendeno.frontend.classpath.SessionConfig2;
import com.zendeno.frontend.config.session.SettingsDialog;
import com.zendeno.frontend.sessiontypes.SessionType;
import com.zendeno.frontend.sessiontypes.SyncMode;
import com.zendeno.frontend.control.ControlPanel;
import com.zendeno.frontend.dialog.ConnectionDialog;
import com.zendeno.frontend.terminal.ProcessTerminal;
import com.zendeno.frontend.view.CpuView;
import com.zendeno.frontend.view.DockableView;
import com.zendeno.frontend.view.MemoryView;
import com.zendeno.frontend.view.ViewEvent;
import com.zendeno.frontend.view.ViewListener;
import com.zendeno.frontend.view.cpu.actions.CpuViewAction;
import com.zendeno.frontend.view.detail.update.UpdateRequest;
import com.zendeno.frontend.view.memory.actions.MemoryViewAction;
import com.zendeno.integrations.protocol.AbstractProfilingRequest;

import java.awt.Component;
import java.awt.Image;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

import org.apache.oro.text.regex.Perl5Compiler;

/**
 * Window for a single profiling session or snapshot.
 */
public class SessionFrame extends GraphModel {
    /**
     * Controller that starts and retries the session; the checks on the window's state (isActive,
     * isSnapshotMode, hasTerminated) are all answered by it.
     */
    private SessionController menuBarHolder;

    /**
     * session is the configuration that runs; displaySession is what the views read. They are the
     * same object unless updateDisplaySession builds a copy of the base config.
     */
    private SessionConfig2 session;
    private SessionConfig2 displaySession;
    /**
     * Used as the external key by saveSessionKey only when the application is embedded and no
     * request is pending.
     */
    private String sessionKey;
    private String sessionTitle;
    /**
     * Set at the end of openSessionInternal to the window index from nextWindowIndex, not to a
     * status code.
     */
    private int sessionStatus;

    private OpenSessionAction exportAction;
    private SaveAction saveAction;
    private OpenSnapshotAction closeAction;
    private PrintAction printAction;
    private SessionSettingsAction startAction;
    private Host stopAction;
    private FreezeSessionAction detachAction;
    private RefreshAction refreshAction;

    private SaveHprofAction snapshotAction;
    private RunGarbageCollectorAction nextAction;
    private BookmarkAddAction previousAction;
    private GlobalFiltersAction gcAction;

    private ViewAction viewAction;
    private MainViewAction mainViewAction;

    private CallTreeAction callTreeAction;
    private HeapWalkerAction hotSpotAction;

    private Model threadAction;

    private MainViewPanel mainPanel;
    private SessionStatusBar statusBar;

    private ConnectionDialog dialog;
    private Process process;
    private ProcessTerminal listener;

    private SettingsDialog settingsDialog;

    /**
     * Set together by openRequestedSession when a requested session opens; openSnapshotFile and
     * openSessionInternal clear pendingRequest.
     */
    private ProfilingCallback pendingCallback;
    private AbstractProfilingRequest pendingRequest;
    /**
     * Set by close so that saveSessionKey calls made afterwards return without writing.
     */
    private boolean closing;

    /**
     * A HashSet, so adding the same listener twice keeps one entry and delivery order is
     * unspecified.
     */
    private Set<ViewListener> listeners = new HashSet<ViewListener>();

    public SessionFrame() {
        this(false);
    }

    public SessionFrame(boolean isMainWindow) {
        initialize(isMainWindow);
    }

    /**
     * initialize runs before the session fields are assigned, so anything it reaches still sees a
     * null session and key.
     */
    public SessionFrame(boolean isMainWindow, SessionConfig2 session, String sessionKey) {
        initialize(isMainWindow);
        this.session = session;
        displaySession = session;
        this.sessionKey = sessionKey;
    }

  public ProfilingCallback getPendingCallback() {
    return pendingCallback;
  }

  public Icon getWindowIcon() {
    return FrontendApplication.appIcon16;
  }

  public List<? extends Image> getWindowIcons() {
    return Arrays.asList(FrontendApplication.appIcon16.getImage(), FrontendApplication.appIcon32.getImage());
  }

  public SessionStatusBar getStatusBar() {
    return statusBar;
  }

    /**
     * The base class handles the request first; the status bar is then pointed at the view that
     * asked for the update.
     */
    public void updateRequest(UpdateRequest request, DockableView view) {
    super.updateRequest(request, view);
    statusBar.setUpdateListener(view);
  }

  /**
   * Returns 0 when no session is loaded, so callers get a value rather than a
   * NullPointerException; getSessionSecondValue does the same.
   */
  public int getSessionFirstValue() {
    if (session == null) {
      return 0;
    } else {
      return session.getFirstValue();
    }
  }
  public int getSessionSecondValue() {
    if (session == null) {
      return 0;
    } else {
      return session.getSecondValue();
    }
  }

  /**
   * Without a session the view is ignored; addItem below keeps the same rule.
   */
  public void removeItem(DockableView vp) {
    if(session != null) session.removeItem(vp);
    }

  public void addItem(DockableView vp) {
    if(session != null) session.addItem(vp);
    }

  public SessionController getMenuBarHolder() {
    return menuBarHolder;
  }

  public MainViewPanel getMainPanel() {
    return mainPanel;
  }

  public SessionConfig2 getSession() {
    return session;
  }

  public SessionConfig2 getDisplaySession() {
    return displaySession;
  }

  public String getSessionTitle() {
    return sessionTitle;
  }

  public int getSessionStatus() {
    return sessionStatus;
  }

  public AbstractProfilingRequest getPendingRequest() {
    return pendingRequest;
  }

  public FreezeSessionAction getDetachAction() {
    return detachAction;
  }

  public SaveAction getSaveAction() {
    return saveAction;
  }

  public SaveHprofAction getSnapshotAction() {
    return snapshotAction;
  }

  public RunGarbageCollectorAction getNextAction() {
    return nextAction;
  }

  public BookmarkAddAction getPreviousAction() {
    return previousAction;
  }

  public CallTreeAction getCallTreeAction() {
    return callTreeAction;
  }

  public HeapWalkerAction getHotSpotAction() {
    return hotSpotAction;
  }

  public ViewAction getViewAction() {
    return viewAction;
  }

  public MainViewAction getMainViewAction() {
    return mainViewAction;
  }

  public Model getThreadAction() {
    return threadAction;
  }

  public SessionSettingsAction getStartAction() {
    return startAction;
  }

  public GlobalFiltersAction getGcAction() {
    return gcAction;
  }

  public RefreshAction getRefreshAction() {
    return refreshAction;
  }

  /**
   * Returns the same statusBar object, seen through its LicenseBanner type.
   */
  public LicenseBanner getStatusPanel() {
    return statusBar;
  }

  public Host getStopAction() {
    return stopAction;
  }

  public ProcessTerminal getListener() {
    return listener;
  }

  public void setListener(ProcessTerminal listener) {
    this.listener = listener;
  }

  public void setProcess(Process process) {
    this.process = process;
  }

  public Process getProcess() {
    return process;
  }

  public void addSessionListener(ViewListener l) {
    listeners.add(l);
  }

  public void removeSessionListener(ViewListener l) {
    listeners.remove(l);
  }

  /**
   * Builds one event and delivers it on the caller's thread to each listener in turn. The set is
   * iterated directly, so a listener must not add or remove listeners while handling the event.
   */
  public void fireEvent(ProfileNode node, JComponent source) {
    ViewEvent event = new ViewEvent(source, node);
    for (ViewListener l : listeners) {
      l.handleViewEvent(event);
    }
  }

  /**
   * Writes three table rows (session name, local time of export, JVM time from the status bar);
   * the caller opens and closes the surrounding table. A session is needed, since its name is read
   * with no null check.
   */
  public void writeHtmlHeader(PrintWriter pw) {
    pw.print("<tr>");
    pw.print("<td><b>Session:</b></td> ");
    pw.print("<td>");
    pw.print(session.getName());
    pw.print("</td></tr>\n");
    pw.print("<tr>");
    pw.print("<td><b>Time of export:</b></td> ");
    pw.print("<td>");
    pw.print(DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL).format(new Date()));
    pw.print("</td></tr>\n");
    pw.print("<tr><td><b>JVM time:</b></td> ");
    pw.print("<td>");
    pw.print(statusBar.getJvmTime());
    pw.print("</td></tr>\n");
  }

  public boolean hasSession() {
    return session != null;
  }

  /**
   * Works only for remote sessions whose sync mode is not MANUAL; everything else returns before
   * any dialog is shown.
   */
  public void synchronizeConfig() {
    try {
      final File file = AppServices.getInstance().getConfigFile();
      final SyncMode syncMode = session.getSyncMode();
      final Window owner = FrontendApplication.getActiveWindow();

      // The check comes after reading the config file, sync mode and owner window, so a null
      // session fails here and leaves through the outer catch.
      if (session.getSessionType() != SessionType.REMOTE || syncMode == SyncMode.MANUAL) {
        return;
      }

      // One-element arrays let the anonymous task write its results into locals that must be final
      // to be captured; the method reads them after the dialog is shown.
      final ProgressDialog2[] dialogs = new ProgressDialog2[1];
      final boolean[] success = new boolean[1];
      final Exception[] e = new Exception[1];

      // Both the normal path and the catch call finish, so the progress dialog is hidden whether
      // the copy or command succeeds or fails.
      Runnable task = new Runnable() {
        public void run() {
          try {
            if (syncMode == SyncMode.COPY) {
              copyConfig();
            } else if (syncMode == SyncMode.COMMAND) {
              runCommand();
            }

            finish();
          } catch (Exception ex) {
            e[0] = ex;
            finish();
          }
        }

        private void copyConfig() throws IOException {
          // The target is always named config.xml inside the session's config directory; success
          // is flagged only after copyFile returns without an exception.
          File to = new File(session.getConfigDirectory(), "config.xml");
          FileUtil.copyFile(file, to);
          success[0] = true;
        }

        private void runCommand() throws IOException, InterruptedException {
          SessionConfig2 profilingSession = session;
          String command = profilingSession.getSyncCommand();
          StringBuffer buffer;

          // Each "$CONFIG" in the user's command is replaced by the quoted local config path; the
          // backslash escapes the dollar so it is matched literally as a regex.
          command = command.replaceAll("\\$CONFIG", "\"" + Perl5Compiler.quotemeta(file.getPath()) + "\"");
          Process p = Runtime.getRuntime().exec(command);
          int rc;

          // Blocks until the command exits; exit code 0 counts as success, any other code makes
          // the error output the failure message.
          rc = p.waitFor();
          if (rc == 0) {
            success[0] = true;
          } else {
            buffer = new StringBuffer();
            // Read errors on the error stream are ignored, so whatever lines were read before the
            // failure still go into the exception message.
            try {
              BufferedReader reader = new BufferedReader(new InputStreamReader(p.getErrorStream()));
              String line;

              while ((line = reader.readLine()) != null) {
                buffer.append(line);
                buffer.append('\n');
              }
            } catch (IOException ioex) {
            }

            // The RuntimeException reaches the task's catch, where it is stored in e[0] and its
            // message later shown to the user.
            throw new RuntimeException(buffer.toString());
          }
        }

        private void finish() {
          // Hide the progress dialog on the event dispatch thread.
          FrontendApplication.runOnEdt(new Runnable() {
            public void run() {
              dialogs[0].setVisible(false);
            }
          });
        }
      };

      String message;

      // Any mode other than COPY gets the command text, matching the task, which only runs the
      // command for COMMAND.
      if (syncMode == SyncMode.COPY) {
        message = "Copying config file ...";
      } else {
        message = "Executing synchronization command ...";
      }
      // dialogs[0] is assigned before setVisible, so finish has a dialog to hide when the task
      // completes.
      dialogs[0] = ProgressDialog2.create(owner, "ZendeNo", false,
        message, null, false, task, null);
      dialogs[0].setVisible(true);

      // The flags are read once setVisible(true) returns. success stays false both when the task
      // threw and when neither branch ran; the error text is appended only if an exception was
      // stored.
      if (success[0]) {
        showSyncSuccess();
      } else {
        FrontendApplication.showMessage(owner, "Synchronization of config file failed. " +
          (e[0] != null ? "The error message was:\n" + e[0].getMessage() : ""), JOptionPane.ERROR_MESSAGE);
      }
    } catch (Throwable t) {
      // Any Throwable, checked ones included, leaves unchanged through sneakyThrow; writing it as
      // a throw tells the compiler the method ends here.
      throw sneakyThrow(t);
    }
  }

  /**
   * The message is shown only while the option is enabled; ticking "don't show again" disables it
   * for later successful syncs.
   */
  private void showSyncSuccess() {
    DialogOption q = AppServices.getInstance().getSettings().getSyncMessageOption();

    if (q.isEnabled()) {
      FrontendApplication.showMessageInternal(FrontendApplication.getActiveWindow(),
        "The config file was synchronized successfully.\n\nThe new profiling settings " +
        "will be used when you restart the remote application.",
        JOptionPane.INFORMATION_MESSAGE, true);
      if (MessageDialogs.isDontShowAgainSelected()) {
        q.setEnabled(false);
      }
    }
  }

  /**
   * saveSessionKey runs before closing is set, because afterwards it would return at once. Then
   * the session may be saved, the connection is released and the window unregisters.
   */
  public void close() {
    saveSessionKey();

    closing = true;

    boolean saveSession = false;

    // The save offer appears only for a session opened by an external request whose display
    // configuration is LOCAL; answer 0 is the first option, yes.
    if (pendingRequest != null && displaySession.getSessionType() == SessionType.LOCAL) {
      int answer = FrontendApplication.showOptions(getFrame(),
        "Save this session for standalone execution in ZendeNo?", MessageDialogs.YES_NO_OPTIONS, JOptionPane.QUESTION_MESSAGE);
      if (answer == 0) {
        // A null name means the input dialog was cancelled, and then nothing is saved.
        String newName = (String) MessageDialogs.showInputDialog(getFrame(),
          "Please enter a name for the session:                                           ", "Save session", JOptionPane.PLAIN_MESSAGE,
          SaveAction.ICON, null, session.getName());
        if (newName != null) {
          session.setName(newName);
          saveSession = true;
        }
      }
    }

    // The session is appended to the stored list with no check for an existing entry, then all
    // settings are written.
    if(saveSession) {
        AppServices services = AppServices.getInstance();
        List<SessionConfig2> l = services.getSessions();
        l.add(session);
        services.save();
    }

    // With an active controller, the launched process is destroyed when the application asks for
    // that and a process exists; otherwise the controller's retryConnection is called instead.
    if (menuBarHolder.isActive()) {
      if (FrontendApplication.getInstance().shouldDestroyProcess() && process != null) {
        process.destroy();
      } else {
        menuBarHolder.retryConnection();
      }
    }

      // Pairs with the register call in windowCreated.
      AppServices.getInstance().getWindowManager().unregister(this);

      mainPanel.resetViews();
    }

  public String getTitle() {
    return mainPanel.getViewTitle();
  }

    public void setSessionName(String name) {
        session.setSessionName(name);
    }

    public void setSessionNameInternal(String name) {
        session.setSessionNameInternal(name);
    }

    /**
     * YES creates a new main window, NO reuses this one, and any other choice returns null, which
     * callers treat as abort. Callers cast the result to SessionFrame.
     */
    public GraphModel getActiveWindow() {
        WindowChoice choice = checkOpenNewWindow();

        if(choice == WindowChoice.YES) return FrontendApplication.getInstance().createMainWindow(false);
        else if(choice == WindowChoice.NO) return this;
        else return null;
    }

    /**
     * Asks only when a session is loaded and the controller is active; an idle window returns NO
     * without a prompt. The text names what will happen: close a snapshot, stop a local session or
     * detach a remote one.
     */
    public WindowChoice checkOpenNewWindow() {
        if(session != null && menuBarHolder.isActive()) {
            String action;

            if(menuBarHolder.isSnapshotMode()) action = "the current snapshot will be closed";
            else action = "the currently active profiling session will be "
                + (session.getSessionType() == SessionType.LOCAL ? "stopped" : "detached");
            return FrontendApplication.showChoice(getFrame(), "This window is currently in use. Do you want to open a new window?"
                + "\n\n" + "If you select \"No\", " + action + ".",
                WindowChoice.YES, WindowChoice.CANCEL, JOptionPane.QUESTION_MESSAGE);
        } else {
            return WindowChoice.NO;
        }
    }

    public void detach() {
        mainPanel.dumpActions();
    }


    protected String getApplicationName() {
        return FrontendApplication.windowTitle;
    }

    protected String getWindowKind() {
        return "Session";
    }

    /**
     * The chooser starts in the last snapshot directory. The chosen file's parent is stored and
     * saved before opening, so it is remembered even if the snapshot then fails to open.
     */
    public boolean openSnapshot() {
        JFileChooser fc = new Context();
        String lastDirectory = AppServices.getInstance().getSettings().getSnapshotSettings().getLastDirectory();
        Component parent = getFrame();

        fc.setCurrentDirectory(new File(lastDirectory));
        SnapshotFormat.setupChooser(fc);
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fc.setDialogTitle("Open snapshot");

        if (fc.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
            File selectedFile = fc.getSelectedFile();
            AppServices services = AppServices.getInstance();
            services.getSettings().getSnapshotSettings().setLastDirectory(selectedFile.getParent());
            services.save();
            return openSnapshotFile(selectedFile);
        } else {
            return false;
        }
    }

    protected boolean openSession(SessionConfig2 session) {
         return openSessionInternal(session);
    }

  /**
   * Each action gets this window and is registered; the fields are set in the same expression, so
   * the getters return the same instances the menus and toolbar use.
   */
  protected void createActions() {
    super.createActions();
    registerAction(exportAction = new OpenSessionAction(this));
    registerAction(saveAction = new SaveAction(this));
    registerAction(closeAction = new OpenSnapshotAction(this));
    registerAction(printAction = new PrintAction(this));
    registerAction(startAction = new SessionSettingsAction(this));
    registerAction(stopAction = new Host(this));
    registerAction(refreshAction = new RefreshAction(this));
    registerAction(detachAction = new FreezeSessionAction(this));
    registerAction(snapshotAction = new SaveHprofAction(this));
    registerAction(nextAction = new RunGarbageCollectorAction(this));
    registerAction(previousAction = new BookmarkAddAction(this));
    registerAction(gcAction = new GlobalFiltersAction(this));
    registerAction(viewAction = new ViewAction(this));
    registerAction(mainViewAction = new MainViewAction(this));
    registerAction(callTreeAction = new CallTreeAction(this));
    registerAction(hotSpotAction = new HeapWalkerAction(this));
    registerAction(threadAction = new Model(this));
  }

  /**
   * Accelerators are raw key codes combined with ShortcutMenu.MENU_SHORTCUT_MASK; the wizard
   * submenus take their actions from the base class getters.
   */
  protected void fillSessionMenu(JMenu menu) {
    super.fillSessionMenu(menu);
    menu.setMnemonic('S');
    NewSessionAction newSessionAction = getNewSessionAction();
    setAccelerator(menu.add(newSessionAction), newSessionAction, KeyStroke.getKeyStroke(78, ShortcutMenu.MENU_SHORTCUT_MASK));
    JMenu integrationMenu = new ShortcutMenu("Integration Wizards");
    integrationMenu.setIcon(FrontendApplication.wizardIcon);
    integrationMenu.add(getServerIntegrationAction());
    integrationMenu.add(getRemoteIntegrationAction());
    integrationMenu.add(getAppletIntegrationAction());
    menu.add(integrationMenu);
    JMenu conversionMenu = new ShortcutMenu("Conversion Wizards");
    conversionMenu.setIcon(FrontendApplication.wizardIcon);
    conversionMenu.add(getConvertToRemoteAction());
    conversionMenu.add(getConvertToOfflineAction());
    conversionMenu.add(getConvertToRedistributedAction());
    menu.add(conversionMenu);
    menu.addSeparator();
    menu.add(exportAction);
    menu.addSeparator();
    setAccelerator(menu.add(saveAction), saveAction, KeyStroke.getKeyStroke(83, ShortcutMenu.MENU_SHORTCUT_MASK));
    menu.add(closeAction);
    menu.addSeparator();
    setAccelerator(menu.add(startAction), startAction, KeyStroke.getKeyStroke(122, ShortcutMenu.MENU_SHORTCUT_MASK));
    GeneralSettingsAction generalSettingsAction = getGeneralSettingsAction();
    setAccelerator(menu.add(generalSettingsAction), generalSettingsAction, KeyStroke.getKeyStroke(123, ShortcutMenu.MENU_SHORTCUT_MASK));
    menu.addSeparator();
    menu.add(printAction);
    menu.addSeparator();
  }

  /**
   * Needs mainPanel to contain MemoryView and CpuView groups, since their view actions are fetched
   * and cast with no check. In the Go To menu each main action is followed by one switch item per
   * view in its group; a modifier of 0 binds a plain key.
   */
  protected void addMenus(JMenuBar bar) {
    JMenu menu = new ShortcutMenu("Profiling");
    menu.setMnemonic('P');
    setAccelerator(menu.add(stopAction), stopAction, KeyStroke.getKeyStroke(122, 0));
    setAccelerator(menu.add(detachAction), detachAction, KeyStroke.getKeyStroke(123, 0));
    setAccelerator(menu.add(refreshAction), refreshAction, KeyStroke.getKeyStroke(116, 0));
    menu.addSeparator();
    MemoryViewAction memoryViewAction = ((MemoryView) mainPanel.getViewGroup(MemoryView.class)).getViewAction();
    setAccelerator(menu.add(memoryViewAction), memoryViewAction, KeyStroke.getKeyStroke(118, 0));
    CpuViewAction cpuViewAction = ((CpuView) mainPanel.getViewGroup(CpuView.class)).getViewAction();
    setAccelerator(menu.add(cpuViewAction), cpuViewAction, KeyStroke.getKeyStroke(119, 0));
    menu.addSeparator();
    setAccelerator(menu.add(snapshotAction), snapshotAction, KeyStroke.getKeyStroke(83, 1 | ShortcutMenu.MENU_SHORTCUT_MASK));
    setAccelerator(menu.add(nextAction), nextAction, KeyStroke.getKeyStroke(115, 0));
    setAccelerator(menu.add(previousAction), previousAction, KeyStroke.getKeyStroke(114, 0));
    menu.addSeparator();
    menu.add(gcAction);
    JMenu goToMenu = new ShortcutMenu("Go To");
    goToMenu.setMnemonic('G');
    setAccelerator(goToMenu.add(callTreeAction), callTreeAction, KeyStroke.getKeyStroke(49, ShortcutMenu.MENU_SHORTCUT_MASK));
    addViewItems(goToMenu, callTreeAction.getViewClass());
    goToMenu.addSeparator();
    setAccelerator(goToMenu.add(hotSpotAction), hotSpotAction, KeyStroke.getKeyStroke(50, ShortcutMenu.MENU_SHORTCUT_MASK));
    goToMenu.addSeparator();
    setAccelerator(goToMenu.add(viewAction), viewAction, KeyStroke.getKeyStroke(51, ShortcutMenu.MENU_SHORTCUT_MASK));
    addViewItems(goToMenu, viewAction.getViewClass());
    goToMenu.addSeparator();
    setAccelerator(goToMenu.add(mainViewAction), mainViewAction, KeyStroke.getKeyStroke(52, ShortcutMenu.MENU_SHORTCUT_MASK));
    addViewItems(goToMenu, mainViewAction.getViewClass());
    goToMenu.addSeparator();
    setAccelerator(goToMenu.add(threadAction), threadAction, KeyStroke.getKeyStroke(53, ShortcutMenu.MENU_SHORTCUT_MASK));
    addViewItems(goToMenu, threadAction.getViewClass());
    bar.add(menu);
    bar.add(goToMenu);
  }

  /**
   * Null entries in a view group are skipped, so they produce no menu item.
   */
  private void addViewItems(JMenu menu, Class viewClass) {
    for (DockableView view : mainPanel.getViewGroup(viewClass).getViews()) {
      if (view == null) {
        continue;
      }
      menu.add(new SwitchViewAction(this, view));
    }
  }

  /**
   * mainPanel is built last and initViews fills the view groups that addMenus, addViewItems and
   * fillToolBar later read.
   */
  protected void createComponents() {
    super.createComponents();
    statusBar = new SessionStatusBar(this);
    menuBarHolder = new SessionController(this);
    mainPanel = new MainViewPanel(this);
    mainPanel.initViews();
  }

  /**
   * A reduced toolbar leaves out the start-center and stop buttons; every other button appears in
   * both forms.
   */
  protected void fillToolBar(JToolBar bar, boolean reduced, boolean showText) {
    if (!reduced) {
      bar.add(getStartCenterAction().createToolbarButton(showText));
      bar.add(stopAction.createToolbarButton(showText));
    }
    bar.add(detachAction.createToolbarButton(showText));
    bar.add(refreshAction.createToolbarButton(showText));
    bar.add(saveAction.createToolbarButton(showText));
    bar.add(getExportAction().createToolbarButton(showText));
    bar.add(nextAction.createToolbarButton(showText));
    bar.add(previousAction.createToolbarButton(showText));
    bar.addSeparator();
    bar.add(((MemoryView) mainPanel.getViewGroup(MemoryView.class)).getViewAction().createToolbarButton(showText));
    bar.add(((CpuView) mainPanel.getViewGroup(CpuView.class)).getViewAction().createToolbarButton(showText));
    bar.addSeparator();
    bar.add(startAction.createToolbarButton(showText));
  }

  protected void fillContentPanel(JPanel panel) {
    panel.add(mainPanel, "Center");
    panel.add(statusBar, "South");
  }

  /**
   * After the base class updates its state, the visible view is refreshed so it matches.
   */
  protected void updateState(boolean state) {
    super.updateState(state);
    mainPanel.refreshCurrentView();
  }

  protected void windowCreated() {
    super.windowCreated();
    AppServices.getInstance().getWindowManager().register(this);
  }

  /**
   * The dialog is created on first use and kept; the result is true unless the user cancelled.
   */
  public boolean editSessionSettings() {
    if (settingsDialog == null) {
      settingsDialog = new SettingsDialog(this);
    }
    settingsDialog.setVisible(true);
    return !settingsDialog.isCancelled();
  }

  public void restartSession() {
    menuBarHolder.startSession(true, null);
  }

  /**
   * Shows the connection dialog again for as long as the chosen session fails to open; cancelling
   * ends the loop.
   */
  public void showOpenSessionDialog() {
    if (dialog == null) {
      dialog = new ConnectionDialog(this);
    }
    boolean retry;
    do {
      dialog.setVisible(true);
      if (!dialog.isCancelled()) {
        retry = !openSessionInternal(dialog.getSelectedSession());
      } else {
        retry = false;
      }
    } while (retry);
  }

  /**
   * The external key is registered before opening. The request and callback are kept only if the
   * session opened and the controller has not terminated; otherwise the callback is finished at
   * once.
   */
  public void openRequestedSession(SessionConfig2 session, AbstractProfilingRequest request, ProfilingCallback callback) {
    FrontendApplication.getInstance().activate();
    if (request.getExternalKey() != null) {
      AppServices.getInstance().registerExternalSession(session, request.getExternalKey());
    }
    if (openSessionInternal(session) && !menuBarHolder.hasTerminated()) {
      pendingRequest = request;
      pendingCallback = callback;
    } else {
      callback.requestFinished(session, request);
    }
  }

  public void loadSession(SessionConfig2 session) {
    openSessionInternal(session);
  }

    /**
     * Clears any pending request, then may hand the file to another window chosen by
     * getActiveWindow; a cancelled choice or a null file returns false.
     */
    public boolean openSnapshotFile(File file) {
        pendingRequest = null;

        if (file == null) {
            return false;
        }

        SessionFrame frame2 = (SessionFrame)getActiveWindow();
        if (frame2 == null) return false;
        else if(frame2 != this) return frame2.openSnapshotFile(file);

        // Any running snapshot or session is released before the file is checked, so a corrupted
        // file still leaves the window empty of its previous content.
        closeSnapshot();

        if (LoadPerformer.checkSnapshot(file) == false) {
            FrontendApplication.showMessage(getFrame(),
                                            "The snapshot file " + file +
                                            " is corrupted.",
                                            JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // The title is the file name, with " - " and the application title added unless embedded;
        // for example "run.snp - " followed by windowTitle.
        setFrameTitle(file.getName() +
                       (FrontendApplication.getInstance().isEmbedded() ? "" :
                       " - " + FrontendApplication.windowTitle));
        // A fresh, empty configuration replaces both session and displaySession, so the snapshot
        // never writes into the previous session's settings.
        SessionConfig2 newSessionConfig = new SessionConfig2();
        SessionConfig2 oldSession       = session;
        session        = newSessionConfig;
        displaySession = newSessionConfig;

        // The first argument is true only when the window already held a session; on failure the
        // start action is disabled.
        boolean success = menuBarHolder.startSession(oldSession != null, file);

        if(!success) startAction.setEnabled(false);

        return success;
    }

    public void closeSnapshot() {
        if (menuBarHolder.isActive()) menuBarHolder.retryConnection();
    }

    /**
     * Returns false for a null session or a cancelled window choice, and hands the session to a
     * new window when one is chosen; otherwise it replaces this window's session and starts it.
     */
    private boolean openSessionInternal(final SessionConfig2 session) {
        if (session == null) {
            return false;
        }

        SessionFrame frame = (SessionFrame)getActiveWindow();
        boolean success = true;

        if(frame == null) return false;
        else if (frame != this) {
            return frame.openSessionInternal(session);
        }

        closeSnapshot();

        this.session = session;
        displaySession = session;

        String title = session.getName();
        // The index comes from the application and decides the title form used by setWindowTitle.
        int index = FrontendApplication.getInstance().nextWindowIndex(session);

        setWindowTitle(title, index);

        // If prepareWindow fails, the session fields already point at the new session but no start
        // is attempted.
        if(!prepareWindow()) return false;
        // startSession is repeated while it fails and the retry handler's askRetry returns true
        // for this session.
        do {
            success = menuBarHolder.startSession(true, null);
        } while(!success && getRetryHandler().askRetry(session));
        // Title and index are stored even when the start finally failed, and any pending request
        // is dropped.
        sessionTitle = title;
        sessionStatus = index;
        pendingRequest = null;

        // A control panel that is active is deactivated first and then reset for the new session.
        ControlPanel controlPanel = getControlPanel();
        if(controlPanel != null) {
            if(controlPanel.isActive()) controlPanel.setActive(false);

            controlPanel.reset();

            controlPanel = null;
                    }

        return success;
    }

    /**
     * When the session has a base config and a live session, not a snapshot, is shown, the views
     * get a fresh copy of that base config; otherwise they show the session itself.
     */
    public void updateDisplaySession() {
        if (session.getBaseConfig() != null && !menuBarHolder.isSnapshotMode()) {
            displaySession = new SessionConfig2();
            displaySession.copyFrom(session.getBaseConfig());
        } else {
            displaySession = session;
        }
        mainPanel.refreshCurrentView();
    }

    /**
     * Index 1 gives "Demo - T" for name "Demo" and application title T; index 2 gives "Demo [2] -
     * T"; with no name and any other index only T is shown.
     */
    private void setWindowTitle(String name, int index) {
        if (index == 1) {
            setFrameTitle(name + " - " + FrontendApplication.windowTitle);
        } else {
            if (name == null) {
                setFrameTitle(FrontendApplication.windowTitle);
            } else {
                setFrameTitle(name + " [" + index + "] - " + FrontendApplication.windowTitle);
            }
        }
    }

    /**
     * Synchronized, so concurrent calls write one key at a time. The key comes from the pending
     * request, else from sessionKey when embedded; with no key nothing is saved.
     */
    public synchronized void saveSessionKey() {
        if(closing) return;
        String key = null;

        if (pendingRequest != null) {
            key = pendingRequest.getExternalKey();
        } else if (FrontendApplication.getInstance().isEmbedded()) {
            key = sessionKey;
        }

        if(key != null) {
            AppServices services = AppServices.getInstance();
            services.saveExternalSession(session, key);
            services.save();
        }
    }

  /**
   * With no session the window closes without asking; otherwise only the first option, yes,
   * confirms.
   */
  public boolean confirmClose() {
    return session == null || FrontendApplication.showOptions(getFrame(), "Really close current " +
      (menuBarHolder.isSnapshotMode() ? "snapshot" : "session") + "?",
      MessageDialogs.YES_NO_OPTIONS, JOptionPane.QUESTION_MESSAGE) == 0;
  }

  // Rethrows any throwable without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is unchecked and erased, so the original throwable leaves unchanged and the
    // declared return value is never produced.
    throw (T) thrown;
  }
}
