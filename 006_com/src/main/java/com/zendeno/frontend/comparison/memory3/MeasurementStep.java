/*
 * Wizard page base that lists a statistic's measurement series as a checkable tree for choosing
 * what to compare, with the default series checked. initialize builds the tree and fills it,
 * either from a statistic given earlier through addEvent or from a new one of the comparison
 * step's type. setSnapshot rebuilds the items and the check state. Subclasses supply how the
 * choice is saved, offered as options and read from properties, and MeasurementPage checks that
 * something is selected.
 */
package com.zendeno.frontend.comparison.memory3;

import com.welneria.framework.gui.WrappingTextLabel;
import com.welneria.framework.gui.tree.TreeCheckItem;
import com.welneria.framework.gui.tree.ItemTree;
import com.welneria.framework.wizard.SimpleAction;
import com.zendeno.core.telemetry.StatisticSource;
import com.zendeno.core.stats.AbstractStatistic;
import com.zendeno.frontend.f.comparison.ComparisonData;
import com.zendeno.frontend.comparison2.ComparisonWizardPage;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

public abstract class MeasurementStep extends ComparisonWizardPage
{
    protected static final String MEASUREMENTS_NAME = "measurements";

    private AbstractComparisonStep comparisonStep;
    /**
     * Package-private so MeasurementPage can move focus here on a failed check.
     */
    ItemTree measurementSelector;
    private JScrollPane scrollPane;
    /**
     * The statistic whose series are listed; addEvent may set it before initialize runs.
     */
    private AbstractStatistic snapshot;
    /**
     * Check items built by TreeCheckItem.createItems, which MeasurementPage reads to see what is
     * selected.
     */
    List selectedMeasurements;
    /**
     * All series of the current statistic, in the series map's iteration order.
     */
    private ArrayList measurementItems;

    protected MeasurementStep(AbstractComparisonStep comparisonStep, String name)
    {
        super(comparisonStep, name);
        this.comparisonStep = comparisonStep;

        setupGui();
    }

    public abstract void saveSettings(ComparisonData comparisondata);

    public abstract void addItems(List list);

    public abstract boolean applyProperties(Properties properties);

    @Override
    public String getDescription()
    {
        return "Compared measurements";
    }

    @Override
    protected String getHeading()
    {
        return "Choose what measurements should be compared";
    }

    @Override
    protected SimpleAction getValidator()
    {
        // Restricted pages get no validator, so an empty selection is not rejected there.
        if (isRestricted())
            return null;
        else
            return new MeasurementPage(this, getName());
    }

    protected ArrayList getMeasurementItems()
    {
        return measurementItems;
    }

    protected List getSelectedMeasurements()
    {
        return selectedMeasurements;
    }

    protected AbstractStatistic getSnapshot()
    {
        return snapshot;
    }

    @Override
    protected void initialize()
    {
        super.initialize();
        measurementSelector = new ItemTree();
        measurementSelector.setName(MEASUREMENTS_NAME);
        scrollPane = new JScrollPane(measurementSelector);
        // A statistic supplied earlier through addEvent takes precedence over a newly created one.
        setSnapshot(snapshot != null ? snapshot : comparisonStep.getComparisonType().create(StatisticSource.getInstance()));
    }

    /**
     * Offers the measurements of the given statistic instead of a new one of the comparison type;
     * called before initialize.
     */
    protected void addEvent(AbstractStatistic statistic)
    {
        this.snapshot = statistic;
    }

    protected void setSnapshot(AbstractStatistic snapshot)
    {
        this.snapshot = snapshot;
        // Rebuilding from the new statistic replaces the previous items and check state entirely.
        measurementItems = new ArrayList(this.snapshot.getSeriesMap().values());
        List defaultMeasurements = new ArrayList(1);
        // The default series is looked up by key. If no measurement has that key, null ends up in
        // the default list. A statistic without series (an empty telemetry group) has no default.
        if (this.snapshot.getDefaultSeries() != null)
            defaultMeasurements.add(this.snapshot.getSeriesMap().get(this.snapshot.getDefaultSeries().getId()));
        // measurementSelector is passed in here, so this needs initialize to have created the tree
        // first.
        selectedMeasurements = TreeCheckItem.createItems(measurementItems, defaultMeasurements, measurementSelector);
        measurementSelector.setItems(selectedMeasurements);
    }

    @Override
    public JPanel createContent()
    {
        // One column: the description row, a paragraph gap, then the scroll pane row, which takes
        // the extra height.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]para[grow]"));
        panel.add(new WrappingTextLabel(
                "A telemetry can have several separate measurements. " +
                "Please select which measurements should be compared:"),
                "growx");
        panel.add(scrollPane, "grow");

        return panel;
    }
}
