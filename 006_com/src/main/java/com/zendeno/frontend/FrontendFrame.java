/*
 * Hosts one profiling session or snapshot per window: it builds the session and profiling menus,
 * accelerators and toolbar from its action fields, and owns a ProfilingSessionController,
 * SnapshotView and StatusBar that do the work. Opening a session or snapshot file picks a target
 * frame with getTargetFrame, disconnects any running session, replaces session and activeSession,
 * then asks the controller to connect or load, calling resetToNoSession on failure. session is the
 * edited config and activeSession the one in effect, refreshed by copyActiveSession and
 * applyProfilingSettings. Requests passed in with an IdeCommunicator are kept so a cancel can be
 * sent back and their external key stored.
 */
package com.zendeno.frontend;

import com.welneria.framework.gui.AppFileChooser;
import com.welneria.framework.gui.AppFrame;
import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.OptionDialogs;
import com.welneria.framework.gui.ProgressDialog;
import com.welneria.framework.gui.SaveOrDiscard;
import com.welneria.framework.gui.WindowChoice;
import com.welneria.framework.gui.YesNo;
import com.welneria.framework.gui.commandlink.CommandLinkButton;
import com.welneria.framework.gui.commandlink.OptionPanel;
import com.welneria.framework.gui.toolbar.ButtonBarBuilder;
import com.welneria.framework.gui.toolbar.GroupLabel;
import com.zendeno.core.comm.FileFormat;
import com.zendeno.core.comm.AgentInterface;
import com.zendeno.core.comm.command.RecordingType;
import com.zendeno.core.comm.response.LoadInfo;
import com.zendeno.core.model.Bookmark;
import com.zendeno.core.model.MethodInfo2;
import com.zendeno.frontend.actions.ExportSettingsAction;
import com.zendeno.frontend.actions.IdeIntegrationsAction;
import com.zendeno.frontend.actions.RequestTrackingAction;
import com.zendeno.frontend.actions.RecordingProfilesAction;
import com.zendeno.frontend.actions.OpenSnapshotAction;
import com.zendeno.frontend.actions.EditBookmarksAction;
import com.zendeno.frontend.actions.ImportSettingsAction;
import com.zendeno.frontend.actions.GlobalFiltersAction;
import com.zendeno.frontend.actions.SessionToggleAction;
import com.zendeno.frontend.actions.BookmarkAddAction;
import com.zendeno.frontend.actions.OpenSessionAction;
import com.zendeno.frontend.actions.RunGarbageCollectorAction;
import com.zendeno.frontend.actions.EnableTriggerGroupsAction;
import com.zendeno.frontend.actions.SaveHprofAction;
import com.zendeno.frontend.actions.SaveRecordingsAsProfileAction;
import com.zendeno.frontend.actions.SaveSnapshotAction;
import com.zendeno.frontend.actions.SessionSettingsAction;
import com.zendeno.frontend.actions.StartRecordingsMenu;
import com.zendeno.frontend.actions.TriggersProbeAction;
import com.zendeno.frontend.actions.StopRecordingsAction;
import com.zendeno.frontend.installer.IdeCommunicator;
import com.zendeno.frontend.views.ActionRegistry;
import com.zendeno.frontend.startcenter.OpenSessionDialog;
import com.zendeno.frontend.settings.ClassInstrumentationEstimator;
import com.zendeno.frontend.settings.SessionStartupDialog;
import com.zendeno.frontend.scripts.editor.SessionValidator;
import com.zendeno.frontend.selection.TerminalFrame;
import com.zendeno.frontend.classbrowser.ClassViewerFrame;
import com.zendeno.frontend.window.BaseFrame;
import com.zendeno.frontend.window.MessagePanel;
import com.zendeno.frontend.actions2.CloseSessionAction;
import com.zendeno.frontend.actions2.GeneralSettingsAction;
import com.zendeno.frontend.actions2.QuickAttachAction;
import com.zendeno.frontend.actions2.NewSessionAction;
import com.zendeno.frontend.export.BaseViewPanel;
import com.zendeno.frontend.export.ZoomListener;
import com.zendeno.frontend.view.actions.DockToggleAction;
import com.zendeno.integrations.protocol.AbstractProfilingRequest;
import com.zendeno.integrations.protocol.LoadSnapshotRequest;
import com.zendeno.integrations.protocol.ProfilingRequest;
import com.zendeno.session.ConfigStore;
import com.zendeno.session.ItemListener;
import com.zendeno.session.Session;
import com.zendeno.session.SessionProvider;
import com.zendeno.a.filter.FilterConfig;
import com.zendeno.a.filter.FilterType;
import com.zendeno.a.methodscript.MethodRef;
import com.zendeno.a.option.JdkMode;
import com.zendeno.a.option.JdkVersion;
import com.zendeno.a.option.SessionType;
import com.zendeno.a.option.SyncMode;
import com.zendeno.settings.HelpTopic;
import com.zendeno.trigger.Trigger;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * Implements SessionProvider so that view panels can register as session listeners and push or
 * revert view settings through the current session; every such call does nothing while no session
 * is open.
 */
public class FrontendFrame extends BaseFrame implements SessionProvider {
    //~ Instance fields --------------------------------------------------------------------------------------------------------------------------------

    private static boolean customizeHeapDump;

    /**
     * Created in createOfflineState; most methods dereference it without a null check, so they may
     * only run after the frame has been initialized.
     */
    private ProfilingSessionController sessionControl;
    /**
     * The config being edited and shown, or null when the frame has no session or snapshot; many
     * methods (writeState, updateMenus, showTriggerGroups, getRowHeight) dereference it without a
     * check.
     */
    Session session;
    /**
     * The config in effect for the running session. It is the same object as session right after
     * opening and becomes a separate copy in copyActiveSession or after "Apply now" in
     * applyProfilingSettings.
     */
    private Session activeSession;
    /**
     * sessionName and windowNumber are set after the connect loop in openSessionInFrame, even when
     * that connection failed; snapshots opened from a file do not update them.
     */
    private String sessionName;
    private int windowNumber;

    /**
     * Each action field is assigned once in createActions and then placed in menus, the toolbar or
     * the status bar. Several accessors return them under other names, for example
     * getSnapshotAction returns memorySnapshotAction and getExitAction returns exitAction2.
     */
    private OpenSessionAction openAction;
    private SaveSnapshotAction saveSessionAction;
    private OpenSnapshotAction startupAction;
    private IdeIntegrationsAction closeAction;
    private ExportSettingsAction snapshotAction;
    private ImportSettingsAction loadAction;
    private SessionSettingsAction startSessionAction;
    private CloseSessionAction exitAction2;
    private SessionToggleAction newSessionAction2;
    private SaveHprofAction saveSnapshotAction;
    private RunGarbageCollectorAction recordAction;
    private BookmarkAddAction memorySnapshotAction;
    private EditBookmarksAction heapDumpAction;
    private GlobalFiltersAction resetAction;
    private TriggersProbeAction stopAction;
    private EnableTriggerGroupsAction resetDataAction;
    private RequestTrackingAction detachAction;
    private RecordingProfilesAction exportAction;
    private SaveRecordingsAsProfileAction viewAction;
    private StopRecordingsAction startAction;
    private StartRecordingsMenu profilingMenuAction;
    /**
     * sessionView, statusBar and infoPanel are all created in createOfflineState and take this
     * frame as their owner.
     */
    private SnapshotView sessionView;
    private StatusBar statusBar;
    private ActionRegistry infoPanel;
    /**
     * progressDialog, snapshotDialog, commandDialog and groupDialog are created on first use and
     * then reused, so they keep their state between openings.
     */
    private OpenSessionDialog progressDialog;
    /**
     * Destroyed in closeSession instead of disconnecting when the application is exiting while the
     * session is still running.
     */
    private Process process;
    /**
     * Hidden together with this frame in setShown(false).
     */
    private TerminalFrame syncDialog;
    private SessionStartupDialog snapshotDialog;
    /**
     * responseHandler and request come in together from startSession or loadSnapshot and stay set
     * until clearRequests; request also supplies the external key used by saveExternalKey.
     */
    private IdeCommunicator responseHandler;
    private AbstractProfilingRequest request;
    /**
     * Holds the request only while startSession is opening it; it is set to null once the session
     * is opened, and openSessionInFrame also clears it.
     */
    private AbstractProfilingRequest pendingRequest;

    /**
     * True only while closeSession runs; getRequestKey returns null during that time.
     */
    private boolean closing;
    /**
     * Raw HashSet of ZoomListener objects, so adding the same listener twice keeps one entry and
     * removing an absent one does nothing.
     */
    Set listeners;
    private EditBookmarksDialog commandDialog;
    private TriggerGroupDialog groupDialog;
    long startTime;

    //~ Static methods -----------------------------------------------------------------------------------------------------------------------------

    /**
     * Resets the default of the heap dump customization check box in the open snapshot dialog.
     */
    public static void resetCustomizeOption() {
        customizeHeapDump = false;
    }

    //~ Constructors -------------------------------------------------------------------------------------------------------------------------------

    /**
     * Creates a new FrontendFrame object.
     *
     * @param visible passed on to the frame initialization
     */
    public FrontendFrame(boolean visible) {
        // The listener set is created before initialize so that it already exists while the
        // inherited setup runs.
        listeners = new HashSet();
        initialize(visible);
    }

    /**
     * Creates a new FrontendFrame object.
     */
    public FrontendFrame() {
        // A frame created without arguments starts hidden.
        this(false);
    }

    //~ Methods ------------------------------------------------------------------------------------------------------------------------------------

    /**
     * @return the response handler
     */
    public IdeCommunicator getResponseHandler() {
        return responseHandler;
    }

    public ActionRegistry getInfoPanel() {
        return infoPanel;
    }

    @Override
    public Icon getIcon() {
        return FrontendUtil.icon16;
    }

    @Override
    public List getIconImageList() {
        return FrontendUtil.appImages;
    }

    public StatusBar getStatusBar() {
        return statusBar;
    }

    @Override
    public void handleViewEvent(DockToggleAction action, BaseViewPanel child) {
        super.handleViewEvent(action, child);

        // BaseFrame handles the dock event first; then the status bar is told which view panel the
        // event was about.
        statusBar.setView(child);
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * @return the session's auto-update period of tables and memory views, or 0 if there is no session
     */
    public int getProfiledMethodCount() {
        if (session == null) {
            return 0;
        }
        return session.getAutoUpdatePeriodShort();
    }

    /**
     * @return the session's auto-update period of CPU views, or 0 if there is no session
     */
    public int getProfiledClassCount() {
        if (session == null) {
            return 0;
        }
        return session.getAutoUpdatePeriodLong();
    }

    /**
     * @param l the listener to add
     */
    @Override
    public void addListener(BaseViewPanel l) {
        // Listeners are added only while a session exists; the cast requires each panel to also be
        // an ItemListener.
        if (session != null) {
            session.addListener((ItemListener)l);
        }
    }

    /**
     * @param l the listener to remove
     */
    @Override
    public void removeListener(BaseViewPanel l) {
        if (session != null) {
            session.removeListener((ItemListener)l);
        }
    }

    /**
     * Returns the current session control.
     *
     * @return the current session control
     */
    public ProfilingSessionController getSessionControl() {
        return sessionControl;
    }

    public SnapshotView getSessionView() {
        return sessionView;
    }

    @Override
    public Session getSession2() {
        return session;
    }

    /** The views listening to the session (ItemListener.onItemAdded, keyed by the view settings' key) take the new settings. */
    @Override
    public void applySettings(String viewKey) {
        if (session != null) {
            session.notifyAdded(viewKey);
        }
    }

    /** The views listening to the session (ItemListener.onItemRemoved) refresh after a cancelled settings dialog. */
    @Override
    public void revertSettings(String viewKey) {
        if (session != null) {
            session.notifyRemoved(viewKey);
        }
    }

    /**
     * Returns the active config when a profiling session has started. It is different from the dialog config if
     * the user made changes and answered the dialog question about when the changes should take effect with "Apply later".
     *
     * @return the active config when a profiling session has started.
     */
    public Session getActiveSession() {
        return activeSession;
    }

    /**
     * Returns the session name, or <code>null</code> if no session has been created yet.
     *
     * @return the session name
     */
    public String getSessionName() {
        return sessionName;
    }

    /**
     * Returns the window number for this frame.
     *
     * @return the window number for this frame
     */
    public int getWindowNumber() {
        return windowNumber;
    }

    public AbstractProfilingRequest getRequest() {
        return request;
    }

    /**
     * Returns the pending request.
     *
     * @return the pending request
     */
    public AbstractProfilingRequest getPendingRequest() {
        return pendingRequest;
    }

    /**
     * Returns the new session action.
     *
     * @return the new session action
     */
    public SessionToggleAction getNewSessionAction2() {
        return newSessionAction2;
    }

    public SessionSettingsAction getStartSessionAction() {
        return startSessionAction;
    }

    public CloseSessionAction getExitAction() {
        return exitAction2;
    }

    public SaveHprofAction getSaveSnapshotAction() {
        return saveSnapshotAction;
    }

    public EditBookmarksAction getHeapDumpAction() {
        return heapDumpAction;
    }

    public GlobalFiltersAction getResetAction() {
        return resetAction;
    }

    public TriggersProbeAction getStopAction() {
        return stopAction;
    }

    public EnableTriggerGroupsAction getResetDataAction() {
        return resetDataAction;
    }

    public RequestTrackingAction getDetachAction() {
        return detachAction;
    }

    public SaveRecordingsAsProfileAction getViewAction2() {
        return viewAction;
    }

    public SaveSnapshotAction getSaveSessionAction() {
        return saveSessionAction;
    }

    public RunGarbageCollectorAction getRecordAction() {
        return recordAction;
    }

    public BookmarkAddAction getSnapshotAction() {
        return memorySnapshotAction;
    }

    public StopRecordingsAction getStartAction() {
        return startAction;
    }

    public StartRecordingsMenu getProfilingMenuAction() {
        return profilingMenuAction;
    }

    public RecordingProfilesAction getExportAction() {
        return exportAction;
    }

    @Override
    public void writeState(PrintWriter out) {
        // Writes two or three HTML table rows: session name, export time in the full date-time
        // format of the default locale, and the JVM time. It needs a non-null session and status
        // bar.
        out.print("<tr>");
        out.print("<td><b>Session:</b></td> ");
        out.print("<td>");
        out.print(session.getName());
        out.print("</td></tr>\n");

        out.print("<tr>");
        out.print("<td><b>Time of export:</b></td> ");
        out.print("<td>");
        out.print(DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL).format(new Date()));
        out.print("</td></tr>\n");

        // The JVM time row is left out while the status bar still shows "00:00"; any other text
        // such as "01:15" is written as is.
        if (!statusBar.getTimeText().equals("00:00")) {
            out.print("<tr><td><b>JVM time:</b></td> ");
            out.print("<td>");
            out.print(statusBar.getTimeText());
            out.print("</td></tr>\n");
        }
    }

    /**
     * @return a value indicating whether the window is visible on start up
     */
    @Override
    public boolean isVisibleOnStart() {
        return session != null;
    }

    /**
     * Synchronizes the config of the session to the remote profiling agent.
     */
    public void synchronizeConfig() {
        // The config file is looked up first, but it is only used by the task when the session is
        // a remote attach with a sync mode other than MANUAL; for every other session the method
        // does nothing.
        File jpsFile = ConfigStore.getInstance().getConfigFile();

        SyncMode syncMode = session.getConfigSyncMode();
        Window dialog = AppFrame.getActiveFrame();
        if(session.getConnectionType() == SessionType.REMOTE_ATTACH && syncMode != SyncMode.MANUAL) {
            // One-element arrays let ConfigApplyTask hand back its progress dialog, success flag
            // and exception; success[0] and e[0] are read as soon as the dialog's setVisible call
            // returns.
            final ProgressDialog[] pp = new ProgressDialog[1];
            final boolean[] success = new boolean[1];
            final Exception[] e = new Exception[1];
            ConfigApplyTask r = new ConfigApplyTask(this, syncMode, e, jpsFile, success, pp);

            // COPY shows a copy message; every other non-manual mode shows the command message.
            final String text = syncMode == SyncMode.COPY ? "Copying config file ..." : "Executing synchronization command ...";
            pp[0] = new ProgressDialog(dialog, "ZendeNo", false, text, null, false, r, null);
            pp[0].setVisible(true);

            if(success[0]) {
                showSyncSuccess();
            } else {
                // The exception text is appended only when the task stored one; otherwise the
                // message ends after the first sentence.
                FrontendUtil.showMessage(dialog, "Synchronization of config file failed. " + (e[0] != null ? "The error message was:\n" + e[0].getMessage() : ""), JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    private void showSyncSuccess() {
        final String message = "The config file was synchronized successfully.\n\n" +
                               "The new profiling settings will be used when you restart the remote application.";
        // The success message carries the config sync help topic; the failure message in
        // synchronizeConfig has none.
        FrontendUtil.showMessage(AppFrame.getActiveFrame(), message, JOptionPane.INFORMATION_MESSAGE, HelpTopic.CONFIG_SYNC_MESSAGE);
    }

    /**
     * Closes the session and disconnects or stops it. Offers to save the session if it is not stored yet.
     *
     * @param query a value indicating whether the frame should be removed from the settings listeners and the view refreshed
     */
    @Override
    public void closeSession(boolean query) {
        // The external key must be stored before closing is set, because getRequestKey returns
        // null while closing is true.
        saveExternalKey();
        closing = true;
        // Test mode skips both questions. Because of the short-circuit, the standalone question is
        // asked only when shouldSaveSession returned false.
        if(! FrontendApplication.isTestMode() && (shouldSaveSession() || shouldSaveStandalone())) {
            final String question = "Please enter a name for the session:                                           ";
            final String msg;
            msg = (String)OptionDialogs.showInputDialog(getWindowHandle(), question, "Save session", JOptionPane.UNDEFINED_CONDITION, SaveSnapshotAction.largeIcon, null, session.getName());
            // A null answer (dialog cancelled) leaves the session unsaved; a name renames the
            // session, adds it to the stored session list and writes the default config.
            if(msg != null) {
                session.setName(msg);
                ConfigStore store = ConfigStore.getInstance();

                store.getSessions().add(session);
                store.saveDefault();
            }
        }

        // disconnect or stop session
        if(sessionControl.isRunning()) {
            // When the application is exiting and a process was set, that process is destroyed; in
            // all other cases a running session is only disconnected.
            if(FrontendApplication.getInstance().isExiting() && (process != null)) {
                process.destroy();
            } else {
                sessionControl.disconnect();
            }
        }

        // With query false the frame stays registered as a settings listener and the view is not
        // refreshed, as in closeSessionConfirmed.
        if(query) {
            ConfigStore.getInstance().getSettings().removeListener(this);
            sessionView.broadcastRefresh();
        }
        // closing is reset only here, so an exception thrown earlier in this method leaves it
        // true.
        closing = false;
    }

    private boolean shouldSaveStandalone() {
        // The question appears only for a ProfilingRequest whose active session is of type
        // APPLICATION, and this path needs activeSession to be non-null. The default answer is
        // DISCARD.
        if((request instanceof ProfilingRequest) && (activeSession.getConnectionType() == SessionType.APPLICATION)) {
            final String txt = "Save this session for standalone execution in ZendeNo?";
            SaveOrDiscard result = (SaveOrDiscard)FrontendUtil.askEnumOption(getWindowHandle(), txt, SaveOrDiscard.DISCARD, SaveOrDiscard.DISCARD, JOptionPane.QUESTION_MESSAGE);
            return result.isSave();
        }
        return false;
    }

    private boolean shouldSaveSession() {
        // All checks run before the question: the session must be a LOCAL_ATTACH session not yet
        // in the stored list, still alive and not a snapshot. Only then does the short-circuit
        // reach the dialog, whose default answer is DISCARD.
        if((session != null) && (session.getConnectionType() == SessionType.LOCAL_ATTACH) && (!ConfigStore.getInstance().getSessions().contains(session)) && sessionControl.isSessionAlive() && (!sessionControl.getDefaultAction()) &&
            ((SaveOrDiscard)FrontendUtil.askEnumOption(getWindowHandle(), "<html>Do you want to create a session for attaching to the same application in the future?<br><br>" +
                                                       "Instead of using the <b>Quick attach</b> feature, you can then start the created session<br>" + "from the start center and keep your filter, profiling and trigger settings.", SaveOrDiscard.DISCARD,
                                                       SaveOrDiscard.DISCARD, JOptionPane.QUESTION_MESSAGE, HelpTopic.QUICK_ATTACH_SAVE_SESSION)).isSave()) {
            return true;
        }
        return false;
    }

    /**
     * Returns a value indicating whether the window is in the process of closing.
     *
     * @return a value indicating whether the window is in the process of closing
     */
    public boolean isClosing() {
        return closing;
    }

    @Override
    public String getViewName() {
        return sessionView.getTitle();
    }

    @Override
    public String getWindowId() {
        return "FrontendFrame";
    }

    @Override
    public void setPageName(String name) {
        session.setName(name);
    }

    @Override
    public void setDetailText(String descr) {
        session.setDescription(descr);
    }

    public BaseFrame getTargetFrame() {
        // NEW_WINDOW creates a new session window, THIS_WINDOW reuses this one, and CANCEL yields
        // null, which makes every opening method in this class give up and return false.
        WindowChoice choice = getCloseMode();
        if(choice == WindowChoice.NEW_WINDOW) {
            return FrontendApplication.getInstance().createSession(false);
        } else if(choice == WindowChoice.THIS_WINDOW) {
            return this;
        }
        return null;
    }

    @Override
    public WindowChoice getCloseMode() {
        // No question is asked while there is no session or the controller is not running, so an
        // idle frame is always reused.
        if((session == null) || !sessionControl.isRunning()) {
            return WindowChoice.THIS_WINDOW;
        }

        String effect;

        // getDefaultAction() being true is treated as the snapshot case here, as in isReady and
        // copyActiveSession, and the option text says so.
        if(sessionControl.getDefaultAction()) {
            effect = "the current snapshot will be closed";
        } else {
            // APPLICATION sessions are described as stopped; every other connection type as
            // detached.
            final boolean apply = session.getConnectionType() == SessionType.APPLICATION;
            effect = "the currently active profiling session will be " + (apply ? "stopped" : "detached");
        }

        String msg = "The Current Window Is In Use";
        String expl = "How do you wish to proceed?";
        OptionPanel panel = new OptionPanel(Arrays.asList(new CommandLinkButton[] {
            new CommandLinkButton(WindowChoice.NEW_WINDOW).setDefaultChoice(true),
            new CommandLinkButton(WindowChoice.THIS_WINDOW).withDescription("If you select this option, " + effect + ".")}));

        panel.setTitle(msg);
        panel.setMessage(expl);
        WindowChoice answer = (WindowChoice)FrontendUtil.showCommandLinkOptions(getWindowHandle(), panel, true);
        // Closing the option panel without a choice gives null, which is mapped to CANCEL.
        return (answer != null) ? answer : WindowChoice.CANCEL;
    }

    public void refreshView() {
        sessionView.printOptionsForAll();
    }

    @Override
    protected String getAppName() {
        return FrontendApplication.FULL_PRODUCT_NAME;
    }

    @Override
    protected String getMenuTitle() {
        return "Session";
    }

    @Override
    public MessagePanel getStartupPage() {
        return statusBar;
    }

    public boolean openSnapshot() {
        // The chooser starts in the stored snapshots directory, shows only files, and carries a
        // checkbox preset from the static customizeHeapDump.
        AppFileChooser chooser = new AppFileChooser();
        JPanel accessory = AppFileChooser.createAccessoryPanel();
        JCheckBox checkBox = new JCheckBox("Customize heap dump analysis options", customizeHeapDump);
        accessory.add(checkBox);
        chooser.installAccessory(accessory);
        String path = ConfigStore.getInstance().getOptionsStore().getDirectoryPresets().getSnapshotsDir();
        File dir = new File(path);
        chooser.setCurrentDirectory(dir);
        FileChooserUtils.addFileFilters(chooser);
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.setDialogTitle("Open snapshot");

        int ret = chooser.showOpenDialog(getWindowHandle());
        // On approval the file's parent directory becomes the new snapshots preset and is saved
        // before the file is opened. Cancelling returns false and leaves the preset and checkbox
        // default unchanged.
        if(ret == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();

            ConfigStore store = ConfigStore.getInstance();
            store.getOptionsStore().getDirectoryPresets().setSnapshotsDir(file.getParent());
            store.saveDefault();

            // The checkbox state is both remembered for the next chooser and passed on as
            // showSettings.
            customizeHeapDump = checkBox.isSelected();
            return openSnapshotFile(file, checkBox.isSelected());
        }
        return false;
    }

    public boolean openSession(Session config) {
        // Goes straight to openSessionInFrame, so the same target-window question and connect loop
        // apply.
        return openSessionInFrame(config);
    }

    /**
     * Sets the process object that is destroyed if the application exits while the session is running.
     *
     * @param process the process object
     */
    public void setProcess(Process process) {
        this.process = process;
    }

    /**
     * Returns the process object that was set earlier.
     *
     * @return the process object that was set earlier
     */
    public Process getProcess() {
        return process;
    }

    /**
     * Sets the sync dialog that is hidden together with this frame.
     *
     * @param dialog the sync dialog
     */
    public void setSyncDialog(TerminalFrame dialog) {
        syncDialog = dialog;
    }

    /**
     * Returns the sync dialog that was set earlier, or <code>null</code> if no dialog has been set.
     *
     * @return the sync dialog that was set earlier, or <code>null</code> if no dialog has been set
     */
    public TerminalFrame getSyncDialog() {
        return syncDialog;
    }

    /**
     * Adds a change listener.
     *
     * @param listener the change listener
     */
    public void addChangeListener(ZoomListener listener) {
        listeners.add(listener);
    }

    /**
     * Removes a change listener.
     *
     * @param listener the change listener
     */
    public void removeChangeListener(ZoomListener listener) {
        listeners.remove(listener);
    }

    public void runLater(Bookmark route, JComponent display) {
        // The notification is handed to FrontendUtil.invokeSafely as a NotifyListenersTask built
        // from this frame, the component and the bookmark.
        FrontendUtil.invokeSafely(new NotifyListenersTask(this, display, route));
    }

    @Override
    protected void createActions() {
        // The inherited actions are created first. Each new action is then stored in its field and
        // registered; populateFileMenu, populateMenuBar, configureButtonBar and buildLayout read
        // these fields, so they depend on this method having run.
        super.createActions();

        registerAction(openAction = new OpenSessionAction(this));
        registerAction(snapshotAction = new ExportSettingsAction(this));
        registerAction(loadAction = new ImportSettingsAction(this));
        registerAction(saveSessionAction = new SaveSnapshotAction(this));
        registerAction(startupAction = new OpenSnapshotAction(this));
        registerAction(closeAction = new IdeIntegrationsAction(this));
        registerAction(startSessionAction = new SessionSettingsAction(this));
        registerAction(exitAction2 = new CloseSessionAction(this));
        registerAction(newSessionAction2 = new SessionToggleAction(this));
        registerAction(saveSnapshotAction = new SaveHprofAction(this));
        registerAction(recordAction = new RunGarbageCollectorAction(this));
        registerAction(memorySnapshotAction = new BookmarkAddAction(this));
        registerAction(heapDumpAction = new EditBookmarksAction(this));
        registerAction(resetAction = new GlobalFiltersAction(this));
        registerAction(stopAction = new TriggersProbeAction(this));
        registerAction(resetDataAction = new EnableTriggerGroupsAction(this));
        registerAction(detachAction = new RequestTrackingAction(this));
        registerAction(exportAction = new RecordingProfilesAction(this));
        registerAction(viewAction = new SaveRecordingsAsProfileAction(this));
        registerAction(profilingMenuAction = new StartRecordingsMenu(this));
        registerAction(startAction = new StopRecordingsAction(this));
    }

    @Override
    protected void populateFileMenu(JMenu menu) {
        super.populateFileMenu(menu);
        // 'S' matches the "Session" title returned by getMenuTitle.
        menu.setMnemonic('S');
        JMenuItem item = menu.add(newSessionAction2);
        // Plain F11 is bound to newSessionAction2, while the shortcut modifier plus F11 is bound
        // to startSessionAction further down; the two keys must stay distinct.
        registerAccelerator(item, newSessionAction2, KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0));

        menu.addSeparator();
        NewSessionAction newSessionMenuAction = getNewSessionDialogAction();
        item = menu.add(newSessionMenuAction);
        registerAccelerator(item, newSessionMenuAction, KeyStroke.getKeyStroke(KeyEvent.VK_N, KeyBindings.SHORTCUT_MASK));
        QuickAttachAction viewMenuAction = getViewAction();
        item = menu.add(viewMenuAction);
        registerAccelerator(item, viewMenuAction, KeyStroke.getKeyStroke(KeyEvent.VK_A, KeyBindings.SHORTCUT_MASK | InputEvent.ALT_MASK));

        // The submenus are KeyBindings instances used as JMenus; the spacer icon lines them up
        // with items that have icons.
        JMenu wizards = new KeyBindings("Integration Wizards");
        wizards.setIcon(FrontendUtil.spacerIcon);
        wizards.add(getServerIntegrationAction());
        wizards.add(getRemoteIntegrationAction());
        wizards.add(getAppletIntegrationAction());
        wizards.add(getInstallerIntegrationAction());
        menu.add(wizards);
        JMenu wizards2 = new KeyBindings("Conversion Wizards");
        wizards2.setIcon(FrontendUtil.spacerIcon);
        wizards2.add(getConvertToRemoteAction());
        wizards2.add(getConvertToOfflineAction());
        wizards2.add(getConvertToRedistributedAction());
        menu.add(wizards2);
        menu.addSeparator();

        menu.add(openAction);
        menu.add(snapshotAction);
        menu.add(loadAction);
        menu.addSeparator();
        item = menu.add(saveSessionAction);
        // The shortcut modifier plus S saves the session; the profiling menu uses Shift plus the
        // shortcut modifier plus S for saveSnapshotAction, so both can coexist.
        registerAccelerator(item, saveSessionAction, KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyBindings.SHORTCUT_MASK));
        menu.add(startupAction);
        menu.addSeparator();

        item = menu.add(startSessionAction);
        registerAccelerator(item, startSessionAction, KeyStroke.getKeyStroke(KeyEvent.VK_F11, KeyBindings.SHORTCUT_MASK));
        GeneralSettingsAction openSettingsAction = getHelpCenterAction();
        item = menu.add(openSettingsAction);
        registerAccelerator(item, openSettingsAction, KeyStroke.getKeyStroke(KeyEvent.VK_F12, KeyBindings.SHORTCUT_MASK));

        menu.addSeparator();
        menu.add(closeAction);
        menu.addSeparator();
        menu.add(exitAction2);
    }

    @Override
    protected void populateMenuBar(JMenuBar bar) {
        // The Profiling menu pairs its keys: F8 and Ctrl+F8, F6 and Shift+F6, F4, then F3 and
        // Shift+F3. Ctrl here is the fixed CTRL_MASK, not the platform shortcut mask used in the
        // session menu.
        JMenu menu = new KeyBindings("Profiling");

        menu.setMnemonic('P');
        // The first entry is whatever profilingMenuAction.getSizeMode() returns, added ahead of
        // the start action.
        menu.add(profilingMenuAction.getSizeMode());
        JMenuItem item = menu.add(startAction);
        registerAccelerator(item, startAction, KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0));
        item = menu.add(detachAction);
        registerAccelerator(item, detachAction, KeyStroke.getKeyStroke(KeyEvent.VK_F8, KeyEvent.CTRL_MASK));
        menu.addSeparator();
        item = menu.add(stopAction);
        registerAccelerator(item, stopAction, KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0));
        item = menu.add(resetDataAction);
        registerAccelerator(item, resetDataAction, KeyStroke.getKeyStroke(KeyEvent.VK_F6, KeyEvent.SHIFT_MASK));
        menu.addSeparator();
        item = menu.add(saveSnapshotAction);
        registerAccelerator(item, saveSnapshotAction, KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.SHIFT_MASK | KeyBindings.SHORTCUT_MASK));
        item = menu.add(recordAction);
        registerAccelerator(item, recordAction, KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0));
        item = menu.add(memorySnapshotAction);
        registerAccelerator(item, memorySnapshotAction, KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0));
        menu.addSeparator();
        item = menu.add(heapDumpAction);
        registerAccelerator(item, heapDumpAction, KeyStroke.getKeyStroke(KeyEvent.VK_F3, KeyEvent.SHIFT_MASK));
        menu.add(resetAction);

        bar.add(menu);
    }

    @Override
    protected void createOfflineState() {
        // statusBar and sessionView are created here because addContent and buildLayout read them;
        // sessionView must be initialized before it is reset in buildLayout.
        super.createOfflineState();

        statusBar = new StatusBar(this);
        sessionControl = new ProfilingSessionController(this);
        sessionView = new SnapshotView(this);
        sessionView.initialize();
        infoPanel = new ActionRegistry(this);
    }

    @Override
    protected void configureButtonBar(ButtonBarBuilder builder) {
        // The session group comes first; glue separates the profiling groups, and the help action
        // is added last at low priority.
        builder.addGroup(new GroupLabel("Session").setTooltip("These actions help you to configure, start, stop, and persist profiling sessions"), ButtonBarBuilder.PRIORITY_NORMAL);
        builder.addAction(getNewSessionAction(), ButtonBarBuilder.PRIORITY_NORMAL);
        builder.addAction(newSessionAction2, ButtonBarBuilder.PRIORITY_NORMAL);
        builder.addAction(saveSessionAction, ButtonBarBuilder.PRIORITY_NORMAL);
        builder.addAction(startSessionAction, ButtonBarBuilder.PRIORITY_NORMAL);

        builder.addGroup(new GroupLabel("Profiling").setTooltip("Profiling actions have an effect on a live profiling session"), ButtonBarBuilder.PRIORITY_NORMAL);
        builder.addGlue(ButtonBarBuilder.PRIORITY_NORMAL);

        builder.addAction(profilingMenuAction, ButtonBarBuilder.PRIORITY_NORMAL);
        builder.addAction(startAction, ButtonBarBuilder.PRIORITY_NORMAL);
        builder.addAction(detachAction, ButtonBarBuilder.PRIORITY_NORMAL);

        builder.addGlue(ButtonBarBuilder.PRIORITY_NORMAL);

        builder.addAction(recordAction, ButtonBarBuilder.PRIORITY_NORMAL);
        builder.addAction(memorySnapshotAction, ButtonBarBuilder.PRIORITY_NORMAL);

        builder.addGlue(ButtonBarBuilder.PRIORITY_NORMAL);
        builder.addAction(getHelpAction(), ButtonBarBuilder.PRIORITY_LOW);
    }

    @Override
    protected void addContent(JPanel contentPanel) {
        // The snapshot view fills the center and the status bar sits along the bottom edge.
        contentPanel.add(sessionView, BorderLayout.CENTER);
        contentPanel.add(statusBar, BorderLayout.SOUTH);
    }

    @Override
    protected void buildLayout(boolean b) {
        super.buildLayout(b);
        // The view is reset, the status bar gets the trigger and request tracking actions, and the
        // navigator is refreshed after the inherited layout is built.
        sessionView.reset();
        statusBar.setTriggers(stopAction);
        statusBar.setRequestTracking(detachAction);
        sessionView.getNavigator().refresh();
    }

    @Override
    protected void finishInit() {
        super.finishInit();
        // Registers the frame as a settings listener; only closeSession(true) removes it again.
        ConfigStore.getInstance().getSettings().addListener(this);
        addWindowListener(new WindowFocusTracker(this));
    }

    public void updateFromInfo(LoadInfo answer) {
        // A null answer, or a name shorter than three characters, changes nothing and skips the
        // validator.
        if(answer == null) {
            return;
        }
        String jdkName = answer.getName();

        // Only the first three characters of the name are compared with the session's compilation
        // target label, as plain strings with compareTo; for instance "1.7".compareTo("1.8") is
        // negative.
        if(jdkName.length() >= 3) {
            String key = jdkName.substring(0, 3);
            JdkVersion version = JdkVersion.fromLabel(key);

            // Only when the key sorts before the target label and JdkVersion.fromLabel recognizes
            // it are the classes directory deleted, the mode set to MANUAL and the target lowered
            // to that version.
            if(key.compareTo(getSession2().getCompilationTarget().getLabel()) < 0) {
                if(version != null) {
                    session.deleteClassesDir();
                    session.setCompilationMode(JdkMode.MANUAL);
                    session.setCompilationTarget(version);
                }
            }
            // The validator runs for every name of at least three characters, whether or not the
            // target was changed.
            new SessionValidator(getWindowHandle()).checkCompilation(session);
        }
    }

    public boolean confirmSnapshot(LoadInfo answer) {
        // The dialog is created once and reused. It gets the load info before being shown, and the
        // method returns the negation of isConfirmed() after it closes.
        if(snapshotDialog == null) {
            snapshotDialog = new SessionStartupDialog(this);
        }
        snapshotDialog.setCommSession(answer);
        snapshotDialog.setVisible(true);
        return !snapshotDialog.isConfirmed();
    }

    public void stopSession() {
        // Asks the controller to connect the current session with the same argument that the retry
        // loop in openSessionInFrame uses.
        sessionControl.connectSession(true);
    }

    public void showHeapDumpDialog() {
        // The dialog is created once and reused across calls.
        if(progressDialog == null) {
            progressDialog = new OpenSessionDialog(this);
        }

        boolean error;

        // show the dialog again as long as the selected session could not be opened
        do {
            progressDialog.setVisible(true);
            // When isConfirmed() returns false, the session from getDialogTitle is opened, and a
            // failed opening shows the dialog again. When it returns true, the loop ends without
            // opening anything.
            if(!progressDialog.isConfirmed()) {
                Session snapshot = progressDialog.getDialogTitle();
                error = !openSessionInFrame(snapshot);
            } else {
                error = false;
            }
        } while(error);
    }

    public void startSession(Session snapshot, AbstractProfilingRequest request, IdeCommunicator responseHandler) {
        // The application's sessions are reset and, when the request carries an external key, the
        // stored memento for that key is updated before anything is opened.
        FrontendApplication.getInstance().resetSessions();
        if(request.getExternalKey() != null) {
            final ConfigStore store = ConfigStore.getInstance();

            store.updateMemento(snapshot, request.getExternalKey());
        }
        // request, pendingRequest and responseHandler are stored before opening, so they stay set
        // even when the opening fails and a cancel is sent.
        this.request = request;
        pendingRequest = request;
        this.responseHandler = responseHandler;

        // Success means the session opened and the controller's getObject() returned false. Any
        // other outcome, including CANCEL in the window question, sends a cancel for the request.
        if(openSessionInFrame(snapshot) && !sessionControl.getObject()) {
            pendingRequest = null;
        } else {
            responseHandler.sendCancelRequest(request);
        }
    }

    public void loadSnapshot(LoadSnapshotRequest request, IdeCommunicator responseHandler) {
        File snapshot = request.getSnapshotFile();
        // On failure a cancel is sent and the frame's current handler and request stay unchanged;
        // on success they are replaced only after the file is open.
        if(!openFile(snapshot)) {
            responseHandler.sendCancelRequest(request);
        } else {
            this.responseHandler = responseHandler;
            this.request = request;
        }
    }

    public void reopenSession(Session newSnapshot) {
        openSessionInFrame(newSnapshot);
    }

    public boolean openFile(File projectHome) {
        // Opening by file alone never shows the heap dump settings.
        return openSnapshotFile(projectHome, false);
    }

    public boolean openSnapshotFile(File projectHome, boolean showSettings) {
        // A null file, or CANCEL in the window question, returns false before anything is closed.
        if(projectHome == null) {
            return false;
        }
        // determine target frame
        FrontendFrame frame = (FrontendFrame)getTargetFrame();

        if(frame == null) {
            return false;
        }
        // When another window was chosen, the file is opened there through its own openFile, which
        // runs this method again on that frame.
        if(frame != this) {
            return frame.openFile(projectHome);
        }

        // The format is detected before the current session is disconnected, so a file without a
        // known format leaves the running session untouched.
        FileFormat format = FileFormat.detect(projectHome);
        if(format == null) {
            FrontendUtil.showMessage(getWindowHandle(), "The selected snapshot file does not have a valid file format.", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        onWindowClose();
        setTitle(projectHome.getName() + " - " + FrontendApplication.FULL_PRODUCT_NAME);

        Session oldConfig = session;
        // A new empty Session replaces both configs; the controller is told whether a config
        // existed before and gets the detected format and the showSettings flag.
        activeSession = session = new Session();
        boolean success = sessionControl.openSnapshot(oldConfig != null, projectHome, format, showSettings);
        // Any class viewer from the previous session is closed, whether loading succeeded or not.
        releaseHeapAnalysis();

        if(!success) {
            // On failure the frame returns to the no-session state, which also clears the title
            // set above.
            resetToNoSession();

            startSessionAction.setEnabled(false);
        }
        return success;
    }

    @Override
    public void onWindowClose() {
        // Only a running session is disconnected; an idle frame is left as is.
        if(sessionControl.isRunning()) {
            sessionControl.disconnect();
        }
    }

    /**
     * @param newSession the session config to open
     *
     * @return a value indicating whether the config was opened successfully
     */
    private boolean openSessionInFrame(Session newSession) {
        // Follows the same target-frame rules as openSnapshotFile: null input or CANCEL returns
        // false, and another window opens the config through its own openSessionInFrame.
        if(newSession == null) {
            return false;
        }
        // determine target frame
        FrontendFrame frame = (FrontendFrame)getTargetFrame();
        if(frame == null) {
            return false;
        }
        if(frame != this) {
            return frame.openSessionInFrame(newSession);
        }

        // close active session
        onWindowClose();
        // session and activeSession share one object until copyActiveSession or an "Apply now"
        // replaces activeSession.
        session = newSession;
        activeSession = newSession;
        final String title = session.getName();
        int index = FrontendApplication.getInstance().nextSessionIndex(session);
        setFrameTitle(title, index);

        // If this check fails, the method returns false with session, activeSession and the title
        // already replaced and without resetting the frame.
        if(!checkEvaluationLicense()) {
            return false;
        }

        boolean error;

        // A failed connect is retried while the session is LOCAL_ATTACH or the offline state
        // reports that it can open the session; any other failure ends the loop after one attempt.
        do {
            // start new session
            error = !sessionControl.connectSession(true);
        } while(error && ((session.getConnectionType() == SessionType.LOCAL_ATTACH) || getOfflineState().canOpenSession(session)));
        sessionName = title;
        windowNumber = index;
        // pendingRequest is cleared whatever the outcome, once the connect loop has been reached.
        pendingRequest = null;

        releaseHeapAnalysis();

        // A failed connection returns the frame to the no-session state; sessionName and
        // windowNumber keep the values just recorded.
        if(error) {
            resetToNoSession();
        }
        return !error;
    }

    private void releaseHeapAnalysis() {
        // A visible class viewer is hidden before it is disposed; a frame without one does
        // nothing.
        ClassViewerFrame classBrowser = getSourceViewer();
        if(classBrowser != null) {
            if(classBrowser.isVisibleWindow()) {
                classBrowser.setShown(false);
            }
            classBrowser.disposeWindow();
            classBrowser = null;
        }
    }

    public void copyActiveSession() {
        // For a snapshot the active config is the session itself; otherwise it is a separate copy
        // of the session's profiling settings.
        if(sessionControl.getDefaultAction()) {
            activeSession = session;
        } else {
            // The copy is separate from session, so later edits to session do not change
            // activeSession until it is copied again.
            activeSession = new Session();
            activeSession.copyFrom(session);
        }
    }

    private void setFrameTitle(String title, int index) {
        // With title "Demo", index 1 gives "Demo - " plus the product name, and index 3 gives
        // "Demo [3] - " plus the product name. In screencast mode every index above 1 drops the
        // number, and a null title with any other index shows only the product name.
        if((index == 1) || ((index > 1) && FrontendApplication.isScreencast())) {
            setTitle(title + " - " + FrontendApplication.FULL_PRODUCT_NAME);
        } else if(title == null) {
            setTitle(FrontendApplication.FULL_PRODUCT_NAME);
        } else {
            setTitle(title + " [" + index + "] - " + FrontendApplication.FULL_PRODUCT_NAME);
        }
    }

    public void saveExternalKey() {
        // Stores nothing while the frame is closing or has no request, because getRequestKey
        // returns null then.
        storeExternalKey(getRequestKey());
    }

    public synchronized void storeExternalKey(String externalKey) {
        // A null key does nothing; otherwise the current session is stored as the memento for the
        // key and the default config is written.
        if(externalKey != null) {
            final ConfigStore store = ConfigStore.getInstance();

            store.putMemento(session, externalKey);
            store.saveDefault();
        }
    }

    /**
     * Returns the key of an active profiling request.
     *
     * @return the key of an active profiling request
     */
    public String getRequestKey() {
        // Returning null while closing is why closeSession stores the key before it sets closing.
        return !closing && (request != null) ? request.getExternalKey() : null;
    }

    public void clearRequests() {
        // Drops the request state without sending anything back to the handler.
        responseHandler = null;
        request = null;
        pendingRequest = null;
    }

    /**
     * @return a value indicating whether the current session or snapshot may be closed
     */
    @Override
    public boolean isReady() {
        // No question is asked when there is no session or it is no longer alive, so such a frame
        // can always be closed.
        if((session == null) || !sessionControl.isSessionAlive()) {
            return true;
        }

        // The text and help topic switch between snapshot and session according to
        // getDefaultAction().
        final String msg = sessionControl.getDefaultAction() ? "snapshot" : "session";
        YesNo answer = (YesNo)FrontendUtil.askEnumOption(
                getWindowHandle(),
                "Really close current " + msg + "?",
                YesNo.YES, YesNo.NO, JOptionPane.QUESTION_MESSAGE,
                sessionControl.getDefaultAction() ? HelpTopic.CLOSE_SNAPSHOT_WARNING : HelpTopic.CLOSE_SESSION_WARNING);
        return answer.isYes();
    }

    public void showCommandDialog() {
        // The dialog is created once and reused; setShown(true) displays it again.
        if(commandDialog == null) {
            commandDialog = new EditBookmarksDialog(this);
        }
        commandDialog.setShown(true);
    }

    public void showTriggerGroups() {
        // Collects distinct non-empty group IDs in first-seen order: triggers with IDs "a", "",
        // "a", "b" give ["a", "b"]. Every trigger must have a non-null group ID and the session
        // must be non-null.
        List<String> groups = new ArrayList<String>();

        for(Trigger trigger : (List<Trigger>)session.getTriggers().getEntries()) {
            final String tg = trigger.getGroupId();
            if((tg.length() > 0) && !groups.contains(tg)) {
                groups.add(tg);
            }
        }
        // With no group IDs at all, a hint is shown and the dialog does not open.
        if(groups.size() == 0) {
            String msg = "No trigger with a configured group ID has been found for this session.\n\n" +
                         "To use this feature, please open the trigger settings and define\n" +
                         "group IDs in the \"Group ID\" step of the trigger configuration wizard.";
            FrontendUtil.showMessage(getWindowHandle(), msg, JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        if(groupDialog == null) {
            groupDialog = new TriggerGroupDialog(this);
        }

        groupDialog.setItems(groups);
        groupDialog.setVisible(true);
        // The controller is called only when isConfirmed() returns false, with the enable flag and
        // the items selected in the dialog.
        if(!groupDialog.isConfirmed()) {
            sessionControl.setTriggerGroupsEnabled(groupDialog.isEnableSelected(), groupDialog.getSelectedItems());
        }
    }

    public void closeSessionConfirmed() {
        // Nothing happens unless the user agrees to close; closeSession(false) keeps the settings
        // listener and skips the view refresh, and the reset then clears the configs.
        if(!isReady()) {
            return;
        }
        closeSession(false);
        resetToNoSession();
    }

    public void resetToNoSession() {
        // Both configs are cleared first, so code run by the resets below sees no session.
        session = null;
        activeSession = null;

        sessionView.reset();
        exitAction2.setEnabled(false);
        getHelpAction().setEnabled(false);
        startSessionAction.setEnabled(false);
        getExtraAction().setEnabled(false);
        newSessionAction2.setEnabled(false);
        heapDumpAction.setEnabled(false);
        resetAction.setEnabled(false);

        statusBar.resetStatus();
        releaseHeapAnalysis();
        sessionView.getNavigator().refresh();
        // A null title with index 0 makes setFrameTitle show only the product name.
        setFrameTitle(null, 0);

        // In screencast mode resources are also shut down whenever the frame returns to the
        // no-session state.
        if(FrontendApplication.isScreencast()) {
            shutdownResources();
        }
    }

    public void disableView() {
        // Triggers are shown as not recording before the view sections are prepared.
        stopAction.setRecording(false);
        sessionView.prepareSections();
    }

    public void updateMenus() {
        // For a snapshot the reset data and trigger actions are disabled and triggers are never
        // shown as recording.
        final boolean snapshot = sessionControl.getDefaultAction();
        resetDataAction.setEnabled(!snapshot);
        stopAction.setEnabled(!snapshot);
        // Triggers start enabled only for live sessions whose config enables them on startup;
        // updateMenus needs a non-null session.
        stopAction.setRecording(!snapshot && session.isEnableTriggersOnStartup());
        sessionView.refreshView();
    }

    @Override
    public void setShown(boolean shown) {
        // Hiding the frame also hides the sync dialog, if one was set, and disposes any class
        // viewer; showing it does neither.
        super.setShown(shown);
        if(!shown) {
            if(syncDialog != null) {
                syncDialog.setShown(false);
            }
            releaseHeapAnalysis();
        }
    }

    public void addExceptionalMethod(MethodInfo2 info, Window wnd) {
        // The method is looked up with indexOf on a new MethodRef, so an equal entry already in
        // the list stops the addition with a warning.
        MethodRef ref = new MethodRef(info);
        List methods = session.getExceptionalMethods().getMethods();

        if(methods.indexOf(ref) > -1) {
            final String msg = "The selected method is already contained in the list of exceptional methods.";
            FrontendUtil.showMessage(wnd, msg, JOptionPane.WARNING_MESSAGE);
            return;
        }

        // If the method's class is excluded by the session filters, the user must choose option 0,
        // "Add Inclusive Filter". Cancel or closing the dialog returns before the method is added.
        if(session.getFilters().isExcluded(ref.getClassName())) {
            final String msg1 = "The selected method is in a class that is not profiled. Adding it as an exceptional method \n" + "will have no effect unless you include the class for profiling.\n\n" +
                                "Do you wish to add the class as an inclusive filter?";
            String[] opts = { "Add Inclusive Filter", "Cancel" };
            int ret = FrontendUtil.askOption2(wnd, msg1, opts, JOptionPane.WARNING_MESSAGE);

            if(ret != 0) {
                return;
            }
            FilterConfig fc = new FilterConfig();
            fc.setType(FilterType.INCLUSIVE);
            fc.setName(ref.getClassName());
            session.getFilters().getEntries().add(fc);
        }

        // The method is added and the settings are applied with showMessage true, which also saves
        // and synchronizes the config.
        methods.add(ref);
        applyProfilingSettings(wnd, true);
    }

    public boolean applyProfilingSettings(Window wnd, boolean showMessage) {
        // Returns false at once when the controller is not running, so nothing is saved or
        // synchronized then.
        if(!sessionControl.isRunning()) {
            return false;
        }
        // With showMessage true the default config is saved and, for remote attach sessions,
        // synchronized before the apply question.
        if(showMessage) {
            ConfigStore.getInstance().saveDefault();
            synchronizeConfig();
        }
        if(sessionControl.getAgentInterface() == AgentInterface.JVMTI11) {
            String hint = "";
            boolean applyNow = true;

            // The class estimate is made only for dynamic instrumentation and only when the
            // estimator accepts the load info.
            if(session.getInstrumentationType() == RecordingType.DYNAMIC_INSTRUMENTATION) {
                LoadInfo info = sessionControl.requestLoadInfo();
                if(ClassInstrumentationEstimator.isAvailable(info)) {
                    long classCount = ClassInstrumentationEstimator.estimateClassCount(info, session);
                    long limit = ClassInstrumentationEstimator.getPermGenLimit(info);
                    // With limit 5000 and 6000 classes, applyNow becomes false, so "Apply later"
                    // is preselected and the hint describes too many classes. With 3000 classes
                    // the hint describes the instrumented count. With exactly 5000, or a limit of
                    // zero or less and a non-negative count, there is no hint.
                    if((limit > 0) && (classCount > limit)) {
                        applyNow = false;
                        hint = "<br><br>" + ClassInstrumentationEstimator.describeTooManyClasses(classCount, limit);
                    } else if(classCount < limit) {
                        hint = ClassInstrumentationEstimator.describeInstrumentedCount(classCount, limit);
                    }
                }
            }
            final String msg2 = "When should the profiling settings be applied?";

            OptionPanel panel = new OptionPanel(Arrays.asList(new CommandLinkButton[] {
                new CommandLinkButton("Apply now")
                        .withDescription("Previously recorded profiling data and heap dumps will be lost.<br><br><small>Depending on the amount of instrumented classes, this can take some time." + hint +
                                        "</small>")
                        .withData(YesNo.YES)
                        .setDefaultChoice(applyNow),
                new CommandLinkButton("Apply later")
                        .withDescription("The new profiling settings will be applied when you start this the session the next time.")
                        .withData(YesNo.NO)
                        .setDefaultChoice(!applyNow)}));

            panel.setTitle("Profiling Settings Have Changed");
            panel.setMessage(msg2);

            Object answer = FrontendUtil.showCommandLinkOptions(wnd, panel, false, HelpTopic.APPLY_PROFILING_SETTINGS_QUESTION);
            // Only "Apply now" applies: the controller shows its apply dialog and activeSession
            // becomes a fresh copy of session. "Apply later" or closing the panel leaves
            // activeSession on the old config and returns false.
            if(answer == YesNo.YES) {
                sessionControl.showApplyDialog(wnd);
                activeSession = new Session();
                activeSession.copyFrom(session);
                return true;
            }
        } else {
            // For any agent interface other than JVMTI11 there is no question, only this warning;
            // the help topic is attached only when showMessage is false.
            String msg = "This session is currently active. The new profiling settings\n" + "will be effective the next time this session is started.";
            FrontendUtil.showMessage(wnd, msg, JOptionPane.WARNING_MESSAGE, showMessage ? null : HelpTopic.SESSION_OPEN_WARNING);
        }
        return false;
    }


    public int getRowHeight() {
        // Four times the session's event cap, for example a cap of 5 gives 20; it needs an open
        // session.
        return getSession2().getEventCap() * 4;
    }
}
