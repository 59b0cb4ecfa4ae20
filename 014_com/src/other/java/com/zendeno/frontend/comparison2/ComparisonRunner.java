/*
 * Comparison base that feeds every chosen snapshot, in list order, into a ComparisonOutput. Each
 * snapshot is opened only while its data is handed over. A SnapshotScopeStep registered in
 * createSteps decides whether the selected snapshots or all of them are used. compute,
 * collectItems and hasSelectedOption all read that choice, so createSteps must run before them.
 */
package com.zendeno.frontend.comparison2;

import com.welneria.framework.wizard.WizardHeader;
import com.zendeno.core.mapping.ObfuscatorType;
import com.zendeno.core.snapshot.SnapshotData;
import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.frontend.comparison.ComparisonOutput;
import com.zendeno.frontend.comparison.Snapshot;
import com.zendeno.frontend.comparison.SnapshotList;
import com.zendeno.frontend.comparison.model.ComparisonInfo;
import com.zendeno.settings.ProfilerConfig;

import java.io.File;
import java.util.List;

/**
 * Comparison that processes the chosen snapshots one after another
 */
public abstract class ComparisonRunner extends AbstractComparison {
	private SnapshotScopeStep scopeStep;

	// Constructor ************************************************************************************************************************************************************************************************************************************************************

	protected ComparisonRunner(ComparisonWizard wizard) {
		super(wizard);
	}

	// Overrides **************************************************************************************************************************************************************************************************************************************************************

	@Override
	public boolean validateFiles(List<File> files) {
		// Fewer than two files fail validation, with a message on standard error.
		if(files.size()<2) {
			System.err.println("ERROR: Please specify at least 2 snapshots.");
			return false;
		}
		return true;
	}

	@Override
	public void compute(ComparisonOutput result) throws SnapshotException {
		WizardHeader header = getWizard().getHeader();

		result.begin();

		List<Snapshot> snapshots = getSnapshots();
		for(int i=0;i<snapshots.size();i++) {
			Snapshot snapshot = snapshots.get(i);
			// The header update and prepareSnapshot run for each snapshot before its data is
			// opened.
			updateHeader(header, snapshot, result);
			prepareSnapshot(snapshot);

			// If opening throws, nothing is open yet, so the exception leaves compute without a
			// close. begin has already run by then, but finish does not.
			SnapshotData data = SnapshotData.open(
					snapshot.getFile(), result.getContext(), createSettings(), false, ObfuscatorType.NONE,
					null, ProfilerConfig.getInstance().getProbeLicense().getLicenseKey(), this);
			try {
				// The loop index becomes the snapshot's position in the output, and the data is
				// closed even when putSnapshot throws.
				result.putSnapshot(i, data);
			} finally {
				data.close();
			}
		}

		result.finish();
	}

	@Override
	protected void collectItems(ComparisonInfo info) {
		// Uses the same scope-dependent list as compute, so the info lists the snapshots that
		// compute would process.
		info.getEntries().addAll(getSnapshots());
	}

	@Override
	protected void createSteps(List<ComparisonWizardStep> steps) {
		scopeStep = new SnapshotScopeStep(this);
		steps.add(scopeStep);
	}

	// Other methods **********************************************************************************************************************************************************************************************************************************************************

	protected boolean hasSelectedOption() {
		return scopeStep.isSelectedOptionChosen();
	}

	protected List<Snapshot> getSnapshots() {
		SnapshotList snapshots = getWizard().hideOverlay().getSnapshotPanel().getSnapshotList();
		if(scopeStep.isSelectedOptionChosen()) {
			return snapshots.getSelectedSnapshots();
		} else {
			return snapshots.getAllSnapshots();
		}
	}

}
