/*
 * Main profiler window that is bound to one live session or opened snapshot at a time and can be
 * rebound to another later. Sessions start through loadSession and snapshots open through
 * openSnapshotFile. Both first call getTargetWindow, which may ask the user and hand the work to a
 * new frame, and then disconnect whatever this frame was showing before installing a new
 * SessionConfig. The shared state is sessionConf (the live configuration) and displayedConf (the
 * configuration shown to the user, either the same object or a copy of its saved configuration),
 * plus profilingCommand and ideConnection when the session came from an IDE command, and
 * snapshotFile. resetSessionState clears that state and disables the actions, and setBusy runs the
 * closing sequence: save prompts, then disconnect. createQuickStartPanel must run before
 * customizePanel and createLayout, and createActions before the menu and toolbar methods, because
 * the later methods read the fields the earlier ones create.
 */
package com.zendeno.frontend;

import com.welneria.framework.gui.CascadingFrame;
import com.welneria.framework.gui.DiscardChoice;
import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.ProceedOption;
import com.welneria.framework.gui.ProgressDialogs;
import com.welneria.framework.gui.SnapshotChoice;
import com.welneria.framework.gui.StackedDialog;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.WindowChoice;
import com.welneria.framework.gui.YesNo;
import com.welneria.framework.gui.commandlink.CommandLinkButton;
import com.welneria.framework.gui.commandlink.CommandLinkPanel;
import com.welneria.framework.gui.navigation.PanelSelector;
import com.welneria.framework.gui.recent.RecentFileHandler;
import com.welneria.framework.gui.recent.RecentMenu;
import com.welneria.framework.gui.toolbar.ButtonList;
import com.welneria.framework.gui.toolbar.ButtonSection;
import com.welneria.framework.util.FileNames;
import com.welneria.core.java.jdk.SourceList;
import com.install4j.runtime.filechooser.FileChooser;
import com.install4j.runtime.filechooser.FileChooserQuestion;
import com.zendeno.settings.FilterListener;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.settings.SessionConfig;
import com.zendeno.settings.SessionConfigHolder;
import com.zendeno.launch.JavaVersion;
import com.zendeno.launch.JdkDetectionMode;
import com.zendeno.launch.SessionType;
import com.zendeno.export.MessageFlag;
import com.zendeno.viewfilter.method.PlainMethod;
import com.zendeno.trigger.Trigger;
import com.zendeno.core.agent.AgentType;
import com.zendeno.core.agent.JvmVersion;
import com.zendeno.core.agent.config.InstrumentationType;
import com.zendeno.core.agent.info.RecordingInfo;
import com.zendeno.core.agent.info.VmInfo;
import com.zendeno.core.analysis.HeapAnalysisOptions;
import com.zendeno.core.calltree.CallTreeNode;
import com.zendeno.core.calltree.MethodInfo2;
import com.zendeno.core.snapshotcheck.SnapshotFiles;
import com.zendeno.agent.util.TempFileCleaner;
import com.zendeno.attach.AttachableJvm;
import com.zendeno.attach.impl.error.AttachUnsupportedException;
import com.zendeno.frontend.actions.AddBookmarkAction;
import com.zendeno.frontend.actions.AttachDetachAction;
import com.zendeno.frontend.actions.ConfigureRecordingProfilesAction;
import com.zendeno.frontend.actions.EditBookmarksAction;
import com.zendeno.frontend.actions.EnableTriggerGroupsAction;
import com.zendeno.frontend.actions.ExportSessionSettingsAction;
import com.zendeno.frontend.actions.IdeIntegrationsAction;
import com.zendeno.frontend.actions.ImportSessionSettingsAction;
import com.zendeno.frontend.actions.MarkHeapAction;
import com.zendeno.frontend.actions.OpenSessionAction;
import com.zendeno.frontend.actions.OpenSnapshotAction;
import com.zendeno.frontend.actions.RequestTrackingAction;
import com.zendeno.frontend.actions.RunGarbageCollectorAction;
import com.zendeno.frontend.actions.SaveAction;
import com.zendeno.frontend.actions.SaveHprofSnapshotAction;
import com.zendeno.frontend.actions.SaveRecordingsAsProfileAction;
import com.zendeno.frontend.actions.SessionSettingsAction;
import com.zendeno.frontend.actions.ShowGlobalFiltersAction;
import com.zendeno.frontend.actions.StartRecordingsAction;
import com.zendeno.frontend.actions.StopRecordingsAction;
import com.zendeno.frontend.actions.TriggersAction;
import com.zendeno.frontend.views.FrontendPanel;
import com.zendeno.frontend.views.ProfilerWindow;
import com.zendeno.frontend.views.StatusBar;
import com.zendeno.frontend.views.actions.CloseSessionAction;
import com.zendeno.frontend.views.actions.CustomizeAction;
import com.zendeno.frontend.views.actions.FileActions;
import com.zendeno.frontend.views.actions.HeapAction;
import com.zendeno.frontend.widgets.AutoUpdatable;
import com.zendeno.frontend.views.widgets.DetailEvent;
import com.zendeno.frontend.views.widgets.DetailListener;
import com.zendeno.frontend.widgets.ExportableView;
import com.zendeno.frontend.views.widgets.SelectableView;
import com.zendeno.frontend.view.detail.action.DockToggleAction;
import com.zendeno.frontend.details.DetailsPanel;
import com.zendeno.frontend.views2.ProfilingDataListener;
import com.zendeno.frontend.callgraph.CallGraph;
import com.zendeno.frontend.ide2.IdeCommunicator;
import com.zendeno.frontend.settings.ProfilingSettingsUpdater;
import com.zendeno.frontend.settings.RetransformEstimator;
import com.zendeno.frontend.session.SessionStartupPanel;
import com.zendeno.frontend.settings.dialogs.methods.ExceptionalMethodPanel;
import com.zendeno.frontend.script.dialog.ScriptCompileChecker;
import com.zendeno.frontend.floating.FloatingView;
import com.zendeno.frontend.attach.AttachMode;
import com.zendeno.frontend.attach.ConnectionInfo;
import com.zendeno.frontend.attach.TriggerDialog;
import com.zendeno.frontend.source.SourceViewer;
import com.zendeno.integrations.commands.AbstractProfilingCommand;
import com.zendeno.integrations.commands.DataCommand;
import com.zendeno.integrations.commands.GraphConfiguration;
import com.zendeno.integrations.commands.LoadSnapshotCommand;
import com.zendeno.integrations.commands.ProfilingCommand;
import com.zendeno.integrations.commands.RemoteProfilingCommand;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * Frame window that encapsulates the GUI with all the views. The frame window is
 * assigned to exactly one session at a time, but its assignment can change over
 * time.
 *
 */
public class SessionFrame extends ProfilerWindow implements SessionConfigHolder {
	/**
	 * Name given to the popup menu of the "Conversion Wizards" submenu built in populateMenu, so
	 * that the popup can be looked up by name.
	 */
	public static final String CONVERSION_MENU_POPUP_NAME = "conversionMenuPopup";

	/**
	 * Static, so one checkbox question is shared by every frame's open-snapshot chooser; its
	 * selected state carries over between uses until resetCustomizeQuestion clears it, and it
	 * becomes the customizeHeapAnalysisOptions argument.
	 */
	private static FileChooserQuestion customizeQuestion = new FileChooserQuestion(
			"Customize analysis", false);
	private static FileChooserQuestion deobfuscateQuestion = new FileChooserQuestion(
			"Deobfuscate", false);

	public static void resetCustomizeQuestion() {
		customizeQuestion.setSelected(false);
	}

	/**
	 * Created in createQuickStartPanel; most methods below dereference it without a null check, so
	 * they rely on that having run.
	 */
	private ProfilingController controller;
	/**
	 * Configuration of the current session or snapshot; null before the first load and after
	 * release or resetSessionState, which is why the count getters return 0 and canQuit returns
	 * false in that state.
	 */
	private SessionConfig sessionConf;
	/**
	 * Configuration shown in the UI: either the same object as sessionConf or a fresh copy of
	 * sessionConf's saved configuration (see updateDisplayedConf and applyProfilingSettings).
	 */
	private SessionConfig displayedConf;
	/**
	 * Assigned in loadSession only after the start attempts have finished, whether they succeeded
	 * or not.
	 */
	private String sessionName;
	private int sessionIndex;

	/**
	 * Each action field holds an instance of its declared type, created once in createActions; the
	 * getters further down return these fields under names of their own, so go by the declared
	 * types.
	 */
	private CustomizeAction customizeAction;
	private OpenSessionAction startPageAction;
	private SaveAction saveAction;
	private OpenSnapshotAction closeAction2;
	private IdeIntegrationsAction exitAction2;
	private ExportSessionSettingsAction helpAction;
	private ImportSessionSettingsAction preferencesAction;
	private SessionSettingsAction snapshotAction;
	private CloseSessionAction viewsAction;
	private AttachDetachAction startSessionAction;
	private SaveHprofSnapshotAction lockAction;
	private MarkHeapAction monitorAction;
	private RunGarbageCollectorAction findAction;
	private AddBookmarkAction threadAction;
	private EditBookmarksAction heapDumpAction;
	private ShowGlobalFiltersAction traceAction;
	private TriggersAction startProfilingAction;
	private EnableTriggerGroupsAction stopProfilingAction;
	private RequestTrackingAction cpuViewAction;
	private ConfigureRecordingProfilesAction memoryAction;
	private SaveRecordingsAsProfileAction navigationAction;
	private StopRecordingsAction runAction;
	private StartRecordingsAction eventAction;

	/**
	 * These four panels are built in createQuickStartPanel; triggerDialog is created lazily by
	 * showAttachDialog and reused on later calls.
	 */
	private SessionView sessionPanel;
	private StatusBarPanel statusPanel;
	private DetailsPanel detailsPanel;
	private TriggerDialog triggerDialog;
	/**
	 * Destroyed by setBusy only when the controller was connected and this is the application's
	 * last window.
	 */
	private Process externalProcess;
	/**
	 * Notified in setSessionActive(false) when it is set.
	 */
	private FloatingView dataSource;
	/**
	 * Created on first use by showStartupDialog and reused; release drops it, so the next call
	 * builds a new one.
	 */
	private SessionStartupPanel startupDialog;
	/**
	 * Set together with profilingCommand by loadSession and loadSnapshot; clearPendingCommand
	 * drops both only while no snapshotFile is set.
	 */
	private IdeCommunicator ideConnection;
	private AbstractProfilingCommand profilingCommand;
	/**
	 * True only while setBusy runs; during that time getExternalKey returns null, so
	 * saveSessionName stores nothing.
	 */
	private boolean closing;
	/**
	 * A HashSet, so adding the same listener twice has no effect and listeners are called in no
	 * fixed order; no removal method is shown here.
	 */
	private Set<DetailListener> listeners = new HashSet<DetailListener>();
	/**
	 * BookmarksDialog created lazily by startSessionTimer.
	 */
	private BookmarksDialog sessionTimer;
	private TriggerGroupDialog triggerGroupDialog;

	/**
	 * Set to the current time on activation; on deactivation it becomes 0 or the current time
	 * minus 300 ms (see onDeactivated).
	 */
	private long lastFocusTime;

	private File snapshotFile;
	private RecentFileHandler openFileListener = SnapshotOpener.createRecentFileHandler((file, options) -> {
		if (!FrontendApplication.tryOpenInExistingWindow(file, this)) {
			openSnapshotFile(file, false, options != null, options, false);
		}
	});
	/**
	 * Set by showStartupDialog when the user cancels; setting it to true also resets the UI at
	 * once.
	 */
	private boolean resetPending;
	/**
	 * True only for the duration of refreshWhileUpdating.
	 */
	private boolean updating;

	public SessionFrame(boolean testMode) {
		super();
		initialize(testMode);
	}

	public SessionFrame() {
		this(false);
	}

	/**
	 * Drops the configurations and the lazily created dialogs; their creators check for null, so
	 * later use builds new dialogs.
	 */
	@Override
	public void release() {
		super.release();
		displayedConf = null;
		sessionConf = null;
		dataSource = null;
		startupDialog = null;
		triggerDialog = null;
	}

	public IdeCommunicator getIdeConnection() {
		return ideConnection;
	}

	public DetailsPanel getDetailsPanel() {
		return detailsPanel;
	}

	@Override
	public Icon getIcon() {
		return IconLoader.frameIcon;
	}

	@Override
	public List<? extends Image> getIconImages() {
		return IconLoader.frameIconImages;
	}

	public StatusBarPanel getStatusPanel() {
		return statusPanel;
	}

	/**
	 * Returns if this frame is currently updating with a new session.
	 * @return true if this frame is currently updating
	 */
	public boolean isUpdating() {
		return updating;
	}

	@Override
	public void addSearchResult(DockToggleAction action,
			AutoUpdatable updatable) {
		super.addSearchResult(action, updatable);
		// Besides the base-class handling, points the status bar at the most recently added search
		// result.
		statusPanel.setView(updatable);
	}

	public long getFocusTime() {
		return lastFocusTime;
	}

	/**
	 * Returns 0 when no session is loaded.
	 */
	public int getSessionThreadCount() {
		if (sessionConf == null)
			return 0;
		return sessionConf.getThreadCount();
	}

	public int getSessionAgentCount() {
		if (sessionConf == null)
			return 0;
		return sessionConf.getAgentCount();
	}

	/**
	 * Precondition: updatable must implement FilterListener, or the cast throws
	 * ClassCastException; with no session loaded nothing is registered.
	 */
	@Override
	public void showDocument(AutoUpdatable updatable) {
		if (sessionConf != null) {
			sessionConf.addFilterListener((FilterListener) updatable);
		}
	}

	@Override
	public void hideDocument(AutoUpdatable updatable) {
		// Mirror of showDocument; the same FilterListener cast applies.
		if (sessionConf != null) {
			sessionConf.removeFilterListener((FilterListener) updatable);
		}
	}

	public ProfilingController getController() {
		return controller;
	}

	public SessionView getMainPanel() {
		return sessionPanel;
	}

	@Override
	public SessionConfig getSessionConf() {
		return sessionConf;
	}

	public SessionConfig getDisplayedConf() {
		return displayedConf;
	}

	public String getSessionName() {
		return sessionName;
	}

	public int getSessionIndex() {
		return sessionIndex;
	}

	public AbstractProfilingCommand getProfilingCommand() {
		return profilingCommand;
	}

	/**
	 * From here on, several getter names differ from the fields they return; each returns the
	 * action of its declared return type.
	 */
	public AttachDetachAction getSaveSessionAction() {
		return startSessionAction;
	}

	public SessionSettingsAction getDetachAction() {
		return snapshotAction;
	}

	public CloseSessionAction getTreeView() {
		return viewsAction;
	}

	public RunGarbageCollectorAction getHeapDumpAction() {
		return findAction;
	}

	public SaveRecordingsAsProfileAction getCreateAction() {
		return navigationAction;
	}

	public TriggersAction getStartProfilingAction() {
		return startProfilingAction;
	}

	public EnableTriggerGroupsAction getStopProfilingAction() {
		return stopProfilingAction;
	}

	public ShowGlobalFiltersAction getTraceAction() {
		return traceAction;
	}

	public SaveAction getSnapshotSaveAction() {
		return saveAction;
	}

	public SaveHprofSnapshotAction getLockAction() {
		return lockAction;
	}

	public MarkHeapAction getMonitorAction() {
		return monitorAction;
	}

	public AddBookmarkAction getFindAction() {
		return threadAction;
	}

	public EditBookmarksAction getThreadAction() {
		return heapDumpAction;
	}

	public StopRecordingsAction getAlertPanel() {
		return runAction;
	}

	public StartRecordingsAction getEventPanel() {
		return eventAction;
	}

	public ConfigureRecordingProfilesAction getMemoryAction() {
		return memoryAction;
	}

	public RequestTrackingAction getTabs() {
		return cpuViewAction;
	}

	@Override
	public StatusBar getViewContainer() {
		// Returns statusPanel through the getter of the same value.
		return getStatusBarPanel();
	}

	@Override
	public void dumpState(PrintWriter out) {
		out.print("<tr>");
		out.print("<td><b>Session:</b></td> ");
		out.print("<td>");
		out.print(sessionConf.getSessionName());
		out.print("</td>");
		out.print("</tr>\n");
		out.print("<tr>");
		out.print("<td><b>Time of export:</b></td> ");
		out.print("<td>");
		// Full date and time style in the default locale, taken at the moment of the dump.
		out.print(DateFormat.getDateTimeInstance(DateFormat.FULL,
				DateFormat.FULL).format(new Date()));
		out.print("</td>");
		out.print("</tr>\n");
		// The JVM time row is left out while the status panel still reports the initial "00:00"
		// connection time.
		if (!statusPanel.getConnectionTime().equals("00:00")) {
			out.print("<tr><td><b>JVM time:</b></td> ");
			out.print("<td>");
			out.print(statusPanel.getConnectionTime());
			out.print("</td>");
			out.print("</tr>\n");
		}
	}

	@Override
	public boolean canQuit() {
		return sessionConf != null;
	}

	@Override
	public boolean canHandleEvent(ExportableView panel) {
		if (panel instanceof ProfilingDataListener) {
			ProfilingController controller = getController();
			RecordingInfo.RecordedState breakdown = controller.getBreakdown();
			if (breakdown.isAvailable()
					&& ((ProfilingDataListener) panel).matches(breakdown)) {
				System.err.println("No " + breakdown.getFailureReason()
						+ " has been recorded in "
						+ controller.getSnapshotFile().getName());
				return false;
			}
		}
		return true;
	}

	@Override
	public void setBusy(boolean busy) {
		// Must come before closing is set, because getExternalKey returns null while closing is
		// true.
		saveSessionName();
		closing = true;
		// In test mode no dialog is shown. The two checks short-circuit, so the "save session"
		// question appears only if the attach question was not answered with proceed.
		if (!FrontendApplication.isTestMode()
				&& (shouldCreateSessionForAttach() || shouldSaveSession())) {
			String newSessionName = (String) JOptionPane.showInputDialog(
					getFrame(),
					"Please enter a name for the session:                                           ",
					"Save session", JOptionPane.PLAIN_MESSAGE, SaveAction.largeIcon,
					null, sessionConf.getSessionName());
			// Null means the input dialog was cancelled. Otherwise the configuration gets a new
			// session id and the typed name, is added to the stored sessions, and is saved
			// asynchronously.
			if (newSessionName != null) {
				sessionConf.setSessionId(ProfilerConfig.getInstance()
						.nextSessionId());
				sessionConf.setSessionName(newSessionName);
				ProfilerConfig config = ProfilerConfig.getInstance();
				config.getSessions().add(sessionConf);
				config.saveAsync();
			}
		}

		// The external process is ended only when the controller was connected and no other window
		// remains.
		if (controller.isConnected()) {
			controller.disconnectSession();
			if (FrontendApplication.getInstance().isLastWindow()
					&& externalProcess != null) {
				externalProcess.destroy();
			}
		}
		if (busy) {
			// Undoes the license listener registration made in addWindowHandlers.
			ProfilerConfig.getInstance().getProbeLicense().removeListener(this);
			sessionPanel.resumeViews();
		}
		closing = false;
	}

	private boolean shouldSaveSession() {
		// The question dialog comes last in the && chain, so it is shown only for a
		// ProfilingCommand whose displayed configuration is of type APPLICATION.
		return profilingCommand instanceof ProfilingCommand
				&& displayedConf.getType() == SessionType.APPLICATION
				&& IconLoader.chooseOption(getFrame(), "Save session",
						"Save this session for standalone execution in ZendeNo?",
						DiscardChoice.DISCARD, DiscardChoice.DISCARD,
						JOptionPane.QUESTION_MESSAGE).isProceed();
	}

	private boolean shouldCreateSessionForAttach() {
		// Every condition before the dialog must hold: no IDE connection, an unmodified
		// LOCAL_ATTACH or REMOTE_ATTACH configuration not yet among the stored sessions, a valid
		// port and no open snapshot. Only then is the user asked, with the
		// QUICK_ATTACH_SAVE_SESSION flag passed to the dialog.
		return ideConnection == null
				&& sessionConf != null
				&& !sessionConf.isModified()
				&& (sessionConf.getType() == SessionType.LOCAL_ATTACH || sessionConf
						.getType() == SessionType.REMOTE_ATTACH)
				&& !ProfilerConfig.getInstance().getSessions().contains(
						sessionConf) && controller.hasValidPort()
				&& !controller.isSnapshotOpen()
				&& IconLoader.chooseOption(
								getFrame(),
								"Create session",
								"Do you want to create a session for attaching to the same application in the future?\n\nYou can then start the created session from the start center and keep your filter, profiling and trigger settings.",
								DiscardChoice.DISCARD, DiscardChoice.DISCARD,
								JOptionPane.QUESTION_MESSAGE,
								MessageFlag.QUICK_ATTACH_SAVE_SESSION)
						.isProceed();
	}

	public boolean isClosing() {
		return closing;
	}

	/**
	 * Returns the name to be used for the current session in a dialog title.
	 * @return the name of the current session
	 */
	@Override
	public String getSessionTitle() {
		return sessionPanel.getSessionName();
	}

	@Override
	public String getFrameName() {
		return "FrontendFrame";
	}

	@Override
	public void openPath(String path) {
		sessionConf.addSourcePath(path);
	}

	@Override
	public void closePath(String path) {
		sessionConf.removeSourcePath(path);
	}

	public ProfilerWindow getTargetWindow() {
		// NEW_WINDOW creates a fresh window and returns it, THIS_WINDOW returns this frame, and
		// anything else (CANCEL) returns null, which callers treat as an abort.
		WindowChoice choice = getNewWindowMode();
		if (choice == WindowChoice.NEW_WINDOW) {
			return FrontendApplication.getInstance().createWindow(false);
		} else if (choice == WindowChoice.THIS_WINDOW) {
			return this;
		} else {
			return null;
		}
	}

	@Override
	public WindowChoice getNewWindowMode() {
		// The user is asked only while a session is loaded and connected; otherwise the current
		// window is used without a dialog.
		if (sessionConf != null && controller.isConnected()) {
			String stopMessage;
			if (controller.isSnapshotOpen()) {
				stopMessage = "the current snapshot will be closed";
			} else {
				// The warning text names the consequence: an open snapshot is closed, an
				// APPLICATION session is stopped, and any other session type is detached.
				String actionStr = sessionConf.getType() == SessionType.APPLICATION ? "stopped": "detached";
				stopMessage = "the currently active profiling session will be " + actionStr;
			}

			List<CommandLinkButton> choices = Arrays.asList(new CommandLinkButton(WindowChoice.NEW_WINDOW).withRecommended(true),
					new CommandLinkButton(WindowChoice.THIS_WINDOW).withDescription("If you select this option, " + stopMessage + "."));

			WindowChoice choice = (WindowChoice) IconLoader.chooseOption(
					getFrame(), new CommandLinkPanel(choices)
							.withTitle("The Current Window Is In Use")
							.withDescription("How do you wish to proceed?"), true);

			// Dismissing the dialog yields null, which is treated the same as an explicit cancel.
			if (choice == null) {
				choice = WindowChoice.CANCEL;
			}

			return choice;
		} else {
			return WindowChoice.THIS_WINDOW;
		}
	}

	@Override
	protected String getWindowTitle() {
		return FrontendApplication.WINDOW_TITLE;
	}

	@Override
	protected String getMenuTitle() {
		return "Session";
	}

	public StatusBarPanel getStatusBarPanel() {
		return statusPanel;
	}

	public boolean chooseAndOpenSnapshot() {
		// The chooser starts in the last directory stored in the file settings and offers the two
		// shared checkbox questions.
		FileChooser chooser = FileChooser
				.create()
				.parent(getFrame())
				.title("Open snapshot")
				.addFileChooserQuestion(customizeQuestion)
				.addFileChooserQuestion(deobfuscateQuestion)
				.currentDirectory(
						new File(ProfilerConfig.getInstance()
								.getSettingsStore().getFileSettings()
								.getLastDirectory()));
		SnapshotType.addFileFilters(chooser);
		boolean retry;
		// Repeats only when the chosen file is already open in another window; cancelling the
		// chooser ends the loop and returns false.
		do {
			retry = false;
			if (chooser.select()) {
				File statsFile = chooser.getSelectedFile();
				if (!FrontendApplication.getInstance().isSnapshotOpen(
						statsFile)) {
					ProfilerConfig config = ProfilerConfig.getInstance();
					// The parent directory is remembered and saved before opening, so it is kept
					// even if opening fails.
					config.getSettingsStore().getFileSettings().setLastDirectory(statsFile.getParent());
					config.saveAsync();
					// True only when openSnapshotFile returns a frame; this four-argument overload
					// first tries tryOpenInExistingWindow.
					return openSnapshotFile(statsFile,
							customizeQuestion.isSelected(),
							deobfuscateQuestion.isSelected(), false) != null;
				} else {
					IconLoader
							.showWarning(
									getFrame(),
									"Snapshot file is open",
									"The selected file\n\n" + statsFile
											+ "\n\nis already opened in another window. Please choose a different file name.",
									JOptionPane.OK_OPTION);
					retry = true;
				}
			}
		} while (retry);
		return false;
	}

	/**
	 * Opens the session described by the given connection information.
	 * @param connectionType the connection type to the agent
	 * @param sInfo the connection information
	 * @return true if the operation was successful
	 */
	public boolean openAttachSession(AttachMode connectionType, ConnectionInfo sInfo) {
		// This local shadows the field; loadSession installs it as the frame's configuration.
		SessionConfig sessionConf = sInfo.getSessionConf();
		if (connectionType == AttachMode.TYPE_ATTACH) {
			// The JVM to attach to is handed to the controller only for TYPE_ATTACH, and the
			// finally block clears it again, so it applies to this one load even if loadSession
			// throws.
			controller.setAttachableJvm(sInfo.getJvm());
		}
		try {
			return loadSession(sessionConf) != null;
		} finally {
			controller.setAttachableJvm(null);
		}
	}

	public boolean saveHeapDump(final AttachableJvm jvm) {
		// The dialog callback takes the dump inside a progress dialog and opens the file only when
		// the task returns TRUE; Boolean.TRUE.equals treats a null result the same as false.
		return HeapDumpDialog.show((dumpFile, fullDump, customize, deobfuscate, window) -> {
			if (Boolean.TRUE.equals(ProgressDialogs.runWithProgress(new Callable<Boolean>() {
				public Boolean call() throws Exception {
					try {
						// The second argument is the inverse of the dialog's fullDump choice.
						jvm.dumpHeap(dumpFile.getPath(), !fullDump);
						// dumpHeap can return without an exception and still leave no file behind,
						// so existence is checked separately.
						if (!dumpFile.exists()) {
							reportError(
										"ERROR: The heap dump file was not created");
							return false;
						}
					} catch (AttachUnsupportedException e) {
						reportError(
									"ERROR: Attaching is not supported: "
											+ e.getMessage());
						return false;
					} catch (IOException e) {
						// An IOException whose message contains either of the two access-denied
						// phrases produces advice to run the GUI elevated; any other message is
						// shown with an "ERROR:" prefix.
						String msg = e.getMessage() != null
								&& (e.getMessage().contains("Zugriff verweigert") || e
										.getMessage().contains("Access is denied")) ? "It is not possible to attach to an elevated process, if the ZendeNo GUI is not elevated itself.\n\nPlease restart the ZendeNo GUI as an administrator."
								: "ERROR: " + e.getMessage();
						reportError(msg);
						return false;
					} catch (Exception e) {
						reportError("ERROR: " + e.toString());
						return false;
					}
					return true;
				}

				// Posts the error box through runOnEdt so it is shown on the Swing event thread,
				// whichever thread call() runs on.
				private void reportError(final String msg) {
					SwingLafUtils.runOnEdt(new Runnable() {
						public void run() {
							IconLoader.showMessage(CascadingFrame.getActiveWindow(),
											"Could not take heap dump", msg,
											JOptionPane.ERROR_MESSAGE);
						}
					});
				}
			}, "Saving HPROF heap dump ...", getFrame()))) {
				return openHeapDump(dumpFile, customize, deobfuscate);
			}
			return false;
		}, getFrame());
	}

	public boolean openHeapDump(File dumpFile, boolean customize, boolean deobfuscate) {
		// When the session came from an IDE that handles data, the IDE is asked to create an HPROF
		// session and false is returned, because nothing is opened in this frame.
		if (ideConnection != null && profilingCommand != null
				&& ideConnection.isDataHandler()) {
			ideConnection.createHprofSession(profilingCommand, dumpFile,
					customize, deobfuscate);
			return false;
		}
		// directHprof is true because the file is a raw heap dump.
		return openSnapshotFile(dumpFile, customize, deobfuscate, true) != null;
	}

	public void setExternalProcess(Process externalProcess) {
		this.externalProcess = externalProcess;
	}

	public Process getExternalProcess() {
		return externalProcess;
	}

	public void setDataSource(FloatingView dataSource) {
		this.dataSource = dataSource;
	}

	public FloatingView getDataSource() {
		return dataSource;
	}

	public void addDetailListener(DetailListener listener) {
		listeners.add(listener);
	}

	public void fireDetailEvent(final CallTreeNode selectedNode,
			final JComponent source) {
		// Marshals to the Swing event thread and builds a single event that all registered
		// listeners receive.
		SwingLafUtils.runOnEdt(new Runnable() {
			public void run() {
				DetailEvent event = new DetailEvent(source, selectedNode);
				for (DetailListener listener : listeners) {
					listener.handle(event);
				}
			}
		});
	}

	@Override
	protected void createActions() {
		super.createActions();

		addAction(startPageAction = new OpenSessionAction(this));
		addAction(helpAction = new ExportSessionSettingsAction(this));
		addAction(preferencesAction = new ImportSessionSettingsAction(this));
		addAction(customizeAction = new CustomizeAction(this));
		addAction(saveAction = new SaveAction(this));
		addAction(closeAction2 = new OpenSnapshotAction(this));
		addAction(exitAction2 = new IdeIntegrationsAction(this));
		addAction(snapshotAction = new SessionSettingsAction(this));
		addAction(viewsAction = new CloseSessionAction(this));
		addAction(startSessionAction = new AttachDetachAction(this));
		addAction(lockAction = new SaveHprofSnapshotAction(this));
		addAction(threadAction = new AddBookmarkAction(this));
		addAction(monitorAction = new MarkHeapAction(this));
		addAction(heapDumpAction = new EditBookmarksAction(this));
		addAction(findAction = new RunGarbageCollectorAction(this));
		addAction(navigationAction = new SaveRecordingsAsProfileAction(this));
		addAction(startProfilingAction = new TriggersAction(this));
		addAction(stopProfilingAction = new EnableTriggerGroupsAction(this));
		addAction(traceAction = new ShowGlobalFiltersAction(this));
		addAction(memoryAction = new ConfigureRecordingProfilesAction(this));
		addAction(cpuViewAction = new RequestTrackingAction(this));
		addAction(eventAction = new StartRecordingsAction(this));
		addAction(runAction = new StopRecordingsAction(this));
	}

	@Override
	protected void populateMenu(JMenu sessionMenu) {
		super.populateMenu(sessionMenu);
		// Key bindings: F11 for the attach/detach action, Shortcut+N for the file actions,
		// Shortcut+Alt+A for customize, with Shortcut being KeyBindings.SHORTCUT_MASK.
		sessionMenu.setMnemonic('S');
		registerAction(sessionMenu.add(startSessionAction), startSessionAction, KeyStroke
				.getKeyStroke(KeyEvent.VK_F11, 0));
		sessionMenu.addSeparator();
		FileActions fileActions = getFileActions();
		KeyStroke accelerator = KeyStroke.getKeyStroke(KeyEvent.VK_N,
				KeyBindings.SHORTCUT_MASK);
		registerAction(sessionMenu.add(fileActions), fileActions, accelerator);
		accelerator = KeyStroke.getKeyStroke(KeyEvent.VK_A,
				KeyBindings.SHORTCUT_MASK | InputEvent.ALT_MASK);
		registerAction(sessionMenu.add(customizeAction), customizeAction, accelerator);

		// KeyBindings is assigned to a JMenu variable, so here it serves as a titled submenu.
		JMenu integrationMenu = new KeyBindings("Integration Wizards");
		integrationMenu.setIcon(IconLoader.menuIcon);
		integrationMenu.add(getSessionActions());
		integrationMenu.add(getToolsActions());
		integrationMenu.add(getWindowActions());
		integrationMenu.add(getHelpActions());
		sessionMenu.add(integrationMenu);

		JMenu conversionMenu = new KeyBindings("Conversion Wizards");
		conversionMenu.getPopupMenu().setName(CONVERSION_MENU_POPUP_NAME);
		conversionMenu.setIcon(IconLoader.menuIcon);
		conversionMenu.add(getCommandActions());
		conversionMenu.add(getViewActions());
		conversionMenu.add(getProfilerActions());
		sessionMenu.add(conversionMenu);

		sessionMenu.addSeparator();
		sessionMenu.add(startPageAction);
		sessionMenu.add(helpAction);
		sessionMenu.add(preferencesAction);
		sessionMenu.addSeparator();
		registerAction(sessionMenu.add(saveAction), saveAction, KeyStroke.getKeyStroke(
				KeyEvent.VK_S, KeyBindings.SHORTCUT_MASK));
		sessionMenu.add(closeAction2);
		// Recent entries are opened through openFileListener.
		new RecentMenu("Recent Snapshots", openFileListener)
				.attachTo(sessionMenu);
		sessionMenu.addSeparator();
		// Shortcut+F11 for the SessionSettingsAction in snapshotAction, Shortcut+F12 for the heap
		// actions.
		accelerator = KeyStroke.getKeyStroke(KeyEvent.VK_F11,
				KeyBindings.SHORTCUT_MASK);
		registerAction(sessionMenu.add(snapshotAction), snapshotAction, accelerator);
		accelerator = KeyStroke.getKeyStroke(KeyEvent.VK_F12,
				KeyBindings.SHORTCUT_MASK);
		HeapAction heapActions = getHeapActions();
		registerAction(sessionMenu.add(heapActions), heapActions, accelerator);
		sessionMenu.addSeparator();
		sessionMenu.add(exitAction2);
		sessionMenu.addSeparator();
		sessionMenu.add(viewsAction);
	}

	/**
	 * Adds the profiling menu to the menu bar.
	 * @param menuBar the menu bar to customize
	 */
	@Override
	protected void customizeMenuBar(JMenuBar menuBar) {
		// Key bindings: F8 and Ctrl+F8, F6 and Shift+F6, Shortcut+Shift+S, Shift+F4, F3 and
		// Shift+F3; Ctrl+F8 uses CTRL_MASK rather than the platform shortcut mask.
		JMenu menu = new KeyBindings("Profiling");
		menu.setMnemonic('P');
		// The StartRecordingsAction supplies its own submenu instead of a single menu item.
		menu.add(eventAction.createMenu());
		registerAction(menu.add(runAction), runAction, KeyStroke
				.getKeyStroke(KeyEvent.VK_F8, 0));
		registerAction(menu.add(traceAction), traceAction, KeyStroke
				.getKeyStroke(KeyEvent.VK_F8, InputEvent.CTRL_MASK));
		menu.addSeparator();
		registerAction(menu.add(startProfilingAction), startProfilingAction,
				KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0));
		registerAction(menu.add(stopProfilingAction), stopProfilingAction,
				KeyStroke.getKeyStroke(KeyEvent.VK_F6, InputEvent.SHIFT_MASK));
		menu.addSeparator();
		registerAction(
				menu.add(lockAction),
				lockAction,
				KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.SHIFT_MASK
						| KeyBindings.SHORTCUT_MASK));
		menu.add(monitorAction);
		registerAction(
				menu.add(threadAction),
				threadAction,
				KeyStroke.getKeyStroke(KeyEvent.VK_F4, InputEvent.SHIFT_MASK));
		registerAction(menu.add(heapDumpAction), heapDumpAction, KeyStroke
				.getKeyStroke(KeyEvent.VK_F3, 0));
		menu.addSeparator();
		registerAction(menu.add(findAction),
				findAction, KeyStroke.getKeyStroke(KeyEvent.VK_F3,
						InputEvent.SHIFT_MASK));
		menu.add(navigationAction);
		menuBar.add(menu);
	}

	@Override
	protected void createQuickStartPanel() {
		// statusPanel, controller and sessionPanel must exist before customizePanel and
		// createLayout, which use them; sessionPanel.init() runs right after construction and
		// detailsPanel is built last.
		super.createQuickStartPanel();
		statusPanel = new StatusBarPanel(this);
		controller = new ProfilingController(this);
		sessionPanel = new SessionView(this);
		sessionPanel.init();
		detailsPanel = new DetailsPanel(this);
	}

	@Override
	protected void configureToolbar(ButtonList buttonList) {
		// Everything goes into the PRIMARY list except the close action, which goes to SECONDARY;
		// the recording action is added as a drop-down.
		buttonList.addSection(new ButtonSection("Session")
				.withDescription("These actions help you to configure, start, stop, and persist profiling sessions"), ButtonList.PRIMARY);
		buttonList.addButton(getStartCenterAction(), ButtonList.PRIMARY);
		buttonList.addButton(startSessionAction, ButtonList.PRIMARY);
		buttonList.addButton(saveAction, ButtonList.PRIMARY);
		buttonList.addButton(snapshotAction, ButtonList.PRIMARY);
		buttonList.addSection(new ButtonSection("Profiling")
				.withDescription("Profiling actions have an effect on a live profiling session"), ButtonList.PRIMARY);
		buttonList.addSeparator(ButtonList.PRIMARY);
		buttonList.addDropDown(eventAction, ButtonList.PRIMARY);
		buttonList.addButton(runAction, ButtonList.PRIMARY);
		buttonList.addButton(traceAction, ButtonList.PRIMARY);
		buttonList.addSeparator(ButtonList.PRIMARY);
		buttonList.addButton(threadAction, ButtonList.PRIMARY);
		buttonList.addButton(heapDumpAction, ButtonList.PRIMARY);
		buttonList.addSeparator(ButtonList.PRIMARY);
		buttonList.addButton(getCloseAction(), ButtonList.SECONDARY);
	}

	@Override
	protected void customizePanel(JPanel panel) {
		panel.add(sessionPanel, BorderLayout.CENTER);
		panel.add(statusPanel, BorderLayout.SOUTH);
	}

	@Override
	protected void createLayout(boolean testMode) {
		// View refresh is skipped in headless mode; the trigger and request-tracking actions are
		// then wired into the status bar and the panel selector is reset.
		super.createLayout(testMode);

		if (!FrontendApplication.getInstance().isHeadless())
			sessionPanel.refreshViews();

		statusPanel.setTriggers(startProfilingAction);
		statusPanel.setRequestTracking(traceAction);
		getStatusBarView().reset();
	}

	@Override
	protected void addWindowHandlers() {
		super.addWindowHandlers();
		// Removed again in setBusy(true).
		ProfilerConfig.getInstance().getProbeLicense().addListener(this);
	}

	@Override
	public void onActivated(WindowEvent ev, CascadingFrame stackedFrame) {
		super.onActivated(ev, stackedFrame);
		// The focus time is recorded on every activation; the panel selector is told to update
		// focus only when the activated stacked frame shows a FrontendPanel.
		lastFocusTime = System.currentTimeMillis();
		if (stackedFrame != null && stackedFrame.getContent() instanceof FrontendPanel) {
			sessionPanel.getPanelSelector().updateFocus();
		}
	}

	@Override
	public void onDeactivated(WindowEvent ev) {
		super.onDeactivated(ev);
		Window window = ev.getOppositeWindow();
		// Focus passing to a modal StackedDialog whose parent is this frame sets the focus time to
		// 0. Any other deactivation backdates it by 300 ms, e.g. a deactivation at 10,000 ms
		// stores 9,700.
		if (window != null && window.getParent() == getFrame()
				&& window instanceof StackedDialog
				&& ((StackedDialog) window).isModal()) {
			lastFocusTime = 0;
		} else {
			lastFocusTime = System.currentTimeMillis() - 300;
		}
	}

	public void handleLoadInfo(VmInfo loadInfo) {
		// Ignores a missing info object or one without a name.
		if (loadInfo == null || loadInfo.getName() == null) {
			return;
		}
		SourceList sourceList = SourceList.fromName(loadInfo.getName());
		JavaVersion javaVersion = JavaVersion
				.fromJdkVersion(sourceList);
		// The JDK is switched to manual detection with the derived version only when the session's
		// source list already contains the derived entry and a Java version could be derived; the
		// classes directory is deleted first.
		if (getSessionConf().getSourceList().contains(sourceList)
				&& javaVersion != null) {
			sessionConf.deleteClassesDir();
			sessionConf.setJdkMode(JdkDetectionMode.MANUAL);
			sessionConf.setJavaVersion(javaVersion);
		}
		// When the session's script is reported as compiling but not compiled, the external key
		// and the configuration are saved.
		ScriptCompileChecker.ShowOnceMessage scriptError = new ScriptCompileChecker(CascadingFrame.getActiveWindow()).check(sessionConf);
		if (scriptError.isCompiling()
				&& !scriptError.isCompiled()) {
			saveSessionName();
			ProfilerConfig.getInstance().saveAsync();
		}
	}

	public boolean showStartupDialog(VmInfo loadInfo) {
		// The dialog is created once and reused; each call gives it the new connection info.
		if (startupDialog == null) {
			startupDialog = new SessionStartupPanel(this);
		}
		startupDialog.setConnectionInfo(loadInfo);
		// A RemoteProfilingCommand can ask to skip showing the dialog; the cancel check below
		// still reads the dialog's state.
		if (!(profilingCommand instanceof RemoteProfilingCommand && ((RemoteProfilingCommand) profilingCommand)
				.getSkipStartupDialog()))
			startupDialog.setVisible(true);
		// On cancel the controller disconnects internally and a reset is marked pending, which
		// also resets the UI at once.
		if (startupDialog.isCancelled()) {
			getController().disconnectInternal(true);
			setResetPending(true);
		}
		return !startupDialog.isCancelled();
	}

	public void startSession() {
		controller.startSession();
	}

	public void showAttachDialog() {
		if (triggerDialog == null) {
			triggerDialog = new TriggerDialog(this);
		}
		boolean retry;
		// The dialog is shown again whenever loadSession returns null for its configuration;
		// cancelling ends the loop.
		do {
			triggerDialog.setVisible(true);
			if (!triggerDialog.isCancelled()) {
				retry = loadSession(triggerDialog.getSessionConfig()) == null;
			} else {
				retry = false;
			}
		} while (retry);
	}

	public SessionFrame startProfilingSession(final SessionConfig sessionConf,
			AbstractProfilingCommand command, IdeCommunicator ideConnection) {
		// Prepares the configuration and registers the command's external key, if there is one,
		// before loading.
		FrontendApplication.getInstance().refreshFrames();
		sessionConf.prepareForStart();
		if (command.getExternalKey() != null) {
			ProfilerConfig.getInstance().registerExternalKey(sessionConf, command.getExternalKey());
		}
		SessionFrame frame = loadSession(sessionConf, command, ideConnection);
		// Null is returned both when loading failed and when the controller reports a failed
		// attach.
		if (frame != null && !controller.isAttachFailed()) {
			return frame;
		}
		return null;
	}

	public SessionFrame loadSnapshot(LoadSnapshotCommand command, IdeCommunicator ideConnection) {
		// The IDE connection and command are stored on the returned frame, which may be another
		// window, only after the snapshot opened.
		SessionFrame frame = openSnapshotFile(command.getSnapshotFile(), command
				.getCustomizeHeapAnalysisOptions(), command.getDeobfuscate(),
				command.getDirectHprof());
		if (frame != null) {
			frame.ideConnection = ideConnection;
			frame.profilingCommand = command;
		}
		return frame;
	}

	public void openSession(SessionConfig config) {
		loadSession(config);
	}

	public File getSnapshotFile() {
		return snapshotFile;
	}

	public void setSnapshotFile(File snapshotFile) {
		this.snapshotFile = snapshotFile;
	}

	public SessionFrame openFile(File file) {
		return openSnapshotFile(file, false, false, false);
	}

	public SessionFrame openSnapshotFile(File file,
			boolean customizeHeapAnalysisOptions,
			boolean deobfuscate,
			boolean directHprof) {
		// If another window already shows the file it handles it, and this frame is returned.
		if (FrontendApplication.tryOpenInExistingWindow(file, this)) {
			return this;
		} else {
			return openSnapshotFile(file, customizeHeapAnalysisOptions, deobfuscate, null, directHprof);
		}
	}

	/**
	 * Opens a saved snapshot.
	 * @param file the file to open
	 * @param customizeHeapAnalysisOptions if true the user can change the default heap analysis options
	 * @param deobfuscate if true the snapshot is deobfuscated
	 * @param heapAnalysisOptions the heap analysis options or null
	 * @param directHprof read a .hprof file
	 * @return the frame that shows the snapshot, or null if it could not be opened
	 */
	public SessionFrame openSnapshotFile(File file,
			boolean customizeHeapAnalysisOptions,
			boolean deobfuscate,
			HeapAnalysisOptions heapAnalysisOptions,
			boolean directHprof) {
		// Order: reject a missing file, choose the target window, detect the format, disconnect
		// the current session, then let the controller open the file.
		if (file == null)
			return null;

		if (!file.exists()) {
			// A file that does not exist is also removed from the snapshot records by
			// showFileError.
			showFileError(file, "The file \"" + file.getPath()
					+ "\" does not exist.");
			return null;
		}

		// A new window chosen by the user opens the file there through openFile; cancel returns
		// null.
		SessionFrame targetFrame = (SessionFrame) getTargetWindow();
		if (targetFrame == null) {
			return null;
		} else if (targetFrame != this) {
			return targetFrame.openFile(file);
		}

		// A null AgentType means the file is in none of the recognized formats.
		AgentType agentType = AgentType.detect(file);
		if (agentType == null) {
			showFileError(file, "The selected snapshot file does not have a valid file format.");
			return null;
		}

		refreshWhileUpdating();

		// The window title is set from the file name only while no snapshot file is recorded for
		// this frame.
		if (this.snapshotFile == null) {
			setTitle(file.getName() + " - " + FrontendApplication.WINDOW_TITLE);
		}

		SessionConfig previousConf = sessionConf;
		// A fresh empty configuration serves as both the session and the displayed configuration;
		// previousConf != null tells the controller whether something was loaded before.
		sessionConf = displayedConf = new SessionConfig();
		boolean success = controller.openSnapshot(previousConf != null, file,
				agentType, customizeHeapAnalysisOptions, deobfuscate, heapAnalysisOptions, directHprof);

		releaseSourceViewer();
		// On failure all session state is cleared and the SessionSettingsAction stays disabled.
		if (!success) {
			resetSessionState();
			snapshotAction.setEnabled(false);
		}
		return success ? targetFrame : null;
	}

	/**
	 * Performs the refresh while setting the updating flag.
	 */
	private void refreshWhileUpdating() {
		// isUpdating reports true during the disconnect, and the finally block clears the flag
		// even if refreshView throws.
		updating = true;
		try {
			refreshView();
		} finally {
			updating = false;
		}
	}

	private void showFileError(File file, String msg) {
		// Drops the file from the snapshot records, then shows msg as the dialog title with no
		// message body.
		SnapshotOpener.removeSnapshot(file);
		IconLoader.showMessage(getFrame(), msg, null, JOptionPane.ERROR_MESSAGE);
	}

	@Override
	public void refreshView() {
		// The temporary-snapshot deletion is registered as a disconnect action before
		// disconnecting, so it runs as part of that disconnect.
		if (controller.isConnected()) {
			deleteTempSnapshot();
			controller.disconnectSession();
		}
	}

	private SessionFrame loadSession(SessionConfig config) {
		return loadSession(config, null, null);
	}

	private SessionFrame loadSession(final SessionConfig config,
			AbstractProfilingCommand command, IdeCommunicator ideConnection) {
		if (config == null) {
			return null;
		}
		SessionFrame targetFrame = (SessionFrame) getTargetWindow();
		if (targetFrame == null) {
			return null;
		} else if (targetFrame != this) {
			return targetFrame.loadSession(config, command, ideConnection);
		}
		refreshWhileUpdating();

		this.profilingCommand = command;
		this.ideConnection = ideConnection;

		sessionConf = config;
		displayedConf = config;
		String name = sessionConf.getSessionName();
		// The index from findSessionIndex feeds updateTitle; see there for how it appears in the
		// title.
		int index = FrontendApplication.getInstance().findSessionIndex(sessionConf);
		updateTitle(name, index);

		// Returns null when showEvalNotice returns false; the configuration installed above stays
		// assigned.
		if (!showEvalNotice()) {
			return null;
		}

		boolean failed;
		// Retries a failed start while the session is not LOCAL_ATTACH, is among the stored
		// sessions, the attach has not failed, and the user confirms edited settings; the editor
		// runs last in the chain, so it opens only when all other conditions hold.
		do {
			failed = !controller.startSession();
		} while (failed && sessionConf.getType() != SessionType.LOCAL_ATTACH
				&& ProfilerConfig.getInstance().getSessions().contains(sessionConf)
				&& !controller.isAttachFailed()
				&& getSessionSettingsEditor().edit(sessionConf));

		// Name and index are stored regardless of the outcome; a failure then resets the session
		// state.
		sessionName = name;
		sessionIndex = index;

		releaseSourceViewer();
		if (failed) {
			resetSessionState();
		}

		return failed ? null : targetFrame;
	}

	private void releaseSourceViewer() {
		// If a source viewer exists it is first set not open when open, then closed.
		SourceViewer sourceViewer = getSourceViewer();
		if (sourceViewer != null) {
			if (sourceViewer.isOpen())
				sourceViewer.setOpen(false);
			sourceViewer.close();
			sourceViewer = null;
		}
	}

	public void updateDisplayedConf() {
		// With a saved configuration and no open snapshot, a copy of the saved configuration is
		// displayed; otherwise the live configuration object itself is displayed.
		if (sessionConf.getSavedConf() != null
				&& !controller.isSnapshotOpen()) {
			displayedConf = new SessionConfig();
			displayedConf.copyFrom(sessionConf.getSavedConf());
		} else {
			displayedConf = sessionConf;
		}
	}

	private void updateTitle(String name, int index) {
		// Index 1 (or any index above 1 in screencast mode) shows the plain name; otherwise the
		// index is appended in brackets, e.g. name "Demo" with index 2 gives "Demo [2] - "
		// followed by the window title, and a null name gives only the window title.
		if (index == 1
				|| (index > 1 && FrontendApplication.isScreencast())) {
			setTitle(name + " - " + FrontendApplication.WINDOW_TITLE);
		} else {
			if (name == null)
				setTitle(FrontendApplication.WINDOW_TITLE);
			else
				setTitle(name + " [" + index + "] - " + FrontendApplication.WINDOW_TITLE);
		}
	}

	public boolean saveSessionName() {
		// Returns false when there is no key, which happens without a profiling command or while
		// closing.
		return storeExternalKey(getExternalKey());
	}

	/**
	 * Attaches the key to the current configuration in the global config and saves asynchronously;
	 * a null key leaves everything unchanged.
	 */
	public synchronized boolean storeExternalKey(String externalKey) {
		if (externalKey != null) {
			ProfilerConfig config = ProfilerConfig.getInstance();
			config.attachExternalKey(sessionConf, externalKey);
			config.saveAsync();
			return true;
		} else {
			return false;
		}
	}

	public String getExternalKey() {
		if (!closing && profilingCommand != null) {
			return profilingCommand.getExternalKey();
		}
		return null;
	}

	public void clearPendingCommand() {
		// While a snapshot file is set, the IDE connection and command are kept.
		if (this.snapshotFile == null) {
			this.ideConnection = null;
			this.profilingCommand = null;
		}
	}

	@Override
	public boolean canClose() {
		// Without a loaded session or a valid controller port the frame closes without asking.
		if (sessionConf != null && controller.hasValidPort()) {
			File file = snapshotFile;
			// An open snapshot with a recorded file and an enabled SaveAction gets the
			// save/discard/cancel choice instead of the plain confirmation.
			if (controller.isSnapshotOpen() && file != null && saveAction.isEnabled()) {
				return chooseSnapshotAction();
			}
			String title = controller.isSnapshotOpen() ? "snapshot" : "session";
			// The plain confirmation names "snapshot" or "session" and passes the matching warning
			// flag.
			return IconLoader.chooseOption(getFrame(),
					"Confirm closing " + title, "Really close the current "
							+ title + "?", ProceedOption.PROCEED,
					ProceedOption.CANCEL, JOptionPane.QUESTION_MESSAGE,
					controller.isSnapshotOpen() ? MessageFlag.CLOSE_SNAPSHOT_WARNING
							: MessageFlag.CLOSE_SESSION_WARNING).isProceed();
		} else
			return true;
	}

	private boolean chooseSnapshotAction() {
		// DISCARD is passed as the default and CANCEL as the value for dismissal.
		SnapshotChoice snapshotChoice = IconLoader.chooseOption(
				getFrame(), "Automatically taken snapshot",
				"Would you like to save this snapshot to a permanent location?",
				SnapshotChoice.DISCARD, SnapshotChoice.CANCEL, JOptionPane.QUESTION_MESSAGE);
		switch (snapshotChoice) {
		case CANCEL:
			return false;
		case SAVE:
			// Returns false when the save chooser is cancelled, which keeps the window open.
			// Otherwise the target is recorded with an empty options map and the copy is
			// scheduled.
			File file = SaveAction.chooseSnapshotFile(this, SnapshotType.ZENDENO);
			if (file != null) {
				SnapshotOpener.saveSnapshot(file, Collections.emptyMap());
				copySnapshotTo(file);
				return true;
			} else {
				return false;
			}
		case DISCARD:
			deleteTempSnapshot();
			return true;
		}
		// Reached only for a choice that has no case above; the exception carries the constant's
		// name.
		throw new RuntimeException(snapshotChoice.name());
	}

	private void copySnapshotTo(File file) {
		// Captures the current snapshot file, so a later resetSessionState that nulls the field
		// does not affect the copy; the copy itself runs as a disconnect action, after the
		// controller disconnects.
		final File sourceFile = snapshotFile;
		if (controller.isSnapshotOpen() && sourceFile != null) {
			controller.addDisconnectAction(new Runnable() {
				public void run() {
					SnapshotFiles.copySnapshot(sourceFile, file, ProfilerConfig
							.getInstance().getSettingsStore().getCopySettings());
				}
			});
		}
	}

	public void deleteTempSnapshot() {
		// Same capture and deferral as copySnapshotTo; the file is deleted and also scheduled with
		// TempFileCleaner. Nothing happens unless a snapshot is open and a file is recorded.
		final File sourceFile = snapshotFile;
		if (controller.isSnapshotOpen() && sourceFile != null) {
			controller.addDisconnectAction(new Runnable() {
				public void run() {
					sourceFile.delete();
					TempFileCleaner.schedule(sourceFile);
				}
			});
		}
	}

	public void startSessionTimer() {
		// One BookmarksDialog per frame, created on first use.
		if (sessionTimer == null) {
			sessionTimer = new BookmarksDialog(this);
		}
		sessionTimer.display(true);
	}

	public void chooseTriggerGroup() {
		// Collects distinct non-empty group IDs in trigger order, e.g. groups "a", "", "a", "b"
		// give [a, b]; a null group ID would throw at length().
		List<String> items = new ArrayList<String>();
		for (Trigger trigger : sessionConf.getTriggers().getTriggers()) {
			String groupId = trigger.getGroupId();
			if (groupId.length() > 0 && !items.contains(groupId)) {
				items.add(groupId);
			}
		}
		// With no groups an explanatory message is shown instead of the dialog.
		if (items.size() == 0) {
			IconLoader.showMessage(
					getFrame(),
					"No trigger groups configured",
					"No trigger with a configured group ID has been found for this session.\n\nTo use this feature, please open the trigger settings and define\ngroup IDs in the \"Group ID\" step of the trigger configuration wizard.",
					JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		if (triggerGroupDialog == null) {
			triggerGroupDialog = new TriggerGroupDialog(this);
		}
		triggerGroupDialog.setItems(items);
		triggerGroupDialog.setVisible(true);
		if (!triggerGroupDialog.isCancelled()) {
			// Only a confirmed dialog enables the selected groups, using the dialog's layout
			// constraints.
			controller
					.enableTriggerGroups(triggerGroupDialog.getLayoutConstraints(),
							triggerGroupDialog.getSelectedValues());
		}
	}

	public void closeCurrentSession() {
		// setBusy(false) offers the save prompts and disconnects but keeps the license listener
		// registered; the state reset follows.
		if (!canClose())
			return;
		setBusy(false);
		resetSessionState();
	}

	public void resetSessionState() {
		// Deselects the current view, clears snapshot file and both configurations, disables the
		// session actions and restores the plain window title via updateTitle(null, 0).
		SelectableView selectedView = getSelectedView();
		if (selectedView != null) {
			selectedView.setSelectedState(false);
		}

		snapshotFile = null;
		sessionConf = null;
		displayedConf = null;
		snapshotAction.setEnabled(false);
		startSessionAction.setEnabled(false);
		updateTitle(null, 0);
		resetUi();
	}

	private void resetUi() {
		// Also releases the source viewer and clears the panel selector; in screencast mode it
		// calls ProfilerWindow.shutdown.
		sessionPanel.refreshViews();
		viewsAction.setEnabled(false);
		getCloseAction().setEnabled(false);
		getSnapshotActions().setEnabled(false);
		findAction.setEnabled(false);
		navigationAction.setEnabled(false);
		statusPanel.reset();
		releaseSourceViewer();
		getStatusBarView().clear();
		if (FrontendApplication.isScreencast()) {
			ProfilerWindow.shutdown();
		}
	}

	public void stopMonitoring() {
		// Turns off the trigger toggle before the session panel disconnects.
		startProfilingAction.setTriggersEnabled(false);
		sessionPanel.disconnect();
	}

	public void updateActionStates() {
		// Recording and trigger actions are disabled for snapshots. sessionConf is read only when
		// no snapshot is open, because the && short-circuits.
		boolean snapshotOpen = controller.isSnapshotOpen();
		stopProfilingAction.setEnabled(!snapshotOpen);
		startProfilingAction.setEnabled(!snapshotOpen);
		startProfilingAction.setTriggersEnabled(!snapshotOpen && sessionConf.isEnableTriggersOnStartup());
		sessionPanel.onConnecting();
	}

	@Override
	public void setSessionActive(boolean active) {
		super.setSessionActive(active);
		// On deactivation the floating data source, if any, is made inactive and the source viewer
		// released.
		if (!active) {
			if (dataSource != null) {
				dataSource.setActive(false);
			}
			releaseSourceViewer();
		}
	}

	public void addExceptionalMethod(MethodInfo2 method, Window window) {
		// The user must confirm first. The method is wrapped in a PlainMethod and compared with
		// the existing entries by equals through indexOf, and a duplicate only produces a warning.
		if (!ExceptionalMethodPanel.confirm(method.getMethodName(), window)) {
			return;
		}
		PlainMethod exceptionalMethod = new PlainMethod(method);
		List methods = sessionConf.getExceptionalMethodSettings().getMethods();
		if (methods.indexOf(exceptionalMethod) > -1) {
			IconLoader.showMessage(window, "The selected method is already contained in the list of exceptional methods.", null, JOptionPane.WARNING_MESSAGE);
			return;
		}
		methods.add(exceptionalMethod);
		// Adding always saves, so the change is also persisted when it cannot be applied now.
		applyProfilingSettings(window, true);
	}

	public boolean applyProfilingSettings(Window window, boolean save) {
		// Not connected returns false before anything is saved, even when save is true.
		if (!controller.isConnected()) {
			return false;
		}
		if (save) {
			ProfilerConfig.getInstance().saveAsync();
			ProfilingSettingsUpdater.update(sessionConf);
		}
		// Only JVMTI11 offers applying now; any other JVM version shows the delayed-change
		// warning.
		if (controller.getJvmVersion() == JvmVersion.JVMTI11) {
			String details = "";
			boolean applyNowRecommended = true;
			// For dynamic instrumentation on a supported VM, the estimated class count decides the
			// advice: a slow estimate recommends "Apply later" and appends its warning after line
			// breaks, otherwise the info text is appended without them.
			if (sessionConf.getInstrumentationType() == InstrumentationType.DYNAMIC_INSTRUMENTATION) {
				VmInfo vmInfo = controller.getVmInfo();
				if (RetransformEstimator.isSupported(vmInfo)) {
					long classCount = RetransformEstimator.estimateClassCount(vmInfo, sessionConf);
					RetransformEstimator.Estimate estimate = RetransformEstimator.getEstimate(vmInfo);
					if (estimate.isSlow(classCount)) {
						applyNowRecommended = false;
						details = "<br><br>" + estimate.getWarning(classCount);
					} else {
						details = estimate.getInfo(classCount);
					}
				}
			}
			if (IconLoader.chooseOption(window,
					new CommandLinkPanel(Arrays.asList(new CommandLinkButton("Apply now")
							.withDescription("Previously recorded profiling data and heap dumps will be lost.<br><br><small>Depending on the amount of instrumented classes, this can take some time."
									+ details + "</small>").withValue(YesNo.YES).withRecommended(applyNowRecommended),
							new CommandLinkButton("Apply later")
							.withDescription("The new profiling settings will be applied when you start this session the next time.").withValue(YesNo.NO)
							.withRecommended(!applyNowRecommended)))
							.withTitle("Profiling Settings Have Changed").withDescription("When should the profiling settings be applied?"),
					false, MessageFlag.APPLY_PROFILING_SETTINGS_QUESTION) == YesNo.YES) {
				// After applying, displayedConf becomes a fresh copy of the saved configuration.
				controller.applySettings(window);
				displayedConf = new SessionConfig();
				displayedConf.copyFrom(sessionConf.getSavedConf());
				return true;
			}
			return false;
		}
		// showOnce is the inverse of save, so calls that did not save attach the
		// SESSION_OPEN_WARNING flag to the message.
		showDelayedChangeWarning(window, !save);
		return false;
	}

	public static void showDelayedChangeWarning(Window window, boolean showOnce) {
		IconLoader.showMessage(window, "Delayed change of session settings",
				"This session is currently active. The new profiling settings\nwill be effective the next time this session is started.",
				JOptionPane.WARNING_MESSAGE, showOnce ? MessageFlag.SESSION_OPEN_WARNING : null);
	}

	public int getSessionTimeout() {
		// Four times the configured timeout, e.g. a timeout of 30 gives 120 in the same unit.
		return getSessionConf().getTimeout() * 4;
	}

	@Override
	public boolean supportsDetach() {
		return true;
	}

	protected PanelSelector getStatusBarView() {
		// Returns sessionPanel's panel selector, which the next, previous and refresh methods
		// below drive.
		return sessionPanel.getPanelSelector();
	}

	@Override
	public void selectNextPanel() {
		PanelSelector panelSelector = getStatusBarView();
		// Moves to the selector's next or previous index and passes true to select.
		panelSelector.select(panelSelector.nextIndex(), true);
	}

	@Override
	public void selectPreviousPanel() {
		PanelSelector panelSelector = getStatusBarView();
		panelSelector.select(panelSelector.previousIndex(), true);
	}

	@Override
	public void refreshPanel() {
		getStatusBarView().refresh();
	}

	public void sendMethodGraphData(GraphConfiguration graphConf,
			CallGraph callGraph) {
		// Both fields are read once into locals, so the null checks and the later uses see the
		// same objects.
		AbstractProfilingCommand profilingCommand = this.profilingCommand;
		IdeCommunicator ideConnection = this.ideConnection;
		if (profilingCommand != null && ideConnection != null
				&& ideConnection.isDataHandler()) {
			DataCommand dataCommand;
			// A null call graph sends a clear command for the configuration's data type; otherwise
			// the graph data is sent, tagged with the command's session id.
			if (callGraph == null) {
				dataCommand = new DataCommand.ClearMethodGraphDataCommand(graphConf
						.getDataType());
			} else {
				dataCommand = new DataCommand.MethodGraphDataCommand(callGraph.toGraph(), graphConf);
			}
			dataCommand.setSessionId(profilingCommand.getSessionId());
			ideConnection.sendDataCommand(dataCommand);
		}
	}

	@Override
	public boolean accepts(String infoText) {
		// With an IDE connection the user must agree to leave IDE integration, told what to do
		// through infoText; without one the request is always accepted.
		if (ideConnection != null) {
			return IconLoader
					.chooseOption(
							CascadingFrame.getActiveWindow(),
							"Leaving IDE integration",
							"To get IDE integration features, please " + infoText
									+ ".", ProceedOption.PROCEED, ProceedOption.CANCEL,
							JOptionPane.OK_CANCEL_OPTION).isProceed();
		} else {
			return true;
		}
	}

	@Override
	public String getStatusText() {
		// When the naming option uses session names, returns "_" followed by the safe form of the
		// session name; otherwise an empty string. sessionConf must be non-null in the first case.
		if (ProfilerConfig.getInstance().getSettingsStore().getNamingOptions().isUseSessionName()) {
			return "_" + FileNames.toSafeName(sessionConf.getSessionName(), true);
		}
		return "";
	}

	public boolean isTestRun() {
		// True only for a RemoteProfilingCommand that reports a test runner.
		return profilingCommand instanceof RemoteProfilingCommand
				&& ((RemoteProfilingCommand) profilingCommand).getTestRunner();
	}

	public void setResetPending(boolean resetPending) {
		this.resetPending = resetPending;
		// Setting the flag resets the UI at once; clearing it only changes the flag.
		if (resetPending)
			resetUi();
	}

	public boolean isResetPending() {
		return resetPending;
	}


}
