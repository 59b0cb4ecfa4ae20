/*
 * Saves an HPROF or PHD heap snapshot from the profiled JVM. setSnapshotType stores the format and
 * rewrites the action name and tooltip to match, while the icon stays fixed. When invoked, the
 * action shows a warning if the JVM supports neither format. Otherwise it opens the snapshot save
 * dialog, whose callback asks the session to write the file.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ActionIcon;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.core.comm.SnapshotFormat;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.Frontend;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.Session;
import com.zendeno.frontend.SnapshotFileChooser;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JOptionPane;

@SuppressWarnings({ "serial" })
public class SaveSnapshotAction2 extends ToolbarAction {
	private final static ActionIcon hprofIcon = Dialogs.loadIcon("hprof.svg");

	private Frontend frame;
	// Only HPROF and PHD are handled; each format-dependent method throws IllegalArgumentException
	// naming any other value.
	private SnapshotFormat snapshotType;

	public SaveSnapshotAction2(Frontend frame) {
		this.frame = frame;

		hprofIcon.applyTo(this);
		// Going through setSnapshotType also sets the initial HPROF name and tooltip.
		setSnapshotType(SnapshotFormat.HPROF);
		setEnabled(false);
	}

	public void setSnapshotType(SnapshotFormat snapshotType) {
		this.snapshotType = snapshotType;
		setActionName(saveActionName(snapshotType));
		putValue(Action.SHORT_DESCRIPTION, saveDescription(snapshotType));
	}

	// Picks the localized press label for the current format.
	public String getPressLabel() {
		String pressLabel = null;
		switch (snapshotType) {
		case HPROF:
			pressLabel = FrontendMessages.getString("press.hprof.snapshot.label", "*");
			break;
		case PHD:
			pressLabel = FrontendMessages.getString("press.phd.snapshot.label", "*");
			break;
		default:
			throw new IllegalArgumentException(snapshotType.name());
		}

		return pressLabel;
	}

	private String saveActionName(SnapshotFormat snapshotType) {
		String resultString = null;
		switch (snapshotType) {
		case HPROF:
			resultString = FrontendMessages.getString("save.hprof.snapshot.action");
			break;
		case PHD:
			resultString = FrontendMessages.getString("save.phd.snapshot.action");
			break;
		default:
			throw new IllegalArgumentException(snapshotType.name());
		}

		return resultString;
	}

	private String saveDescription(SnapshotFormat snapshotType) {
		String resultString = null;
		switch (snapshotType) {
		case HPROF:
			resultString = FrontendMessages.getString("save.hprof.snapshot.description");
			break;
		case PHD:
			resultString = FrontendMessages.getString("save.phd.snapshot.description");
			break;
		default:
			throw new IllegalArgumentException(snapshotType.name());
		}

		return resultString;
	}

	// Has no side effect; it only reports the format last passed to setSnapshotType.
	public SnapshotFormat createToggleButtonBase() {
		return snapshotType;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Session session = frame.getSession();
		// The check passes if either format is supported; which format gets written is left to the
		// save dialog and the session.
		if (!session.getJvmInfo().supportsHprof() && !session.getJvmInfo().supportsPhd()) {
			Dialogs.showMessage(frame.getWindow(), FrontendMessages.getString("hprof.not.supported.alert"),
					FrontendMessages.getText("hprof.not.supported.message",
							"An HPROF or PHD snapshot cannot be saved with the profiled JVM.\n\nSaving an HPROF snapshot from ZendeNo requires a HotSpot JVM\nwith minimum version 1.6, a PHD snapshot requires an OpenJ9 JVM."),
					JOptionPane.WARNING_MESSAGE);
			return;
		}

		// The callback forwards the file and the three options to the session with the frame's
		// window as parent, and it always returns true.
		SnapshotFileChooser.showSaveDialog((file, firstOption, secondOption, thirdOption, window) -> {
			session.saveHeapSnapshot(file, firstOption, secondOption, thirdOption, frame.getWindow());
			return true;
		}, frame.getWindow(), SnapshotFileChooser.getInitialSelection(session));
	}
}
