/*
 * Comparison of two snapshots chosen on a single selection step. runAnalysis loads each snapshot
 * file, checks its agent type and hands the loaded data to a consumer as snapshot 0 and 1,
 * releasing it afterwards; when both choices are the same object, the file is loaded once and
 * delivered under both numbers. When this object is the consumer, processSnapshot routes the data
 * to onFirstSnapshot or onSecondSnapshot for subclasses.
 */
package com.zendeno.frontend.comparison2;

import com.zendeno.core.mapping.ObfuscatorType;
import com.zendeno.core.snapshot.SnapshotData;
import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.frontend.comparison.Snapshot;
import com.zendeno.frontend.comparison.SnapshotConsumer;
import com.zendeno.frontend.comparison.model.ComparisonInfo;
import com.zendeno.settings.ProfilerConfig;

import java.io.File;
import java.util.List;

public abstract class SnapshotComparison extends AbstractComparison
{
	private SnapshotSelectionStep selectionStep;
	
	protected SnapshotComparison(ComparisonWizard wizard)
	{
		super(wizard);
	}

	/*
	 * ***************************************************************************
	 * Abstract methods
	 * ***************************************************************************
	 */
	
	public abstract boolean isDistinctRequired();
	
	/*
	 * ***************************************************************************
	 * Public methods
	 * ***************************************************************************
	 */
	
	@Override
	public boolean validateFiles(List<File> files)
	{
		// Only the first two files are checked, and extras are ignored. Example: with distinct
		// required, [a.snp, a.snp] fails with the second message and [a.snp, b.snp] passes.
		if (files.size() < 2)
		{
			System.err.println("ERROR: Please specify 2 snapshots.");
			return false;
		}
		if (isDistinctRequired() && files.get(0).equals(files.get(1)))
		{
			System.err.println("ERROR: Please specify two different snapshots.");
			return false;
		}
		return true;
	}
	
	public SnapshotSelectionStep getSelectionStep()
	{
		return selectionStep;
	}
	
	public Snapshot getFirstSnapshot()
	{
		// selectionStep is assigned only in createSteps, so the steps must be created before the
		// snapshots are read.
		return selectionStep.getFirstSnapshot();
	}
	
	public Snapshot getSecondSnapshot()
	{
		return selectionStep.getSecondSnapshot();
	}
	
	/*
	 * ***************************************************************************
	 * Overridden methods
	 * ***************************************************************************
	 */
	
	@Override
	protected void createSteps(List<ComparisonWizardStep> steps)
	{
		selectionStep = new SnapshotSelectionStep(this, isDistinctRequired());
		steps.add(selectionStep);
	}

	@Override
	public void runAnalysis(SnapshotConsumer host) throws SnapshotException
	{
		host.startAnalysis();
		// Identity comparison: the same Snapshot object in both boxes loads the file only once.
		if (getFirstSnapshot() == getSecondSnapshot())
		{
			analyzeSame(host);
		}
		else
		{
			analyzeDifferent(host);
		}
		host.finishAnalysis();
	}
	
	@Override
	public void processSnapshot(int snapshotNo, SnapshotData snapshot) throws SnapshotException
	{
		super.processSnapshot(snapshotNo, snapshot);
		// Only 0 and 1 are valid; any other number is an AssertionError.
		switch (snapshotNo)
		{
		case 0:
			onFirstSnapshot(snapshot);
			break;
		case 1:
			onSecondSnapshot(snapshot);
			break;
		default:
			throw new AssertionError(snapshotNo);		
		}
	}
	
	protected void onFirstSnapshot(SnapshotData snapshot)
	{
	}
	
	protected void onSecondSnapshot(SnapshotData snapshot)
	{
	}
	
	@Override
	protected void populateSources(ComparisonInfo info)
	{
		List<Snapshot> sources = info.getSnapshots();
		// The order first, then second, matches the numbers 0 and 1 used during analysis.
		sources.add(getFirstSnapshot());
		sources.add(getSecondSnapshot());
	}
	
	/*
	 * ***************************************************************************
	 * Private methods
	 * ***************************************************************************
	 */

	private void analyzeSame(SnapshotConsumer host) throws SnapshotException
	{
		Snapshot snapshot = getFirstSnapshot();
		updateProgressHeader(getWizard().getOverlay(), snapshot, host);
		validateSnapshot(snapshot);
		// The same data object is passed as both snapshots and released once, after both calls,
		// even when processing throws.
		SnapshotData inData = SnapshotData.load(snapshot.getFile(), host.getReadFlags(),
				createSettings(), false,
				ObfuscatorType.NONE, null, ProfilerConfig.getInstance().getProbeLicense().getOptions(), this);
		try
		{
			host.processSnapshot(0, inData);
			host.processSnapshot(1, inData);
		}
		finally
		{
			inData.release();
		}
	}

	private void analyzeDifferent(SnapshotConsumer host) throws SnapshotException
	{
		// Each snapshot is released in its own call before the next one is loaded.
		analyzeSnapshot(host, getFirstSnapshot(), 0);
		analyzeSnapshot(host, getSecondSnapshot(), 1);
	}
	
	private void analyzeSnapshot(SnapshotConsumer host, Snapshot snapshot, int snapshotNo) throws SnapshotException
	{
		// The header is updated and the agent type checked before loading, so an unsupported file
		// fails without being loaded.
		updateProgressHeader(getWizard().getOverlay(), snapshot, host);
		validateSnapshot(snapshot);
		
		SnapshotData inData = SnapshotData.load(snapshot.getFile(), host.getReadFlags(),
				createSettings(), false,
				ObfuscatorType.NONE, null, ProfilerConfig.getInstance().getProbeLicense().getOptions(), this);
		// Released in finally, so a failing consumer still frees the loaded data.
		try
		{
			host.processSnapshot(snapshotNo, inData);
		}
		finally
		{
			inData.release();
		}
	}
}
