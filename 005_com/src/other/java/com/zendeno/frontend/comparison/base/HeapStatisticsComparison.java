/*
 * Compares heap statistics telemetry and adds a HeapSelector step whose name choices come from the
 * loaded snapshots. resetState starts two empty name lists. onSnapshotLoaded fills them from the
 * snapshot with index 0, and each later snapshot keeps only the names it also contains. After
 * onLoadComplete the lists therefore hold the committed heap and non-heap names common to all
 * snapshots, and these are handed to the selector. The selector is created in addExtraTabs, which
 * has to run before reset or the settings and console methods use it. Ticking the special pool
 * forces bookmark mode.
 */
package com.zendeno.frontend.comparison.base;

import com.zendeno.base.bookmark.Bookmark;
import com.zendeno.cli.ConsoleOption;
import com.zendeno.core.data.feed.TelemetryKind;
import com.zendeno.core.recording.data.TelemetryEventData;
import com.zendeno.core.snapshot2.Snapshot;
import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.core.model.MemoryMetric;
import com.zendeno.frontend.comparison.view.ComparisonView;
import com.zendeno.frontend.comparison.view.ParameterGroup;
import com.zendeno.frontend.comparison.chart.HeapStatisticsGraph;
import com.zendeno.frontend.comparison.ComparisonStep;

import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.swing.SwingUtilities;

public class HeapStatisticsComparison extends StandardTelemetryComparison  {

    private HeapSelector selector;

    /**
     * Names of committed heap and non-heap memory found in every snapshot loaded so far;
     * resetState replaces them with new empty lists.
     */
    private LinkedList<String> heapCommittedNames, nonHeapCommittedNames;

    public HeapStatisticsComparison(ComparisonWizard wizard) {
        super(wizard, TelemetryKind.HEAP_STATISTICS);
    }

    @Override
    public void reset() {
        super.reset();
        // Outside bookmark mode the selector's name lists are cleared. In bookmark mode the
        // current names are kept.
        if (!isBookmarkMode())
            selector.setNames((LinkedList<String>)null, (LinkedList<String>)null);
    }

    @Override
    protected void addConsoleOptions(List<ConsoleOption> args) {
        super.addConsoleOptions(args);
        selector.addCommandOptions(args);
    }

    @Override
    public boolean readSettings(Properties properties, Bookmark bookmark) {
        return super.readSettings(properties, bookmark) && selector.readSettings(properties, bookmark);
    }

    @Override
    public boolean isBookmarkMode() {
        // A selected special pool makes this bookmark mode even when the parent reports otherwise,
        // and this in turn stops reset from clearing the names.
        return super.isBookmarkMode() || selector.isSpecialPoolSelected();
    }

    @Override
    public void resetState() {
        super.resetState();
        heapCommittedNames = new LinkedList<String>();
        nonHeapCommittedNames = new LinkedList<String>();
    }

    @Override
    public void onSnapshotLoaded(int snapshotIndex, Snapshot snapshot) throws SnapshotException {

        super.onSnapshotLoaded(snapshotIndex, snapshot);
        // Index 0 seeds the lists, and any other index intersects them.
        updateCommittedNames(snapshot, snapshotIndex == 0);
    }

    @Override
    public void onLoadComplete() throws SnapshotException {
        super.onLoadComplete();

        // The selector is a Swing component, so the common names are passed to it on the event
        // dispatch thread.
        SwingUtilities.invokeLater(() -> selector.setNames(heapCommittedNames, nonHeapCommittedNames));
    }

    @Override
    protected void writeSettings(ParameterGroup groupBuilder) {
        super.writeSettings(groupBuilder);
        selector.writeSettings(groupBuilder);
    }

    @Override
    protected ComparisonView createView(ParameterGroup feed) {
        return new HeapStatisticsGraph(feed, getSettingsName());
    }

    /**
     * Fills the list of committed heap and non-heap names, or removes items
     * that are not present in the given snapshot.
     * 
     * @param firstSnapshot
     *            Whether the given snapshot is the first one
     */
    private void updateCommittedNames(Snapshot snapshot, boolean firstSnapshot) {
        collectNames(snapshot, MemoryMetric.MEMORY_HEAP_COMMITTED, heapCommittedNames, firstSnapshot);
        collectNames(snapshot, MemoryMetric.MEMORY_NON_HEAP_COMMITTED, nonHeapCommittedNames, firstSnapshot);
    }

    /**
     * Gathers the names of every telemetry event of the given metric type. The first snapshot
     * appends them all, duplicates included. Each later snapshot removes the list entries it
     * lacks. For example, [A, B, C] and a snapshot with [B, C, D] leave [B, C], and D is never
     * added.
     */
    private void collectNames(Snapshot snapshot, MemoryMetric type, LinkedList<String> list, boolean firstSnapshot) {
        LinkedList<String> names = new LinkedList<String>();
        List<TelemetryEventData.AdditionalInfo> infoList = snapshot.getTelemetryEvents();
        // A null event list counts as no names, so on a later snapshot it empties the list.
        if (infoList != null) {
            for (TelemetryEventData.AdditionalInfo info : infoList)
                if (info.getType() == type)
                    names.add(info.getName());
        }
        if (firstSnapshot)
            list.addAll(names);
        else
            list.removeIf(name -> !names.contains(name));
    }

    @Override
    protected void addExtraTabs(List<ComparisonStep> steps) {
        // Created here because ComparisonTab.addSteps calls addExtraTabs before adding its own
        // selector and measurements steps, so this step comes before them.
        selector = new HeapSelector(this);
        steps.add(selector);
    }

}
