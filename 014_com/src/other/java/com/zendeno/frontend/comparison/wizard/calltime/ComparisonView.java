/*
 * Builds the shared wizard flow for call-time snapshot comparisons. addOptions appends a thread
 * selection step and a settings step supplied by the subclass, and those same two objects later
 * store the choices into ComparisonInfo, add CLI options and apply CLI properties. The fields
 * holding them stay null until addOptions runs, so it must come before storeSettings,
 * addCliOptions, applyProperties and the snapshot callbacks. When a snapshot is assigned or
 * changed, its thread table refills the thread selector. Its recording type, together with the one
 * remembered at assignment, decides whether the difference calculation is locked.
 */
package com.zendeno.frontend.comparison.wizard.calltime;

import com.zendeno.batch.context.BatchContext;
import com.zendeno.cli.CliOption;
import com.zendeno.core.model.ThreadInfo2;
import com.zendeno.core.recording.MethodRecordingType;
import com.zendeno.core.metrics2.ThreadRow;
import com.zendeno.core.snapshot.SnapshotData;
import com.zendeno.frontend.comparison.info.ComparisonInfo;
import com.zendeno.frontend.comparison.info.ParameterValue;
import com.zendeno.frontend.comparison2.ComparisonWizard;
import com.zendeno.frontend.comparison2.ComparisonWizardStep;
import com.zendeno.frontend.comparison2.SnapshotComparison;
import com.zendeno.frontend.selector.threads.ThreadListRenderer;
import com.zendeno.frontend.selector.threads.ThreadSelection;

import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

public abstract class ComparisonView extends SnapshotComparison {
	public static final String FIRST_THREAD_SELECTION_KEY = "firstThreadSelection";
	public static final String SECOND_THREAD_SELECTION_KEY = "secondThreadSelection";
	
	private ThreadSelectionPanel threadSelector;
	private ViewModel methodSettings;
	private MethodRecordingType recordingMode;
	
	protected ComparisonView(ComparisonWizard wizard) {
		super(wizard);
	}
	
	@Override
	protected void addOptions(List<ComparisonWizardStep> targetList) {
		super.addOptions(targetList);
		
		// The subclass hook runs before the thread and settings steps are added, so any extra
		// steps appear ahead of them in the list.
		addExtraOptions(targetList);
		
		threadSelector = new ThreadSelectionPanel(this, false);
		methodSettings = createDifferenceSettings();
		
		targetList.add(threadSelector);
		targetList.add(methodSettings);
	}
	
	/**
	 * Empty by default; subclasses override it to insert their own steps.
	 */
	protected void addExtraOptions(List<ComparisonWizardStep> targetList) {}
	
	@Override
	protected void storeSettings(ComparisonInfo targetInfo) {
		super.storeSettings(targetInfo);
		
		// When both snapshots share one selection, only the first key is stored and its label has
		// no suffix, so it reads 'Thread selection' rather than 'Thread selection for snapshot 1'.
		boolean sameSelection = threadSelector.isSameAsFirst();
		putThreadSelection(targetInfo, FIRST_THREAD_SELECTION_KEY,
				(ThreadSelection) threadSelector.getFirstValue(),
				sameSelection ? "" : " for snapshot 1");
		if (!sameSelection) {
			putThreadSelection(targetInfo, SECOND_THREAD_SELECTION_KEY,
					(ThreadSelection) threadSelector.getSecondValue(),
					" for snapshot 2");
		}
		
		methodSettings.storeSettings(targetInfo);
	}
	
	@Override
	public int getFlags() {
		// ORs the bit value 2 into whatever flags the superclass reports.
		return 2 | super.getFlags();
	}
	
	@Override
	protected void addCliOptions(List<CliOption> targetList) {
		super.addCliOptions(targetList);
		
		threadSelector.addCliOptions(targetList);
		methodSettings.addCliOptions(targetList);
	}
	
	@Override
	public boolean applyProperties(Properties cliParams, BatchContext context) {
		// Short-circuits, so the first part that rejects the properties stops the rest from being
		// applied and the call returns false.
		return super.applyProperties(cliParams, context)
				&& threadSelector.applyCliOptions(cliParams)
				&& methodSettings.applyProperties(cliParams, context);
	}
	
	private void putThreadSelection(ComparisonInfo targetInfo, String key,
			ThreadSelection threadSel, String snapshotLabel) {
		// Each selection is stored with a readable label and an icon chosen from the selected
		// item.
		targetInfo.getParameters().put(
                key,
                new ParameterValue(
                        "Thread selection" + snapshotLabel,
                        threadSel,
                        ThreadListRenderer.getIcon(threadSel.getSelected())));
	}
	
	protected abstract ViewModel createDifferenceSettings();
	
	@Override
	public boolean needsAnalysis() {
		return true;
	}
	
	@Override
	protected void onSnapshotAssigned(SnapshotData snapshot) {
		super.onSnapshotAssigned(snapshot);
		
		List<ThreadInfo2> threadKeys = getThreadKeys(snapshot);
		threadSelector.setThreads(threadKeys);
		
		// Remembered so that onSnapshotChanged can compare it with the recording type of the next
		// snapshot.
		recordingMode = snapshot.getRecordingType();
	}
	
	@Override
	protected void onSnapshotChanged(SnapshotData snapshot) {
		super.onSnapshotChanged(snapshot);
		
		threadSelector.updateThreads(getThreadKeys(snapshot));
		
		// If either recording type is sampling, ViewModel forces total times and disables the
		// choice; otherwise the choice is re-enabled.
		boolean allowDifferenceMode = recordingMode == MethodRecordingType.SAMPLING
				|| snapshot.getRecordingType() == MethodRecordingType.SAMPLING;
		methodSettings.setDifferenceMode(allowDifferenceMode);
	}
	
	private List<ThreadInfo2> getThreadKeys(SnapshotData snapshot) {
		// The snapshot is loaded first so its thread table is filled; the thread info of each row
		// is then collected in table order.
		List<ThreadInfo2> rv = new LinkedList<ThreadInfo2>();
		snapshot.ensureLoaded();
		for (ThreadRow tr : snapshot.getThreadTable().getRows()) {
			rv.add(tr.getThreadInfo());
		}
		return rv;
	}
}
