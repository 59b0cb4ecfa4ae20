/*
 * Abstract kind of comparison offered by the wizard. It builds its pages lazily, runs analysis and
 * reports progress. Subclasses supply pages, parameters and the execute method that drives a
 * ComparisonTask over the snapshots. runAnalysis executes with this type as the task, whose
 * analysis hooks do nothing by default. createComparison builds a named result and executes with
 * that result as the task. Progress updates can arrive on any thread and are applied to the
 * wizard's progress panel on the event thread.
 */
package com.zendeno.frontend.wizard;

import com.zendeno.core.analysis.ComparisonSession;
import com.zendeno.core.analysis.CoreException;
import com.zendeno.core.comm.progress.ProgressInfo;
import com.zendeno.core.comm.progress.ProgressListener;
import com.zendeno.core.comm.progress.ProgressUpdate;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.comparison.ComparisonTask;
import com.zendeno.frontend.comparison.Snapshot;
import com.zendeno.frontend.comparison.TreeContext;
import com.zendeno.frontend.comparison.model.ComparisonBuilder;
import com.zendeno.frontend.comparison.model.ComparisonResult;
import com.zendeno.frontend.view.parameter.ParameterEntry;
import com.zendeno.frontend.view.parameter.ParameterSource;
import com.uikit.swing.util.Environment;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

abstract public class ComparisonType implements ComparisonTask, ProgressListener {
	private ComparisonWizard wizard;
	private List<ComparisonPage> pages;
	private List<ParameterEntry> snapshotTypes;

	protected ComparisonType(ComparisonWizard wizard) {
		this.wizard = wizard;
	}

	abstract public String getTitle();

	abstract public String getDescription();

	abstract public String getHelpText();

	abstract public boolean supportsMultipleSnapshots();

	abstract public boolean canCompare(List<File> snapshots);

	abstract protected void createPages(List<ComparisonPage> result);

	abstract protected void execute(ComparisonTask task)
		throws CoreException;

	abstract protected void fillRequest(ComparisonBuilder request);

	abstract protected ComparisonResult createResult(ComparisonBuilder request);

	/**
	 * snapshotTypes is null until init runs, so getSnapshotList returns null before then.
	 */
	public void init() {
		snapshotTypes = new LinkedList<ParameterEntry>();
		ensurePages();
		collectSnapshots(snapshotTypes);
	}

	public ComparisonWizard getWizard() {
		return wizard;
	}

	protected void collectSnapshots(List<ParameterEntry> list) {
		// A throwaway empty builder is used just to read the parameter entries the result type
		// defines.
		list.addAll(createResult(new ComparisonBuilder()).getParameterDefinition().getEntries());
	}

	public boolean acceptsProperties(Properties props, ParameterSource.SavedState state) {
		return true;
	}

	public void resetPages() {
		ensurePages();
		Iterator it = pages.iterator();
		while (it.hasNext()) {
			ComparisonPage page = (ComparisonPage)it.next();
			// Every page gets onShow again, so each page can reset its inputs to their defaults.
			page.onShow();
		}
	}

	public List<ParameterEntry> getSnapshotList() {
		return snapshotTypes;
	}

	public List<ComparisonPage> getPages() {
		ensurePages();
		return pages;
	}

	private void ensurePages() {
		// Pages are created once per instance; later calls reuse the same list and page objects.
		if (pages == null) {
			pages = new LinkedList<ComparisonPage>();
			createPages(pages);
		}
	}

	public void prepareAnalysis() {
		// Subclasses that override this and call super keep the environment's thread check.
		Environment.checkThread();
	}

	public void analyzeSnapshot(int i, ComparisonSession cs) throws CoreException {
	}

	public void finishAnalysis() throws CoreException {
	}

	public boolean readsSnapshots() {
		return true;
	}

	public int getFlags() {
		return 0;
	}

	/**
	 * Executes with this type as the task, as the validation-time analysis queued by AnalyzingPage
	 * does; createComparison instead executes with the result it builds.
	 */
	public void runAnalysis() throws CoreException {
		execute(this);
	}

	public ComparisonResult createComparison() throws CoreException {
		ComparisonBuilder builder = new ComparisonBuilder();
		// The name takes the main window's next comparison number, for example "Comparison 3".
		builder.setName("Comparison " + getWindow().getNextComparisonNumber());
		builder.setContext(getWizard().getCallback().getContext());
		builder.setTitle(getTitle());
		fillRequest(builder);
		ComparisonResult result = createResult(builder);
		execute(result);
		return result;
	}

	public void selectPage(String name) {
		// Unlike getPages this does not call ensurePages, so the pages must already exist. Every
		// page whose name matches is told it was entered.
		Iterator it = pages.iterator();
		while (it.hasNext()) {
			ComparisonPage page = (ComparisonPage)it.next();
			if (page.getName().equals(name))
				page.stepEntered();
		}
	}

	/**
	 * Called when an analyzing page has been validated, before any
	 * analysis is enqueued.
	 */
	public void prepare() {
	}

	protected void showReadingProgress(final WizardProgressPanel gp, final Snapshot snapshot, final ComparisonTask task) {
		// For example, a snapshot file "a.snap" read by a task that reads snapshots gives: Reading
		// snapshot "a.snap" ...
		gp.setMessage((task.readsSnapshots()? "Reading" : "Analyzing") + " snapshot \"" +
			snapshot.getFile().getName() + "\" ...");
		gp.setDetail("");
		gp.setIndeterminate(true);
	}

	protected TreeContext getWindow() {
		return getWizard().getMainWindow();
	}

	public void updateProgress(final ProgressUpdate update) {
		// Updates may come from a worker thread, so the panel is only touched inside a runnable
		// queued through FrontendApplication.invokeLater.
		FrontendApplication.invokeLater(new Runnable() {
			public void run() {
				WizardProgressPanel gp = wizard.getProgressPanel();
				gp.setProgress(update.getPercent());
				ProgressInfo info = update.getInfo();
				// The sub-info message, when present, replaces the top-level message in the detail
				// line.
				if (info.getSubInfo() == null) {
					gp.setDetail(info.getMessage());
				} else {
					gp.setDetail(info.getSubInfo().getMessage());
				}
			}
		});
	}

	/**
	 * Rejects any snapshot whose file SnapshotFormat does not recognise, unless
	 * acceptsOtherSnapshotFormats returns true.
	 */
	protected void checkSnapshot(Snapshot s) throws CoreException {
		// Non-ZendeNo files are rejected unless a subclass overrides
		// acceptsOtherSnapshotFormats.
		if (!acceptsOtherSnapshotFormats() &&
		    !com.zendeno.core.comm.internal.SnapshotFormat.isZendeNoSnapshot(s.getFile()))
			throw new CoreException(
				"This comparison only supports ZendeNo snapshots."
			);
	}

	protected boolean acceptsOtherSnapshotFormats() {
		return false;
	}
}
