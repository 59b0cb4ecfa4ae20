/*
 * Abstract wizard step that shows the series of the owner's metric in a checkbox tree and requires
 * at least one series to be checked before proceeding. initComponents builds the tree and loads
 * the series of the owner's comparison type for the default metric kind. Only the primary series
 * starts out checked. Subclasses supply how the checked series enter the comparison info, and how
 * the command line option is offered and applied.
 */
package com.zendeno.frontend.comparison3;

import com.welneria.framework.gui.PlainTextArea;
import com.welneria.framework.gui.checkboxtree.CheckedItemTree;
import com.welneria.framework.gui.checkboxtree.SelectableItem;
import com.welneria.framework.wizard.NamedStep;
import com.welneria.framework.wizard.WizardPanel;
import com.zendeno.cli.CliOption;
import com.zendeno.core.telemetry.MetricKind;
import com.zendeno.core.metrics2.MetricSeries;
import com.zendeno.core.metrics.MetricBase;
import com.zendeno.frontend.comparison2.ComparisonWizardStep;
import com.zendeno.frontend.comparison.model.ComparisonInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

/**
 * Wizard page for choosing a set of measurements that should be displayed in the comparison graph.
 */
public abstract class MeasurementSelectionPage extends ComparisonWizardStep {
	
	protected static final String MEASUREMENTS_NAME = "measurements";
	
	/** the comparison this step belongs to */
	private ComparisonPage owner;
	
	private CheckedItemTree measurementList;
	private JScrollPane spList;
	
	private MetricBase comparisonData;
	private List<SelectableItem<MetricSeries>> selectableMeasurements;
	private ArrayList<MetricSeries> measurements;
    
	protected MeasurementSelectionPage(ComparisonPage owner, String id) {
		super(owner, id);
		
		this.owner = owner;
		initialize();
	}
	

	/**
	 * Adds parameters of this pages to the comparisonInfo object
	 */
	public abstract void addToComparisonInfo(ComparisonInfo info);

	/**
	 * Adds additional options needed for this page to the CLI.
	 */
	public abstract void addCliOptions(List<CliOption> options);
	
	/**
	 * Applies the settings of the CLI options.
	 */
	public abstract boolean applySettings (Properties props);


	@Override
	public String getTitle() {
		return "Compared measurements";
	}

	@Override
	protected String getDescription() {
		return "Choose what measurements should be compared";
	}
    
	@Override
    protected NamedStep createStep() {
		// A step object is built only when isStepVisible returns false, and null is returned
		// otherwise; the built step's canProceed delegates to validateStep.
		if (!isStepVisible()) {
			return new NamedStep(getName()) {
				@Override
				public boolean canProceed(WizardPanel panel) {
					return validateStep(this);
				}
			};
		}
		else {
			return null;
		}
	}

	protected boolean validateStep(NamedStep namedStep) {
		// Blocks proceeding when nothing is checked and moves focus to the tree so that the error
		// points at it.
		if (SelectableItem.getSelectedValues(selectableMeasurements).isEmpty()) {
			namedStep.showError("Please select at least one measurement.");
			namedStep.setFocusTarget(measurementList);
			return false;
		}
		else {
			return true;
		}
	}



	protected ArrayList<MetricSeries> getMeasurements() {
		return measurements;
	}

	protected List<SelectableItem<MetricSeries>> getSelectableMeasurements() {
		return selectableMeasurements;
	}

	protected MetricBase getComparisonData() {
		return comparisonData;
	}
	

	@Override
	protected void initComponents() {
		super.initComponents();

		measurementList = new CheckedItemTree();
		measurementList.setName(MEASUREMENTS_NAME);
		spList = new JScrollPane(measurementList);

		// Takes the metric for MetricKind.defaultKind() from the owner's comparison type.
		setComparisonData(owner.getStatistics().getMetric(MetricKind.defaultKind()));
	}

	
	protected void setComparisonData(MetricBase comparisonData) {
		this.comparisonData = comparisonData;

		// Copies the map's values into a list in the map's iteration order; getMeasurements, the
		// CLI default and findMeasurement all walk this list.
		this.measurements = new ArrayList<MetricSeries>(this.comparisonData.getSeries().values());
		
		// Holds only the primary series, looked up by its id in the series map, as the initially
		// checked item.
		ArrayList<MetricSeries> secMeasurements = new ArrayList<MetricSeries>(1);
		secMeasurements.add(this.comparisonData.getSeries().get(this.comparisonData.getPrimarySeries().getId()));

		// The tree receives the same item list that getSelectableMeasurements returns, so clicks
		// in the tree and applySettings act on the same items.
		this.selectableMeasurements = SelectableItem.createItems(measurements, secMeasurements, measurementList);
		measurementList.setItems(this.selectableMeasurements);
	}
    
	@Override
    public JPanel createPanel() {
		// Two rows: the explanation text, then the scroll pane that grows to fill the rest.
		JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]para[grow]"));
		panel.add(new PlainTextArea("A telemetry can have several separate measurements. Please select which measurements should be compared:"), "growx");
		panel.add(spList, "grow");
		return panel;
	}
}
