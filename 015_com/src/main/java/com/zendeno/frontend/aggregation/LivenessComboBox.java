/*
 * Combo box for choosing a liveness mode, where any entry after index 0 needs allocation data
 * beyond live objects. If the user picks such an entry while the session configuration doesn't
 * allow it, a confirmation dialog is shown. If that is not confirmed, the selection falls back to
 * index 0. Confirming switches the session to live-and-GCed allocation mode and reapplies the
 * session settings, and the result of that call is returned.
 */
package com.zendeno.frontend.aggregation;

import com.welneria.framework.gui.DialogButtons;
import com.welneria.framework.gui.ResourceStrings;
import com.zendeno.core.comm.message.AllocationMode;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.welneria.framework.gui.ComboBoxBase;
import com.zendeno.frontend.allocation2.Messages2;
import com.zendeno.config.SessionConfig;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class LivenessComboBox extends ComboBoxBase {

	private FrontendContext session;

	public LivenessComboBox(FrontendContext session) {
		this.session = session;
		addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent newSelection) {
				hidePopup();
				// Index 0 is always accepted; only later entries are checked against the session
				// configuration.
				if (getSelectedIndex() > 0 && !isLiveModeAllowed()) {
					if (!confirmLiveMode(ResourceStrings.getActiveWindow())) {
						setSelectedIndex(0);
					}
				}
			}
		});
	}

	public boolean isLiveModeAllowed() {
		return isAllocResolutionEnabled(session.getCurrentSessionConf());
	}

	/*
	 * The "enableAllocClassResolution" session property allows this liveness
	 * mode regardless of the allocation mode.
	 */
	public static boolean isAllocResolutionEnabled(SessionConfig sessionConfig) {
		if ((Boolean) sessionConfig.getProperties().get("enableAllocClassResolution") != null) {
			return true;
		}
		// Without the property, the mode is allowed for every allocation mode except LIVE_ONLY.
		return sessionConfig.getAllocationMode() != AllocationMode.LIVE_ONLY;
	}

	public boolean confirmLiveMode(Window owner) {
		return confirmLiveMode(owner, session);
	}

	public static boolean confirmLiveMode(Window owner, FrontendContext controller) {
		// When GC allocation recording is already on, only a message is shown and false is
		// returned, so the listener resets the selection to index 0.
		if (controller.getAllocationRecorder().isGcRecording()) {
			Messages2.getMessage("Garbage collector allocation recording", owner);
		} else {
			if (DialogUtil.confirm(owner, "Confirm configuration change",
					"Garbage collector allocation recording must be enabled in \"Advanced Settings ->\nMemory Profiling\" in the session settings dialog to select this liveness mode.\n"
							+ "\nThis setting increases profiling overhead considerably.\n"
							+ "\nDo you want to enable this feature for this session?",
					DialogButtons.YES, DialogButtons.NO, 2).isConfirmed()) {
				// The allocation mode is written to the session configuration before
				// applySessionSettings runs, and that call's result becomes the answer.
				controller.getSessionConf().setAllocationMode(AllocationMode.LIVE_AND_GCED);
				return controller.applySessionSettings(ResourceStrings.getActiveWindow(), true);
			}
		}
		return false;
	}

}
