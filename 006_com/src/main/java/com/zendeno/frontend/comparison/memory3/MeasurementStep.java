package com.zendeno.frontend.comparison.memory3;

import com.welneria.framework.gui.WrappingTextLabel;
import com.welneria.framework.gui.tree.ItemModel;
import com.welneria.framework.gui.tree.ItemTree;
import com.welneria.framework.wizard.SimpleAction;
import com.zendeno.core.stats.StatisticsSource;
import com.zendeno.core.stats.AbstractStatistic;
import com.zendeno.frontend.f.comparison.ComparisonData;
import com.zendeno.frontend.comparison2.ComparisonWizardPage;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

/**
 * Page for choosing which measurements of a telemetry are compared. The default series starts out
 * selected.
 */
public abstract class MeasurementStep extends ComparisonWizardPage
{
    protected static final String MEASUREMENTS_NAME = "measurements";

    private AbstractComparisonStep comparisonStep;
    ItemTree measurementSelector;
    private JScrollPane scrollPane;
    private AbstractStatistic snapshot;
    List selectedMeasurements;
    private ArrayList measurementItems;

    protected MeasurementStep(AbstractComparisonStep comparisonStep, String name)
    {
        super(comparisonStep, name);
        this.comparisonStep = comparisonStep;

        init();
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
    protected void createButtons()
    {
        super.createButtons();
        measurementSelector = new ItemTree();
        measurementSelector.setName(MEASUREMENTS_NAME);
        scrollPane = new JScrollPane(measurementSelector);
        // The statistic is built with the current statistics source, so the measurement list
        // matches the comparison type.
        setSnapshot(comparisonStep.getComparisonType().createStatistic(StatisticsSource.current()));
    }

    protected void setSnapshot(AbstractStatistic snapshot)
    {
        this.snapshot = snapshot;
        // measurementItems and selectedMeasurements are rebuilt together, so the tree and
        // selection always match the current snapshot.
        measurementItems = new ArrayList(this.snapshot.getMeasurements().values());
        List defaultMeasurements = new ArrayList(1);
        // The default series is looked up by key. If no measurement has that key, null ends up in
        // the default list.
        defaultMeasurements.add(this.snapshot.getMeasurements().get(this.snapshot.getDefaultSeries().getKey()));
        selectedMeasurements = ItemModel.createItems(measurementItems, defaultMeasurements, measurementSelector);
        measurementSelector.setItems(selectedMeasurements);
    }

    @Override
    public JPanel createContent()
    {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]para[grow]"));
        panel.add(new WrappingTextLabel(
                "A telemetry can have several separate measurements. " +
                "Please select which measurements should be compared:"),
                "growx");
        panel.add(scrollPane, "grow");

        return panel;
    }
}
