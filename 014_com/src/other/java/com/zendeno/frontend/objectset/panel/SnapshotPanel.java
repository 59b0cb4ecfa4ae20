/*
 * Shows a centered loading panel with the progress of a heap snapshot, and offers a skip action
 * that stops the agent. updateSnapshot can be called from any thread and applies the progress on
 * the event dispatch thread. A missing phase switches to the "creating" state, and a percent of -1
 * makes the bar indeterminate.
 */
package com.zendeno.frontend.objectset.panel;

import com.welneria.framework.gui.ProgressPanel;
import com.zendeno.core.heap.progress.HeapProgress;
import com.zendeno.core.heap.progress.ProgressInfo;
import com.zendeno.core.heap.progress.ProgressPhase;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.ProfilingController;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.stacktrace.LoadingPanel;
import com.zendeno.frontend.heapwalker.view.HeapWalkerView;
import com.zendeno.frontend.heapwalker.SnapshotView;

import net.miginfocom.swing.MigLayout;

public class SnapshotPanel extends SnapshotView {

	private LoadingPanel progressPanel;

	public SnapshotPanel(HeapWalkerView owner) {
		super(owner);
		createProgress();
		layoutProgress();
	}

	private void createProgress() {
		progressPanel = new LoadingPanel();
		// Skipping asks the session's controller to stop the agent.
		progressPanel.setSkipAction(() -> ((SessionFrame) getSnapshotModel().getFrame()).getController().stopAgent());
	}

	private void layoutProgress() {
		// Centers the single loading panel both horizontally and vertically.
		setLayout(new MigLayout("align 50% 50%", "[]", "[]"));
		add(progressPanel);
	}
	
	public void updateSnapshot(HeapProgress newSnapshot) {
        IconLoader.executeOnEdt(() -> applySnapshot(newSnapshot));
	}
	
	/**
	 * Worked cases: a percent of -1 resets the bar to 0 and makes it indeterminate, while 42 makes
	 * it determinate at 42. The phase label becomes the first line, and the layout is revalidated
	 * after the text changes.
	 */
	private void applySnapshot(HeapProgress newSnapshot) {
		ProgressPhase phase = newSnapshot.getPhase();
		if (phase == null) {
			showCreating();
		} else {
			ProgressPanel progress = progressPanel.getProgress();
			if (newSnapshot.getPercent() == -1) {
				progress.setProgress(0);
				progress.setIndeterminate(true);
			} else {
				progress.setIndeterminate(false);
				progress.setProgress(newSnapshot.getPercent());
			}
			progress.setLine1(phase.getLabel());
			ProgressInfo info = phase.getInfo();
			progressPanel.setMessage(info.getText());
			progressPanel.setMessage(ProfilingController.getHeapAnalysisHint(info));
			revalidate();
		}
	}
	
	/**
	 * Resets the bar to 0, makes it indeterminate, clears the message and hides the skip button.
	 */
	public void showCreating() {
		ProgressPanel progress = progressPanel.getProgress();
		progress.setProgress(0);
		progress.setIndeterminate(true);
		progress.setLine1("Creating a snapshot of the heap");
		progressPanel.setMessage((String) null);
		progressPanel.setSkipVisible(false);
	}
}
