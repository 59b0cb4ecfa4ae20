/*
 * Base start/stop recording action bound to a ProbeEventsView2. Its enabled state and icon follow
 * the probe's handler and are recomputed on each handler property change. Toggling is forwarded to
 * the view's applyRecording. Subclasses say whether recording is active and supply texts and
 * icons.
 */
package com.zendeno.frontend.probeevents.actions;

import com.zendeno.core.model.BookmarkType;
import com.zendeno.frontend.connectionleaks.view.ProbeEventsView2;
import com.zendeno.frontend.view.probes.actions.ProbeHandler2;
import com.zendeno.frontend.toolbar.actions.CommonNamedRecordingAction;

/**
 * Toolbar button to start/stop event recording
 */
abstract public class RecordAction extends CommonNamedRecordingAction {

	private ProbeEventsView2 view;

	public RecordAction(ProbeEventsView2<?,?> view) {
		super(view.getFrontend());
		// view must be set before init, because updateEnabledState reaches the handler through it
		// and calls isRecording.
		this.view = view;
		getProbeHandler().addPropertyChangeListener(evt -> updateEnabledState());
		init();
	}

	@Override
	protected void init() {
		super.init();
		updateEnabledState();
	}

	protected abstract boolean isRecording();

	private void updateEnabledState() {
		ProbeHandler2 probeHandler = getProbeHandler();
		setEnabled(probeHandler.isEnabled() && probeHandler.isAvailable());
		// An unavailable handler always shows the not-recording icon, whatever isRecording says.
		if (!probeHandler.isAvailable()) {
			setStateIcon(false);
		} else {
			setStateIcon(isRecording());
		}
	}

	private ProbeHandler2 getProbeHandler() {
		return view.getProbe().getController().getHandler();
	}

	@Override
	protected void setRecording(boolean b) {
		view.applyRecording(b);
	}

	@Override
	protected BookmarkType createCoreTask(boolean b) {
		// Returns null, so no core task is created.
		return null;
	}

	protected ProbeEventsView2 getView() {
		return view;
	}
}
