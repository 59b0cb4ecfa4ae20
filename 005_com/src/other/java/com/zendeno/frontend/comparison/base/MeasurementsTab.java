/*
 * Wizard step that lists the series of a telemetry feed as checkable tree items and requires at
 * least one of them to be checked. The constructor calls build. initialize creates the tree and a
 * default feed from the owner's telemetry kind. setMeasurementsData rebuilds the measurement list
 * and its items from a feed, with the feed's default series preselected. Subclasses supply
 * settings and console persistence, and they can call setMeasurementsData again to swap the feed.
 */
package com.zendeno.frontend.comparison.base;

import com.welneria.framework.gui.HeaderLabel;
import com.welneria.framework.gui.ListScrollPane;
import com.welneria.framework.gui.tree.CheckableItem;
import com.welneria.framework.gui.tree.ItemTree;
import com.welneria.framework.wizard.WizardAction;
import com.welneria.framework.wizard.WizardPage;
import com.zendeno.cli.ConsoleOption;
import com.zendeno.core.data.Measurement;
import com.zendeno.core.data.TelemetrySettings;
import com.zendeno.core.data.feed.TelemetryFeed;
import com.zendeno.frontend.snapshots.SnapshotMessages;
import com.zendeno.frontend.comparison.view.ParameterGroup;
import com.zendeno.frontend.comparison.ComparisonStep;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Base step for choosing the measurements that are compared.
 */
public abstract class MeasurementsTab extends ComparisonStep {

	/**
	 * Component name of the tree; subclasses also use it as the property key and console option
	 * name.
	 */
	protected static final String measurementsName = "measurements";
	
	private ComparisonTab owner;
	private ItemTree measurementList;
	private ListScrollPane scrollPane;
	
	private TelemetryFeed measurementsData;
	/**
	 * Checkable wrappers in the same order as measurements, so a position here matches a position
	 * in that list.
	 */
	private List<CheckableItem<Measurement>> measurementItems;
	private List<Measurement> measurements;
	
	protected MeasurementsTab(ComparisonTab owner, String name) {
		super(owner, name);
		
		this.owner = owner;
		build();
	}

	public abstract void writeSettings(ParameterGroup groupBuilder);

	public abstract void addCommandOptions(List<ConsoleOption> args);

	public abstract boolean readSettings(Properties properties);

	@Override
	public String getStepTitle()
	{
		return SnapshotMessages.getString("compared.measurements.index.label");
	}

	@Override
	protected String getTitle() {
		return SnapshotMessages.getString("choose.compared.measurements.label");
	}

	@Override
	protected WizardAction createAction() {
		// A validating action is created only when hasPermission returns false; otherwise no
		// action is returned.
		if (!hasPermission()) {
			return new WizardAction(getName()) {
				@Override
				public boolean execute(WizardPage currentPage) {
					return validateMeasurements(this);
				}
			};
		}
		return null;
	}

	protected boolean validateMeasurements(WizardAction action)
	{
		// With no checked item, the action reports the alert, moves focus to the tree and blocks
		// the step.
		if(CheckableItem.getSelected(measurementItems).isEmpty())
		{
			action.setErrorMessage(SnapshotMessages.getString("select.measurement.alert"));
			action.focusOn(measurementList);
			return false;
		}
		
		return true;
	}

	protected List<Measurement> getMeasurements()
	{
		return measurements;
	}

	protected List<CheckableItem<Measurement>> getMeasurementItems()
	{
		return measurementItems;
	}

	protected TelemetryFeed getMeasurementsData()
	{
		return measurementsData;
	}

	@Override
	protected void initialize() {
		super.initialize();

		measurementList = new ItemTree();
		measurementList.setName(measurementsName);
		scrollPane = new ListScrollPane(measurementList);
		// The initial feed is built from the owner's telemetry kind and the shared
		// TelemetrySettings instance.
		setMeasurementsData(owner.getKind().createFeed(TelemetrySettings.getInstance()));
	}

	protected void setMeasurementsData(TelemetryFeed data)
	{
		measurementsData = data;
		// The order of the measurements follows the iteration order of the series map's values,
		// and the item indices depend on that order.
		measurements = new ArrayList<Measurement>(measurementsData.getSeriesMap().values());

		// the default series is preselected
		ArrayList<Measurement> selectedItems = new ArrayList<Measurement>(1);
		// The default series is looked up through the feed's default key, so it is the single item
		// checked at first.
		selectedItems.add(measurementsData.getSeriesMap().get(measurementsData.defaultKey().getKey()));

		// The old items are replaced wholesale, so any earlier check marks are lost.
		measurementItems = CheckableItem.create(measurements, selectedItems, measurementList);
		measurementList.setItems(measurementItems);
	}

	@Override
	public JPanel createPanel() {
		// One growing column, a header row, a paragraph gap, and then a row for the list that
		// takes the extra height.
		JPanel mainPanel = new JPanel(
           new MigLayout("insets 0, wrap", "[grow]", "[]para[grow]"));

		mainPanel.add(new HeaderLabel(
                        SnapshotMessages.getString("comparison.probe.telemetry.measurements.label")), "growx");
		mainPanel.add(scrollPane, "grow");

		return mainPanel;
	}

}
