/*
 * Combo box for picking a thread status, offering either every status or the active subset, with
 * rows drawn by ThreadStatusRenderer.
 */
package com.zendeno.frontend.selector.threads;

import com.zendeno.core.comm.message.ThreadStatus2;

import java.awt.Dimension;

import javax.swing.JComboBox;

public class ThreadStatusChooser extends JComboBox<ThreadStatus2> {
	public static final String NAME = "threadStatus";

	/**
	 * The subset option restricts the choices to activeStates.
	 */
	private static ThreadStatus2[] statusesFor(boolean subset) {
		return subset ? ThreadStatus2.activeStates : ThreadStatus2.values();
	}

	/**
	 * Defaults to RUNNING with the full list of statuses.
	 */
	public ThreadStatusChooser() {
		this(ThreadStatus2.RUNNING, false);
	}

	public ThreadStatus2 getStatus() {
		return (ThreadStatus2) getSelectedItem();
	}

	public ThreadStatusChooser(ThreadStatus2 initialStatus, boolean subset) {
		super(statusesFor(subset));
		setRenderer(new ThreadStatusRenderer());
		setSelectedItem(initialStatus);
		setName(NAME);
	}

	/**
	 * A null name leaves the selection as it is and still returns true. An unknown key prints a
	 * message and returns false.
	 */
	public boolean selectByName(String value) {
		if (value != null) {
			ThreadStatus2 status = ThreadStatus2.fromKey(value);
			if (status == null) {
				System.err.println("Could not find thread status with name \"" + value + "\"");
				return false;
			}
			setSelectedItem(status);
		}
		return true;
	}

	public Dimension getPreferredSize() {
		Dimension preferredSize = super.getPreferredSize();
		// Adds 3 pixels to the width the combo box would otherwise ask for.
		preferredSize.width += 3;
		return preferredSize;
	}
}
