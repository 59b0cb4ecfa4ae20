/*
 * Provides the wizard page that picks an aggregation level and a liveness mode for a memory
 * comparison. Both selectors are built in initComponents and laid out by createPanel below an
 * explanation text. addParameters always writes the aggregation, but writes the liveness only
 * while liveness is enabled. applyProperties sets both selectors from the "aggregation" and
 * "liveness" properties. Subclasses adjust the page through isLivenessEnabledByDefault, which is
 * read when the aggregation selector is built, and by adding columns or panel rows.
 */
package com.zendeno.frontend.memorycomparison;

import com.sylanex.ui.widgets.TextLabel;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.comm.model.Liveness;
import com.zendeno.frontend.views.common.AggregationSelector;
import com.zendeno.frontend.views.common.ExportContext;
import com.zendeno.cli.CliOption;
import com.zendeno.frontend.export.SelectionView;
import com.zendeno.frontend.views.common.selection.LivenessSelector;
import com.zendeno.frontend.f.comparison.ComparisonEntry;
import com.zendeno.frontend.comparison.ui.ComparisonInfo;
import com.zendeno.frontend.comparison.wizard.Comparison;
import com.zendeno.frontend.comparison.wizard.ComparisonOptions;

import java.util.List;
import java.util.Properties;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class AggregationComparison extends ComparisonOptions {

    public static final String LIVENESS_TYPE_KEY = "livenessType";

    private AggregationSelector aggregationSelector;
    private LivenessSelector livenessSelector;

    /**
     * Starts true and changes only through setLivenessEnabled. It decides whether addParameters
     * writes the liveness entry, and it is separate from isLivenessEnabledByDefault.
     */
    private boolean livenessEnabled = true;

    public AggregationComparison(Comparison parent) {
        super(parent);
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        // The default-liveness hook is read only here. Overriding it changes how the aggregation
        // selector is built, not the livenessEnabled flag.
        aggregationSelector = new AggregationSelector(isLivenessEnabledByDefault());
        livenessSelector = new LivenessSelector();
    }

    public void setLiveness(Liveness liveness) {
        livenessSelector.setSelectedItem(liveness);
    }

    /**
     * Disabling greys out the liveness selector and resets it to its first item, so a later
     * re-enable starts from that item. It also keeps the liveness entry out of addParameters.
     */
    public void setLivenessEnabled(boolean enabled) {
        livenessEnabled = enabled;

        // Goes through the protected getter, so a subclass that overrides it decides which
        // selector is changed.
        LivenessSelector livenessSelector = getLivenessSelector();
        livenessSelector.setEnabled(enabled);
        if (!enabled) {
            livenessSelector.setSelectedIndex(0);
        }
    }

    @Override
    public void addParameters(ComparisonInfo comparisonInfo) {
        comparisonInfo.getEntries().put(
            "aggregationLevel",
            new ComparisonEntry("Aggregation", aggregationSelector.getValue()));

        // When liveness is disabled, no liveness entry is written at all, rather than one holding
        // the reset value.
        if (livenessEnabled) {
            comparisonInfo.getEntries().put(
                LIVENESS_TYPE_KEY,
                new ComparisonEntry("Liveness type", livenessSelector.getValue()));
        }
    }

    protected LivenessSelector getLivenessSelector() {
        return livenessSelector;
    }

    @Override
    public JPanel createPanel() {
        // Uses a label column and a growing widget column, wrapping after each row, so every
        // addRow call gives one line; the intro text spans both columns.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]", "[]"));

        panel.add(new TextLabel("Please specify the following parameters that are necessary in order to calculate the snapshot comparison:\n"),
            "growx, spanx");

        addRow("Aggregation level", aggregationSelector, panel);
        addRow("Liveness mode", livenessSelector, panel);

        return panel;
    }

    @Override
    public void addColumns(List<CliOption> options) {
        // Only the aggregation column is added here; AllocationOptionsComparison adds the liveness
        // one.
        super.addColumns(options);
        options.add(SelectionView.AGGREGATION);
    }

    @Override
    public boolean applyProperties(Properties properties, ExportContext.ExportSettings exportSettings) {
        // Base options are applied first, and any false result stops before the selectors change.
        if (!super.applyProperties(properties, exportSettings)) {
            return false;
        }

        String aggregationName = properties.getProperty("aggregation", null);
        // An absent "aggregation" property selects METHOD; an unknown name fails the whole apply.
        AggregationLevel aggregationLevel = AggregationLevel.fromXmlValue(aggregationName);
        if (aggregationLevel == null) {
            System.err.println("Cound not find aggregation level with name \"" + aggregationName + "\"");
            return false;
        }
        // Set only after the lookup succeeded, so an unknown name leaves the previous selection in
        // place.
        aggregationSelector.setSelectedItem(aggregationLevel);

        // The liveness property is read and checked even while liveness is disabled. Whenever
        // Liveness.fromName yields null, the whole apply fails after the aggregation has already
        // been set.
        String livenessName = properties.getProperty("liveness", null);
        Liveness liveness = Liveness.fromName(livenessName);
        if (liveness == null) {
            System.err.println("Cound not find liveness mode with name \"" + livenessName + "\"");
            return false;
        }
        livenessSelector.setSelectedItem(liveness);

        return true;
    }

    /**
     * Default answer for building the aggregation selector; AllocationOptionsComparison returns
     * false.
     */
    protected boolean isLivenessEnabledByDefault() {
        return true;
    }

}
