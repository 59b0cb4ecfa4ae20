/*
 * Common base for one kind of comparison offered by the wizard: subclasses supply the steps, how
 * snapshots are analyzed and how the result comparison is built. The step list is created lazily
 * once and then reused, and initialize also gathers the exporter's command-line options. The class
 * is itself a SnapshotConsumer, so execute runs the analysis with this object as consumer, while
 * buildResult creates a Comparison on the event thread and runs the same analysis with that
 * comparison as consumer. Progress from snapshot loading arrives through progressChanged and is
 * shown in the wizard's overlay header.
 */
package com.zendeno.frontend.comparison2;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.util.RuntimeUtil;
import com.welneria.framework.wizard.WizardHeader;
import com.zendeno.agent.probe.Probe3;
import com.zendeno.cli.CliOption;
import com.zendeno.core.analysis.HeapDumpOptions2;
import com.zendeno.core.io.AgentType;
import com.zendeno.core.io.model.RecordedData;
import com.zendeno.core.io.progress.ProgressEvent;
import com.zendeno.core.io.progress.ProgressListener;
import com.zendeno.core.snapshot.SnapshotData;
import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.comparison.AnalysisHost;
import com.zendeno.frontend.comparison.Snapshot;
import com.zendeno.frontend.comparison.SnapshotConsumer;
import com.zendeno.frontend.comparison.model.Comparison;
import com.zendeno.frontend.comparison.model.ComparisonInfo;
import com.zendeno.settings.ProbeType;
import com.zendeno.export.ExportFormat;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

public abstract class AbstractComparison implements ProgressListener, SnapshotConsumer
{
	private ComparisonWizard wizard;
	/**
	 * Null until first requested through ensureSteps; after that the same list and step instances
	 * are kept and never reset.
	 */
	private List<ComparisonWizardStep> steps;
	/**
	 * Null until initialize runs; then holds the exporter's command-line options.
	 */
	private List<CliOption> stepList;

	protected AbstractComparison(ComparisonWizard wizard)
	{
		this.wizard = wizard;
	}
	
	/*
	 * ***************************************************************************
	 * Abstract methods
	 * ***************************************************************************
	 */

	public abstract String getTitle();

	public abstract String getDescription();
	
	public abstract String getNote();

	public abstract boolean needsAnalysis();
	
	public abstract boolean validateFiles(List<File> files);
	
	protected abstract void createSteps(List<ComparisonWizardStep> steps);

	protected abstract void runAnalysis(SnapshotConsumer host) throws SnapshotException;
	
	protected abstract void populateSources(ComparisonInfo info);	
	
	protected abstract Comparison createComparison(ComparisonInfo info);
	
	/*
	 * ***************************************************************************
	 * Public methods
	 * ***************************************************************************
	 */
	
	public void initialize()
	{
		stepList = new LinkedList<CliOption>();
		ensureSteps();
		addResultSteps(stepList);
	}
	
	public ComparisonWizard getWizard()
	{
		return wizard;
	}

	protected void addResultSteps(List<CliOption> list)
	{
		// The options come from a comparison built over an empty ComparisonInfo, used here only to
		// reach its exporter.
		list.addAll(createComparison(new ComparisonInfo()).getExporter().getCliOptions());
	}
	
	public boolean applySettings(Properties options, ExportFormat format)
	{
		return true;
	}
	
	public void refreshSteps()
	{
		// Creates the steps if needed, so a refresh before any getSteps call still reaches every
		// step.
		ensureSteps();
		for (ComparisonWizardStep step : steps)
		{
			step.refresh();
		}
	}

	public List<CliOption> getStepList()
	{
		return stepList;
	}
	
	public List<ComparisonWizardStep> getSteps()
	{
		ensureSteps();
		return steps;
	}


	/*
	 * ***************************************************************************
	 * Private methods
	 * ***************************************************************************
	 */
	
	private void ensureSteps()
	{
		// The null guard makes createSteps run at most once per instance.
		if (steps == null)
		{
			steps = new LinkedList<ComparisonWizardStep>();
			createSteps(steps);
		}
	}

	/*
	 * ***************************************************************************
	 * Overridden methods
	 * ***************************************************************************
	 */
	
	@Override
	public void startAnalysis()
	{
		RuntimeUtil.prepare();
	}
	
	@Override
	public boolean isReadOnly()
	{
		return true;
	}

	@Override
	public int getReadFlags()
	{
		return 0;
	}

	@Override
	public void processSnapshot(int snapshotNo, SnapshotData snapshot) throws SnapshotException
	{
	}

	@Override
	public void finishAnalysis() throws SnapshotException
	{
	}

	public void execute() throws SnapshotException
	{
		// This object is the consumer here, so only its own processSnapshot overrides receive the
		// loaded data and no Comparison is built.
		runAnalysis(this);
	}
	
	public Comparison buildResult() throws SnapshotException
	{
		ComparisonInfo info = new ComparisonInfo();
		info.setName("Comparison " + getContext().getNextComparisonNumber());
		info.setName(getWizard().getSource().getKind());
		info.setTitle(getTitle());
		// The snapshots are filled into the info before the comparison is created from it.
		populateSources(info);
		final ComparisonInfo iCof = info;
		// The comparison is created on the Swing event thread and returned to this thread; then
		// the same analysis feeds the snapshots into it as consumer.
		Comparison result = SwingLafUtils.callOnEdt(new Callable<Comparison>()
		{
			@Override
			public Comparison call() throws Exception
			{
				return createComparison(iCof);
			}
		});
		runAnalysis(result);
		return result;
	}
	
	public void activateStep(String stepName)
	{
		// Activates each step whose name matches, so duplicate names activate several steps and no
		// match does nothing.
		for (ComparisonWizardStep step : steps)
		{
			if (step.getName().equals(stepName))
			{
				step.activate();
			}
		}
	}
	
	public void onFinish()
	{
	}
	
	protected void updateProgressHeader(WizardHeader header, Snapshot snapshot, SnapshotConsumer host)
	{
		// Example: a read-only host and a file named a.snp give Reading snapshot "a.snp" ...;
		// otherwise the message starts with Analyzing. The detail is cleared and the header marked
		// busy.
		header.setMessage((host.isReadOnly() ? "Reading" : "Analyzing") + " snapshot \"" + snapshot.getFile().getName() + "\" ...");
		header.setDetail("");
		header.setBusy(true);
	}
	
	protected AnalysisHost getContext()
	{
		return getWizard().hideOverlay();
	}
	
	@Override
	public void progressChanged(final ProgressEvent event)
	{
		// Progress may arrive off the event thread, so the header update is posted to it; the
		// event is captured as final for the runnable.
		SwingLafUtils.runLater(new Runnable()
		{
			@Override
			public void run()
			{
				WizardHeader header = wizard.getOverlay();
				header.setMessage(event.getMessage());
				header.setDetail(event.getStatus().getText());
			}
		});
	}

	protected void validateSnapshot(Snapshot snapshot) throws SnapshotException
	{
		// Subclasses that accept snapshots from other agents override allowsNonZendeNo to skip
		// this check.
		if (!allowsNonZendeNo() && AgentType.fromFile(snapshot.getFile()) != AgentType.ZENDENO)
		{
			throw new SnapshotException("This comparison only supports ZendeNo snapshots.");
		}
	}
	
	protected boolean allowsNonZendeNo()
	{
		return false;
	}
	
	protected HeapDumpOptions2 createSettings()
	{
		// Retained sizes are not calculated for snapshots loaded for a comparison; subclasses
		// override this to change the load settings.
		return new HeapDumpOptions2().setCalculateRetainedSizes(false);
	}

	protected List<ProbeType> filterProbeTypes(SnapshotData snapshot)
	{
		RecordedData.RecordedState recordedState = snapshot.getRecordedState();
		// The list is narrowed only when the snapshot records per-probe state; otherwise every
		// probe type is returned, as the fixed-size list from Arrays.asList.
		if (recordedState.isAvailable() && recordedState.isProbeDataAvailable())
		{
			List<ProbeType> result = new ArrayList<ProbeType>();
			for (ProbeType probeType : ProbeType.values())
			{
				RecordedData.ProbeRecordedState state = recordedState.getProbeRecordedState(probeType.getKey());
				// A type with no recorded state (null) counts as not recorded and is left out.
				if (state != null && state.isProbeDataRecorded())
				{
					result.add(probeType);
				}
			}
			return result;
		}
		else
		{
			return Arrays.asList(ProbeType.values());
		}
	}

	protected List<Probe3> getProbeClasses(SnapshotData snapshot, boolean statefulOnly)
	{
		Collection<Probe3> probeClasses = snapshot.getProbes();
		List<Probe3> result = new ArrayList<Probe3>();
		for (Probe3 probeClass : probeClasses)
		{
			// Keeps only probes whose class name matches no built-in ProbeType; with statefulOnly
			// set, those must also report isPayload.
			if (ProbeType.findByName(probeClass.getClassName()) == null)
			{
				if (!statefulOnly || probeClass.isPayload())
				{
					result.add(probeClass);
				}
			}
		}
		return result;
	}
}
