package com.zendeno.frontend.comparison.base;

import com.zendeno.base.bookmark.Bookmark;
import com.zendeno.cli.ConsoleOption;
import com.zendeno.core.data.feed.TelemetryKind;
import com.zendeno.core.recording.RecordingType;
import com.zendeno.core.snapshot2.Snapshot;
import com.zendeno.core.snapshot.SnapshotException;
import com.welneria.framework.wizard.Marker;
import com.zendeno.frontend.snapshots.SnapshotMessages;
import com.zendeno.frontend.comparison.view.ParameterGroup;
import com.zendeno.frontend.comparison.wizard.AbstractComparisonWizard;
import com.zendeno.frontend.comparison.wizard.ComparisonPage;
import com.zendeno.frontend.comparison.ComparisonStep;

import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.swing.SwingUtilities;

/**
 * Base class for comparison tab panels.
 */
public abstract class ComparisonTab extends ComparisonPage {

    /**
     * Set once in the constructor; it drives the label, the id and the default measurement feed.
     */
    private TelemetryKind kind;
    private SelectorPanel selectorPanel;
    private MeasurementsTab measurementsTab;

    /**
     * Null until the first snapshot loads, then narrowed to markers whose text is present in every
     * loaded snapshot.
     */
    private LinkedList<Marker> commonEntries;

    protected ComparisonTab(AbstractComparisonWizard wizard, TelemetryKind kind)
    {
        super(wizard);

        this.kind = kind;
    }

    /**
     * Creates the tab for selecting the measurements to compare.
     */
    protected abstract MeasurementsTab createMeasurementsTab();

    public TelemetryKind getKind() {
        return kind;
    }

    @Override
    public String getLabel() {
        return SnapshotMessages.getString("0.comparison.label", kind.getDisplayName());
    }
    
    @Override
    public String getId()
    {
        return kind.getFeedName();
    }

    @Override
    public void reset() {
        // In bookmark mode, the populated markers are kept on reset.
        if (!isBookmarkMode())
            selectorPanel.populate((LinkedList<Marker>) null);
    }

    @Override
    protected void addConsoleOptions(List<ConsoleOption> args) {
        super.addConsoleOptions(args);
        selectorPanel.addCommandOptions(args);
        measurementsTab.addCommandOptions(args);
    }

    @Override
    public boolean readSettings(Properties properties, Bookmark bookmark) {
        return super.readSettings(properties, bookmark) && selectorPanel.readSettings(properties) && measurementsTab.readSettings(properties);
    }

    @Override
    public boolean isBookmarkMode() {
        return selectorPanel.getMode() == ComparisonMode.BOOKMARK;
    }

    @Override
    public void resetState() {
        super.resetState();
        commonEntries = null;
    }

    @Override
    public void onSnapshotLoaded(int snapshotIndex, Snapshot snapshot) throws SnapshotException {
        this.updateCommonEntries(snapshot);
    }

    @Override
    public void onLoadComplete() throws SnapshotException {
        super.onLoadComplete();
        // Populated on the event thread after loading, because snapshot loading calls these hooks
        // from elsewhere.
        SwingUtilities.invokeLater(() -> selectorPanel.populate(commonEntries));
    }

    @Override
    protected void writeSettings(ParameterGroup groupBuilder) {
        super.writeSettings(groupBuilder);
        selectorPanel.writeSettings(groupBuilder);
        measurementsTab.writeSettings(groupBuilder);
    }

    /**
     * Removes markers from the list of common entries that are not present in
     * the given snapshot. Alternatively, if there is no list of common
     * entries yet, it is populated with the given snapshot. The order of the
     * entries is kept stable, according to the order in the first snapshot.
     */
    private void updateCommonEntries(Snapshot snapshot) {
        List<Marker> entries = snapshot.getStore().getMarkers();
        if (commonEntries == null) {
            commonEntries = new LinkedList<Marker>();
            for (Marker entry : entries)
                if (!containsEntry(entry, commonEntries))
                    commonEntries.add(entry);
        } else {
            commonEntries.removeIf(entry -> !containsEntry(entry, entries));
        }
    }

    /**
     * Returns whether a given list contains an entry with the same text as the
     * specified entry.
     */
    private boolean containsEntry(Marker entry, List<Marker> entries) {
        for (Marker e2 : entries)
            if (e2.getText().equals(entry.getText()))
                return true;
        return false;
    }

    @Override
    protected void addSteps(List<ComparisonStep> steps) {
        // Subclasses can add the tabs they want
        super.addSteps(steps);
        // Extra tabs come before the selector and measurements steps, and their fields must exist
        // before reset or settings calls.
        addExtraTabs(steps);
        selectorPanel = new SelectorPanel(this);
        measurementsTab = createMeasurementsTab();

        steps.add(selectorPanel);
        steps.add(measurementsTab);
    }

    @Override
    public String getUnsupportedMessage(Set<RecordingType> recordTypes) {
        if (recordTypes.contains(RecordingType.JFR) && !supportsFlightRecorder())
            return SnapshotMessages.getString("0.comparison.not.supported.for.flightrecorder", kind);
        return super.getUnsupportedMessage(recordTypes);
    }

    /**
     * @return False if the comparison mode is incompatible with flight recorder snapshots
     */
    protected boolean supportsFlightRecorder()
    {
        return true;
    }

    protected void addExtraTabs(List<ComparisonStep> steps)
    {
    }

    @Override
    public int getMode() {
        // Adds bit 0x10 to the base mode; subclasses can OR in more bits.
        return 0x10 | super.getMode();
    }

}
