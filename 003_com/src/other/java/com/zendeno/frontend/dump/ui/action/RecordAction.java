/*
 * Toggle action for a recording. applyRecording stores the active flag, fires RECORDING_PROPERTY,
 * swaps icon, handler, tooltip and name between the start and stop sets, and updates the recording
 * manager. actionPerformed flips the flag from the UI, creates a DumpSession when the subclass
 * supplies a spec, and notifies the resolver; setRecording applies a state set from outside on the
 * event thread and fires RECORD_PROPERTY only when the state changes, or as a start/stop pair.
 */
package com.zendeno.frontend.dump.ui.action;

import com.welneria.framework.gui.ActionHandler;
import com.welneria.framework.gui.FrameworkAction;
import com.welneria.framework.gui.GuiUtils;
import com.zendeno.core.model.DumpSession;
import com.zendeno.core.model.DumpSpec;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.StyleResolver;

import java.awt.event.ActionEvent;

public abstract class RecordAction extends FrameworkAction {
    
    public static final String RECORD_PROPERTY = "record";
    public static final String RECORDING_PROPERTY = "recording";
    public static final String COMMON_ICON_KEY = "commonIcon";
    public static final String COMMON_NAME_KEY = "commonName";
    
    /**
     * Set on first activation and cleared only by resetStarted; deactivating leaves it set.
     */
    private boolean started;
    private boolean active;

	private FrontendSession mainFrame;
    
    public RecordAction(FrontendSession mainFrame) {
        this.mainFrame = mainFrame;
    }
    
    public abstract String getDisplayName();

    protected abstract ActionHandler getStopHandler();

    protected abstract ActionHandler getStartHandler();

    protected abstract void onStateChanged(boolean record);

    protected abstract DumpSpec createSession(boolean record);
    
    public abstract String getStopIcon();

    protected abstract String getStopName();

    protected abstract String getStopTooltip();

    public abstract String getStartIcon();

    protected abstract String getStartName();

    protected abstract String getStartTooltip();
    
    protected void disable() {
        // Switches to the stop presentation without changing the active flag or firing events,
        // then disables the action.
        stopRecording();
        setEnabled(false);
    }
    
    public void resetStarted() {
        started = false;
    }
    
    protected FrontendSession getMainFrame() {
        return mainFrame;
    }

    @Override
    public synchronized void actionPerformed(ActionEvent e) {
        // The flag is flipped first, so !active is then the old value: from false this applies
        // true and fires RECORD_PROPERTY from FALSE to TRUE. When createSession returns null no
        // session is made, but onStateChanged and fireChanged still run.
        applyRecording(!active);
        firePropertyChange(RECORD_PROPERTY, toBoolean(!active), toBoolean(active));
        StyleResolver resolver = mainFrame.getStyleResolver();
        DumpSpec item = createSession(active);
        if (item != null) {
            DumpSession session = new DumpSession(item, resolver.getTimestamp(), getSessionName(active));
            resolver.addSession(session, resolver);
            onSessionCreated(session, active);
        }
        onStateChanged(active);
        resolver.fireChanged();
    }
    
    protected void onSessionCreated(DumpSession session, boolean active) {
    }

    protected String getSessionName(boolean record) {
    	return null;
	}

	public synchronized void setRecording(boolean active, boolean recording) {
        GuiUtils.invokeOnEdt(() -> {
            // Only a real change applies the state and calls recordingChanged; the recording
            // argument matters only when the state is unchanged.
            if (this.active != active) {
            	boolean previous = this.active;
                applyRecording(active);
                firePropertyChange(RECORD_PROPERTY, toBoolean(previous), toBoolean(active));
                onStateChanged(active);
                getMainFrame().recordingChanged();
            } else {
                // unchanged stopped state: still notify listeners with a start/stop pair
                if (!active && recording) {
                    firePropertyChange(RECORD_PROPERTY, Boolean.FALSE, Boolean.TRUE);
                    firePropertyChange(RECORD_PROPERTY, Boolean.TRUE, Boolean.FALSE);
                }
            }
        });
    }
    
    public void applyRecording(boolean active) {
    	boolean previous = this.active;
        this.active = active;
        
        firePropertyChange(RECORDING_PROPERTY, toBoolean(previous), toBoolean(active));
        
        // True selects the start set of icon, handler, tooltip and name, and marks the action as
        // started.
        if (active) {
            started = true;
            startRecording();
        } else {
            stopRecording();
        }
        
        mainFrame.getRecordingManager().updateState();
    }
    
    public boolean isRecording() {
        return active;
    }
    
    public boolean wasStarted() {
        return started;
    }
    
    public boolean isActive() {
        // True once this action has been activated locally, or when the recording manager reports
        // it as started.
        return wasStarted() || mainFrame.getRecordingManager().hasStarted(this);
    }
    
    private void stopRecording() {
        setIconName(getStopIcon());
        getStopHandler().attach(this);
        putValue(SHORT_DESCRIPTION, getStopTooltip());
        setActionName(getStopName());
    }
    
    private void startRecording() {
    	setIconName(getStartIcon());
    	getStartHandler().attach(this);
        putValue(SHORT_DESCRIPTION, getStartTooltip());
        setActionName(getStartName());
    }

}
