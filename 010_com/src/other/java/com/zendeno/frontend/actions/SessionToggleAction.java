/*
 * One toolbar action with three modes. ATTACH attaches the frame's session. DETACH asks how to
 * proceed, then detaches. IDE activates the IDE connector. setAttachState and setDetachState set
 * the mode and rewrite the name, toolbar text, icon and tooltip, and the running flag switches
 * that wording from attach/detach to start/stop. Once createToggleButtonBase has selected IDE
 * mode, setDetachState and setRunning leave it unchanged, while setAttachState switches back to
 * ATTACH.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ActionIcon;
import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.ComponentSetup;
import com.welneria.framework.gui.SwingMessages;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.settings.model.QuickstartTarget;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.Frontend;
import com.zendeno.frontend.Session;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JOptionPane;

/**
 * Action used to toggle ZendeNo between detached/attached state
 * and to activate the IDE frontend.
 */
@SuppressWarnings("serial")
public class SessionToggleAction extends ToolbarAction {
	public final static String detachLabel = FrontendMessages.getString("detach.current.session.action");
	public final static String stopLabel = FrontendMessages.getString("stop.current.session.action");
	public final static String startLabel = FrontendMessages.getString("start.current.session.action");
	public final static String attachLabel = FrontendMessages.getString("attach.current.session.action");

	private enum SessionMode {
		ATTACH, DETACH, IDE
	}

	private final static ActionIcon detachedIcon = Dialogs.loadIcon("detached.svg");
	private final static ActionIcon attachedIcon = Dialogs.loadIcon("attached.svg");
	private final static ActionIcon startIcon = Dialogs.loadIcon("start.svg").withColor(ComponentSetup.defaultGreen);
	private final static ActionIcon stopIcon = Dialogs.loadIcon("stop.svg").withColor(ComponentSetup.errorRed);
	private final static ActionIcon ideIcon = Dialogs.loadIcon("ide.svg");

	private Frontend frame;
	/**
	 * The constructor sets this to ATTACH, and actionPerformed branches on it.
	 */
	private SessionMode mode;
	/**
	 * Changes only the labels, the icons, the wording of the detach question and its quickstart
	 * target, not which branch actionPerformed takes.
	 */
	private boolean running = false;

	public SessionToggleAction(Frontend frame) {
		this.frame = frame;

		setAttachState();
		setEnabled(false);
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
		Session session = frame.getSession();
		switch (mode) {
		case ATTACH:
			frame.attachSession();
			break;
		case DETACH:
			// When running, the question uses the stop wording and the SAVE_SNAPSHOT_ON_STOP
			// quickstart target; otherwise it uses the detach wording and target.
			DetachChoice answer = Dialogs.showChoice(BaseFrame.getCurrentWindow(),
					running ? FrontendMessages.getString("save.snapshot.on.stop.alert") : FrontendMessages.getString("save.snapshot.on.detach.alert"),
					running ? FrontendMessages.getString("save.snapshot.on.stop.message") : FrontendMessages.getString("save.snapshot.on.detach.message"),
					DetachChoice.PROCEED, DetachChoice.CANCEL, JOptionPane.QUESTION_MESSAGE, running ? QuickstartTarget.SAVE_SNAPSHOT_ON_STOP : QuickstartTarget.SAVE_SNAPSHOT_ON_DETACH);
			// PROCEED detaches at once. SAVE detaches only when SaveSnapshotAction.saveSnapshot
			// returns true. Any other answer leaves the session attached.
			if (answer == DetachChoice.PROCEED || (answer == DetachChoice.SAVE && SaveSnapshotAction.saveSnapshot(frame))) {
				session.detach();
			}
			break;
		case IDE:
			frame.getIdeConnector().activate(frame);
			break;
		}
	}

	public void setDetachState() {
		// IDE mode is not left here, so setRunning cannot pull the action out of it.
		if (mode == SessionMode.IDE) {
			return;
		}

		mode = SessionMode.DETACH;
		setActionName(running ? stopLabel : detachLabel);
		setToolbarText(running ? FrontendMessages.getString("stop.current.session.toolbar") : FrontendMessages.getString("detach.current.session.toolbar"));
		(running ? stopIcon : detachedIcon).applyTo(this);
		putValue(Action.SHORT_DESCRIPTION, running ? FrontendMessages.getString("stop.current.session.description") : FrontendMessages.getString("detach.current.session.description"));
	}

	public void createToggleButtonBase() {
		mode = SessionMode.IDE;
		setActionName(FrontendMessages.getString("activate.ide.action"));
		setToolbarText(FrontendMessages.getString("activate.ide.toolbar"));
		ideIcon.applyTo(this);
		putValue(Action.SHORT_DESCRIPTION, FrontendMessages.getString("activate.ide.description"));
		// Unlike the other states, IDE mode enables the action itself.
		setEnabled(true);
	}

	public void setAttachState() {
		mode = SessionMode.ATTACH;
		setActionName(running ? startLabel : attachLabel);
		setToolbarText(running ? FrontendMessages.getString("start.current.session.toolbar") : FrontendMessages.getString("attach.current.session.toolbar"));
		(running ? startIcon : attachedIcon).applyTo(this);
		putValue(Action.SHORT_DESCRIPTION, running ? FrontendMessages.getString("start.current.session.description") : FrontendMessages.getString("attach.current.session.description"));
	}

	public void setRunning(boolean running) {
		this.running = running;
		// Reapplies the current state so labels and icons follow the new value. Every mode other
		// than ATTACH, including IDE, goes through setDetachState, which leaves IDE untouched.
		if (mode == SessionMode.ATTACH) {
			setAttachState();
		} else {
			setDetachState();
		}
	}

	/**
	 * toString gives each choice its localized label for the question dialog.
	 */
	private enum DetachChoice {
		SAVE(FrontendMessages.getString("save.snapshot.first.action")),
		PROCEED(SwingMessages.getString("proceed.action")),
		CANCEL(SwingMessages.getString("cancel.action"));

		private final String label;

		DetachChoice(String label) {
			this.label = label;
		}

		@Override
		public String toString() {
			return label;
		}
	}
}
