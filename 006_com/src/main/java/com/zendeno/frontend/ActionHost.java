package com.zendeno.frontend;

/**
 * Sends the requests of a session's views to the profiled JVM (or to the loaded snapshot), hands the
 * responses and data to the registered listeners and reports the session's recording state.
 */
public interface ActionHost {

    void addListener(Class<?> responseClass, Object listener);

    void addResponseListener(Class<?> responseClass, Object listener);

    void addDataListener(Object listener);

    void addDataListener(Class<?> dataClass, Object listener);

    /** Sends a request; returns its id, which the response carries. */
    int sendRequest(Object request);

    void requestUpdate();

    void clearPending();

    boolean isSnapshot();

    boolean isConnected();

    boolean isOffline();

    boolean isActive();

    boolean isRecording();

    boolean isMonitorRecording();

    /** The start time of the session, in the agent's time base. */
    long getStartTime();

    /** Sends a request without waiting for its id. */
    void send(Object request);

    int submit(Object request);

    void requestData();

    void refreshData();

    void addViewKeys(Object keys);

    void addViewListener(Object keys);

    void registerKeys(Object keys);

    void unregisterKeys(Object keys);

    void addMonitorPageListener(Object listener);

    boolean isLive();

    boolean isLocked();

    boolean isRecordingLocked();

    boolean isRecordingArrays();

    boolean recordsArrayAllocations();

    boolean hasRecordedData();

    void clearRecordedData();

    void prepareRecording();

    void setMonitorRecording(boolean recording);

    void startMonitorRecording();

    boolean isRestartPending();

    void clearRestartPending();

    void bindCurrentLocking();

    void bindLockingHistory();

    void clearLockingHistory();

    void clearGcData();

    void resetGc();
}
