/*
 * Comparison between a first and a second snapshot chosen on a TwoSnapshotsPage. analyze feeds the
 * first snapshot to the listener as index 0 and the second as index 1, and update routes those
 * indexes to the onFirstResult and onSecondResult hooks. When both choices are the same
 * SnapshotFile object, the file is opened once and fed under both indexes. createPages must run
 * before any method that reads the chosen snapshots.
 */
package com.zendeno.frontend.comparison2;

import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.core.snapshot2.SnapshotLoader;
import com.zendeno.core.comm.CommConfig;
import com.zendeno.frontend.comparison.ComparisonListener;
import com.zendeno.frontend.comparison.SnapshotFile;
import com.zendeno.frontend.f.comparison.ComparisonData;

import java.io.File;
import java.util.List;

public abstract class TwoSnapshotComparison extends Comparison {

	private TwoSnapshotsPage chooser;

	protected TwoSnapshotComparison(ComparisonWizard wizard) {
		super(wizard);
	}

	@Override
	public boolean acceptSnapshots(List list) {
		// Lists with more than two entries are accepted; the distinct check compares only the
		// first two.
		if (list.size() < 2) {
			System.err.println("ERROR: Please specify 2 snapshots.");
			return false;
		}
		// Requires the list elements to be File instances, and compares them with equals rather
		// than identity.
		if (requiresDistinct() && ((File) list.get(0)).equals(list.get(1))) {
			System.err.println("ERROR: Please specify two different snapshots.");
			return false;
		}
		return true;
	}

	public TwoSnapshotsPage ensurePages() {
		return chooser;
	}

	public SnapshotFile getFirstSnapshot() {
		return chooser.getFirstSnapshot();
	}

	public SnapshotFile getSecondSnapshot() {
		return chooser.getSecondSnapshot();
	}

	@Override
	protected void createPages(List list) {
		chooser = new TwoSnapshotsPage(this, requiresDistinct());
		list.add(chooser);
	}

	/**
	 * @return true, if the two snapshots analyzed by the comparison must be different files
	 */
	public abstract boolean requiresDistinct();

	@Override
	public void analyze(ComparisonListener listener) throws SnapshotException {
		listener.refresh();
		// Identity comparison: the same SnapshotFile object takes the single-open path.
		if (getFirstSnapshot() == getSecondSnapshot()) {
			createResult(listener);
		}
		else {
			compareDifferent(listener);
		}
		listener.close();
	}

	@Override
	public void update(int snapshotIndex, SnapshotLoader analysisRun) throws SnapshotException {
		super.update(snapshotIndex, analysisRun);
		// super.update runs before the hook. Any index other than 0 or 1 raises AssertionError.
		if (snapshotIndex == 0) {
			onFirstResult(analysisRun);
		}
		else if (snapshotIndex == 1) {
			onSecondResult(analysisRun);
		}
		else {
			throw new AssertionError(snapshotIndex);
		}
	}

	protected void onFirstResult(SnapshotLoader analysisRun) {
	}

	protected void onSecondResult(SnapshotLoader analysisRun) {
	}

	@Override
	protected void fillData(ComparisonData data) {
		List items = data.getItems();
		// The same snapshot is added twice when both choices are the same.
		items.add(getFirstSnapshot());
		items.add(getSecondSnapshot());
	}

	private void createResult(ComparisonListener listener) throws SnapshotException {
		SnapshotFile file = getFirstSnapshot();
		showProgress(getWizard().getBusyOverlay(), file, listener);
		checkSnapshot(file);
		SnapshotLoader analysisRun = SnapshotLoader.open(file.getFile(), listener.count(), CommConfig.NONE, this);
		try {
			// One loader serves both indexes, so it is closed only after both updates.
			listener.update(0, analysisRun);
			listener.update(1, analysisRun);
		}
		finally {
			analysisRun.close();
		}
	}

	private void compareDifferent(ComparisonListener listener) throws SnapshotException {
		analyzeSnapshot(listener, getFirstSnapshot(), 0);
		analyzeSnapshot(listener, getSecondSnapshot(), 1);
	}

	/**
	 * Shows progress and checks the file, then opens a loader that is closed in finally even if
	 * the listener throws.
	 */
	private void analyzeSnapshot(ComparisonListener listener, SnapshotFile snapshot, int index)
			throws SnapshotException {
		showProgress(getWizard().getBusyOverlay(), snapshot, listener);
		checkSnapshot(snapshot);
		SnapshotLoader analysisRun = SnapshotLoader
				.open(snapshot.getFile(), listener.count(), CommConfig.NONE, this);
		try {
			listener.update(index, analysisRun);
		}
		finally {
			analysisRun.close();
		}
	}

}
