/*
 * Toolbar toggle that starts and stops a recording; subclasses supply titles, icons, the marker
 * type and the reaction to a change. setRecording performs each state change: it fires
 * RECORDING_PROPERTY, switches the display between started and stopped, and notifies the
 * frontend's recording state. A click goes through setRecording, fires RECORD_PROPERTY, may add a
 * timeline marker to the session, calls onRecordingChanged and refreshes the session tabs.
 * setRecordingLater makes the same change in a later Swing task.
 */
package com.zendeno.frontend.toolbar.actions;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.core.model.BookmarkType;
import com.zendeno.core.model.TimelineMarker;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.SessionPanel;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public abstract class RecordingAction extends ToolbarAction
{
	/**
	 * RECORD_PROPERTY is fired by clicks and by setRecordingLater; RECORDING_PROPERTY is fired by
	 * every setRecording call.
	 */
	public static final String RECORD_PROPERTY = "record";
	public static final String RECORDING_PROPERTY = "recording";
	public static final String COMMON_ICON_PROPERTY = "commonIcon";
	public static final String COMMON_NAME_PROPERTY = "commonName";
		
	/**
	 * Set when recording begins and left true until resetStarted, so canBeToggled still allows a
	 * started action to be stopped.
	 */
	private boolean started;
	private boolean recording;
	private FrontendContext frontend;
	
	public RecordingAction(FrontendContext frontend)
	{
		this.frontend = frontend;
	}
	
	public abstract String getTitle();

	protected abstract Icon newToggleButton();
	protected abstract Icon getLargeIcon();
	protected abstract Icon getIconSize();
	protected abstract Icon getRecordingLargeIcon();
	
	protected abstract void onRecordingChanged(boolean recording);
	protected abstract BookmarkType createCommand(boolean recording);
	
	public abstract String getStartTitle();
	
	protected abstract String getStartToolbarText();
	protected abstract String getStartDescription();
	
	public abstract String getStopTitle();
	
	protected abstract String getStopToolbarText();
	protected abstract String getStopDescription();
	
	protected void init()
	{
		showStoppedState();

		// The constructor only stores the frontend; the name and icons stay unset until this shows
		// the stopped display.
		setEnabled(false);
	}
	
	public void resetStarted()
	{
		started = false;
	}
	
	protected FrontendContext getFrontend()
	{
		return frontend;
	}

	@Override
	public synchronized void actionPerformed(ActionEvent e)
	{
		// recording already holds the new value when RECORD_PROPERTY fires, so the old value is
		// !recording; going from stopped to recording fires false then true.
		setRecording(!recording);
		firePropertyChange(RECORD_PROPERTY, toBoolean(!recording), toBoolean(recording));
		
		SessionPanel session = frontend.getSessionPanel();
		// The marker gets the new state, the session's elapsed time and getCommandParameter, which
		// is null unless overridden; a null type adds no marker.
		BookmarkType type = createCommand(recording);
		if (type != null)
		{
			session.addEvent(new TimelineMarker(type,
												session.getElapsedTime(),
												getCommandParameter(recording)), session);
		}

		onRecordingChanged(recording);
		
		session.refreshTabs();
	}
	
	protected String getCommandParameter(boolean recording)
	{
		return null;
	}

	public synchronized void setRecordingLater(final boolean targetRecording, final boolean transitive)
	{
		SwingUtils.runLater(() ->
		{
			// The check runs when the queued task executes, so it sees any change made after this
			// call.
			if (recording == targetRecording)
			{
				// re-fire a start/stop pair so listeners see the transition
				if (!targetRecording && transitive)
				{
					firePropertyChange(RECORD_PROPERTY, false, true);
					firePropertyChange(RECORD_PROPERTY, true, false);
				}
				return;
			}
			
			// Unlike a click, this path adds no timeline marker and calls updateViews instead of
			// refreshing the session tabs.
			boolean oldRecording = recording;
			setRecording(targetRecording);
			firePropertyChange(RECORD_PROPERTY, toBoolean(oldRecording), toBoolean(targetRecording));
			onRecordingChanged(targetRecording);
			getFrontend().updateViews();
		});
	}

	public void setRecording(boolean recording)
	{
		boolean oldRecording = this.recording;
		this.recording = recording;
		// The new value is already stored when listeners are notified, and the display switches
		// after that.
		firePropertyChange(RECORDING_PROPERTY, toBoolean(oldRecording), toBoolean(recording));
		
		if (recording)
		{
			started = true;
			showStartedState();
		}
		else showStoppedState();
		
		frontend.getRecordingState().notifyChanged();
	}

	public boolean isRecording()
	{
		return recording;
	}

	public boolean isStarted()
	{
		return started;
	}
	
	public boolean canBeToggled()
	{
		// A started action can always be toggled; otherwise the recording state decides whether
		// this one may start.
		return isStarted() || frontend.getRecordingState().canStart(this);
	}
	
	private void showStoppedState()
	{
		setActionName(getStartTitle());
        putValue(Action.SMALL_ICON, newToggleButton());
		putValue("largeIcon", getLargeIcon());
		putValue(Action.SHORT_DESCRIPTION, getStartDescription());
		setToolbarText(getStartToolbarText());
	}
	
	private void showStartedState()
	{
		setActionName(getStopTitle());
        putValue(Action.SMALL_ICON, getIconSize());
        putValue("largeIcon", getRecordingLargeIcon());
        putValue(Action.SHORT_DESCRIPTION, getStopDescription());
        setToolbarText(getStopToolbarText());
	}
}
