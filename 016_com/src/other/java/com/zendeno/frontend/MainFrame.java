/*
 * Main profiling window that holds at most one current session or snapshot and binds it to a
 * SessionManager, the content views, the status bar and the actions in the menus and toolbar.
 * Opening anything first resolves which frame to use, possibly asking the user, then calls reload
 * to stop whatever this frame was running before it replaces the session fields and asks the
 * manager to start or open. Closing asks for confirmation, may store or save the session in the
 * SessionRegistry, stops the manager and can destroy the launched process. Shared state includes
 * session and savedSession, command and commandRunner (set when an integration drives the frame)
 * and snapshotFile, which marks a snapshot that may be saved or deleted at close. createComponents
 * and createActions must run before the menu, toolbar and state-update methods, which dereference
 * the fields they set.
 */
package com.zendeno.frontend;

import com.welneria.framework.gui.AlertOption;
import com.welneria.framework.gui.BackgroundTask;
import com.welneria.framework.gui.ComponentBinder;
import com.welneria.framework.gui.ConfirmOption;
import com.welneria.framework.gui.DescriptionPanel;
import com.welneria.framework.gui.LocalizedMenu;
import com.welneria.framework.gui.ModalDialog;
import com.welneria.framework.gui.SaveOption;
import com.welneria.framework.gui.Strings;
import com.welneria.framework.gui.WindowChoice;
import com.welneria.framework.gui.WindowUtils;
import com.welneria.framework.gui.commandlink.CommandLink;
import com.welneria.framework.gui.commandlink.CommandLinkGroup;
import com.welneria.framework.gui.recent.FileOpenHandler;
import com.welneria.framework.gui.recent.RecentFilesMenu;
import com.welneria.framework.gui.toolbar.GroupInfo;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.welneria.framework.gui.viewselector.ViewSelector;
import com.welneria.framework.util.FileNameUtils;
import com.welneria.shared.jvm.info.JvmArches;
import com.install4j.runtime.filechooser.FileChooser;
import com.install4j.runtime.filechooser.FileChooserQuestion;
import com.zendeno.agent.AgentEnvironment;
import com.zendeno.agent.protocol.AgentRequest;
import com.zendeno.agent.util.FileUtils;
import com.zendeno.attach.AttachNotSupportedException;
import com.zendeno.attach.AttachTarget;
import com.zendeno.attach.ProcessAttachTarget;
import com.zendeno.attach.options.AttachOptions;
import com.zendeno.core.connection.AgentConnection;
import com.zendeno.core.comm.CoreCommand;
import com.zendeno.core.comm.SnapshotFormat;
import com.zendeno.core.comm.listeners.AgentListener;
import com.zendeno.core.comm.params.ProfilingType;
import com.zendeno.core.comm.params.TriggerGroupCommand;
import com.zendeno.core.comm.responses.AgentResponse;
import com.zendeno.core.comm.responses.LoadInfo;
import com.zendeno.core.comm.responses.RecordingStatus;
import com.zendeno.core.dump.DumpEvent;
import com.zendeno.core.dump.MethodDescriptor;
import com.zendeno.core.io.snapshot.SnapshotCopier;
import com.zendeno.core.series.SeriesOptions;
import com.zendeno.frontend.actions.AttachAction;
import com.zendeno.frontend.actions.CloseAction;
import com.zendeno.frontend.actions.ConfigAction;
import com.zendeno.frontend.actions.ExportAction;
import com.zendeno.frontend.actions.HelpAction;
import com.zendeno.frontend.actions.ImportAction;
import com.zendeno.frontend.actions.MarkerAction;
import com.zendeno.frontend.actions.MonitorAction;
import com.zendeno.frontend.actions.NewAction;
import com.zendeno.frontend.actions.OpenAction;
import com.zendeno.frontend.actions.PauseAction;
import com.zendeno.frontend.actions.ProfileAction;
import com.zendeno.frontend.actions.ProfileMenuAction;
import com.zendeno.frontend.actions.ProfilingSettingsAction;
import com.zendeno.frontend.actions.RecordingToggle;
import com.zendeno.frontend.actions.ResetAction;
import com.zendeno.frontend.actions.SaveAction;
import com.zendeno.frontend.actions.StartAction;
import com.zendeno.frontend.actions.StopAction;
import com.zendeno.frontend.actions.ToolAction;
import com.zendeno.frontend.actions.TrackingToggle;
import com.zendeno.frontend.actions.TriggerToggle;
import com.zendeno.frontend.connection.ConnectionIndicator;
import com.zendeno.frontend.frame.BaseFrame;
import com.zendeno.frontend.frame.BasePanel;
import com.zendeno.frontend.frame.FrameContent;
import com.zendeno.frontend.frame.actions.AnalyzeAction;
import com.zendeno.frontend.frame.actions.FileAction;
import com.zendeno.frontend.frame.actions.HeapDumpAction;
import com.zendeno.frontend.frame.actions.RecordAction;
import com.zendeno.frontend.frame.filter.FilterCheck;
import com.zendeno.frontend.frame.filter.FilterEvent;
import com.zendeno.frontend.frame.filter.FilterListener;
import com.zendeno.frontend.frame.filter.FilterPanel;
import com.zendeno.frontend.filter.ViewRefresher;
import com.zendeno.frontend.frame.filter.model.FilterSet;
import com.zendeno.frontend.integration.server.commands.CommandRunner;
import com.zendeno.frontend.jvm.AttachType;
import com.zendeno.frontend.jvm.JvmSelection;
import com.zendeno.frontend.jvm.JvmSelectionDialog;
import com.zendeno.frontend.kubernetes.DumpErrors;
import com.zendeno.frontend.kubernetes.DumpException;
import com.zendeno.frontend.kubernetes.DumpProgress;
import com.zendeno.frontend.kubernetes.KubernetesDumper;
import com.zendeno.frontend.settings.LoadInfoHelper;
import com.zendeno.frontend.settings.SessionSync;
import com.zendeno.frontend.settings.StartupDialog;
import com.zendeno.frontend.settings.dialogs.methods.ProbeFilter;
import com.zendeno.frontend.settings.dialogs.session.SessionCheck;
import com.zendeno.frontend.tasks.BackgroundRunner;
import com.zendeno.frontend.tree.TreePanel;
import com.zendeno.frontend.view.MethodFilterCheck;
import com.zendeno.frontend.view.ViewContainer;
import com.zendeno.frontend.view.ViewListener;
import com.zendeno.frontend.view.graph.model.GraphData;
import com.zendeno.integrations.commands.AbstractProfilingCommand;
import com.zendeno.integrations.commands.DataCommand;
import com.zendeno.integrations.commands.GraphConfiguration;
import com.zendeno.integrations.commands.LoadSnapshotCommand;
import com.zendeno.integrations.commands.ProfilingCommand;
import com.zendeno.integrations.commands.RemoteProfilingCommand;
import com.zendeno.session.Session;
import com.zendeno.session.SessionHolder;
import com.zendeno.session.SessionRegistry;
import com.zendeno.session.config.SessionMode;
import com.zendeno.session.config.SessionType;
import com.zendeno.session.config.StartReason;
import com.zendeno.settings.MessageFlag;
import com.zendeno.session.methods.ExceptionalMethod;
import com.zendeno.session.triggers.Trigger;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
 * Frame built around one current session; a null session is the "nothing open" state, and
 * getSessionDepth, getSessionLevel, hasSession and confirmClose handle that case.
 */
public class MainFrame extends BaseFrame implements SessionHolder
{
    /**
     * Name given to the conversion wizards popup in fillSessionMenu, so that popup can be looked
     * up by name.
     */
    public static final String CONVERSION_MENU_POPUP = "conversionMenuPopup";

    /**
     * Localized once, when the class is initialized; getSessionMenuName returns this value.
     */
    public static final String SESSION_MENU = FrontendMessages.getMessage( "session.menu" );

    /**
     * System property read by closeFrame: in test mode the save-session prompts run only when
     * Boolean.getBoolean finds this property set to "true".
     */
    public static final String TEST_SAVE_SESSION_PROPERTY = "zendeno.testSaveSession";

    /**
     * Static, so one checkbox instance is shared by every snapshot chooser in every frame and
     * keeps its last state between openings; resetSearchOptions clears this one only.
     */
    private static FileChooserQuestion customizeAnalysisQuestion =
        new FileChooserQuestion( FrontendMessages.getMessage( "customize.analysis.checkbox" ), false );
    private static FileChooserQuestion deobfuscateQuestion = new FileChooserQuestion(
        FrontendMessages.getMessage( "deobfuscate.checkbox" ), false );

    /**
     * Created in createComponents; holds the connection and the session life cycle, and most state
     * queries here delegate to it.
     */
    private SessionManager          sessionManager;

    /**
     * Live configuration of the open session; null when nothing is open.
     */
    private Session                 session;
    /**
     * Baseline copy of the session: either the same object as session, or a fresh Session loaded
     * from session's saved state (see updateSavedSession and applySettings).
     */
    private Session                 savedSession;
    /**
     * Assigned only after a start attempt in openSessionInternal, and by setSession and
     * refreshTitle.
     */
    private String                  sessionTitle;
    /**
     * Starts at 1; updateTitle shows the number in brackets only for values above 1 outside
     * single-window mode.
     */
    private int                     windowNumber      = 1;

    private AnalyzeAction           analyzeAction;
    private NewAction               newAction;
    private SaveAction              saveAction;
    private ExportAction            exportAction;
    private HelpAction              helpAction;
    private OpenAction              openAction;
    private CloseAction             closeAction;
    private AttachAction            attachAction;
    private HeapDumpAction          heapDumpAction;
    private StartAction             startAction;
    private ConfigAction            configAction;
    private ProfilingSettingsAction profilingSettingsAction;
    private MarkerAction            markerAction;
    private ResetAction             resetAction;
    private PauseAction             pauseAction;
    private StopAction              stopAction;
    private MonitorAction           monitorAction;
    private TriggerToggle           triggerAction;
    private RecordingToggle         recordingAction;
    private TrackingToggle          trackingAction;
    private ToolAction              toolAction;
    private ImportAction            importAction;
    private ProfileAction           profileAction;
    private ProfileMenuAction       profileMenuAction;

    private ContentPanel            contentPanel;
    private StatusBar               statusBar;
    private ViewContainer           viewContainer;
    private JvmSelectionDialog      jvmSelectionDialog;
    private Process                 process;
    private ConnectionIndicator     connectionIndicator;
    private StartupDialog           startupDialog;
    private CommandRunner           commandRunner;
    /**
     * Set together with commandRunner when an integration drives this frame; openSnapshot,
     * updateMethodGraph, getExternalKey and confirmLeaving change behaviour when these are
     * non-null.
     */
    private AbstractProfilingCommand command;
    /**
     * True only during closeFrame; while set, getExternalKey returns null, so saveCurrentSession
     * stores nothing.
     */
    private boolean                 closing;
    /**
     * Notified by fireDumpEvent; a HashSet, so adding the same listener twice has no effect and
     * delivery order is not fixed.
     */
    private Set<FilterListener>     filterListeners         = new HashSet<FilterListener>();
    private ProbeDialog             probeDialog;
    private TriggerGroupDialog      triggerGroupDialog;
    /**
     * Set to the current time on activation; on deactivation it becomes 0 when a modal child
     * dialog takes focus, otherwise now minus 300 ms.
     */
    private long                    lastActivationTime;
    private File                    snapshotFile;
    private FileOpenHandler         recentFileHandler       = RecentFiles.wrapHandler( ( file, options ) -> {
                                                                    if ( !FrontendApplication.activateExisting(
                                                                            file, this ) )
                                                                        openFileInternal( file, false,
                                                                            options != null, options, false );
                                                                } );
    /**
     * Set true when the startup dialog is cancelled; setSessionCleared also clears the UI in that
     * case.
     */
    private boolean                 sessionCleared;

    /**
     * True only while reload runs closeSessionInternal, so code reacting to that stop can use
     * isReloading to tell it from a plain close.
     */
    private boolean                 reloading;

    public static void resetSearchOptions()
    {
        customizeAnalysisQuestion.setSelected(false);    
    }

    public MainFrame()
    {
        this( false );
    }

    /**
     * The test flag is passed straight to initialize.
     */
    public MainFrame( boolean test )
    {
        initialize( test );
    }
    
    /**
     * Drops the session, dialogs and indicator references after the base class releases its
     * resources; afterwards hasSession returns false.
     */
    public void disposeResources()
    {
        super.disposeResources();
        
        // Both fields are cleared together, so savedSession never outlives session here.
        savedSession = session = null;
        connectionIndicator = null;
        startupDialog = null;
        jvmSelectionDialog = null;
    }

    public CommandRunner getCommandRunner()
    {
        return commandRunner;
    }

    public ViewContainer getViewContainer()
    {
        return viewContainer;
    }

    public Icon getFrameIcon()
    {
        return Dialogs.FRAME_ICON;
    }

    public List<? extends Image> getFrameIcons()
    {
        return Dialogs.FRAME_ICONS;
    }

    public StatusBar getStatusPanel()
    {
        return statusBar;
    }

    public boolean isReloading()
    {
        return reloading;
    }

    /**
     * Also gives the refresher to the status bar, so statusBar must already exist from
     * createComponents.
     */
    public void setFilterSet( FilterSet filterSet, ViewRefresher viewRefresher )
    {
        super.setFilterSet( filterSet, viewRefresher );
        statusBar.setViewRefresher( viewRefresher );
    }

    public long getLastActivationTime()
    {
        return lastActivationTime;
    }

    /**
     * Returns 0 when there is no session instead of failing.
     */
    public int getSessionDepth()
    {
        if ( session == null )
            return 0;
        return session.getDepth();
    }

    public int getSessionLevel()
    {
        if ( session == null )
            return 0;
        return session.getLevel();
    }

    public SessionManager getSessionManager()
    {
        return sessionManager;
    }

    /**
     * Delegates to the manager, which must already exist from createComponents.
     */
    public AgentConnection getConnection()
    {
        return sessionManager.getConnection();
    }

    public ContentPanel getContentPanel()
    {
        return contentPanel;
    }

    public Session getSessionConf()
    {
        return session;
    }

    public Session getSavedSession()
    {
        return savedSession;
    }

    public String getSessionTitle()
    {
        return sessionTitle;
    }

    public int getWindowNumber()
    {
        return windowNumber;
    }

    public AbstractProfilingCommand getCommand()
    {
        return command;
    }

    public StartAction getStartAction()
    {
        return startAction;
    }

    public AttachAction getAttachAction()
    {
        return attachAction;
    }

    public HeapDumpAction getHeapDumpAction()
    {
        return heapDumpAction;
    }

    public StopAction getStopAction()
    {
        return stopAction;
    }

    public MonitorAction getMonitorAction()
    {
        return monitorAction;
    }

    public TriggerToggle getTriggerAction()
    {
        return triggerAction;
    }

    public RecordingToggle getRecordingAction()
    {
        return recordingAction;
    }

    public TrackingToggle getTrackingAction()
    {
        return trackingAction;
    }

    public SaveAction getSaveAction()
    {
        return saveAction;
    }

    public ProfilingSettingsAction getProfilingSettingsAction()
    {
        return profilingSettingsAction;
    }

    public MarkerAction getMarkerAction()
    {
        return markerAction;
    }

    public ResetAction getResetAction()
    {
        return resetAction;
    }

    public PauseAction getPauseAction()
    {
        return pauseAction;
    }

    public ProfileAction getProfileAction()
    {
        return profileAction;
    }

    public ProfileMenuAction getProfileMenuAction()
    {
        return profileMenuAction;
    }

    public ToolAction getToolAction()
    {
        return toolAction;
    }

    public ImportAction getImportAction()
    {
        return importAction;
    }

    /**
     * Writes HTML table rows; needs a session, because session.getName() is dereferenced without a
     * check.
     */
    public void printStatus( PrintWriter pw )
    {
        pw.print( "<tr>" );
        pw.print( "<td><b>Session:</b></td> " );
        pw.print( "<td>" );
        pw.print( session.getName() );
        pw.print( "</td></tr>\n" );

        printFrameInfo( pw );

        // The JVM time row is left out while the status bar still shows "00:00".
        if ( !statusBar.getJvmTime().equals( "00:00" ) )
        {
            pw.print( "<tr><td><b>JVM time:</b></td> " );
            pw.print( "<td>" );
            pw.print( statusBar.getJvmTime() );
            pw.print( "</td></tr>\n" );
        }
    }

    public boolean hasSession()
    {
        return session != null;
    }

    /**
     * Only method filter checks are vetted: one is rejected when a recording is active and the
     * check conflicts with it, and the reason is printed to standard error with the source name
     * inserted; every other check passes.
     */
    public boolean checkFilter( FilterCheck filterCheck )
    {
        if ( filterCheck instanceof MethodFilterCheck )
        {
            SessionManager mgr = getSessionManager();
            RecordingStatus.Info info = mgr.getRecordingStatus();
            if ( info.isActive() && ( (MethodFilterCheck) filterCheck ).conflictsWith( info ) )
            {
                System.err.println( info.getMessage().format( mgr.getSource().getName() ) );
                return false;
            }

        }
        return true;
    }

    /**
     * Order matters: the external session is stored while closing is still false, so
     * getExternalKey still returns the key, and only then is closing set for the prompts and the
     * stop.
     */
    public void closeFrame( boolean removeFrame )
    {
        if ( saveCurrentSession() )
            SessionRegistry.getInstance().save();

        closing = true;

        // Outside test mode the prompts always run; in test mode only when
        // TEST_SAVE_SESSION_PROPERTY is set to "true".
        if ( !FrontendApplication.isTestMode()
                || Boolean.getBoolean( TEST_SAVE_SESSION_PROPERTY ) )
        {
            if ( shouldSaveSession() )
                saveSession();
        }

        // The launched process is destroyed only for an active session, when the application is
        // set to kill processes and a process was recorded through setProcess.
        if ( sessionManager.isActive() )
        {
            sessionManager.stop();
            if ( FrontendApplication.getInstance().shouldKillProcesses() && process != null )
                process.destroy();
        }

        // With removeFrame false (requestClose) the frame stays registered and its content panel
        // is kept.
        if ( removeFrame )
        {
            SessionRegistry.getInstance().getFrames().remove( this );
            contentPanel.release();
        }
        
        closing = false;
    }

    /**
     * Asks for a name, prefilled with the current one; cancelling returns null and saves nothing,
     * otherwise the session gets a new registry id, is added to the session list and the registry
     * is written.
     */
    public void saveSession()
    {
        // The run of spaces appended to the label lengthens the label text and so widens the input
        // dialog.
        String name = (String) JOptionPane.showInputDialog( getFrameWindow(),
                FrontendMessages.getMessage( "session.save.dialog.name.label" )
                        + "                                           ",
                FrontendMessages.getMessage( "session.save.dialog.title" ),
                JOptionPane.PLAIN_MESSAGE, SaveAction.ICON, null,
                session.getName() );
        if ( name != null )
        {
            session.setId(SessionRegistry.getInstance().nextId());
            session.setName( name );
            SessionRegistry registry = SessionRegistry.getInstance();
            registry.getSessions().add( session );
            registry.save();
            // The config action highlight (set from shouldAskSave in updateForState) is cleared
            // once the session is saved.
            configAction.setHighlighted(false);
        }
    }

    /**
     * The attach prompt comes first; because of the short-circuit, the standalone prompt is only
     * evaluated when the first returns false.
     */
    private boolean shouldSaveSession()
    {
        return shouldCreateAttachSession() || shouldSaveStandalone();
    }

    /**
     * Returns true only for standalone profiling when the user accepts the dialog.
     */
    private boolean shouldSaveStandalone()
    {
        return isStandaloneProfiling()
                && Dialogs.showOptionDialog( getFrameWindow(),
                FrontendMessages.getMessage( "save.session.alert" ),
                FrontendMessages.getMessage( "save.standalone.session.message" ), AlertOption.DISCARD,
                AlertOption.DISCARD, 3 ).isAccepted();
    }

    /**
     * Needs savedSession non-null whenever command is a ProfilingCommand, since its type is read
     * without a null check.
     */
    private boolean isStandaloneProfiling()
    {
        return command instanceof ProfilingCommand
                && savedSession.getType() == SessionType.APPLICATION;
    }

    /**
     * The flagged dialog is shown only when canCreateAttachSession holds; the result is true only
     * when accepted.
     */
    private boolean shouldCreateAttachSession()
    {
        return canCreateAttachSession()
                && Dialogs.showFlaggedOptionDialog( getFrameWindow(),
                FrontendMessages.getMessage( "create.session.alert" ),
                FrontendMessages.getText(
                                        "create.session.for.attach.message",
                                        "Do you want to create a session for attaching to the same application in the future?\n\nYou can then start the created session from the start center and keep your filter, profiling and trigger settings." ), AlertOption.DISCARD,
                AlertOption.DISCARD, 3, MessageFlag.QUICK_ATTACH_SAVE_SESSION ).isAccepted();
    }
    
    /**
     * All must hold: no integration runner, a session that is not imported, an attach or
     * Kubernetes type, not yet saved in the registry, a live attach connection, and not a
     * snapshot.
     */
    private boolean canCreateAttachSession() {
        return commandRunner == null && session != null && !session.isImported() && 
                (session.getType() == SessionType.LOCAL_ATTACH || session.getType() == SessionType.REMOTE_ATTACH || session.getType() == SessionType.KUBERNETES) &&
                SessionRegistry.getInstance().isUnsaved( session) &&
                hasAttachConnection() && !sessionManager.isSnapshot();
    }

    /**
     * Same conditions as the two save prompts but without showing them; updateForState uses it to
     * highlight the config action.
     */
    private boolean shouldAskSave()
    {
        return isStandaloneProfiling() || canCreateAttachSession();
    }

    /**
     * A process id of -1 or below means the connection has no attached process.
     */
    private boolean hasAttachConnection()
    {
        return getConnection().getProcessId() > -1 && getConnection().isConnected();
    }

    public boolean isClosing()
    {
        return closing;
    }

    public String getHelpTopic()
    {
        return contentPanel.getHelpTopic();
    }

    public String getFrameName()
    {
        return "FrontendFrame";
    }

    /**
     * Maps the user's choice to a frame: a new frame from the application, this frame, or null for
     * cancel, which callers treat as "abort opening".
     */
    public BaseFrame resolveWindow()
    {
        WindowChoice choice = chooseWindow();
        if ( choice == WindowChoice.NEW_WINDOW )
            return FrontendApplication.getInstance().createFrame( false );
        if ( choice == WindowChoice.THIS_WINDOW )
            return this;
        return null;
    }

    /**
     * Without a session or with an inactive manager this window is reused without asking;
     * otherwise command links are shown with "new window" as default.
     */
    public WindowChoice chooseWindow()
    {
        if ( session == null || !sessionManager.isActive() )
            return WindowChoice.THIS_WINDOW;

        WindowChoice choice = (WindowChoice) Dialogs.showCommandLinks( getFrameWindow(),
                new CommandLinkGroup( Arrays.asList( new CommandLink(
                        WindowChoice.NEW_WINDOW ).setDefault( true ), new CommandLink(
                        WindowChoice.THIS_WINDOW ).setDescription( getWindowChoiceText() ) ) ).setTitle( FrontendMessages.getMessage( "current.window.in.use.title" ) ).setHeader( Strings.get( "command.link.default.header" ) ), true );

        // Dismissing the dialog is treated as cancel.
        if ( choice == null )
            choice = WindowChoice.CANCEL;

        return choice;
    }

    /**
     * Explains what reusing this window does: close a snapshot, stop an APPLICATION session, or
     * detach any other session type.
     */
    private String getWindowChoiceText()
    {
        if ( sessionManager.isSnapshot() )
            return FrontendMessages.getText(
                    "window.close.snapshot",
                    "If you select this option, the current snapshot will be closed." );
        else 
            if ( session.getType() == SessionType.APPLICATION )
                return FrontendMessages.getText(
                    "window.stop.session",
                    "If you select this option, the currently active profiling session will be stopped." );
            else
                return FrontendMessages.getText(
                    "window.detach.session",
                    "If you select this option, the currently active profiling session will be detached." );
    }

    protected String getApplicationName()
    {
        return FrontendApplication.APPLICATION_NAME;
    }

    protected String getSessionMenuName()
    {
        return SESSION_MENU;
    }

    public StatusBar getStatusBar()
    {
        return statusBar;
    }

    /**
     * Loops until the user cancels (false) or picks a file not open in another frame; returns true
     * only when openFile yields a frame.
     */
    public boolean chooseSnapshot()
    {
        FileChooser fileChooser = FileChooser.create();
        fileChooser.parent( getFrameWindow() );
        fileChooser.title( FrontendMessages.getMessage( "open.snapshot.title" ) );
        fileChooser.addFileChooserQuestion( customizeAnalysisQuestion );
        fileChooser.addFileChooserQuestion( deobfuscateQuestion );
        // Starts in the snapshot directory remembered in the registry settings.
        fileChooser.currentDirectory( new File( SessionRegistry.getInstance().getSettings().getDirectories().getSnapshotDirectory() ) );
        FileChooserSetup.configure( fileChooser );

        while ( true )
        {
            if ( !fileChooser.select() )
                return false;

            File selectedFile = fileChooser.getSelectedFile();
            if ( !FrontendApplication.getInstance().isFileOpen( selectedFile ) )
            {
                SessionRegistry ssnMgr = SessionRegistry.getInstance();
                // The chosen file's folder is remembered and the registry written before opening,
                // so it is kept even if opening fails.
                ssnMgr.getSettings().getDirectories().setSnapshotDirectory( selectedFile.getParent() );
                ssnMgr.save();
                return openFile( selectedFile, customizeAnalysisQuestion.isSelected(), deobfuscateQuestion.isSelected(), false ) != null;
            } else
                Dialogs.showModalMessage(
                        getFrameWindow(),
                        FrontendMessages.getMessage( "snapshot.open.in.other.window.alert" ),
                        FrontendMessages.buildText(
                                "snapshot.open.in.other.window.message",
                                "The selected file\n\n{0,comment:file path}\n\nis already opened in another window. Please choose a different file name." ).format(
                                selectedFile ), JOptionPane.ERROR_MESSAGE );
        }
    }

    /**
     * The attach target is set only for TYPE_ATTACH, and is cleared in the finally block whatever
     * happens, so a later start does not pick it up.
     */
    public boolean openAttachSession( final AttachType type,
            final JvmSelection jvmSelection )
    {
        final Session _session = jvmSelection.getSession();

        if ( type == AttachType.TYPE_ATTACH )
            sessionManager.setAttachTarget( jvmSelection.getAttachTarget() );

        try
        {
            return openSessionWithoutCommand( _session ) != null;
        } finally
        {
            sessionManager.setAttachTarget( (AttachTarget) null );
        }
    }

    /**
     * Writes a JFR dump of the target to a temporary file under a progress dialog, then opens it
     * as a snapshot; returns true only when that open succeeds.
     */
    public boolean openJfrDump(final AttachTarget target, final AttachOptions options)
    {
        // A non-null dumper routes the dump through Kubernetes; null means dumping directly
        // through the target.
        final KubernetesDumper kubernetesDumper = KubernetesDumper.forTarget(target);
        Boolean ret = BackgroundRunner.run(() -> {
            File file = BackgroundTask.runWithProgress(() -> {
                    // Each call gets a new temporary file with prefix "jpdump" and suffix ".jfr"
                    // in the agent temp directory.
                    File dumpFile = File.createTempFile("jpdump", ".jfr", AgentEnvironment.getTempDir());
                    
                    // The timed jcmd path needs both a ProcessAttachTarget and non-null options;
                    // any other case falls through to the untimed dumpJfr below.
                    if (target instanceof ProcessAttachTarget) {
                        ProcessAttachTarget processAttachTarget = (ProcessAttachTarget)target;
                        if (options != null) {
                            int jcmdTimeout = options.getJcmdTimeout();
                            if (kubernetesDumper == null) {
                                processAttachTarget.dumpJfrWithTimeout(dumpFile.getAbsolutePath(), jcmdTimeout);
                            } else {
                                kubernetesDumper.dumpJfrWithTimeout(processAttachTarget, dumpFile, jcmdTimeout, new DumpProgress(getFrameWindow()));
                            }
            
                            return dumpFile;
                        }
                    }
                        
                    if (kubernetesDumper == null) {
                        target.dumpJfr(dumpFile.getAbsolutePath());
                    } else {
                        kubernetesDumper.dumpJfr(target, dumpFile, new DumpProgress(getFrameWindow()));    
                    }
                    
    
                    return dumpFile;
                }, FrontendMessages.getMessage("saving.jfr.dump"), getFrameWindow());
                
                // A null result from the progress task counts as failure, with no message here.
                if (file == null) {
                    return false;   
                }

                boolean fileExists = file.exists();
                // An empty file is treated as a failed dump, like a missing one; returning null
                // makes the final result false.
                if ( !fileExists || file.length() == 0 ) {
                    Dialogs.showMessage( WindowUtils.getActiveWindow()
                        , FrontendMessages.getMessage( "error.during.saving.alert" )
                        , null
                        , JOptionPane.ERROR_MESSAGE );
            
                    return null;
                }
    
                // Goes through openSnapshot(File, boolean), which records the temporary file as
                // snapshotFile, so confirmClose can later offer to save or discard it.
                return openSnapshot( file, false );
        });          
      
        // Boolean.TRUE.equals maps both false and null to false.
        return Boolean.TRUE.equals(ret);
    }

    /**
     * The chooser supplies the target file and the options; the dump runs under a progress dialog
     * and the snapshot is opened only when the task returns Boolean.TRUE.
     */
    public boolean openHeapDump( final ProcessAttachTarget target )
    {
        return HeapDumpChooser.show( ( file, allObjects, customizeAnalysis, deobfuscate, window ) -> {
            if ( Boolean.TRUE.equals( BackgroundTask.runWithProgress( new Callable()
            {
                public Boolean dumpHeap() throws Exception
                {
                    try
                    {
                        KubernetesDumper kubernetesDumper = KubernetesDumper.forTarget( (AttachTarget) target );
                        // The second argument to dumpHeap is the inverse of allObjects.
                        if ( kubernetesDumper == null )
                            target.dumpHeap( file.getPath(), !allObjects );
                        else
                            kubernetesDumper.dumpHeap( target, file, !allObjects,
                                    new DumpProgress( MainFrame.this.getFrameWindow() ) );

                        // Not finding the file after the dump counts as a failure.
                        if ( !file.exists() )
                        {
                            showError( FrontendMessages.getMessage( "error.heap.dump.file.not.created" ) );
                            return false;
                        }
                    } catch ( DumpException e )
                    {
                        DumpErrors.show( e );
                    } catch ( AttachNotSupportedException e )
                    {
                        showError( FrontendMessages.getMessage( "error.attaching.not.supported" ) + " " + e.getMessage() );
                        return false;
                    } catch ( IOException e )
                    {
                        // German and English system texts for a denied access
                        showError( e.getMessage() != null && ( e.getMessage().contains( "Zugriff verweigert" )
                                || e.getMessage().contains( "Access is denied" ) )
                                ? FrontendMessages.getText( "error.heap.dump.elevated.process",
                                        "It is not possible to attach to an elevated process, if the ZendeNo GUI is not elevated itself.\n\nPlease restart the ZendeNo GUI as an administrator." )
                                : FrontendMessages.getMessage( "error.0", new Object[] { e.getMessage() } ) );
                        return false;
                    } catch ( Exception e )
                    {
                        showError( FrontendMessages.getMessage( "error.0", new Object[] { e.toString() } ) );
                        return false;
                    }
                    return true;
                }

                // Shows the dialog through ComponentBinder.invokeLater with the window active at
                // that time as parent, so the task can return its false result at once.
                private void showError( String message )
                {
                    ComponentBinder.invokeLater( () -> {
                        Dialogs.showMessage( WindowUtils.getActiveWindow(), FrontendMessages.getMessage( "heap.dump.error.alert" ),
                                message, JOptionPane.ERROR_MESSAGE );
                    } );
                }

                // Lets the anonymous Callable return dumpHeap's Boolean result.
                @Override
                public Object call() throws Exception
                {
                    return dumpHeap();
                }
            }, HeapDumpChooser.getProgressTitle( target.getName() ), getFrameWindow() ) ) )
            {
                return openSnapshot( file, customizeAnalysis, deobfuscate );
            }
            return false;
        }, getFrameWindow(), target.getName() );
    }

    public boolean openSnapshot( File file, boolean customizeAnalysis )
    {
        setSnapshotFile( file );
        return openSnapshot( file, false, customizeAnalysis );
    }

    /**
     * When an integration runner is connected, the open is handed to it and false is returned even
     * though the request was sent; otherwise the file opens here with noStreaming true.
     */
    public boolean openSnapshot( File file,
            boolean customizeAnalysis, boolean deobfuscate )
    {
        if ( commandRunner != null && command != null && commandRunner.isConnected() )
        {
            commandRunner.openSnapshot( command, file, customizeAnalysis, deobfuscate );
            return false;
        } else
            return openFile( file, customizeAnalysis, deobfuscate, true ) != null;
    }

    public void setProcess( Process process )
    {
        this.process = process;
    }

    public Process getProcess()
    {
        return process;
    }

    public void setConnectionIndicator( ConnectionIndicator connectionIndicator )
    {
        this.connectionIndicator = connectionIndicator;
    }

    public ConnectionIndicator getConnectionIndicator()
    {
        return connectionIndicator;
    }

    public void addFilterListener( FilterListener listener )
    {
        filterListeners.add( listener );
    }

    public void removeFilterListener( FilterListener listener )
    {
        filterListeners.remove( listener );
    }

    /**
     * Builds one FilterEvent and hands it to every listener on the event dispatch thread.
     */
    public void fireDumpEvent( final DumpEvent dumpEvent,
            final JComponent source )
    {
        ComponentBinder.invokeOnEdt( new Runnable()
        {
            public void run()
            {
                FilterEvent filterEvent = new FilterEvent( source, dumpEvent );
                for ( FilterListener listener : filterListeners )
                    listener.filterChanged( filterEvent );
            }
        } );
    }
    
    /**
     * Each action field is assigned as it is registered; these must exist before the menus,
     * toolbar and completeSetup use them.
     */
    protected void createActions()
    {
        super.createActions();

        registerAction( newAction = new NewAction( this ) );
        registerAction( openAction = new OpenAction( this ) );
        registerAction( closeAction = new CloseAction( this ) );

        registerAction( analyzeAction = new AnalyzeAction( this ) );
        registerAction( saveAction = new SaveAction( this ) );
        registerAction( exportAction = new ExportAction( this ) );
        registerAction( helpAction = new HelpAction( this ) );

        registerAction( attachAction = new AttachAction( this ) );
        registerAction( heapDumpAction = new HeapDumpAction( this ) );
        registerAction( startAction = new StartAction( this ) );
        registerAction( configAction = new ConfigAction( this ) );
        registerAction( profilingSettingsAction = new ProfilingSettingsAction( this ) );
        registerAction( resetAction = new ResetAction( this ) );
        registerAction( markerAction = new MarkerAction( this ) );
        registerAction( pauseAction = new PauseAction( this ) );
        registerAction( stopAction = new StopAction( this ) );
        registerAction( monitorAction = new MonitorAction( this ) );
        registerAction( triggerAction = new TriggerToggle( this ) );
        registerAction( recordingAction = new RecordingToggle( this ) );
        registerAction( trackingAction = new TrackingToggle( this ) );
        registerAction( toolAction = new ToolAction( this ) );
        registerAction( importAction = new ImportAction( this ) );
        registerAction( profileMenuAction = new ProfileMenuAction( this ) );
        registerAction( profileAction = new ProfileAction( this ) );
    }

    /**
     * Shortcuts here: F11 start, shortcut+N file action, shortcut+Alt+A analyze, shortcut+S save,
     * shortcut+F11 attach, shortcut+F12 record.
     */
    protected void fillSessionMenu( JMenu menu )
    {
        super.fillSessionMenu( menu );

        setAccelerator( menu.add( startAction ), startAction, KeyStroke.getKeyStroke( KeyEvent.VK_F11, 0 ) );
        menu.add( configAction );
        menu.addSeparator();
        FileAction fileAction = getFileAction();
        setAccelerator( menu.add( fileAction ), fileAction, KeyStroke.getKeyStroke( KeyEvent.VK_N,
                LocalizedMenu.SHORTCUT_MODIFIER ) );
        setAccelerator( menu.add( analyzeAction ), analyzeAction, KeyStroke.getKeyStroke( KeyEvent.VK_A,
                LocalizedMenu.SHORTCUT_MODIFIER | InputEvent.ALT_DOWN_MASK ) );
        
        JMenu integrationWizards = new LocalizedMenu( FrontendMessages.getMessage( "integration.wizards.menu" ) );
        integrationWizards.setIcon( Dialogs.WIZARD_ICON );
        integrationWizards.add( getFirstIntegrationWizard() );
        integrationWizards.add( getSecondIntegrationWizard() );
        integrationWizards.add( getThirdIntegrationWizard() );
        menu.add(integrationWizards);
        
        JMenu conversionWizards = new LocalizedMenu( FrontendMessages.getMessage( "conversion.wizards.menu" ) );
        conversionWizards.getPopupMenu().setName(CONVERSION_MENU_POPUP);
        conversionWizards.setIcon( Dialogs.WIZARD_ICON );
        conversionWizards.add( getFirstConversionWizard() );
        conversionWizards.add( getSecondConversionWizard() );
        conversionWizards.add( getThirdConversionWizard() );
        menu.add(conversionWizards);
     
        menu.addSeparator();
        menu.add( newAction );
        menu.add( openAction );
        menu.add( closeAction );
        menu.addSeparator();

        setAccelerator( menu.add( saveAction ), saveAction, KeyStroke.getKeyStroke( KeyEvent.VK_S,
                LocalizedMenu.SHORTCUT_MODIFIER ) );
        menu.add( exportAction );
        // Recent snapshots opened from this menu go through recentFileHandler.
        new RecentFilesMenu( FrontendMessages.getMessage( "recent.snapshots.menu" ), recentFileHandler ).addTo( menu );
        menu.addSeparator();

        setAccelerator( menu.add( attachAction ), attachAction, KeyStroke.getKeyStroke( KeyEvent.VK_F11,
                LocalizedMenu.SHORTCUT_MODIFIER ) );

        RecordAction recordAction = getRecordAction();
        setAccelerator( menu.add( recordAction ), recordAction, KeyStroke.getKeyStroke( KeyEvent.VK_F12,
                LocalizedMenu.SHORTCUT_MODIFIER ) );
        menu.addSeparator();
        menu.add( helpAction );
        menu.addSeparator();

        menu.add( heapDumpAction );
    }

    /**
     * Shortcuts here: F8 profile, Ctrl+F8 tracking, F6 triggers, Shift+F6 recording,
     * Shift+shortcut+S settings, Shift+F4 reset, F3 pause, Shift+F3 stop.
     */
    protected void addMenus( JMenuBar menuBar )
    {
        JMenu menu = new LocalizedMenu(FrontendMessages.getMessage( "profiling.menu" ));
        menu.add(profileMenuAction.getMenu());

        setAccelerator( menu.add( profileAction ), profileAction, KeyStroke.getKeyStroke( KeyEvent.VK_F8, 0 ) );
        // Uses the Ctrl mask directly, not the platform shortcut modifier used elsewhere.
        setAccelerator( menu.add( trackingAction ), trackingAction, KeyStroke.getKeyStroke( KeyEvent.VK_F8, InputEvent.CTRL_DOWN_MASK ) );
        menu.addSeparator();
        setAccelerator( menu.add( triggerAction ), triggerAction, KeyStroke.getKeyStroke( KeyEvent.VK_F6, 0 ) );
        setAccelerator( menu.add( recordingAction ), recordingAction, KeyStroke.getKeyStroke( KeyEvent.VK_F6,
                InputEvent.SHIFT_DOWN_MASK ) );
        menu.addSeparator();

        setAccelerator( menu.add( profilingSettingsAction ), profilingSettingsAction, KeyStroke.getKeyStroke( KeyEvent.VK_S, InputEvent.SHIFT_DOWN_MASK | LocalizedMenu.SHORTCUT_MODIFIER ) );
        menu.add( markerAction );
        setAccelerator( menu.add( resetAction ), resetAction, KeyStroke.getKeyStroke( KeyEvent.VK_F4,
                InputEvent.SHIFT_DOWN_MASK ) );
        setAccelerator( menu.add( pauseAction ), pauseAction, KeyStroke.getKeyStroke( KeyEvent.VK_F3,
                0 ) );
        menu.addSeparator();
        setAccelerator( menu.add( stopAction ), stopAction, KeyStroke.getKeyStroke( KeyEvent.VK_F3,
                InputEvent.SHIFT_DOWN_MASK ) );
        menu.add( monitorAction );
        menuBar.add(menu);
    }

    /**
     * statusBar and sessionManager are created before contentPanel, which is initialized right
     * away, and viewContainer comes last.
     */
    protected void createComponents()
    {
        super.createComponents();
        statusBar = new StatusBar( this );
        sessionManager = new SessionManager( this );
        contentPanel = new ContentPanel( this );
        contentPanel.initialize();
        viewContainer = new ViewContainer( this );
    }

    /**
     * Session and profiling groups are leading; only the trailing action sits at the far end.
     */
    protected void fillToolbar( ToolBarBuilder toolbar )
    {
        toolbar.addGroup( new GroupInfo( FrontendMessages.getMessage( "session.menu" ) ).setTooltip( FrontendMessages.getMessage( "session.toolbar.group.description" ) ),
                ToolBarBuilder.LEADING );
        toolbar.addAction( getSessionToolbarAction(), ToolBarBuilder.LEADING );
        toolbar.addAction( startAction, ToolBarBuilder.LEADING );
        toolbar.addAction( saveAction, ToolBarBuilder.LEADING );
        toolbar.addAction( attachAction, ToolBarBuilder.LEADING );
        
        toolbar.addGroup( new GroupInfo( FrontendMessages.getMessage( "profiling.menu" ) ).setTooltip( FrontendMessages.getMessage( "profiling.toolbar.group.description" ) ),
            ToolBarBuilder.LEADING );
        toolbar.addSeparator(ToolBarBuilder.LEADING);
        toolbar.addMenuButton(profileMenuAction, ToolBarBuilder.LEADING);
        toolbar.addAction( profileAction, ToolBarBuilder.LEADING );
        toolbar.addAction( trackingAction, ToolBarBuilder.LEADING );
        toolbar.addSeparator( ToolBarBuilder.LEADING);
        toolbar.addAction( resetAction, ToolBarBuilder.LEADING );
        toolbar.addAction( pauseAction, ToolBarBuilder.LEADING );
        toolbar.addSeparator( ToolBarBuilder.LEADING);
        toolbar.addAction( getTrailingToolbarAction(), ToolBarBuilder.TRAILING );
    }

    protected void fillContentPane( JPanel contentPane )
    {
        contentPane.add( contentPanel, BorderLayout.CENTER );
        contentPane.add( statusBar, BorderLayout.SOUTH );
    }

    /**
     * Views are reset unless the application starts silently; the trigger and tracking toggles
     * also become status-bar indicators.
     */
    @Override
    protected void completeSetup( boolean viewSelection )
    {
        super.completeSetup( viewSelection );

        if ( !FrontendApplication.getInstance().isSilentStart() )
            contentPanel.resetViews();

        statusBar.addIndicator( triggerAction );
        statusBar.addIndicator( trackingAction );
        getViewSelector().initialize();
    }

    /**
     * Adds the frame to the registry's frame list; closeFrame(true) removes it again.
     */
    protected void registerFrame()
    {
        super.registerFrame();
        SessionRegistry.getInstance().getFrames().add( this );
    }

    /**
     * The view selector is refreshed only when the activated main window shows a FrameContent.
     */
    @Override
    public void onWindowActivated(WindowEvent e, WindowUtils activatedMainWindow)
    {
        super.onWindowActivated(e, activatedMainWindow);
        lastActivationTime = System.currentTimeMillis();
        if ( activatedMainWindow != null && activatedMainWindow.getMainComponent() instanceof FrameContent )
        {
            contentPanel.getViewSelector().refresh();
        }
    }

    public void onWindowDeactivated( WindowEvent e )
    {
        super.onWindowDeactivated( e );

        Window opposite = e.getOppositeWindow();
        // A modal dialog owned by this frame taking focus sets the time to 0; any other
        // deactivation stores now minus 300 ms.
        if ( opposite != null && opposite.getParent() == getFrameWindow()
                && opposite instanceof ModalDialog && ( (ModalDialog) opposite ).isModal() ) {
            lastActivationTime = 0;
        } else {
            lastActivationTime = System.currentTimeMillis() - 300;
        }
        DescriptionPanel.hidePopups();
        contentPanel.handleDeactivation();
    }

    protected void handleMousePressed( MouseEvent e )
    {
        getContentPanel().getViewSelector().handleMousePressed( e );
    }

    protected void handleMouseReleased( MouseEvent e )
    {
        getContentPanel().getViewSelector().handleMouseReleased( e );
    }
    
    /**
     * Returns at once when there is no load info or it has no architecture; needs a session
     * otherwise.
     */
    public void applyLoadInfo(LoadInfo loadInfo) 
    {
        if ( loadInfo == null || loadInfo.getArch() == null ) {
            return;
        }
        
        JvmArches arch = JvmArches.parse(loadInfo.getArch());
        SessionMode sessionMode = SessionMode.forArch(arch);
        // Mode and start reason change only when the startup settings support the parsed
        // architecture and a mode exists for it.
        if (getSessionConf().getStartupSettings()
            .supports(arch) && sessionMode != null) {
            session.resetRuntimeData();
            session.setStartReason(StartReason.MANUAL);
            session.setMode(sessionMode);
        }
        
        // The check runs even when nothing was changed above; the session is stored and the
        // registry written only when the check changed it and was not cancelled.
        SessionCheck.Result sessionCheck = new SessionCheck(WindowUtils.getActiveWindow()).check(session );
        if (sessionCheck.isChanged() && !sessionCheck.isCanceled())
        {
            saveCurrentSession();
            SessionRegistry.getInstance().save();
        }
    }
    
    /**
     * The dialog is created once and reused; it is not shown for a RemoteProfilingCommand that
     * asks to skip it, and a cancel marks the start cancelled and clears the session UI.
     */
    public boolean showStartupDialog(LoadInfo loadInfo)
    {
        if (startupDialog == null) {
            startupDialog = new StartupDialog(this);
        } 
        
        startupDialog.setLoadInfo(loadInfo);
        if (!(command instanceof RemoteProfilingCommand) || !(((RemoteProfilingCommand) command).getSkipStartupDialog()))
        {
            startupDialog.setVisible(true);
        }
        
        if (startupDialog.isCanceled()) {
            getSessionManager().setStartCanceled( true );
            setSessionCleared(true);
        }
        
        return !startupDialog.isCanceled();
    }
    
    /**
     * Tries to start the session and re-enables the start action only when the start fails.
     */
    public void refreshStartAction() {
        if (!sessionManager.startSession()) {
            startAction.setEnabled(true);
        }
    }

    /**
     * Shows the JVM selection again while it is confirmed but opening the selected session fails;
     * cancelling ends the loop.
     */
    public void selectJvm()
    {
        if (jvmSelectionDialog == null) {
            jvmSelectionDialog = new JvmSelectionDialog(this);
        }
        
        boolean retry;
        do {
            jvmSelectionDialog.setVisible( true );
            retry = false;
            if (!jvmSelectionDialog.isCanceled()) {
                retry = openSessionWithoutCommand( jvmSelectionDialog.getSelectedSession() ) == null;
            }
        } while (retry);
    }

    /**
     * Writes the registry first when auto-save is on, then prepares the session; returns null when
     * the open fails or the manager reports an abort.
     */
    public MainFrame openSession( Session session,
            AbstractProfilingCommand command, final CommandRunner run )
    {
        if (FrontendApplication.getInstance().isAutoSave()) SessionRegistry.getInstance().save();
        
        session.prepare();

        // Checksums are fetched only for an external key not yet stored in the registry, so run
        // must be non-null in that case; an empty list leaves the session's checksums unchanged.
        if ( command.getExternalKey() != null
                && !SessionRegistry.getInstance().hasExternalSession( session,
                        command.getExternalKey() ) )
        {
            List checksums = run.getChecksums( command );
            if ( !checksums.isEmpty() )
                session.getChecksumSettings().setChecksums( checksums );
        }

        MainFrame result = openSessionInternal( session, command, run );
        if (result != null && !sessionManager.isAborted()) 
            return result;
        else
            return null;
    }

    /**
     * The runner and command are set on whichever frame openFile returns, which may not be this
     * one.
     */
    public MainFrame openSnapshot(LoadSnapshotCommand command, CommandRunner run) {
        MainFrame mainFrame =
        openFile( command.getSnapshotFile(),
                command.getCustomizeHeapAnalysisOptions(),
                command.getDeobfuscate(), command.getDirectHprof() );
        if ( mainFrame != null )
        {
            mainFrame.commandRunner = run;
            mainFrame.command = command;
        }

        return mainFrame;
    }

    public void showSession( final Session ssn )
    {
        openSessionWithoutCommand( ssn );
    }

    public File getSnapshotFile()
    {
        return snapshotFile;
    }

    public void setSnapshotFile( File snapshotFile )
    {
        this.snapshotFile = snapshotFile;
    }

    public MainFrame openFile( File file )
    {
        return openFile( file, false, false, false );
    }

    /**
     * When FrontendApplication.activateExisting returns true nothing is opened and this frame is
     * returned.
     */
    public MainFrame openFile( File file, boolean generateObjectHeatMap,
            boolean deobfuscate, boolean noStreaming )
    {
        if ( FrontendApplication.activateExisting( file, this ) )
            return this;
        else
            return openFileInternal( file, generateObjectHeatMap, deobfuscate, null, noStreaming );
    }

    /**
     * Returns null for a null file, a missing file, a cancelled window choice, an unknown format
     * or a failed open; a missing file or unknown format is also dropped from the recent list.
     */
    public MainFrame openFileInternal( File file, boolean generateObjectHeatMap,
            boolean deobfuscate, SeriesOptions options, boolean noStreaming )
    {
        if ( file == null )
            return null;

        if ( !file.exists() )
        {
            showFileError( file, FrontendMessages.getMessage( "file.0.does.not.exist.message",
                    new Object[] { file.getPath() } ) );
            return null;
        }

        MainFrame mainFrame = (MainFrame) resolveWindow();
        if ( mainFrame == null )
            return null;

        // Another frame receives the file through its openFile(file), which uses default flags and
        // no series options.
        if ( mainFrame != this )
            return mainFrame.openFile( file );

        SnapshotFormat format = SnapshotFormat.detect( file );
        if ( format == null )
        {
            showFileError( file, FrontendMessages.getMessage( "snapshot.format.error.message" ) );
            return null;
        }

        // The current session is stopped before session is replaced, so the stop still sees the
        // old session.
        reload();

        // When openSnapshot(File, boolean) already recorded the file, the title is not set here.
        if ( snapshotFile == null ) updateTitle( file );

        Session oldSession = session;
        // Snapshots get a fresh empty Session, shared by session and savedSession.
        this.session = savedSession = new Session();
        boolean timerStarted = sessionManager.openSnapshot( oldSession != null, file,
            format, generateObjectHeatMap, deobfuscate, options, noStreaming );
        resetTreePanel();

        // The manager's result tells whether the snapshot opened; on failure the frame returns to
        // the no-session state and attaching stays disabled.
        if ( !timerStarted )
        {
            resetSessionState();
            attachAction.setEnabled( false );
        }

        return timerStarted ? mainFrame : null;
    }

    public void updateTitle( File file )
    {
        setFrameTitle( file.getName() + " - " + FrontendApplication.APPLICATION_NAME );
    }
    
    /**
     * The flag is reset in finally, so an exception during close cannot leave it set.
     */
    @Override
    public void reload()
    {
        reloading = true;
        try
        {
            closeSessionInternal();
        } finally
        {
            reloading = false;
        }
    }

    /**
     * The failing file is dropped from the recent list before the error is shown.
     */
    private void showFileError( File file, String message )
    {
        RecentFiles.remove( file );
        Dialogs.showMessage( getFrameWindow(), message, null,
                JOptionPane.ERROR_MESSAGE );
    }

    /**
     * Queues deletion of a recorded snapshot file before stopping; does nothing when the manager
     * is not active.
     */
    public void closeSessionInternal()
    {
        if ( sessionManager.isActive() )
        {
            discardSnapshot();
            sessionManager.stop();
        }
    }
    
    private MainFrame openSessionWithoutCommand( final Session ssn )
    {
        return openSessionInternal( ssn, null, null );
    }

    /**
     * Resolves the frame, stops the current session, installs the new session and command, then
     * starts; on failure the frame returns to the no-session state and null is returned.
     */
    private MainFrame openSessionInternal( final Session ssn,
            AbstractProfilingCommand profilingCommand, CommandRunner run )
    {
        if ( ssn == null )
            return null;

        MainFrame mainFrame = (MainFrame) resolveWindow();
        if ( mainFrame == null )
            return null;

        if ( mainFrame != this )
            return mainFrame.openSessionInternal( ssn, profilingCommand, run );

        reload();
        this.command = profilingCommand;
        commandRunner = run;
        session = ssn;
        savedSession = ssn;
        String title = session.getName();
        // The window number comes from the application for this session; updateTitle shows it only
        // when above 1.
        int windowNo = FrontendApplication.getInstance().getWindowNumber( session );
        updateTitle( title, windowNo );

        // When the start is not confirmed, null is returned with the new session and command
        // already installed.
        if ( !confirmStart() )
            return null;

        boolean failed;
        // A failed start is retried only while the session is not a local attach, is in the
        // registry, the manager did not abort and the user confirms the session editor.
        do
        {
            failed = !sessionManager.startSession();
        } while ( failed && session != null
                && session.getType() != SessionType.LOCAL_ATTACH
                && SessionRegistry.getInstance().getSessions().contains( session )
                && !sessionManager.isAborted() && getSessionEditor().edit( session ) );

        sessionTitle = title;
        windowNumber = windowNo;
        resetTreePanel();
        if ( failed ) resetSessionState();
        return failed ? null : mainFrame;
    }
    
    /**
     * Editing is stopped before the reset.
     */
    private void resetTreePanel()
    {
        TreePanel treePanel = getTreePanel();
        if ( treePanel != null )
        {
            if ( treePanel.isEditing() )
                treePanel.setEditing( false );

            treePanel.reset();
            treePanel = null;
        }
    }

    /**
     * Shares the object when there is no saved state or for snapshots; otherwise builds a separate
     * copy from the saved state, so later edits to session do not reach it.
     */
    public void updateSavedSession()
    {
        if ( session.getSavedState() == null || sessionManager.isSnapshot() )
            savedSession = session;
        else {
            savedSession = new Session();
            savedSession.loadState( session.getSavedState() );
        }
    }
    
    /**
     * Replaces session without touching savedSession, and recomputes the window number and title.
     */
    public void setSession(Session session)
    {
        this.session = session;
        sessionTitle = session.getName();
        windowNumber = FrontendApplication.getInstance().getWindowNumber( session );
        updateTitle( sessionTitle, windowNumber );
    }

    public void refreshTitle()
    {
        sessionTitle = session.getName();
        updateTitle( sessionTitle, windowNumber );
    }
    
    /**
     * Example: name "Demo" with number 2 outside single-window mode gives "Demo [2] - " plus the
     * application name; number 1 gives "Demo - " plus the name; number 0 with a null name gives
     * the application name alone.
     */
    private void updateTitle( String sessionName, int windowNo )
    {
        if ( windowNo == 1 || (windowNo > 1 && FrontendApplication.isSingleWindowMode()) )
        {
            setFrameTitle( sessionName + " - " + FrontendApplication.APPLICATION_NAME );

            return;
        }

        if ( sessionName == null )
            setFrameTitle( FrontendApplication.APPLICATION_NAME );
        else
            setFrameTitle( sessionName + " [" + windowNo + "] - " + FrontendApplication.APPLICATION_NAME );
    }

    /**
     * True only when the session was stored under the command's external key.
     */
    public boolean saveCurrentSession()
    {
        return saveSessionAs( getExternalKey() );
    }

    /**
     * Stores the session under the given key; a null key stores nothing and returns false.
     */
    public synchronized boolean saveSessionAs( String externalKey )
    {
        if ( externalKey != null )
        {
            SessionRegistry.getInstance().storeExternalSession( session, externalKey );
            return true;
        } else
            return false;
    }

    /**
     * Null while closing or without a command.
     */
    public String getExternalKey()
    {
        if ( closing || command == null )
            return null;
        else
            return command.getExternalKey();
    }

    /**
     * Drops the integration link only when no snapshot file is recorded.
     */
    public void clearCommandIfUnsaved()
    {
        if ( snapshotFile == null )
        {
            commandRunner = null;
            command = null;
        }
    }

    /**
     * No session closes freely; an automatically recorded snapshot with saving enabled asks save,
     * discard or cancel; a live attach connection or a JFR snapshot asks for a flagged
     * confirmation; anything else closes without asking.
     */
    public boolean confirmClose()
    {
        if ( session == null )
            return true;

        File _snapshotFile = snapshotFile;

        if ( sessionManager.isSnapshot() && _snapshotFile != null
                && saveAction.isEnabled() )
            return handleAutomaticSnapshot();
        if ( hasAttachConnection() || getSessionManager().getSnapshotFormat() == SnapshotFormat.JFR)
            return Dialogs.showFlaggedOptionDialog( getFrameWindow(),
                    sessionManager.isSnapshot() ? FrontendMessages.getMessage( "confirm.closing.snapshot.alert" )
                            : FrontendMessages.getMessage( "confirm.closing.session.alert" ),
                    sessionManager.isSnapshot() ? FrontendMessages.getMessage( "confirm.closing.snapshot.message" )
                            : FrontendMessages.getMessage( "confirm.closing.session.message" ),
                    ConfirmOption.PROCEED, ConfirmOption.CANCEL,
                    JOptionPane.QUESTION_MESSAGE,
                    sessionManager.isSnapshot() ? MessageFlag.CLOSE_SNAPSHOT_WARNING
                            : MessageFlag.CLOSE_SESSION_WARNING ).isAccepted();

        return true;
    }

    /**
     * Cancel keeps the window open; Save queues a copy to a chosen file, and cancelling the file
     * choice also keeps the window open; Discard queues deletion.
     */
    private boolean handleAutomaticSnapshot()
    {
        SaveOption choice = Dialogs.showOptionDialog( getFrameWindow(),
                FrontendMessages.getMessage( "automatically.taken.snapshot.alert" ),
                FrontendMessages.getMessage( "automatically.taken.snapshot.message" ), SaveOption.DISCARD,
                SaveOption.CANCEL, JOptionPane.QUESTION_MESSAGE );
        switch ( choice )
        {
        case CANCEL:
            return false;
        case SAVE:
            File file = SaveAction.chooseTargetFile( this );
            if ( file != null )
            {
                RecentFiles.add( file,
                        Collections.emptyMap() );
                moveSnapshot( file );
                return true;
            } else
                return false;
        case DISCARD:
            discardSnapshot();
            return true;
        default:
            // Any other enum value fails loudly instead of picking a result.
            throw new RuntimeException( choice.name() );
        }
    }

    /**
     * Queues a copy of the recorded snapshot file to the target as a close task; this method does
     * not delete the source.
     */
    private void moveSnapshot( File file )
    {
        File _snapshotFile = snapshotFile;
        if ( sessionManager.isSnapshot() && _snapshotFile != null )
            sessionManager.addCloseTask( createCopyTask( file, _snapshotFile ) );
    }

    /**
     * The snapshot options are read from the registry when the task runs, not when it is created.
     */
    private static Runnable createCopyTask( final File file,
            final File _snapshotFile )
    {
        return new Runnable()
        {
            public void run()
            {
                SnapshotCopier.copy( _snapshotFile, file,
                        SessionRegistry.getInstance().getSettings().getSnapshotOptions() );
            }
        };
    }

    public void discardSnapshot()
    {
        File _snapshotFile = snapshotFile;
        if ( sessionManager.isSnapshot() && _snapshotFile != null )
        {
            sessionManager.addCloseTask( createDeleteTask( _snapshotFile ) );
        }
    }

    /**
     * Deletes the file at once and also registers it with FileUtils.deleteOnExit for a second
     * attempt at exit.
     */
    private static Runnable createDeleteTask( final File snapshotFile )
    {
        return new Runnable()
        {
            public void run()
            {
                snapshotFile.delete();
                FileUtils.deleteOnExit( snapshotFile );
            }
        };
    }

    /**
     * The dialog is created once and reused on later calls.
     */
    public void showProbes()
    {
        if ( probeDialog == null )
            probeDialog = new ProbeDialog( this );

        probeDialog.open( true );
    }

    /**
     * Collects distinct non-empty group IDs in first-seen order: groups "a", "", "b", "a" give [a,
     * b].
     */
    public void showTriggerGroups()
    {
        List<String> triggerGroupList = new ArrayList<String>();
        List<Trigger> triggers = session.getTriggerSettings().getTriggers();
        for ( Trigger trigger : triggers )
        {
            String group = trigger.getGroupId();
            if ( group.isEmpty() )
                continue;

            if ( !triggerGroupList.contains( group ) )
                triggerGroupList.add( group );
        }

        if ( triggerGroupList.isEmpty() )
        {
            Dialogs.showMessage( getFrameWindow(),
                    FrontendMessages.getMessage( "no.trigger.groups.alert" ),
                    FrontendMessages.getText(
                                            "no.trigger.groups.message",
                                            "No trigger with a configured group ID has been found for this session.\n\nTo use this feature, please open the trigger settings and define\ngroup IDs in the \"Group ID\" step of the trigger configuration wizard." ), JOptionPane.INFORMATION_MESSAGE );
        } else
        {
            if ( triggerGroupDialog == null )
                triggerGroupDialog = new TriggerGroupDialog( this );

            triggerGroupDialog.setGroups( triggerGroupList );
            triggerGroupDialog.setVisible( true );

            // The trigger group command is sent only when the dialog is not cancelled, with the
            // selected groups and the enable/disable choice.
            if ( !triggerGroupDialog.isCanceled() )
                getConnection().execute(
                        CoreCommand.ENABLE_TRIGGER_GROUPS,
                        new TriggerGroupCommand( triggerGroupDialog.getSelectedGroups(),
                                        triggerGroupDialog.isEnableSelected() ) );
        }
    }

    /**
     * Does nothing if the user declines; otherwise closes without unregistering the frame, then
     * clears the session state.
     */
    public void requestClose()
    {
        if ( !confirmClose() )
            return;

        closeFrame(false);
        resetSessionState();
    }

    /**
     * Clears the snapshot and both session fields before the UI update, so title number 0 yields
     * the application name alone.
     */
    public void resetSessionState()
    {
        FilterPanel filterPane = getFilterPanel();
        if ( filterPane != null ) filterPane.setActive( false );

        snapshotFile = null;
        session = savedSession = null;

        attachAction.setEnabled( false );
        startAction.setEnabled( false );
        updateTitle( null, 0 );
        updateUiForNoSession();
    }

    /**
     * Views are reset only when a session is still set; resetSessionState has already cleared it,
     * while setSessionCleared may not have.
     */
    private void updateUiForNoSession()
    {
        resetFilters();
        if ( session != null )
            contentPanel.resetViews();

        heapDumpAction.setEnabled( false );
        getTrailingToolbarAction().setEnabled( false );
        getDetailsAction().setEnabled( false );        
        stopAction.setEnabled( false );
        monitorAction.setEnabled( false );
        statusBar.reset();
        resetTreePanel();
        getViewSelector().clear();
        if (FrontendApplication.isSingleWindowMode()) BaseFrame.updateWindowMenus();
    }
    
    public void updateAfterStop() {
        triggerAction.setToggled( false );
        contentPanel.updateAfterStop();
    }
    
    /**
     * Snapshots disable recording and triggers; the trigger toggle is on only for a live session
     * with triggers enabled; needs a session.
     */
    public void updateForState() {
        boolean snapshot = sessionManager.isSnapshot();
        configAction.setHighlighted( shouldAskSave() );
        recordingAction.setEnabled( !snapshot );
        triggerAction.setEnabled( !snapshot );        
        triggerAction.setToggled( !snapshot && session.isTriggersEnabled() );
        contentPanel.updateForState();
    }

    /**
     * Only an incomplete progress state turns off the connection indicator and resets the tree
     * panel.
     */
    public void updateProgressState( boolean completed )
    {
        super.updateProgressState( completed );
        if ( !completed )
        {
            if ( connectionIndicator != null )
                connectionIndicator.setActive( false );
            
            resetTreePanel();
        }
    }

    /**
     * Stops if the probe filter is not confirmed; a virtual-thread warning is shown but the method
     * is still added.
     */
    public void addExceptionalMethod( MethodDescriptor methodDescriptor,
            Window dialogParent )
    {
        if ( !ProbeFilter.confirm( methodDescriptor.getMethodName(), dialogParent ) )
        return;

        
        if ( getConnection().hasVirtualThreads() )
        {
            Dialogs.showFlaggedMessage(
                    dialogParent,
                    FrontendMessages.getMessage( "no.exceptional.methods.for.vthreads.alert" ),
                    FrontendMessages.getText(
                                            "no.exceptional.methods.for.vthreads.message",
                                            "Virtual threads have been detected in the profiled JVM.\n\nExceptional method runs can only be measured for platform threads and not for virtual threads." ), JOptionPane.WARNING_MESSAGE, MessageFlag.NO_EXCEPTIONAL_METHODS_FOR_VTHREADS );
        }
            
        ExceptionalMethod exceptionalMethod = new ExceptionalMethod(
                methodDescriptor );
        List<ExceptionalMethod> exceptionalMethods = session.getExceptionSettings().getExceptionalMethods();

        // Duplicates are found with contains, i.e. ExceptionalMethod equality, and only produce a
        // warning.
        if ( exceptionalMethods.contains( exceptionalMethod ) )
        {
            Dialogs.showMessage( dialogParent,
                    FrontendMessages.getMessage( "method.already.exceptional.alert" ), null,
                    JOptionPane.WARNING_MESSAGE );
        } else
        {
            exceptionalMethods.add( exceptionalMethod );
            applySettings( dialogParent, true );
        }
    }

    /**
     * Returns false when no session is active; returns true only when the user applies the
     * settings now.
     */
    public boolean applySettings( Window dialogParent, boolean dynamicProfiling )
    {
        if ( !sessionManager.isActive() )
            return false;

        // Dynamic changes are stored under the external key, the registry is written and the
        // session synced before asking when to apply.
        if ( dynamicProfiling )
        {
            saveCurrentSession();
            SessionRegistry.getInstance().save();
            SessionSync.update( session );
        }

        if ( sessionManager.getSettingsState().canApplyNow() )
        {
            // Stays empty unless instrumentation profiling returns a load estimate.
            String disableInfo = ""; //$NON-NLS-1$
            boolean instantFlag = true;
            if ( session.getProfilingType() == ProfilingType.INSTRUMENTATION ) {
                LoadInfo loadInfo = sessionManager.getConnection().executeSync(
                        CoreCommand.GET_LOAD_INFO_CONNECTED, null, LoadInfo.class );
                if (LoadInfoHelper.hasEstimate( loadInfo )) {
                    long profMemEst = LoadInfoHelper.estimateMemory( loadInfo, session );
                    LoadInfoHelper.Estimate estimate = LoadInfoHelper.getEstimate( loadInfo );
                    // A critical estimate makes "apply later" the default and adds the warning
                    // after a line break; otherwise the estimate's description is shown.
                    if (estimate.isCritical( profMemEst )) { 
                        instantFlag = false;
                        disableInfo = ComponentBinder.getLineBreak() + estimate.getWarning( profMemEst );
                    } else {
                        disableInfo = estimate.getDescription( profMemEst );
                    }
                }
            }
            CommandLinkGroup choices = new CommandLinkGroup( Arrays.asList( new CommandLink( ApplyChoice.APPLY_NOW )
            .setDescription( FrontendMessages.getText( "apply.new.profiling.settings.now", "Previously recorded profiling data and heap dumps will be lost.<br/><br/><small>Depending on the number of instrumented classes, this can take some time.</small>" ) + ComponentBinder.formatDetail( disableInfo ) )
            .setDefault( instantFlag ),
            new CommandLink( ApplyChoice.APPLY_LATER ).setDescription( FrontendMessages.getText(
                                    "apply.new.profiling.settings.later",
                                    "The new profiling settings will be applied when you start this session the next time." ) ).setDefault( !instantFlag ) ) )
                    .setTitle( FrontendMessages.getMessage( "apply.new.profiling.settings.title" ) ).setHeader(
                                    FrontendMessages.getText( "apply.new.profiling.settings",
                                            "When should the profiling settings be applied?" ) );
            ApplyChoice choice = (ApplyChoice) Dialogs.showFlaggedCommandLinks(
                    dialogParent,
                    choices,
                    false, MessageFlag.APPLY_PROFILING_SETTINGS_QUESTION );
            if ( choice == ApplyChoice.APPLY_NOW )
            {
                sessionManager.applySettings( dialogParent );
                // After applying, savedSession is rebuilt from the session's saved state, so the
                // new settings become the baseline.
                savedSession = new Session();
                savedSession.loadState( session.getSavedState() );
                return true;
            } else
                return false;
        }

        // Reached when settings cannot be applied now; the alert is flagged only for non-dynamic
        // changes.
        showDelayedChangeAlert( dialogParent, !dynamicProfiling );
        return false;
    }

    /**
     * Passes SESSION_OPEN_WARNING as flag only when associated with a session, otherwise a null
     * flag.
     */
    public static void showDelayedChangeAlert( Window dialogParent,
            boolean associatedWithSession )
    {
        Dialogs.showFlaggedMessage(
                dialogParent,
                FrontendMessages.getMessage( "delayed.session.settings.change.alert" ),
                FrontendMessages.getText(
                                        "delayed.session.settings.change.message",
                                        "This session is currently active. The new profiling settings\nwill be effective the next time this session is started." ),
                JOptionPane.WARNING_MESSAGE,
                associatedWithSession ? MessageFlag.SESSION_OPEN_WARNING
                        : null );
    }

  /**
   * Four times the session's split level, e.g. level 3 gives 12; needs a session.
   */
  public int getSplitCap()
  {
    return getSessionConf().getSplitLevel() * 4;
  }
    
    public boolean isSessionFrame()
    {
        return true;
    }

    protected ViewSelector getViewSelector() {
        return contentPanel.getViewSelector();
    }
    
    /**
     * Both view steps call selectView with true as second argument.
     */
    public void selectPreviousView() {
        ViewSelector viewSelector = getViewSelector(); 
        viewSelector.selectView(viewSelector.getPreviousView(), true);
    }

      
    public void selectNextView() {
        ViewSelector viewSelector = getViewSelector();
        viewSelector.selectView(viewSelector.getNextView(), true);
    }
    
    public void showViewSelector() {
        getViewSelector().showSelector();
    }
    

    /**
     * The fields are copied to locals first, so the checks and the send use the same command and
     * runner; nothing is sent unless the runner is connected.
     */
    public void updateMethodGraph(GraphConfiguration configuration,
            GraphData data)
    {
        AbstractProfilingCommand theCommand = command;
        CommandRunner runner = commandRunner;
        if (theCommand != null && runner != null && runner.isConnected()) {
            DataCommand dataCommand;
            // Null data sends a clear command for the configuration's data type; otherwise the
            // data and configuration are sent.
            if (data == null) {
                dataCommand = new DataCommand.ClearMethodGraphDataCommand(configuration.getDataType());
            } else {
                dataCommand = new DataCommand.MethodGraphDataCommand(data.getData(), configuration);
            }
            dataCommand.setSessionId(theCommand.getSessionId());
            
            runner.send(dataCommand);
        }
    }

    /**
     * Asks for confirmation only when an integration runner is attached; otherwise leaving is
     * allowed.
     */
    public boolean confirmLeaving( String message )
    {
        if ( commandRunner != null )
            return Dialogs.showOptionDialog( WindowUtils.getActiveWindow(),
                    FrontendMessages.getMessage( "leaving.ide.integration.alert" ), message,
                    ConfirmOption.PROCEED, ConfirmOption.CANCEL,
                    JOptionPane.WARNING_MESSAGE ).isAccepted();
        else
            return true;
    }

    /**
     * With the export setting on, returns "_" followed by the session name made file-name safe by
     * FileNameUtils; otherwise an empty string.
     */
    public String getFileNameSuffix() {
        if (SessionRegistry.getInstance().getSettings().getExportSettings().isSessionNameSuffix()) {
            return "_" + FileNameUtils.toFileName(session.getName(), true, true);
        } else {
            return "";
        }
    }
    
    /**
     * A refresher implementing AgentListener, ViewListener or both is also registered with the
     * session manager for each.
     */
    public <F extends BaseFrame> void addViewRefresher( ViewRefresher<F> viewRefresher )
    {
        super.addViewRefresher( viewRefresher );
        if ( viewRefresher instanceof AgentListener )
            sessionManager.addAgentListener( (AgentListener) viewRefresher );
        if ( viewRefresher instanceof ViewListener )
            sessionManager.addViewListener( (ViewListener) viewRefresher );
    }
    
    public boolean isTestRun() {
        return command instanceof RemoteProfilingCommand
                && ((RemoteProfilingCommand) command).getTestRunner();
    }

    /**
     * Options in the apply-settings dialog; toString returns a label localized when the enum is
     * first used.
     */
    public static enum ApplyChoice
    {
        APPLY_NOW(FrontendMessages.getMessage( "apply.now.action" )), APPLY_LATER(FrontendMessages.getMessage( "apply.later.action" ));
        
        private final String label;
        
        private ApplyChoice(String label)
        {
            this.label = label;
        }
        
        public String toString()
        {
          return label;  
        };
    }

    /**
     * True also clears the UI for a missing session; false only stores the flag.
     */
    public void setSessionCleared(boolean sessionCleared)
    {
        this.sessionCleared = sessionCleared;
        
        if (sessionCleared) {
            updateUiForNoSession();
        }
        
    }

    public boolean isSessionCleared()
    {
        return sessionCleared;
    }

    /**
     * Id 0 or this connection's id targets this frame; otherwise the first main frame whose
     * connection has that id is used, and null is returned without sending when none matches.
     */
    public <P extends AgentResponse> P executeOnSession(long sessionId,
            CoreCommand coreCommand, AgentRequest parameter,
            Class<P> responseType)
    {
        SessionManager mgr = sessionId == 0 || sessionId == getConnection().getId() ? getSessionManager() : FrontendApplication.getInstance().getMainFrames().stream()
                .map(MainFrame::getSessionManager)
                .filter(m -> m != null && m.getConnection().getId() == sessionId).findFirst().orElse(null);
        
        if (mgr == null) {
            return null;
        }
        
        return mgr.getConnection().executeSync(coreCommand, parameter, responseType);
    }

    /**
     * Null-safe: false before the session manager exists.
     */
    public boolean isJfrSession()
    {
        SessionManager sessMgr = this.sessionManager;
        return sessMgr != null && sessMgr.getSnapshotFormat() == SnapshotFormat.JFR;    }

    public BasePanel getStatusComponent()
    {
        return getStatusBar();
    }

}
