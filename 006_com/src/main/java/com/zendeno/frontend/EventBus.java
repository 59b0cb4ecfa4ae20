package com.zendeno.frontend;

import com.zendeno.core.base.AgentConnection;
import com.zendeno.core.base.AgentType;

import java.io.File;

/**
 * The bus of one session: the views register here for the data the agent or the snapshot delivers,
 * and ask for the state of the session (connected, recording, snapshot, busy).
 */
public interface EventBus {

    void addListener(Object listener);

    void addListener(Class<?> dataClass, Object listener);

    void removeListener(Object listener);

    void addDataListener(Class<?> dataClass, Object listener);

    void addDataListener(Class<?> dataClass, Object listener, int priority);

    void removeDataListener(Class<?> dataClass, Object listener);

    void register(Object keys);

    void unregister(Object keys);

    void subscribe(Class<?> dataClass, Object listener);

    void unsubscribe(Object listener);

    /** Delivers the data that arrived but was not handed to the listeners yet. */
    void flush();

    boolean hasPendingEvents();

    boolean hasPendingChanges();

    void clear();

    boolean isConnected();

    boolean isAttached();

    boolean isDetached();

    boolean isOffline();

    boolean isSnapshot();

    boolean isSnapshotData();

    boolean isReadOnly();

    boolean isRecording();

    boolean isRecordPending();

    boolean isActive();

    boolean isSessionActive();

    boolean isBusy();

    boolean isFeatureLocked();

    AgentType getAgentType();

    void resetCapture();

    void saveSnapshot(File file);

    void saveSnapshot(File file, boolean temporary);

    void removeDataListener(Object listener);

    /** The connection the session's commands go through. */
    AgentConnection getConnection();

    default AgentConnection getCommandExecutor() {
        return getConnection();
    }

    boolean isOpen();

    boolean isDisconnected();

    boolean isLoading();

    boolean isReprocessing();

    boolean isDispatching();

    boolean hasPending();

    void dispatchPending();

    void clearPending();

    void processPendingEvents();

    void clearPendingChanges();

    boolean isRefreshPending();

    void clearRefreshPending();

    boolean isRefreshSuspended();

    void triggerRefresh(boolean recalculate);

    void fireUpdate();

    void reload();

    void requestData();

    void beforeCalculation();

    void finishLoading();

    boolean isRecordingEnabled();

    void prepareRecording();

    void startRecording();

    void stopRecording();

    void resetRecordPending();

    void updateRequestTracking();

    boolean isRestrictedSnapshot();

    void detach();
}
