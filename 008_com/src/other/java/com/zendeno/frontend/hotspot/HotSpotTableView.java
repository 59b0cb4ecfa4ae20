/*
 * Abstract table panel for hot-spot comparisons that adds drill-down and details actions, a filter
 * panel and snapshot-event handling to the shared table panel. It answers the TableItem queries
 * (key, label, description, filter settings) by delegating to the selected row, which must itself
 * be a TableItem, and returns null when nothing is selected. On a snapshot event it reloads the
 * model's settings only when getSettings returns a panel for the event's session. This class
 * returns null there, so a subclass must override getSettings for that reload to happen.
 */
package com.zendeno.frontend.hotspot;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.comparison.ui.ComparisonPanel;
import com.zendeno.frontend.comparison.ui.cpu.FilterPanel;
import com.zendeno.frontend.export.SelectableItem;
import com.zendeno.cli.CliOption;
import com.zendeno.frontend.window.common.SessionListener;
import com.zendeno.frontend.window.common.SettingsExport;
import com.zendeno.frontend.table.AbstractTablePanel;
import com.zendeno.frontend.window.common.table.TableItem;
import com.zendeno.frontend.window.common.table.TableLayout;
import com.zendeno.frontend.window.common.table.actions.DetailsAction;
import com.zendeno.frontend.window.common.table.actions.DrillDownAction;
import com.zendeno.model.FilterSettings;
import com.zendeno.model.SnapshotEvent;
import com.zendeno.model.ui.ViewPanel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Properties;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public abstract class HotSpotTableView extends AbstractTablePanel<SnapshotComparisonFrame, HotSpotTableModel> implements TableItem, SessionListener {

	private ComparisonPanel context;
	private FilterPanel filterPanel;
	private DrillDownAction drillDownAction;
	private DetailsAction detailsAction;

	protected HotSpotTableView(ComparisonPanel context) {
		super(context.getFrame());
		// context is set before initComponents runs, but it is still null during the superclass
		// constructor.
		this.context = context;
		initComponents();
	}

	@Override
	protected String getContentName() {
		return "contentView";
	}

	protected abstract AggregationLevel getScope();

	public DrillDownAction getDrillDownAction() {
		return drillDownAction;
	}

	public DetailsAction getDetailsAction() {
		return detailsAction;
	}

	@Override
	public ViewPanel getSettings() {
		// Without an override, onSnapshotEvent ignores every event.
		return null;
	}

	@Override
	public void onRefresh() {
		getModel().refresh();
	}

	@Override
	public void onSnapshotEvent(SnapshotEvent event) {
		ViewPanel settings = getSettings();

		// The settings reload and updateView run only for events whose session matches the
		// settings panel's session.
		if (settings != null && event.getSessionId().equals(settings.getSessionId())) {
			getModel().loadSettings();
			updateView();
		}
	}

	@Override
	public FilterSettings getFilterSettings() {
		TableItem item = getSelectedItem();
		if (item == null)
			return null;
		return item.getFilterSettings();
	}

	@Override
	public String getKey() {
		TableItem item = getSelectedItem();
		if (item == null)
			return null;
		return item.getKey();
	}

	@Override
	public String getLabel() {
		TableItem item = getSelectedItem();
		if (item == null)
			return null;
		return item.getLabel();
	}

	@Override
	public String getDescription() {
		TableItem item = getSelectedItem();
		if (item == null)
			return null;
		return item.getDescription();
	}

	/**
	 * Returns null when no row is selected; otherwise returns the model row cast to TableItem,
	 * which throws if the row type does not implement it.
	 */
	private TableItem getSelectedItem() {
		int selectedRow = getTable().getSelectedRow();
		if (selectedRow == -1)
			return null;
		return (TableItem) getModel().getRow(selectedRow);
	}

	@Override
	protected void onCreateContent() {

	}

	@Override
	protected void addExportProperties(List<SelectableItem> list) {
		context.addEntries(list);
	}

	@Override
	protected String getTitle() {
		return context.getTitle();
	}

	@Override
	protected void createActions() {
		super.createActions();
		drillDownAction = new DrillDownAction(getFrame(), this);
		detailsAction = new DetailsAction(getFrame(), this);
	}

	@Override
	protected void populateMenu(MenuBuilder menu) {
		super.populateMenu(menu);
		menu.addSeparator(MenuBuilder.DEFAULT_GROUP);
		menu.addAction(drillDownAction, MenuBuilder.DEFAULT_GROUP);
		menu.addAction(detailsAction, MenuBuilder.DEFAULT_GROUP);
		menu.addSeparator(MenuBuilder.DEFAULT_GROUP);
	}

	@Override
	public boolean handleMouseClick(JTable table, MouseEvent event) {
		// A double click runs the drill-down action and reports the click as handled, so the
		// superclass never sees it; all other clicks go to the superclass.
		if (event.getClickCount() == 2) {
			drillDownAction.actionPerformed(new ActionEvent(this, 0, null));
			return true;
		}
		return super.handleMouseClick(table, event);
	}

	@Override
	protected void setActionsEnabled(boolean enabled) {
		// Both actions need a call tree, so at package aggregation they stay disabled even when
		// enabled is true.
		boolean hasTree = getScope() != AggregationLevel.PACKAGE;
		drillDownAction.setEnabled(enabled && hasTree);
		detailsAction.setEnabled(enabled && hasTree);
	}

	@Override
	protected TableLayout createLayout() {
		return new HotSpotLayout(this);
	}

	@Override
	protected boolean usesContextMenu() {
		return true;
	}

	@Override
	protected void setupTable(JTable table, JScrollPane scrollPane) {
		super.setupTable(table, scrollPane);
		table.getSelectionModel().addListSelectionListener(createSelectionListener(table));
	}

	@Override
	protected void createFilterPanel() {
		super.createFilterPanel();
		filterPanel = new FilterPanel(getFrame(), getTable());
		// Registers this view with the frame at the same point the filter panel is created.
		getFrame().addListener(this);
	}

	@Override
	protected void layoutComponents() {
		super.layoutComponents();
		// Places the filter panel at the bottom of the content panel, so createFilterPanel must
		// already have run.
		getContentPanel().add(filterPanel, BorderLayout.SOUTH);
	}

	@Override
	protected void addOptions(List<CliOption> list) {
		super.addOptions(list);
		// filterOption is an inherited field.
		list.add(filterOption);
	}

	@Override
	public boolean restoreSettings(Properties properties, SettingsExport.ExportSettings exportSettings) {
		// If the superclass restore fails, the method returns here and leaves the filters
		// unchanged.
		if (!super.restoreSettings(properties, exportSettings))
			return false;

		// When the "viewfilters" property is missing, an empty filter string is applied.
		String filters = properties.getProperty("viewfilters", "");
		filterPanel.applyFilter(filters);
		return true;
	}

	private ListSelectionListener createSelectionListener(final JTable table) {
		return new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent event) {
				// A selection only ever enables the actions; clearing the selection leaves them as
				// they are.
				if (table.getSelectedRow() > -1) {
					setActionsEnabled(true);
				}
			}
		};
	}
}
