/*
 * Comparison over two or more snapshots, taken either from the main window's selection or from all
 * listed snapshots, as chosen on a SnapshotScopePage. createPages must run before getSnapshots or
 * ensurePages, because both read the chooser it creates. analyze opens each snapshot in list order
 * and hands it to the listener together with its index.
 */
package com.zendeno.frontend.comparison2;

import com.welneria.framework.wizard.WizardPanel;
import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.core.snapshot2.SnapshotLoader;
import com.zendeno.core.comm.CommConfig;
import com.zendeno.frontend.comparison.ComparisonListener;
import com.zendeno.frontend.comparison.SnapshotFile;
import com.zendeno.frontend.comparison.SnapshotListPanel;
import com.zendeno.frontend.f.comparison.ComparisonData;

import java.util.List;

public abstract class MultiSnapshotComparison extends Comparison {

	private SnapshotScopePage chooser;

	protected MultiSnapshotComparison(ComparisonWizard wizard) {
		super(wizard);
	}

	@Override
	public boolean acceptSnapshots(List list) {
		// Fewer than two snapshots is rejected with a message on standard error; any larger count
		// is accepted.
		if (list.size() < 2) {
			System.err.println("ERROR: Please specify at least 2 snapshots.");
			return false;
		}
		return true;
	}

	@Override
	public void analyze(ComparisonListener listener) throws SnapshotException {
		WizardPanel wiz = getWizard().getBusyOverlay();
		listener.refresh();
		List items = getSnapshots();
		for (int i = 0; i < items.size(); i++) {
			SnapshotFile snapshot = (SnapshotFile) items.get(i);
			showProgress(wiz, snapshot, listener);
			checkSnapshot(snapshot);
			// Each snapshot gets its own loader, which the finally block closes even when
			// listener.update throws. An exception ends the loop before listener.close is reached.
			SnapshotLoader analysisRun = SnapshotLoader.open(snapshot.getFile(), listener.count(), CommConfig.NONE, this);
			try {
				listener.update(i, analysisRun);
			}
			finally {
				analysisRun.close();
			}
		}
		listener.close();
	}

	@Override
	protected void fillData(ComparisonData data) {
		data.getItems().addAll(getSnapshots());
	}

	@Override
	protected void createPages(List list) {
		chooser = new SnapshotScopePage(this);
		list.add(chooser);
	}

	/**
	 * Returns whether the scope page has "Selected snapshots" chosen.
	 */
	protected boolean ensurePages() {
		return chooser.isSelectedOnly();
	}

	protected List getSnapshots() {
		SnapshotListPanel session =
				getWizard().hideBusyOverlay().getSummaryView().getSnapshotList();
		List items;
		if (chooser.isSelectedOnly()) {
			items = session.getSelectedItemList();
		}
		else {
			items = session.getItems();
		}
		return items;
	}

}
