/*
 * Adds a probe-selection step to the standard comparison wizard and routes each settings,
 * console-option and snapshot path through it. addExtraPanels creates the ProbeComparisonPage
 * after the parent's steps, so it has to run before writeSettings, addConsoleOptions,
 * readSettings, loadSnapshot or reloadSnapshot, which all use measurementSelector. A loaded
 * snapshot hands its probes and threads to the selector's setProbes, and a reloaded one hands them
 * to removeProbes.
 */
package com.zendeno.frontend.comparison.probe;

import com.zendeno.base.bookmark.Bookmark;
import com.zendeno.cli.ConsoleOption;
import com.zendeno.core.recording.RecordingEvent;
import com.zendeno.core.snapshot2.Snapshot;
import com.zendeno.frontend.comparison.view.ParameterGroup;
import com.zendeno.frontend.comparison.ComparisonStep;
import com.zendeno.frontend.comparison.wizard.standard.ComparisonSettings;
import com.zendeno.frontend.comparison.wizard.standard.StandardComparison;

import java.util.EnumSet;
import java.util.List;
import java.util.Properties;

public abstract class ProbeComparisonBase extends StandardComparison {

    private ProbeComparisonPage measurementSelector;

    public ProbeComparisonBase(ProbeComparisonWizard wizard) {
        super(wizard);
    }

    @Override
    public boolean usesProbes() {
        return true;
    }

    @Override
    protected ComparisonSettings createOptions() {
        return new AllProbesComparisonSettings(this);
    }

    @Override
    protected void addExtraPanels(List<ComparisonStep> steps) {
        super.addExtraPanels(steps);
        measurementSelector = new ProbeComparisonPage(this);
        // The probe page is appended after the steps the parent added, so it comes later in the
        // wizard order.
        steps.add(measurementSelector);
    }

    @Override
    protected void writeSettings(ParameterGroup groupBuilder) {
        // The probe parameters go into the group before the parent's entries.
        measurementSelector.addParameters(groupBuilder);
        super.writeSettings(groupBuilder);
    }

    @Override
    protected void addConsoleOptions(List<ConsoleOption> args) {
        super.addConsoleOptions(args);
        measurementSelector.addConsoleOptions(args);
    }

    @Override
    public boolean readSettings(Properties properties, Bookmark bookmark) {
        // The && short-circuits, so the probe page is not read when the parent's settings fail,
        // and the call returns false.
        return super.readSettings(properties, bookmark) && measurementSelector.loadFromProperties(properties);
    }

    @Override
    protected void loadSnapshot(Snapshot snapshot) {
        super.loadSnapshot(snapshot);
        measurementSelector.setProbes(collectProbes(snapshot, true), collectThreads(snapshot));
    }

    @Override
    protected void reloadSnapshot(Snapshot loadedSnapshot) {
        super.reloadSnapshot(loadedSnapshot);
        measurementSelector.removeProbes(collectProbes(loadedSnapshot, true), collectThreads(loadedSnapshot));
    }

    @Override
    public EnumSet<RecordingEvent> getRequiredEvents() {
        // Snapshots must contain probe events for this comparison.
        return RecordingEvent.probeEvents;
    }

}
