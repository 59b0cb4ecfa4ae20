/*
 * Runs one profiling-session window: it holds the open session's settings, connects or disconnects
 * through a SessionController, and builds the menus, toolbar and status bar from the action
 * objects it creates. Sessions come in three ways: from the open-session dialog, from an IDE
 * request in startProfilingRequest, or from a snapshot file. attachSession and openSnapshotFile
 * first ask getActiveFrame whether to reuse this window, open a new one or cancel, and then hand
 * the work to the chosen window. Teardown runs through setBusy and closeSession, which save or
 * offer to save the session, disconnect or destroy the attached process, and disable the session
 * actions. buildMenuBar and customizeToolBar look up views inside mainPanel2, so createMainPanel
 * must have built that panel before they run.
 */
package com.zendeno.frontend;

import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.YesNo;
import com.sylanex.core.widgets.NavigationMode;
import com.welneria.framework.gui.BaseDialog;
import com.welneria.framework.gui.OptionDialogs;
import com.sylanex.core.widgets.LineStyle;
import com.app.ui.ProgressDialog2;
import com.sylanex.core.widgets.PromptAnswer;
import com.welneria.framework.gui.KeyBindings;
import com.dialog.commandlink.Option;
import com.dialog.commandlink.OptionList;
import com.sylanex.core.io.TempFiles;
import com.zendeno.config.ConfigManager;
import com.zendeno.model.FilterSettings;
import com.zendeno.model.SettingsHolder;
import com.zendeno.filter.FilterConfig;
import com.zendeno.filter.FilterMode;
import com.zendeno.settings.HelpTopic;
import com.zendeno.interception.hook.MethodSignature;
import com.zendeno.launch.JavaVersion;
import com.zendeno.launch.SessionKind;
import com.zendeno.launch.SyncMode;
import com.zendeno.launch.TargetVersionMode;
import com.zendeno.trigger.Trigger;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.Bookmark;
import com.zendeno.core.comm.AgentInterface;
import com.zendeno.core.comm.command.RecordingType;
import com.zendeno.core.comm.response.LoadInfo;
import com.zendeno.frontend.actions.AddBookmarkAction;
import com.zendeno.frontend.actions.AttachDetachAction;
import com.zendeno.frontend.actions.CpuViewAction;
import com.zendeno.frontend.actions.EditBookmarksAction;
import com.zendeno.frontend.actions.EnableTriggerGroupsAction;
import com.zendeno.frontend.actions.ExportSessionAction;
import com.zendeno.frontend.actions.GlobalFilterAction;
import com.zendeno.frontend.actions.HeapWalkerViewAction;
import com.zendeno.frontend.actions.IdeIntegrationAction;
import com.zendeno.frontend.actions.ImportSessionAction;
import com.zendeno.frontend.actions.MemoryViewAction;
import com.zendeno.frontend.actions.MonitorViewAction;
import com.zendeno.frontend.actions.OpenSessionAction;
import com.zendeno.frontend.actions.OpenSnapshotAction;
import com.zendeno.frontend.actions.ProbesViewAction;
import com.zendeno.frontend.actions.RequestTrackingAction;
import com.zendeno.frontend.actions.RunGarbageCollectorAction;
import com.zendeno.frontend.actions.SaveHprofAction;
import com.zendeno.frontend.actions.SaveSnapshotAction;
import com.zendeno.frontend.actions.SessionSettingsAction;
import com.zendeno.frontend.actions.TelemetryViewAction;
import com.zendeno.frontend.actions.ThreadViewAction;
import com.zendeno.frontend.actions.TriggersAction;
import com.zendeno.frontend.actions.ViewSelectAction;
import com.zendeno.frontend.actions.ViewSwitchAction;
import com.zendeno.frontend.settings.InstrumentationHelper;
import com.zendeno.frontend.settings.StartupDialog;
import com.zendeno.frontend.scripteditor.ScriptCompileChecker;
import com.zendeno.frontend.console.ConsoleFrame;
import com.zendeno.frontend.window.BaseWindow;
import com.zendeno.frontend.framework.ViewController;
import com.zendeno.frontend.framework.action.ExitAction;
import com.zendeno.frontend.framework.action.FileActions;
import com.zendeno.frontend.framework.action.MainActions;
import com.zendeno.frontend.framework.action.ViewAction;
import com.zendeno.frontend.export.BaseView;
import com.zendeno.frontend.framework.view.ExportEvent;
import com.zendeno.frontend.framework.view.ProfilingListener;
import com.zendeno.frontend.framework.view.handler.ViewActionHandler;
import com.zendeno.frontend.ide.IdeCommunicator;
import com.zendeno.frontend.session.OpenSessionDialog;
import com.zendeno.frontend.viewer.SourceViewerFrame;
import com.zendeno.frontend.views.AbstractView;
import com.zendeno.frontend.views.CpuView;
import com.zendeno.frontend.views.MemoryView;
import com.zendeno.frontend.cpu.CpuMonitor;
import com.zendeno.frontend.views.memory.chart.HeapChart;
import com.zendeno.integrations.protocol.AbstractProfilingRequest;
import com.zendeno.integrations.protocol.LoadSnapshotRequest;
import com.zendeno.integrations.protocol.ProfilingRequest;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

public class MainWindow extends BaseWindow implements SettingsHolder {
	private SessionController sessionController;
	/**
	 * Settings of the attached session or loaded snapshot, or null when nothing is open.
	 * writeState, setStatusText, setHelpTopic and synchronizeConfigFile dereference it without a
	 * check, so they may only be called while a session is open.
	 */
	private FilterSettings session;
	/**
	 * Usually the same object as session. prepareDisplaySession and a successful
	 * applyProfilingSettings replace it with a copy of the session's snapshot source, so views can
	 * show settings that differ from the live ones.
	 */
	private FilterSettings displaySession;
	/**
	 * Set by attachSession after its connect loop, together with sessionIndex, whether or not the
	 * connect worked.
	 */
	private String sessionTitle;
	private int sessionIndex;

	private SessionViewPanel mainPanel2;
	/**
	 * Status bar component, also returned as this window's ViewController by getController.
	 */
	private Icons statusBar;
	private OpenSessionDialog analysisDialog;
	private StartupDialog configDialog;
	private IdeCommunicator requestHandler;
	/**
	 * Both are set from an IDE request. attachSession clears lastRequest, while pendingRequest
	 * stays set until clearPendingRequests, so saveSessionIfNamed and shouldOfferStandaloneSave
	 * can still read it when the window closes.
	 */
	private AbstractProfilingRequest pendingRequest, lastRequest;

	/**
	 * A HashSet, so a listener added twice is stored once, and fireEvent reaches the listeners in
	 * no set order.
	 */
	private Set<ProfilingListener> profilingListeners = new HashSet<ProfilingListener>();
	
	private OpenSessionAction profilingMenuAction;
	private ImportSessionAction sessionsMenuAction;
	private ExitAction exitAction;
	private IdeIntegrationAction ideIntegrationAction;

	private SaveSnapshotAction sessionMenuAction;
	private OpenSnapshotAction openSnapshotAction;
	private SessionSettingsAction closeAction;
	private AttachDetachAction startAction2;
	private RunGarbageCollectorAction runGcAction;
	private EditBookmarksAction editBookmarksAction;
	private AddBookmarkAction addBookmarkAction;
	private ExportSessionAction exportSessionAction;
	private SaveHprofAction saveSnapshotAction;
	private GlobalFilterAction globalFilterAction;
	private TriggersAction triggersAction;
	private EnableTriggerGroupsAction enableTriggerGroupsAction;
	private RequestTrackingAction requestTrackingAction;
	private CpuViewAction cpuViewAction;
	private ThreadViewAction threadViewAction;
	private MonitorViewAction monitorViewAction;
	private ProbesViewAction probesViewAction;

	
	private MemoryViewAction memoryViewAction;
	
	private com.zendeno.frontend.actions.HeapWalkerViewAction heapWalkerViewAction;

	private com.zendeno.frontend.actions.TelemetryViewAction telemetryViewAction;
	
	/**
	 * Written by the window listener installed in showWindow: the time of the last activation,
	 * zero while a modal child dialog has focus, or 300 ms back from now after any other
	 * deactivation.
	 */
	private long activationTime;
	private GroupIdDialog groupIdDialog;
	private Process attachedProcess;
	private TriggerGroupDialog triggerGroupDialog;
	private ConsoleFrame sessionMonitor;

	/**
	 * True while setBusy runs, so the saveSessionIfNamed calls made during that time return at
	 * once.
	 */
	private boolean inSaveDialog;

	/**
	 * Static, so every window shares the last state of the heap dump "customize" checkbox from
	 * openSnapshotDialog.
	 */
	private static boolean customizeHeapDumpOptions;

	public static void resetCustomizeOption() {
		customizeHeapDumpOptions = false;
	}

	/**
	 * initWindow is inherited from BaseWindow; a true argument asks for a maximized window.
	 */
	public MainWindow(boolean maximized) {
		initWindow(maximized);
	}

	public MainWindow() {
		this(false);
	}
	
	public IdeCommunicator getRequestHandler() {
		return requestHandler;
	}

	@Override
	public Icon getFrameIcon() {
		return GuiHelper.icon16;
	}

	@Override
	public java.util.List<? extends Image> getFrameImages() {
		return GuiHelper.appIcons;
	}
	
	public Icons getStatusBar() {
		return statusBar;
	}

	@Override
	public void handleAction(ViewActionHandler actionHandler, BaseView view) {
		super.handleAction(actionHandler, view);
		statusBar.showView(view);
	}

	public long getActivationTime() {
		return activationTime;
	}

	/**
	 * Returns 0 when no session is open, so callers get a number and never a NullPointerException.
	 */
	public int getSessionPort() {
		if (session == null)
			return 0;
		return session.getPort();
	}

	public int getSessionLevel() {
		if (session == null)
			return 0;
		return session.getLevel();
	}

	/**
	 * Views are only recorded in a session; with no session open the view is not tracked at all.
	 */
	@Override
	public void addViewPanel(BaseView viewPanel) {
		if (session != null)
			session.addView(viewPanel);
	}

	@Override
	public void removeViewPanel(BaseView viewPanel) {
		if (session != null)
			session.removeView(viewPanel);
	}

	public SessionController getSessionController() {
		return sessionController;
	}

	public SessionViewPanel getMainPanel2() {
		return mainPanel2;
	}

	@Override
	public FilterSettings getSettings2() {
		return session;
	}

	public FilterSettings getDisplaySession() {
		return displaySession;
	}

	public String getSessionTitle() {
		return sessionTitle;
	}

	public int getSessionIndex() {
		return sessionIndex;
	}

	public AbstractProfilingRequest getPendingRequest() {
		return pendingRequest;
	}

	public AbstractProfilingRequest getLastRequest() {
		return lastRequest;
	}

	public AttachDetachAction getAttachAction() {
		return startAction2;
	}

	public SessionSettingsAction getCloseAction() {
		return closeAction;
	}

	public ExitAction getExitAction() {
		return exitAction;
	}

	public EditBookmarksAction getSaveAction() {
		return editBookmarksAction;
	}

	public GlobalFilterAction getGlobalFilterAction() {
		return globalFilterAction;
	}

	public TriggersAction getTriggersAction() {
		return triggersAction;
	}

	public EnableTriggerGroupsAction getEnableTriggerGroupsAction() {
		return enableTriggerGroupsAction;
	}
	
	public RequestTrackingAction getRequestTrackingAction() {
		return requestTrackingAction;
	}

	public SaveHprofAction getSaveHprofAction() {
		return saveSnapshotAction;
	}

	public SaveSnapshotAction getSaveSnapshotAction() {
		return sessionMenuAction;
	}

	public RunGarbageCollectorAction getRunGcAction() {
		return runGcAction;
	}

	public AddBookmarkAction getAddBookmarkAction() {
		return addBookmarkAction;
	}

	public MemoryViewAction getMemoryViewAction() {
		return memoryViewAction;
	}

	public HeapWalkerViewAction getHeapWalkerAction() {
		return heapWalkerViewAction;
	}

	public CpuViewAction getCpuViewAction() {
		return cpuViewAction;
	}

	public ThreadViewAction getGoToMenuItem() {
		return threadViewAction;
	}

	public MonitorViewAction getMonitorViewAction() {
		return monitorViewAction;
	}

	public TelemetryViewAction getTelemetryViewAction() {
		return telemetryViewAction;
	}

	public ProbesViewAction getProbesViewAction() {
		return probesViewAction;
	}

	/**
	 * Writes HTML table rows for an export: the session name, the current time in the default
	 * locale's full date-time format, and the JVM time. The JVM time row is left out when the
	 * status bar shows "00:00". session must not be null here.
	 */
	@Override
	public void writeState(PrintWriter pw) {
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

		if (!statusBar.getJvmTime().equals("00:00")) {
			pw.print("<tr><td><b>JVM time:</b></td> ");
			pw.print("<td>");
			pw.print(statusBar.getJvmTime());
			pw.print("</td></tr>\n");
		}
	}

	@Override
	public boolean canRestore() {
		return session != null;
	}

	private void showSyncSuccessMessage() {
		GuiHelper.showMessageWithSettings(BaseFrame.getActiveWindow(),
				"The config file was synchronized successfully.\n\nThe new profiling settings will be used when you restart the remote application.",
				JOptionPane.INFORMATION_MESSAGE, HelpTopic.CONFIG_SYNC_MESSAGE);
	}

	/**
	 * Copies the temporary config file to a remote-attach session, or runs its sync command,
	 * behind a progress dialog, then reports the result. Other session kinds and MANUAL sync
	 * return at once. The task runs inside an anonymous Runnable, which can only use final locals,
	 * so the dialog, the success flag and any exception are passed through one-element arrays. The
	 * code reads synced[0] right after setVisible(true) returns, so it relies on that call
	 * blocking until finishTask hides the dialog.
	 */
	public void synchronizeConfigFile() {
		final File configFile = ConfigManager.getInstance().getTempConfigFile();
		final SyncMode syncMode = session.getSyncMode();
		Window window = BaseFrame.getActiveWindow();
		if (session.getSessionKind() != SessionKind.REMOTE_ATTACH || syncMode == SyncMode.MANUAL)
			return;
		final ProgressDialog2[] pd = new ProgressDialog2[1];
		final boolean[] synced = new boolean[1];
		final Exception[] exception = new Exception[1];
		Runnable task = new Runnable() {
			public void run() {
				try {
					// Any sync mode besides COPY and COMMAND leaves synced[0] false with no
					// exception, and the user then sees the failure message with no detail.
					if (syncMode == SyncMode.COPY)
						copyConfigFile();
					else if (syncMode == SyncMode.COMMAND)
						executeSyncCommand();
					// finishTask runs on both the success and the exception path, so the progress
					// dialog is always hidden.
					finishTask();
				} catch (Exception e) {
					exception[0] = e;
					finishTask();
				}
			}

			private void copyConfigFile() throws IOException {
				// Writes the file as config.xml inside the session directory, replacing the name
				// of the temporary file.
				TempFiles.copyFile(configFile, new File(session.getSessionDir(), "config.xml"));
				synced[0] = true;
			}

			private void executeSyncCommand() throws IOException, InterruptedException {
				String command = session.getSyncCommand();
				// Every "$CONFIG" in the command becomes the quoted config path. quoteReplacement
				// escapes '$' and '\' in the path so replaceAll does not read them as group
				// references. For example, a command "sync $CONFIG" with path /tmp/c.xml becomes
				// sync "/tmp/c.xml".
				command = command.replaceAll("\\$CONFIG", "\"" + Matcher.quoteReplacement(configFile.getPath()) + "\"");
				Process process = Runtime.getRuntime().exec(command);
				// Only exit code 0 counts as success. Any other code collects the process's stderr
				// and throws it as the exception message, which the failure dialog then shows.
				if (process.waitFor() == 0)
					synced[0] = true;
				else {
					StringBuilder sb = new StringBuilder();
					try {
						BufferedReader r = new BufferedReader(new InputStreamReader(process.getErrorStream()));
						String line;
						while ((line = r.readLine()) != null) {
							sb.append(line);
							sb.append('\n');
						}
					} catch (IOException e) {
					}
					throw new RuntimeException(sb.toString());
				}
			}

			private void finishTask() {
				// Hides the dialog on the GUI thread, because this task runs on another thread.
				GuiHelper.invokeLater(new Runnable() {
					public void run() {
						pd[0].setVisible(false);
					}
				});
			}
		};
		String msg;
		if (syncMode == SyncMode.COPY)
			msg = "Copying config file ...";
		else
			msg = "Executing synchronization command ...";
		pd[0] = ProgressDialog2.create(window, "ZendeNo", false, msg, null, false, task, null);
		pd[0].setVisible(true);
		if (synced[0]) {
			showSyncSuccessMessage();
		} else {
			// When no exception was recorded, the message carries no error text.
			GuiHelper.showMessage(window, "Synchronization of config file failed. " + (exception[0] != null ? ("The error message was:\n" + exception[0].getMessage()) : ""),
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Closes down the current session despite the method name. It stores the IDE external key, may
	 * offer to save an unsaved session, then disconnects, and with busy true also unregisters the
	 * window and calls the panel's onSessionOpen. saveSessionIfNamed runs before inSaveDialog is
	 * set, because it does nothing while that flag is true. Test mode skips both save prompts.
	 */
	@Override
	public void setBusy(boolean busy) {
		saveSessionIfNamed();
		inSaveDialog = true;
		// The || short-circuits: once the user accepts the quick-attach prompt, the standalone
		// prompt is never shown.
		if (!FrontendApplication.isTestMode() && (shouldOfferQuickAttachSave() || shouldOfferStandaloneSave())) {
			String newName = (String) OptionDialogs.showInputDialog(getFrame(),
					"Please enter a name for the session:                                           ", "Save session", -1, SaveSnapshotAction.largeSaveIcon, null,
					session.getName());
			// A null name means the dialog was cancelled, and the session is then not added to the
			// saved sessions.
			if (newName != null) {
				session.setName(newName);
				ConfigManager ac = ConfigManager.getInstance();
				ac.getSessions().add(session);
				ac.saveConfig();
			}
		}
		// The else belongs to the inner if. A connected session is disconnected unless the
		// application is exiting and a process is attached, in which case that process is
		// destroyed instead.
		if (sessionController.isConnected())
			if (FrontendApplication.getInstance().isExiting() && attachedProcess != null) {
				attachedProcess.destroy();
			} else {
				sessionController.disconnect();
			}
		// confirmAndCloseSession passes false, so a window closed that way stays registered in the
		// session registry.
		if (busy) {
			ConfigManager.getInstance().getSessionRegistry().unregister(this);
			mainPanel2.onSessionOpen();
		}
		inSaveDialog = false;
	}

	/**
	 * Asks only when the pending IDE request is a ProfilingRequest and the displayed session is an
	 * APPLICATION session; the prompt is the last test, so it appears only after both hold.
	 */
	private boolean shouldOfferStandaloneSave() {
		return pendingRequest instanceof ProfilingRequest && displaySession.getSessionKind() == SessionKind.APPLICATION
				&& GuiHelper.selectEnum(getFrame(), "Save this session for standalone execution in ZendeNo?", PromptAnswer.DISCARD, PromptAnswer.DISCARD,
						3).isYes();
	}

	/**
	 * Asks only for a local-attach session that is not yet among the saved sessions, whose
	 * profiling port is ready and which is not a snapshot. The prompt is the last operand, so the
	 * user sees it only when all the other tests pass.
	 */
	private boolean shouldOfferQuickAttachSave() {
		return session != null && session.getSessionKind() == SessionKind.LOCAL_ATTACH && !ConfigManager.getInstance().getSessions().contains(session)
				&& sessionController.isProfilingPortReady() && !sessionController.isLoadingSnapshot() &&
				GuiHelper.selectEnumWithSettings(getFrame(), "<html>Do you want to create a session for attaching to the same application in the future?<br><br>"
						+ "Instead of using the <b>Quick attach</b> feature, you can then start the created session<br>from the start center and keep your filter, profiling and trigger settings.",
						PromptAnswer.DISCARD, PromptAnswer.DISCARD, 3, HelpTopic.QUICK_ATTACH_SAVE_SESSION).isYes();
	}

	public boolean isInSaveDialog() {
		return inSaveDialog;
	}

	@Override
	public String getFrameKey() {
		return mainPanel2.getTitle();
	}

	@Override
	public String getFrameName() {
		return "FrontendFrame";
	}

	/**
	 * Requires an open session; the text is stored on the session, not on this window.
	 */
	@Override
	public void setStatusText(String statusText) {
		session.setStatusText(statusText);
	}

	@Override
	public void setHelpTopic(String helpTopic) {
		session.setHelpTopic(helpTopic);
	}

	/**
	 * Turns the user's navigation choice into a target window: a new session window, this window,
	 * or null for CANCEL. Callers treat null as "abort".
	 */
	public BaseWindow getActiveFrame() {
		NavigationMode choice = getNavigationMode();
		if (choice == NavigationMode.NEW_WINDOW) {
			return FrontendApplication.getInstance().createSessionWindow(false);
		} else if (choice == NavigationMode.THIS_WINDOW)
			return this;
		else
			return null;
	}

	/**
	 * When no session is open or it is not connected, this window is reused without asking.
	 * Otherwise the user picks a new window or this one. The description says what will happen to
	 * the current session: a snapshot is closed, an APPLICATION session is stopped, and other
	 * kinds are detached. Closing the chooser returns null, which maps to CANCEL.
	 */
	@Override
	public NavigationMode getNavigationMode() {
		if (session == null || !sessionController.isConnected())
			return NavigationMode.THIS_WINDOW;
		String action;
		if (sessionController.isLoadingSnapshot()) {
			action = "the current snapshot will be closed";
		} else
			action = "the currently active profiling session will be "
					+ (session.getSessionKind() == SessionKind.APPLICATION ? "stopped" : "detached");
		NavigationMode choice = (NavigationMode) GuiHelper.selectFromList(getFrame(), new OptionList(Arrays.asList(
				new Option(NavigationMode.NEW_WINDOW).withDefault(true),
				new Option(NavigationMode.THIS_WINDOW).withDescription("If you select this option, " + action + "."))).withTitle(
				"The Current Window Is In Use").withMessage("How do you wish to proceed?"), true);
		if (choice == null)
			choice = NavigationMode.CANCEL;
		return choice;
	}

	public void refreshMainPanel() {
		mainPanel2.refreshView();
	}

	@Override
	protected String getWindowTitle() {
		return FrontendApplication.productName;
	}

	@Override
	protected String getTitleSuffix() {
		return "Session";
	}

	@Override
	public ViewController getController() {
		return statusBar;
	}

	/**
	 * Shows a file chooser with a checkbox for customizing heap dump analysis, opening in the last
	 * used directory. On approval it saves the chosen file's parent directory to the global
	 * settings and the checkbox state to the static field, then opens the file. Returns false when
	 * the user cancels.
	 */
	public boolean openSnapshotDialog() {
		LineStyle fileChooser = new LineStyle();
		JPanel accessory = LineStyle.createAccessoryPanel();
		JCheckBox box = new JCheckBox("Customize heap dump analysis options", customizeHeapDumpOptions);
		accessory.add(box);
		fileChooser.setAccessory(accessory);
		String lastDir = ConfigManager.getInstance().getGlobalSettings().getDialogSettings().getLastDirectory();
		fileChooser.setCurrentDirectory(new File(lastDir));
		SnapshotFileFilters.addFileFilters(fileChooser);
		fileChooser.setFileSelectionMode(LineStyle.FILES_ONLY);
		fileChooser.setDialogTitle("Open snapshot");
		if (fileChooser.showOpenDialog(getFrame()) == LineStyle.APPROVE_OPTION) {
			ConfigManager cache = ConfigManager.getInstance();
			File selectedFile = fileChooser.getSelectedFile();
			cache.getGlobalSettings().getDialogSettings().setLastDirectory(selectedFile.getParent());
			cache.saveConfig();
			customizeHeapDumpOptions = box.isSelected();
			return openSnapshotFile(selectedFile, box.isSelected());
		}
		return false;
	}

	public boolean attachSessionPublic(FilterSettings session) {
		return attachSession(session);
	}

	public void setAttachedProcess(Process process) {
		attachedProcess = process;
	}

	public Process getAttachedProcess() {
		return attachedProcess;
	}

	public void setSessionMonitor(ConsoleFrame sessionMonitor) {
		this.sessionMonitor = sessionMonitor;
	}

	public ConsoleFrame getSessionMonitor() {
		return sessionMonitor;
	}

	public void addProfilingListener(ProfilingListener l) {
		profilingListeners.add(l);
	}

	public void removeProfilingListener(ProfilingListener l) {
		profilingListeners.remove(l);
	}

	/**
	 * Builds the event and notifies listeners later on the GUI thread through
	 * GuiHelper.invokeLater, so this may be called from any thread. Listeners added or removed
	 * before that runs are reflected in the loop.
	 */
	public void fireEvent(final Bookmark state, final JComponent component) {
		GuiHelper.invokeLater(new Runnable() {
			public void run() {
				ExportEvent ee = new ExportEvent(component, state);
				for (ProfilingListener l : profilingListeners) {
					l.onEvent(ee);
				}
			}
		});
	}

	/**
	 * Creates and registers each action and keeps it in a field. The menu, toolbar and getter
	 * methods read these fields, so this must run before they are built.
	 */
	@Override
	protected void createActions() {
		super.createActions();
		registerAction(profilingMenuAction = new OpenSessionAction(this));
		registerAction(exportSessionAction = new ExportSessionAction(this));
		registerAction(sessionsMenuAction = new ImportSessionAction(this));
		registerAction(sessionMenuAction = new SaveSnapshotAction(this));
		registerAction(openSnapshotAction = new OpenSnapshotAction(this));
		registerAction(ideIntegrationAction = new IdeIntegrationAction(this));
		registerAction(closeAction = new SessionSettingsAction(this));
		registerAction(exitAction = new ExitAction(this));
		registerAction(startAction2 = new AttachDetachAction(this));
		registerAction(saveSnapshotAction = new SaveHprofAction(this));
		registerAction(runGcAction = new RunGarbageCollectorAction(this));
		registerAction(addBookmarkAction = new AddBookmarkAction(this));
		registerAction(editBookmarksAction = new EditBookmarksAction(this));
		registerAction(globalFilterAction = new GlobalFilterAction(this));
		registerAction(triggersAction = new TriggersAction(this));
		registerAction(enableTriggerGroupsAction = new EnableTriggerGroupsAction(this));
		registerAction(requestTrackingAction = new RequestTrackingAction(this));
		registerAction(cpuViewAction = new CpuViewAction(this));
		registerAction(threadViewAction = new ThreadViewAction(this));
		registerAction(monitorViewAction = new MonitorViewAction(this));
		registerAction(memoryViewAction = new MemoryViewAction(this));
		registerAction(heapWalkerViewAction = new HeapWalkerViewAction(this));
		registerAction(telemetryViewAction = new TelemetryViewAction(this));
		registerAction(probesViewAction = new ProbesViewAction(this));
	}

	/**
	 * Uses the platform shortcut mask: N for the save actions, Alt+A for the file actions, S for
	 * saving a snapshot, F11 for the close action and F12 for the view action. The plain F11 key
	 * belongs to the attach action in buildMenuBar. KeyBindings is used here as the JMenu type for
	 * the two wizard submenus.
	 */
	@Override
	protected void addFileMenuItems(JMenu fileMenu) {
		super.addFileMenuItems(fileMenu);
		fileMenu.setMnemonic('S');
		FileActions a = getSaveActions();
		JMenuItem item = fileMenu.add(a);
		bindAccelerator(item, a, KeyStroke.getKeyStroke(KeyEvent.VK_N, KeyBindings.SHORTCUT_MASK));
		MainActions actions = getFileActions();
		item = fileMenu.add(actions);
		bindAccelerator(item, actions, KeyStroke.getKeyStroke(KeyEvent.VK_A, KeyBindings.SHORTCUT_MASK | KeyEvent.ALT_MASK));
		JMenu integrationMenu = new KeyBindings("Integration Wizards");
		integrationMenu.setIcon(GuiHelper.emptyIcon);
		integrationMenu.add(getEditActions());
		integrationMenu.add(getSessionActions());
		integrationMenu.add(getIdeAction());
		integrationMenu.add(getSourceActions());
		fileMenu.add(integrationMenu);
		JMenu conversionMenu = new KeyBindings("Conversion Wizards");
		conversionMenu.setIcon(GuiHelper.emptyIcon);
		conversionMenu.add(getConversionAction());
		conversionMenu.add(getConfigAction());
		conversionMenu.add(getStartAction());
		fileMenu.add(conversionMenu);
		fileMenu.addSeparator();
		fileMenu.add(profilingMenuAction);
		fileMenu.add(exportSessionAction);
		fileMenu.add(sessionsMenuAction);
		fileMenu.addSeparator();
		item = fileMenu.add(sessionMenuAction);
		bindAccelerator(item, sessionMenuAction, KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyBindings.SHORTCUT_MASK));
		fileMenu.add(openSnapshotAction);
		fileMenu.addSeparator();
		item = fileMenu.add(closeAction);
		bindAccelerator(item, closeAction, KeyStroke.getKeyStroke(KeyEvent.VK_F11, KeyBindings.SHORTCUT_MASK));
		ViewAction va = getViewAction();
		item = fileMenu.add(va);
		bindAccelerator(item, va, KeyStroke.getKeyStroke(KeyEvent.VK_F12, KeyBindings.SHORTCUT_MASK));
		fileMenu.addSeparator();
		fileMenu.add(ideIntegrationAction);
		fileMenu.addSeparator();
		fileMenu.add(exitAction);
	}

	/**
	 * Builds the Profiling and Go To menus. The heap chart and CPU monitor actions come from the
	 * MemoryView and CpuView inside mainPanel2, so the panel must already contain both views. In
	 * Go To, shortcut+1 to shortcut+7 switch top-level views. Memory, CPU, thread, monitor and
	 * telemetry also list their sub-views; heap walker and probes do not.
	 */
	@Override
	protected void buildMenuBar(JMenuBar mb) {
		JMenu profilingMenu = new KeyBindings("Profiling");
		profilingMenu.setMnemonic('P');
		JMenuItem item = profilingMenu.add(startAction2);
		bindAccelerator(item, startAction2, KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0));
		profilingMenu.addSeparator();
		HeapChart hc = mainPanel2.findView(MemoryView.class).getHeapChart();
		item = profilingMenu.add(hc);
		bindAccelerator(item, hc, KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0));
		CpuMonitor cm = mainPanel2.findView(CpuView.class).getCpuMonitor();
		item = profilingMenu.add(cm);
		bindAccelerator(item, cm, KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0));
		item = profilingMenu.add(requestTrackingAction);
		bindAccelerator(item, requestTrackingAction, KeyStroke.getKeyStroke(KeyEvent.VK_F8, KeyEvent.CTRL_MASK));
		profilingMenu.addSeparator();
		item = profilingMenu.add(triggersAction);
		bindAccelerator(item, triggersAction, KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0));
		item = profilingMenu.add(enableTriggerGroupsAction);
		bindAccelerator(item, enableTriggerGroupsAction, KeyStroke.getKeyStroke(KeyEvent.VK_F6, KeyEvent.SHIFT_MASK));
		profilingMenu.addSeparator();
		item = profilingMenu.add(saveSnapshotAction);
		bindAccelerator(item, saveSnapshotAction, KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.SHIFT_MASK | KeyBindings.SHORTCUT_MASK));
		item = profilingMenu.add(runGcAction);
		bindAccelerator(item, runGcAction, KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0));
		item = profilingMenu.add(addBookmarkAction);
		bindAccelerator(item, addBookmarkAction, KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0));
		profilingMenu.addSeparator();
		item = profilingMenu.add(editBookmarksAction);
		bindAccelerator(item, editBookmarksAction, KeyStroke.getKeyStroke(KeyEvent.VK_F3, KeyEvent.SHIFT_MASK));
		profilingMenu.add(globalFilterAction);
		JMenu goToItem = new KeyBindings("Go To");
		goToItem.setMnemonic('G');
		addGoToItem(goToItem, memoryViewAction, KeyEvent.VK_1);
		addViewMenuItems(goToItem, memoryViewAction.getViewClass());
		goToItem.addSeparator();
		addGoToItem(goToItem, heapWalkerViewAction, KeyEvent.VK_2);
		goToItem.addSeparator();
		addGoToItem(goToItem, cpuViewAction, KeyEvent.VK_3);
		addViewMenuItems(goToItem, cpuViewAction.getViewClass());
		goToItem.addSeparator();
		addGoToItem(goToItem, threadViewAction, KeyEvent.VK_4);
		addViewMenuItems(goToItem, threadViewAction.getViewClass());
		goToItem.addSeparator();
		addGoToItem(goToItem, monitorViewAction, KeyEvent.VK_5);
		addViewMenuItems(goToItem, monitorViewAction.getViewClass());
		goToItem.addSeparator();
		addGoToItem(goToItem, telemetryViewAction, KeyEvent.VK_6);
		addViewMenuItems(goToItem, telemetryViewAction.getViewClass());
		goToItem.addSeparator();
		addGoToItem(goToItem, probesViewAction, KeyEvent.VK_7);
		mb.add(profilingMenu);
		mb.add(goToItem);
	}

	private void addGoToItem(JMenu goToItem, ViewSwitchAction memoryViewAction2, int keyCode) {
		JMenuItem menuItem = goToItem.add(memoryViewAction2);
		// Names the menu item after the action's NAME value.
		menuItem.setName((String) memoryViewAction2.getValue(AbstractAction.NAME));
		bindAccelerator(menuItem, memoryViewAction2, KeyStroke.getKeyStroke(keyCode, KeyBindings.SHORTCUT_MASK));
	}

	/**
	 * Adds one select item per sub-view of the given view and skips null entries. Each item is
	 * named "owner/view"; for example, an owner action named "A" and a sub-view named "b" give
	 * "A/b".
	 */
	private void addViewMenuItems(JMenu goToItem, Class<? extends AbstractView> viewClass) {
		AbstractView view = mainPanel2.findView(viewClass);
		for (BaseView v : view.getViews()) {
			if (v == null)
				continue;
			ViewSelectAction selectAction = new ViewSelectAction(this, v);
			JMenuItem menuItem = goToItem.add(selectAction);
			menuItem.setName(view.getOwner().getValue(Action.NAME) + "/" + v.getName());
		}
	}

	/**
	 * The status bar is built before the SessionController and SessionViewPanel, which are both
	 * built with this window. initialize runs right after construction, before any menu or toolbar
	 * code looks up views in the panel.
	 */
	@Override
	protected void createMainPanel() {
		super.createMainPanel();
		statusBar = new Icons(this);
		sessionController = new SessionController(this);
		mainPanel2 = new SessionViewPanel(this);
		mainPanel2.initialize();
	}

	@Override
	protected void customizeToolBar(JToolBar toolBar) {
		toolBar.add(getNewAction().toToolbarButton(true));
		toolBar.add(startAction2.toToolbarButton(true));
		toolBar.add(sessionMenuAction.toToolbarButton(true));
		toolBar.add(getThreadAction().toToolbarButton(true));
		toolBar.add(runGcAction.toToolbarButton(true));
		toolBar.add(addBookmarkAction.toToolbarButton(true));
		toolBar.addSeparator();
		// Like buildMenuBar, this looks up MemoryView and CpuView in mainPanel2, so the panel must
		// already hold them.
		toolBar.add(mainPanel2.findView(MemoryView.class).getHeapChart().toToolbarButton(true));
		toolBar.add(mainPanel2.findView(CpuView.class).getCpuMonitor().toToolbarButton(true));
		toolBar.add(requestTrackingAction.toToolbarButton(true));
		toolBar.addSeparator();
		toolBar.add(closeAction.toToolbarButton(true));
	}

	@Override
	protected void customizePanel(JPanel mainPanel) {
		mainPanel.add(mainPanel2, BorderLayout.CENTER);
		mainPanel.add(statusBar, BorderLayout.SOUTH);
	}

	/**
	 * After the base layout, it resets the panel's views and hands the triggers and
	 * request-tracking actions to the status bar.
	 */
	@Override
	protected void buildLayout(boolean isStartup) {
		super.buildLayout(isStartup);
		mainPanel2.resetViews();
		statusBar.addTriggersAction(triggersAction);
		statusBar.addAction(requestTrackingAction);
	}

	/**
	 * Registers the window with the session registry once it is shown; setBusy(true) unregisters
	 * it again.
	 */
	@Override
	protected void showWindow() {
		super.showWindow();
		ConfigManager.getInstance().getSessionRegistry().register(this);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowActivated(WindowEvent e) {
				activationTime = System.currentTimeMillis();
			}

			@Override
			public void windowDeactivated(WindowEvent e) {
				Window opposite = e.getOppositeWindow();
				// Losing focus to a modal BaseDialog whose parent is this frame sets the time to
				// 0. Any other deactivation stores a time 300 ms in the past.
				if (opposite != null && opposite.getParent() == getFrame() && opposite instanceof BaseDialog
						&& ((BaseDialog) opposite).isModal()) {
					activationTime = 0;
				} else {
					activationTime = System.currentTimeMillis() - 300;
				}
			}
		});
	}

	/**
	 * Keeps only the first three characters of the agent's version, e.g. "1.8.0" becomes "1.8",
	 * and does nothing for shorter versions. The string is compared with the session's minimum
	 * version as text. Only when it sorts lower and a JavaVersion matches the label does the
	 * session switch to a manual target version. The script compile check then runs either way.
	 */
	public void openSnapshotFromComm(LoadInfo loadInfo) {
		if (loadInfo == null)
			return;
		String version = loadInfo.getVersion();
		if (version.length() < 3)
			return;
		version = version.substring(0, 3);
		JavaVersion javaVersion = JavaVersion.fromLabel(version);
		if (version.compareTo(getSettings2().getMinVersion()) < 0 && javaVersion != null) {
			session.resetSnapshotSettings();
			session.setTargetVersionMode(TargetVersionMode.MANUAL);
			session.setJavaVersion(javaVersion);
		}
		new ScriptCompileChecker(getFrame()).compileAll(session);
	}

	/**
	 * The dialog is created once and reused. Returns true unless the user cancelled it.
	 */
	public boolean showStartupDialog(LoadInfo loadInfo) {
		if (configDialog == null)
			configDialog = new StartupDialog(this);
		configDialog.setServerInfo(loadInfo);
		configDialog.setVisible(true);
		return !configDialog.isCancelled();
	}

	public void connectSession() {
		sessionController.connect(true);
	}

	/**
	 * Shows the dialog again after each failed attach, and stops when an attach succeeds or the
	 * user cancels.
	 */
	public void showAnalysisDialog() {
		if (analysisDialog == null)
			analysisDialog = new OpenSessionDialog(this);
		for (;;) {
			analysisDialog.setVisible(true);
			if (!analysisDialog.isCancelled()) {
				if (attachSession(analysisDialog.getSelectedSession()))
					break;
			} else
				break;
		}
	}

	/**
	 * Records the IDE request and its communicator, and registers the request's external key with
	 * the session first. When the attach fails, or the launch fails after it, the request is sent
	 * back through the communicator. On success lastRequest is cleared, but pendingRequest stays
	 * set.
	 */
	public void startProfilingRequest(FilterSettings session, AbstractProfilingRequest request, IdeCommunicator ideCommunicator) {
		FrontendApplication.getInstance().prepareForProfiling();
		String externalKey = request.getExternalKey();
		if (externalKey != null) {
			ConfigManager ac = ConfigManager.getInstance();
			ac.registerExternalKey(session, externalKey);
		}
		pendingRequest = request;
		lastRequest = request;
		requestHandler = ideCommunicator;
		if (!attachSession(session) || sessionController.isLaunchFailed()) {
			ideCommunicator.send(request);
		} else {
			lastRequest = null;
		}
	}

	/**
	 * On failure the request is sent back and this window's request state is left unchanged. On
	 * success the communicator and the request are kept as the pending ones, and lastRequest is
	 * not touched.
	 */
	public void handleLoadSnapshot(LoadSnapshotRequest request, IdeCommunicator ideCommunicator) {
		if (!loadSnapshotFile(request.getSnapshotFile()))
			ideCommunicator.send(request);
		else {
			requestHandler = ideCommunicator;
			pendingRequest = request;
		}
	}

	public void reattachSession(FilterSettings session) {
		attachSession(session);
	}

	/**
	 * Always opens without the customize option.
	 */
	public boolean loadSnapshotFile(File snapshotFile) {
		return openSnapshotFile(snapshotFile, false);
	}

	/**
	 * A null file, or a cancelled navigation choice, returns false. When another window is chosen,
	 * that window loads the file itself. Otherwise the current session is disconnected and
	 * replaced by an empty FilterSettings, and the controller is told whether a session had been
	 * open before. On failure the session is closed and the close action disabled.
	 */
	public boolean openSnapshotFile(File snapshotFile, boolean customize) {
		if (snapshotFile == null)
			return false;
		MainWindow mainWindow = (MainWindow) getActiveFrame();
		if (mainWindow == null)
			return false;
		if (mainWindow != this)
			return mainWindow.loadSnapshotFile(snapshotFile);
		prepareClose();
		setTitle(snapshotFile.getName() + " - " + FrontendApplication.productName);
		FilterSettings oldSession = session;
		displaySession = session = new FilterSettings();
		boolean ok = sessionController.openSnapshot(oldSession != null, snapshotFile, customize);
		updateSourceViewer();
		if (!ok) {
			closeSession();
			closeAction.setEnabled(false);
		}
		return ok;
	}

	@Override
	public void prepareClose() {
		if (sessionController.isConnected())
			sessionController.disconnect();
	}

	/**
	 * Routes the session through getActiveFrame like openSnapshotFile. It then disconnects, adopts
	 * newSession for both fields and sets the title. When the window is not visible it returns
	 * false, and the new session stays set without a connect.
	 */
	private boolean attachSession(FilterSettings newSession) {
		if (newSession == null)
			return false;
		MainWindow mainWindow = (MainWindow) getActiveFrame();
		if (mainWindow == null)
			return false;
		if (mainWindow != this)
			return mainWindow.attachSession(newSession);
		prepareClose();
		this.session = newSession;
		displaySession = newSession;
		String title = session.getName();
		FrontendApplication app = FrontendApplication.getInstance();
		// The index from the application is used in the title; for example, index 2 gives "Name
		// [2] - product".
		int nextIndex = app.getNextSessionIndex(session);
		updateWindowTitle(title, nextIndex);
		if (!isVisible())
			return false;
		boolean ok;
		// local attach sessions are always retried, other sessions only when the main panel asks for it
		do {
			ok = sessionController.connect(true);
		} while (!ok && (session.getSessionKind() == SessionKind.LOCAL_ATTACH || getMainPanel().isSessionBusy(session)));
		// Title, index and the cleared lastRequest are stored even when the connect failed, and
		// closeSession runs after that.
		sessionTitle = title;
		sessionIndex = nextIndex;
		lastRequest = null;
		updateSourceViewer();
		if (!ok)
			closeSession();
		return ok;
	}

	/**
	 * Hides a displayed source viewer and refreshes it. This runs after a session or snapshot
	 * changes and when the window is deactivated.
	 */
	private void updateSourceViewer() {
		SourceViewerFrame viewer = getSourceViewer();
		if (viewer != null) {
			if (viewer.isDisplayed())
				viewer.setDisplayed(false);
			viewer.refresh();
			viewer = null;
		}
	}

	public void prepareDisplaySession() {
		// A live session with a snapshot source shows a copy of that source. While a snapshot is
		// loading, or when there is no source, the session itself is shown.
		if (session.getSnapshotSource() != null && !sessionController.isLoadingSnapshot()) {
			displaySession = new FilterSettings();
			displaySession.copyFrom(session.getSnapshotSource());
		} else {
			displaySession = session;
		}
	}

	/**
	 * Index 1 gives "title - product". A null title, as passed by closeSession, gives the product
	 * name alone. Any other index goes in brackets, e.g. "title [3] - product". The index check
	 * comes first, so the title is only tested for null when the index is not 1.
	 */
	private void updateWindowTitle(String title, int nextIndex) {
		if (nextIndex == 1) {
			setTitle(title + " - " + FrontendApplication.productName);
		} else if (title == null) {
			setTitle(FrontendApplication.productName);
		} else {
			setTitle(title + " [" + nextIndex + "] - " + FrontendApplication.productName);
		}
	}

	/**
	 * Synchronized, so two calls from different threads do not overlap. It does nothing while
	 * setBusy is running, or when there is no pending request or that request has no external key.
	 * Otherwise the key is stored against the current session and the configuration is saved.
	 */
	public synchronized void saveSessionIfNamed() {
		if (inSaveDialog)
			return;
		String externalKey = null;
		if (pendingRequest != null)
			externalKey = pendingRequest.getExternalKey();
		if (externalKey != null) {
			ConfigManager ac = ConfigManager.getInstance();
			ac.setExternalKey(session, externalKey);
			ac.saveConfig();
		}
	}


	/**
	 * Drops the IDE communicator and both requests, so later closes no longer store an external
	 * key or send replies.
	 */
	public void clearPendingRequests() {
		requestHandler = null;
		pendingRequest = null;
		lastRequest = null;
	}

	/**
	 * Closing needs no confirmation when no session is open or its profiling port is not ready.
	 * Otherwise the user confirms, and the question and help topic say "snapshot" or "session"
	 * depending on what is loaded.
	 */
	@Override
	public boolean canClose() {
		if (session == null || !sessionController.isProfilingPortReady())
			return true;
		return GuiHelper.selectEnumWithSettings(getFrame(), "Really close current " + (sessionController.isLoadingSnapshot() ? "snapshot" : "session") + "?",
				YesNo.YES, YesNo.NO, 3,
				sessionController.isLoadingSnapshot() ? HelpTopic.CLOSE_SNAPSHOT_WARNING : HelpTopic.CLOSE_SESSION_WARNING).isYes();
	}
	
	public void showGroupIdDialog() {
		if (groupIdDialog == null)
			groupIdDialog = new GroupIdDialog(this);
		groupIdDialog.showDialog(true);
	}

	/**
	 * Collects each distinct non-empty group ID in the order first seen; for example, triggers
	 * with "a", "", "a", "b" give [a, b]. With no IDs it shows an explanation and returns.
	 * Otherwise the reused dialog lets the user pick groups, and a confirmed choice enables or
	 * disables those groups through the controller.
	 */
	public void showTriggerGroupDialog() {
		List<String> groupIds = new ArrayList<String>();
		for (Trigger t : session.getTriggerSettings().getTriggers()) {
			String groupId = t.getGroupId();
			if (groupId.length() > 0 && !groupIds.contains(groupId))
				groupIds.add(groupId);
		}
		if (groupIds.size() == 0) {
			GuiHelper.showMessage(getFrame(), "No trigger with a configured group ID has been found for this session.\n\n"
					+ "To use this feature, please open the trigger settings and define\n" + "group IDs in the \"Group ID\" step of the trigger configuration wizard.",
					JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		if (triggerGroupDialog == null)
			triggerGroupDialog = new TriggerGroupDialog(this);
		triggerGroupDialog.setGroupIds(groupIds);
		triggerGroupDialog.setVisible(true);
		if (!triggerGroupDialog.isCancelled()) {
			sessionController.setTriggerGroupsEnabled(triggerGroupDialog.isEnableSelected(), triggerGroupDialog.getSelectedGroups());
		}
	}

	public void confirmAndCloseSession() {
		if (!canClose())
			return;
		// Passing false keeps the window registered and skips the panel's onSessionOpen;
		// closeSession then clears the session state.
		setBusy(false);
		closeSession();
	}

	/**
	 * Clears both session fields, resets the views, disables the session-bound actions and resets
	 * the title to the product name alone. Many methods need a session, so they must not be called
	 * after this until a new one is attached.
	 */
	public void closeSession() {
		this.session = null;
		displaySession = null;
		mainPanel2.resetViews();
		exitAction.setEnabled(false);
		getThreadAction().setEnabled(false);
		closeAction.setEnabled(false);
		getExportAction().setEnabled(false);
		startAction2.setEnabled(false);
		editBookmarksAction.setEnabled(false);
		globalFilterAction.setEnabled(false);
		updateSourceViewer();
		updateWindowTitle(null, 0);
	}

	public void markSnapshotClosed() {
		triggersAction.setTriggersAvailable(false);
		mainPanel2.onClose();
	}

	/**
	 * A loaded snapshot disables both trigger actions. Triggers count as available only for a live
	 * session whose settings allow opening a snapshot.
	 */
	public void updateToolbarState() {
		boolean snapshotLoaded = sessionController.isLoadingSnapshot();
		enableTriggerGroupsAction.setEnabled(!snapshotLoaded);
		triggersAction.setEnabled(!snapshotLoaded);
		triggersAction.setTriggersAvailable(!snapshotLoaded && session.canOpenSnapshot());
		mainPanel2.onTick();
	}

	/**
	 * On deactivation it tells the session monitor, if one is set, and hides and refreshes the
	 * source viewer.
	 */
	@Override
	public void onWindowStateChanged(boolean active) {
		super.onWindowStateChanged(active);
		if (!active) {
			if (sessionMonitor != null)
				sessionMonitor.onWindowStateChanged(false);
			updateSourceViewer();
		}
	}
	
	/**
	 * Adds a method to the session's exceptional methods and applies the settings. A method
	 * already in the list, found by equals through indexOf, only shows a warning. When the filter
	 * check on its class returns true, the user is asked to add an inclusive filter named after
	 * the class. Any answer but YES_OPTION stops without adding the method.
	 */
	public void addExceptionalMethod(ClassInfo mInfo, Window owner) {
		MethodSignature mSig = new MethodSignature(mInfo);
		List<MethodSignature> methods = session.getExceptionalMethods().getMethods();
		if (methods.indexOf(mSig) > -1) {
			GuiHelper.showMessage(owner, "The selected method is already contained in the list of exceptional methods.", 
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		if (session.getFilters().isClassProfiled(mSig.getClassName())) {
			int response = GuiHelper.askOption2(owner,
					"The selected method is in a class that is not profiled. Adding it as an exceptional method \nwill have no effect unless you include the class for profiling.\n\n" +
					"Do you wish to add the class as an inclusive filter?", 
					new String[] { "Add Inclusive Filter", "Cancel" }, 
					JOptionPane.WARNING_MESSAGE);
			if (response != JOptionPane.YES_OPTION)
				return;
			FilterConfig fConfig = new FilterConfig();
			fConfig.setType(FilterMode.INCLUSIVE);
			fConfig.setName(mSig.getClassName());			
			session.getFilters().getFilterList().add(fConfig);
		}
		methods.add(mSig);
		applyProfilingSettings(owner, true);
	}

	/**
	 * Returns false at once when the session is not connected; in that case nothing is saved or
	 * synchronized either. With save true, the configuration is saved and synchronized before the
	 * user is asked. Only a JVMTI11 agent can apply settings to the running session; any other
	 * agent gets a message that they take effect next time.
	 */
	public boolean applyProfilingSettings(Window owner, boolean save) {
		if (!sessionController.isConnected())
			return false;
		if (save) {
			ConfigManager.getInstance().saveConfig();
			synchronizeConfigFile();
		}
		if (sessionController.getJvmtiVersion() == AgentInterface.JVMTI11) {
			String desc = "";
			boolean immediately = true;
			boolean dynamicInstr = session.getInstrumentationType() == RecordingType.DYNAMIC_INSTRUMENTATION;
			if (dynamicInstr) {
				LoadInfo loadInfo = sessionController.getLoadInfo();
				// With dynamic instrumentation, the instrumented-class estimate sets the default
				// choice. For example, an estimate of 12000 against a limit of 10000 makes "Apply
				// later" the default and adds a warning. An estimate below the limit adds a
				// description instead, and an estimate equal to the limit adds neither.
				if (InstrumentationHelper.isAvailable(loadInfo)) {
					long instrumented = InstrumentationHelper.estimateInstrumentedClasses(loadInfo, session);
					long limit = InstrumentationHelper.getClassLimit(loadInfo);
					if (limit > 0 && instrumented > limit) {	
						immediately = false;
						desc = "<br><br>" + InstrumentationHelper.describeTooManyClasses(instrumented, limit);
					} else if (instrumented < limit) {
						desc = InstrumentationHelper.describeInstrumentedClasses(instrumented, limit);
					}
				}
			}
			if (GuiHelper.selectFromListWithSettings(owner, new OptionList(
				Arrays.asList(
					new Option("Apply now").withDescription(
							"Previously recorded profiling data and heap dumps will be lost.<br><br><small>Depending on the amount of instrumented classes, this can take some time." + desc + "</small>").
						withValue(YesNo.YES).
						withDefault(immediately), 
					new Option("Apply later").
						withDescription("The new profiling settings will be applied when you start this the session the next time.").
						withValue(YesNo.NO).
						withDefault(!immediately))).
					withTitle("Profiling Settings Have Changed"). 
					withMessage("When should the profiling settings be applied?"), false, HelpTopic.APPLY_PROFILING_SETTINGS_QUESTION) == YesNo.YES) {
				// After applying, the display session becomes a fresh copy of the session's
				// snapshot source.
				sessionController.applySettings(owner);
				displaySession = new FilterSettings();
				displaySession.copyFrom(session.getSnapshotSource());
				return true;
			}
			return false;
		} else {
			// The help topic is attached only when save is false.
			GuiHelper.showMessageWithSettings(owner, 
					"This session is currently active. The new profiling settings\n" +
					"will be effective the next time this session is started.", 
					JOptionPane.WARNING_MESSAGE,
					save ? null : HelpTopic.SESSION_OPEN_WARNING);
			return false;
		}
	}

}
