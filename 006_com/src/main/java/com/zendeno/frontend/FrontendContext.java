package com.zendeno.frontend;

import com.welneria.framework.gui.BaseFrame;
import com.zendeno.config.SessionConfig;
import com.zendeno.core.base.AgentType;
import com.zendeno.core.base.AgentConnection;
import com.zendeno.core.snapshot.ClassDescLookup;
import com.zendeno.core.model.TimelineMarker;
import com.zendeno.frontend.d.display.DetailDialog;
import com.zendeno.frontend.menu.ActiveViewHolder;

import java.awt.Cursor;
import java.awt.Window;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;

/**
 * The context of one profiling session window, handed to the views, sections, dialogs and actions
 * of the frontend: the session's configuration, its event bus and action host, its session panel,
 * the agent connection and the window the session is shown in.
 * <p>
 * Several names for the same member stand side by side: they are default methods that lead to
 * the one member the session frame implements.
 */
public interface FrontendContext extends ActiveViewHolder {

    /** The configuration of the session shown in this context. */
    SessionConfig getSessionConf();

    default SessionConfig getCurrentSessionConfig() {
        return getSessionConf();
    }

    default SessionConfig getSessionSettings() {
        return getSessionConf();
    }

    /** The bus through which the session's data and state changes reach the views. */
    EventBus getEventBus();

    default EventBus getDataManager() {
        return getEventBus();
    }

    default EventBus getDataHub() {
        return getEventBus();
    }

    /** Sends the views' requests to the profiled JVM and reports the recording state. */
    ActionHost getActionHost();

    /** The panel holding the session's views and the loaded class and method descriptions. */
    SessionPanel getSessionPanel();

    default SessionPanel getSession() {
        return getSessionPanel();
    }

    default SessionPanel getSnapshotView() {
        return getSessionPanel();
    }

    default SessionPanel getNameResolver() {
        return getSessionPanel();
    }

    /** The connection to the profiling agent, or to the loaded snapshot. */
    AgentConnection getConnection();

    default AgentConnection getCommandExecutor() {
        return getConnection();
    }

    default AgentConnection getExecutor() {
        return getConnection();
    }

    default AgentConnection getServer() {
        return getConnection();
    }

    default AgentConnection getCommandDispatcher() {
        return getConnection();
    }

    default Window getParentWindow() {
        return getWindow();
    }

    default Window getOwnerWindow() {
        return getWindow();
    }

    default BaseFrame getMainFrame() {
        return getFrame();
    }

    default BaseFrame getOwnerFrame() {
        return getFrame();
    }

    default BaseFrame getMainWindow() {
        return getFrame();
    }

    /** The dialog that shows the details of a selected row; created on first use. */
    DetailDialog getDetailDialog();

    /** Resolves class ids to class descriptions for the views. */
    ClassDescLookup getClassDescLookup();

    /** Tells the timeline views that the session's events changed; event is null when several changed. */
    void fireEventsChanged(TimelineMarker event, Object source);

    /** Sets the cursor of the whole session window. */
    void setSessionCursor(Cursor cursor);

    default void updateCursor(Cursor cursor) {
        setSessionCursor(cursor);
    }

    /**
     * Applies the changed session settings to the running session, asking the user first where the
     * change needs a restart. Returns false if the user cancelled.
     */
    boolean applySessionSettings(Window parent, boolean ask);

    default boolean applySessionSettings() {
        return applySessionSettings(getWindow(), true);
    }

    /** Whether the connection to the profiled JVM is closed. */
    boolean isConnectionClosed();

    /** Updates the title of the session window. */
    void refreshTitle();

    /** Updates all views of the session, for instance after recording was started or stopped. */
    void updateViews();

    /** Saves the snapshot of the session, kept so far in the temporary snapshot file, at a place the user chooses. */
    void saveTemporarySession();

    /** Closes the session shown in this context. */
    void closeSession();

    /** (Re)starts the session with its current configuration; restart tells that a running session is replaced. */
    void startSession(Window parent, boolean restart);

    /** Switches the session to the snapshot file it was saved to. */
    void setSnapshotFile(File file);

    /** The largest number of events the event views show. */
    int getMaxEventCount();

    default int getMaxEvents() {
        return getMaxEventCount();
    }

    default int getEventLimit() {
        return getMaxEventCount();
    }

    /** The file the not yet saved snapshot of this session is kept in, or null. */
    File getTemporarySnapshotFile();

    /** Whether the session is open, live or a snapshot, and of which agent; listeners hear of changes. */
    SessionState getSessionState();

    /** Facts about the profiled JVM and the session's data. */
    SessionInfo getSessionInfo();

    /** The times of the session: start, end and the offset of the agent's clock. */
    TimeInfo getTimeInfo();

    /** The clock the session's recordings are stamped with. */
    TimeSource getTimeSource();

    /** Whether recording is running; listeners hear of changes. */
    RecordingState getRecordingState();

    /** The settings of the session's views. */
    SettingsManager getSettingsManager();

    /** The tool bar buttons and shortcuts of the session window. */
    SessionControls getSessionControls();

    /** The status bar of the session window. */
    StatusBar getStatusBar();

    /** The sections (views) of the session. */
    SectionManager getSectionManager();

    /** The view navigation history of the session window. */
    Navigator getNavigator();

    /** Opens the session that the given session configuration, launch or attach describes. */
    void openSession(Object session);

    /** Asks the user for a session and opens it. */
    void openSession();

    interface SessionState {
        boolean isOpen();

        boolean isOffline();

        boolean isLive();

        boolean isSnapshot();

        boolean isJfr();

        boolean isAttached();

        boolean isFinished();

        boolean isTrackingAllowed();

        AgentType getAgentType();

        void addStateListener(Object listener);
    }

    interface SessionInfo {
        String getName();

        AgentType getAgentType();

        boolean isSnapshot();

        boolean isSnapshotSession();

        boolean isOffline();

        boolean isReadOnly();

        boolean isJfr();

        boolean isDataAvailable();

        boolean isAsyncSamplingFallback();

        long getTimeOffset();

        long getDefaultTimestamp();
    }

    interface TimeInfo {
        long getEndTime();

        long getStartTimeSeconds();

        long getTimeOffset();

        String getFormattedTime();
    }

    interface TimeSource {
        long now();
    }

    interface RecordingState {
        boolean isRecording();

        void setRecording(boolean recording);

        boolean isStarted();

        boolean canStart(Object requester);

        void notifyChanged();

        void addPropertyChangeListener(PropertyChangeListener listener);
    }

    interface SettingsManager {
        boolean isReadOnly();

        void refreshSettings();

        void addChangeListener(Object listener);
    }

    interface SessionControls {
        void detach();

        void performShortcut();
    }

    interface StatusBar {
        void showMessage(String message);

        void showMessage(String message, Icon icon);

        void showNotification(String message, Icon icon);

        void showNotification(String message, Icon icon, int millis);

        void showWarning(String message);

        void showAlert(String message, Action action);

        void setStatus(int status);
    }

    interface SectionManager {
        <T> T getSection(Class<T> sectionClass);

        <T> List<T> getSections(Class<T> sectionClass);

        void showView(Object view);
    }

    interface Navigator {
        void rebuild();

        void clearHistory();

        void select(Object content);
    }
}
