/*
 * Defines the objects comparison. It adds an ObjectScopeSettings tab followed by the options tab,
 * builds its view as an AllocationModel, and merges parameters, command-line options and
 * properties from its parent and that tab. While snapshots are processed, it collects the labels
 * common to all of them. refreshLabels then hands that set to the scope tab on the Swing event
 * thread. The scope tab decides heap-snapshot mode, and reset clears the label set so the next run
 * collects afresh.
 */
package com.zendeno.frontend.comparison.allocation;

import com.zendeno.cli.CliOption;
import com.zendeno.config.comparison.ComparisonConfig;
import com.zendeno.config.option.ObjectScope;
import com.zendeno.core.snapshot.Snapshot;
import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.core.source.Feature;
import com.zendeno.core.source.data.label.LabelExtractor;
import com.zendeno.frontend.snapshots.SnapshotMessages;
import com.zendeno.frontend.comparison.view.CommandParameters;
import com.zendeno.frontend.comparison.view.ComparisonModel;
import com.zendeno.frontend.allocation.AllocationModel;
import com.zendeno.frontend.comparison.ComparisonStep;

import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.swing.SwingUtilities;

public class ObjectsComparison extends OptionsComparisonBase {

    public static final String TYPE_NAME = "Objects";

    /**
     * Created in addTabs, so the methods using it need addTabs to have run first.
     */
    private ObjectScopeSettings objectSettings;
    /**
     * Null means no snapshot has been processed since reset, and setLabels treats it as not
     * analyzed. An empty set instead means no label was common to the snapshots.
     */
    private Set<String> labelNames;

    public ObjectsComparison(MemoryComparisonWizard dialog) {
        super(dialog);
    }

    @Override
    protected AggregationSettings createOptions() {
        // The simple variant hides liveness in the aggregation combo and offers the simpler
        // liveness option.
        return new SimpleAggregationSettings(this);
    }

    @Override
    public String getLabel() {
        return SnapshotMessages.getString("objects.comparison.label");
    }

    @Override
    public String getDisplayName() {
        return "Objects";
    }

    @Override
    public String getDescription() {
        return SnapshotMessages.getText("comparison.objects",
                "Calculates a comparison of the numbers of all allocated or recorded objects between two snapshots. " +
                "Use this comparison for an overview of the changes between two runs.");
    }

    @Override
    public boolean supportsAllSnapshots() {
        return true;
    }

    @Override
    protected void addParameters(CommandParameters parameters) {
        super.addParameters(parameters);
        objectSettings.addParameters(parameters);
    }

    @Override
    public boolean isFilterable() {
        return false;
    }

    @Override
    protected void addTabs(List<ComparisonStep> tabs) {
        super.addTabs(tabs);
        objectSettings = new ObjectScopeSettings(this);
        // The scope tab is added before the options tab, which fixes their order in the wizard.
        tabs.add(objectSettings);
        tabs.add(getOptionsTab());
    }

    @Override
    protected ComparisonModel createView(CommandParameters parameters) {
        return new AllocationModel(parameters, getViewSettings());
    }

    @Override
    public int getFlags() {
        return 1 | super.getFlags();
    }

    @Override
    public EnumSet<Feature> getFeatures() {
        return Feature.memoryFeatures();
    }

    @Override
    public boolean loadProperties(Properties properties, ComparisonConfig config) {
        // Short-circuits, so the scope tab loads only when the parent's properties loaded.
        return super.loadProperties(properties, config) && objectSettings.loadProperties(properties, config);
    }

    @Override
    protected void addCommandOptions(List<CliOption> options) {
        super.addCommandOptions(options);
        objectSettings.addCommandOptions(options);
    }

    @Override
    protected boolean isHeapSnapshotMode() {
        return objectSettings.getObjectScope() == ObjectScope.HEAP_SNAPSHOT;
    }

    @Override
    public void reset() {
        super.reset();
        labelNames = null;
    }

    @Override
    public void processSnapshot(int num, Snapshot snapshot) throws SnapshotException {
        collectLabels(snapshot);
    }

    @Override
    public void refreshLabels() throws SnapshotException {
        super.refreshLabels();
        // setLabels changes Swing components, so it runs on the event thread. The field is read
        // when the task runs, not when it is queued.
        SwingUtilities.invokeLater(() -> objectSettings.setLabels(labelNames));
    }

    /** Keeps only the non-blank labels that are present in every processed snapshot. */
    private void collectLabels(Snapshot snapshot) {
        // Label texts are extracted and blank ones dropped before the intersection.
        final List<String> labels = snapshot.getData().getLabels().stream()
                .map(LabelExtractor::getLabel)
                .filter(name -> !name.isBlank())
                .toList();
        // The first snapshot seeds the set and each later one removes labels it lacks. For
        // example, {a, b} then {b, c} leaves {b}, kept in the first snapshot's order.
        if (labelNames == null) {
            labelNames = new LinkedHashSet<>(labels);
        } else {
            labelNames.removeIf(name -> !labels.contains(name));
        }
    }
}
