/*
 * Supplies the thread status, aggregation level and difference calculation options for profiling
 * comparisons. initComponents creates the three controls and layoutComponents places them.
 * configure copies the current selections into the comparison property map, and loadParameters
 * sets them from text properties in a fixed order. layoutThreadOptions and getThreadStatusChooser
 * are the hooks subclasses use to add rows after the thread options and to react to thread status.
 */
package com.zendeno.frontend.comparison.profiling;

import com.app.ui.EnumRadioGroup;
import com.zendeno.core.comm.options.ThreadStatus2;
import com.zendeno.frontend.comparison.view.ComparisonProperties;
import com.zendeno.frontend.comparison.view.ComparisonProperty;
import com.zendeno.frontend.comparison2.ComparisonType;
import com.zendeno.frontend.comparison2.ViewParametersPage;
import com.zendeno.frontend.view.BaseGraphPanel;
import com.zendeno.frontend.view.ExportRequest;
import com.zendeno.frontend.view.chooser.ThreadStatusBox;
import com.zendeno.frontend.view.chooser.ThreadStatusRenderer;
import com.zendeno.frontend.detail.AggregationLevelComboBox;
import com.zendeno.frontend.detail.NameHolder;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.util.List;
import java.util.Properties;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JRadioButton;

/**
 * Options page with thread status, aggregation level and difference calculation.
 */
public class ThreadAwareComparison extends ViewParametersPage {

    /**
     * Keys in the comparison property map; AVERAGE_TIMES_KEY holds the selected
     * DifferenceCalculation, not a boolean.
     */
    public static final String THREAD_STATUS_KEY = "threadStatus";
    public static final String AVERAGE_TIMES_KEY = "useAverageTimes";


    /**
     * Serves both as the documented parameter name and as the property name read in
     * loadParameters.
     */
    public static final String DIFFERENCE_CALCULATION_KEY = "differencecalculation";
    public static final NameHolder DIFFERENCE_CALCULATION_PARAMETER = new NameHolder(DIFFERENCE_CALCULATION_KEY, BaseGraphPanel.enumOptions(DifferenceCalculation.values()),
            "Selects the difference calculation method for call times. The default value is total times.");


    private ThreadStatusBox threadStatusChooser;
    private AggregationLevelComboBox aggregationChooser;
    private EnumRadioGroup<DifferenceCalculation> differenceCalculationSelector;

    public ThreadAwareComparison(ComparisonType comparison) {
        super(comparison);
    }

    /**
     * The thread status gets its own renderer, already set to the selected status, so the property
     * can be shown the way the chooser shows it. The aggregation level is stored under the literal
     * key "aggregationLevel".
     */
    public void configure(ComparisonProperties properties) {
        ThreadStatus2 threadStatus = threadStatusChooser.getSelectedStatus();
        ThreadStatusRenderer renderer = new ThreadStatusRenderer(null, Color.black);
        renderer.setStatus(threadStatus);
        properties.getMap().put(THREAD_STATUS_KEY, new ComparisonProperty("Thread status", threadStatus, renderer));
        properties.getMap().put("aggregationLevel", new ComparisonProperty("Aggregation", aggregationChooser.getSelectedLevel()));
        properties.getMap().put(AVERAGE_TIMES_KEY, new ComparisonProperty("Difference calculation", differenceCalculationSelector.getSelectedKey()));
    }

    public void addOptions(List<NameHolder> options) {
        super.addOptions(options);
        options.add(BaseGraphPanel.THREAD_SELECTION_PARAMETER);
        options.add(BaseGraphPanel.AGGREGATION_PARAMETER);
        options.add(DIFFERENCE_CALCULATION_PARAMETER);
    }

    /**
     * Applies thread status, then aggregation, then difference calculation, and stops at the first
     * failure. Selections made before the failure stay applied. An unknown difference calculation
     * name is reported on standard error.
     */
    public boolean loadParameters(Properties properties, ExportRequest.ExportFormat exportFormat) {
        if (!super.loadParameters(properties, exportFormat)) {
            return false;
        }
        String threadStatusText = properties.getProperty("threadstatus", null);
        if (!threadStatusChooser.selectStatus(threadStatusText)) {
            return false;
        }
        String aggregationName = properties.getProperty("aggregation", null);
        if (!aggregationChooser.selectLevelByName(aggregationName)) {
            return false;
        }

        String diffCalcProp = properties.getProperty(DIFFERENCE_CALCULATION_KEY, null);
        DifferenceCalculation method = DifferenceCalculation.fromKey(diffCalcProp);
        if (method == null) {
            System.err.println("Cound not find difference calculation method with name \"" + diffCalcProp + "\"");
            return false;
        }
        differenceCalculationSelector.selectKey(method);
        return true;
    }

    /**
     * All three controls must exist before layoutComponents and any subclass hook use them.
     */
    protected void initComponents() {
        super.initComponents();
        threadStatusChooser = new ThreadStatusBox();
        aggregationChooser = new AggregationLevelComboBox(true);
        differenceCalculationSelector = new EnumRadioGroup<DifferenceCalculation> (DifferenceCalculation.values());
    }

    /**
     * The two difference-calculation buttons go on separate rows; the second has a null label, so
     * it sits under the first one.
     */
    protected void layoutComponents(GridBagConstraints constraints) {
        super.layoutComponents(constraints);
        layoutThreadOptions(constraints);

        addLabeledRow("Difference calculation", createRadioRow(differenceCalculationSelector.getButton(DifferenceCalculation.TOTAL_TIMES)), constraints);
        addLabeledRow(null, createRadioRow(differenceCalculationSelector.getButton(DifferenceCalculation.AVERAGE_TIMES)), constraints);
    }

    /**
     * Overridable hook: HotSpotOptions calls this first and then adds its own row, so its chooser
     * follows aggregation.
     */
    protected void layoutThreadOptions(GridBagConstraints constraints) {
        addLabeledRow("Thread status", threadStatusChooser, constraints);
        addLabeledRow("Aggregation level", aggregationChooser, constraints);
    }

    /**
     * The glue after the button takes the spare width, which keeps the radio button left-aligned
     * in its row.
     */
    private JComponent createRadioRow(JRadioButton button) {
        Box hbox = Box.createHorizontalBox();
        hbox.add(button);
        hbox.add(Box.createHorizontalGlue());
        return hbox;
    }

    /**
     * Lets subclasses pass the thread status chooser to their own controls, as HotSpotOptions does
     * with its hot spot type chooser.
     */
    protected ThreadStatusBox getThreadStatusChooser() {
        return threadStatusChooser;
    }
}
