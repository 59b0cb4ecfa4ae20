/*
 * Panel that stacks a primary label, an optional secondary label, a progress bar, and a detail
 * label hidden until text is set. Each actual text change is reported to one optional
 * ChangeListener. A negative progress value switches the bar to indeterminate mode; a value of
 * zero or more switches it back and is capped at 100. When SwingUtils.isWindows and
 * isJava15OrOlder both hold, indeterminate mode is instead simulated by a ProgressUpdater thread,
 * and stopping it restores the bar value recorded when the thread was created.
 */
package com.welneria.framework.gui;

import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings("serial")
public class ProgressPanel extends JPanel {

	private JLabel primaryLabel;
	private JLabel secondaryLabel;
	private DetailLabel detailLabel;
	JProgressBar progressBar;
	private ProgressUpdater updaterThread;
	private boolean showSecondaryLabel;
	/**
	 * Read by ProgressUpdater and updateProgressThread: while true, a stop request lets the
	 * current sweep finish.
	 */
	boolean updating = false;
	private boolean indeterminate;
	private ChangeListener changeListener;
	private String detailText;

	public ProgressPanel(boolean showSecondaryLabel) {
		this.showSecondaryLabel = showSecondaryLabel;
		createComponents();
		layoutComponents();
	}

	public void setChangeListener(ChangeListener changeListener) {
		this.changeListener = changeListener;
	}

	public boolean isUpdating() {
		return updating;
	}

	public void setUpdating(boolean updating) {
		this.updating = updating;
	}

	public boolean isSecondaryLabelShown() {
		return showSecondaryLabel;
	}

	public void setPrimaryText(String message) {
		// Requires a non-null message.
		if (message.length() == 0) {
			// Reserve space.
			message = " ";
		}

		// Unchanged text fires no event, so repeating the same update causes no notification.
		if (!message.equals(primaryLabel.getText())) {
			primaryLabel.setText(message);
			fireStateChanged();
		}
	}

	public void setSecondaryText(String message) {
		if (message.length() == 0) {
			// Reserve space.
			message = " ";
		}

		if (!message.equals(secondaryLabel.getText())) {
			secondaryLabel.setText(message);
			fireStateChanged();
		}
	}

	public void setDetailText(String message) {
		// Null hides the label and clears the cached text without firing; afterwards the same text
		// is applied and fired again.
		if (message == null) {
			detailLabel.setVisible(false);
			detailText = null;
		}
		else {
			detailLabel.setVisible(true);
			if (!message.equals(detailText)) {
				detailLabel.setText(message);
				detailText = message;
				fireStateChanged();
			}
		}
	}

	public void setProgress(int progress) {
		// For example, -1 sets the bar to 0 and turns indeterminate mode on, only on the first
		// negative call; 150 turns it off and shows 100.
		if (progress >= 0) {
			if (isIndeterminate())
				setIndeterminate(false);
			applyProgress(progress);
		}
		else {
			if (!isIndeterminate()) {
				applyProgress(0);
				setIndeterminate(true);
			}
		}
	}

	void applyProgress(int progress) {
		// Only the upper end is clamped here; skipping an equal value avoids a redundant update of
		// the bar.
		final int fixedProgress = (progress <= 100) ? progress : 100;
		if (progressBar.getValue() != fixedProgress) {
			progressBar.setValue(fixedProgress);
		}
	}

	private void fireStateChanged() {
		if (changeListener != null) {
			changeListener.stateChanged(new ChangeEvent(this));
		}
	}

	private void createComponents() {
		primaryLabel = new JLabel(" ");
		secondaryLabel = new JLabel(" ");
		detailLabel = new DetailLabel(" ");
		detailLabel.setVisible(false);
		progressBar = new JProgressBar(0, 0, 100);
	}

	private void layoutComponents() {
		// Row constraints: a zero gap joins the primary and secondary labels when both are shown,
		// giving "[]0[][][]", and otherwise "[][][]".
		setLayout(new MigLayout("insets 0, wrap", "[grow]", "[]"
			+ (showSecondaryLabel ? "0[]" : "")
			+ "[][]"));
		add(primaryLabel);
		if (showSecondaryLabel) {
			add(secondaryLabel);
		}
		add(progressBar, "growx");
		// hidemode 2 collapses the detail label to zero size while it is hidden.
		add(detailLabel, "growx, w 100, hidemode 2");
		progressBar.setPreferredSize(new Dimension(350, progressBar.getPreferredSize().height));
	}

	public void setIndeterminate(boolean indeterminate) {
		this.indeterminate = indeterminate;
		if (SwingUtils.isWindows() && SwingUtils.isJava15OrOlder()) {
			updateProgressThread(indeterminate);
		}
		else {
			progressBar.setIndeterminate(indeterminate);
		}
	}

	public boolean isIndeterminate() {
		return indeterminate;
	}

	/**
	 * Only a non-event thread waits for the sweep to end; the restore is then queued behind every
	 * step already posted, so it lands last.
	 */
	private void updateProgressThread(boolean indeterminate) {
		if (!indeterminate) {
			if (updaterThread == null)
				return;
			updaterThread.requestStop();
			if (updating && !SwingUtilities.isEventDispatchThread()) {
				try {
					updaterThread.join();
				}
				catch (InterruptedException e) {
				}
			}
			final int value = updaterThread.getInitialValue();
			SwingUtilities.invokeLater(new ProgressApplier(this, value));
			updaterThread = null;
		}
		else {
			// A request to start while a thread is already running is ignored.
			if (updaterThread != null)
				return;
			updaterThread = new ProgressUpdater(this);
			updaterThread.start();
		}
	}

	public void reset() {
	}
}
