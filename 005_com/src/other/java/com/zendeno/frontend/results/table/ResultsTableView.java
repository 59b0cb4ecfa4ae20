/*
 * Table panel listing the DiffView rows of a comparison, with source and bytecode actions, a
 * filter panel and command-line option handling. Hooks from the base panel set up its parts:
 * initializeModel creates the two actions, initTable creates the filter panel and registers this
 * view with the owning ComparisonFrame as an Executable so the frame can call execute2 to refresh
 * the model, and initLayout places the filter panel. The ColumnDataSource methods forward to the
 * selected row, cast to ColumnDataSource, and return null when nothing is selected.
 */
package com.zendeno.frontend.results.table;

import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.zendeno.cli.CliOption;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.frontend.snapshots.ComparisonFrame;
import com.zendeno.frontend.snapshots.comparison.AbstractComparisonView;
import com.zendeno.frontend.view.model.FilterTask;
import com.zendeno.frontend.d.display.Executable;
import com.zendeno.frontend.d.display.ItemDescriptor;
import com.zendeno.frontend.d.display.ViewFilterPanel;
import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.frontend.d.b.grid.BaseTablePanel;
import com.zendeno.frontend.d.b.grid.ColumnDataSource;
import com.zendeno.frontend.ui.display.grid.ContextMenu;
import com.zendeno.frontend.table.actions.ShowBytecodeAction;
import com.zendeno.frontend.table.actions.ShowSourceAction;
import com.zendeno.settings.SessionConfig2;
import com.zendeno.settings.SettingsChangeEvent;
import com.zendeno.settings3.ExportFormat;
import com.zendeno.view.settings.ViewSettings;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Properties;

import javax.swing.JScrollPane;
import javax.swing.JTable;

public abstract class ResultsTableView extends BaseTablePanel<ComparisonFrame, DiffView, ResultsTableModel> implements Executable,
		ColumnDataSource {

	private AbstractComparisonView comparisonView;
	private ShowSourceAction detailsAction;
	private ShowBytecodeAction expandAction;

	private ViewFilterPanel<?> filterPanel;

	protected ResultsTableView(AbstractComparisonView comparisonView) {
		super(comparisonView.getParentGroup());
		this.comparisonView = comparisonView;
		// getRows is abstract and called here, inside the constructor, so an override runs before
		// the subclass's own field initializers and constructor body and must not rely on them.
		init();
		updateRows();
	}

	protected AbstractComparisonView getComparisonView() {
		return comparisonView;
	}

	@Override
	protected String getCardName() {
		return "contentView";
	}

	protected abstract AggregationLevel getAggregationLevel();

	protected abstract List<? extends DiffView> getRows();

	public ShowSourceAction getDetailsAction() {
		return detailsAction;
	}

	public ShowBytecodeAction getExpandAction() {
		return expandAction;
	}

	@Override
	public ViewSettings getCurrentItem() {
		// Returns null here, so onDataUpdate's reload branch only runs in subclasses that return
		// settings.
		return null;
	}

	@Override
	public void execute2() {
		getTableModel().refresh();
	}

	@Override
	public void onDataUpdate(SettingsChangeEvent evt) {
		super.onDataUpdate(evt);

		ViewSettings viewSettings = getCurrentItem();
		// Reloads only when the changed setting's name matches the current item's identifier; the
		// model is reset before rows are set again and the view refreshed.
		if (viewSettings != null && evt.getName().equals(viewSettings.getIdentifier())) {
			getTableModel().reset();
			updateRows();
			refreshView();
		}
	}

	@Override
	public void refreshTable() {
		// The model is cleared before the parent's refresh runs.
		getTableModel().clear();
		super.refreshTable();
	}

	@Override
	public SessionConfig2 getDataType() {
		ColumnDataSource selectedItem = getSelectedItem();
		if (selectedItem == null) {
			return null;
		}
		return selectedItem.getDataType();
	}

	@Override
	public String getKey() {
		ColumnDataSource selectedItem = getSelectedItem();
		if (selectedItem == null) {
			return null;
		}
		return selectedItem.getKey();
	}

	@Override
	public String getDisplayName() {
		ColumnDataSource selectedItem = getSelectedItem();
		if (selectedItem == null) {
			return null;
		}
		return selectedItem.getDisplayName();
	}

	@Override
	public String getTooltip() {
		ColumnDataSource selectedItem = getSelectedItem();
		if (selectedItem == null) {
			return null;
		}
		return selectedItem.getTooltip();
	}

	private ColumnDataSource getSelectedItem() {
		// JTable reports -1 when no row is selected, which the ColumnDataSource getters turn into
		// null.
		int row = getTable().getSelectedRow();
		if (row == -1) {
			return null;
		}

		DiffView rowData = getTableModel().getRow(row);
		// Every row object is expected to implement ColumnDataSource; any other DiffView would
		// throw ClassCastException here.
		return (ColumnDataSource) rowData;
	}

	@Override
	protected void addExportHeaders(List<ItemDescriptor> list) {
		comparisonView.addEntries(list);
	}

	@Override
	protected String getComparisonName() {
		return comparisonView.getComparisonName();
	}

	@Override
	protected void initializeModel() {
		super.initializeModel();

		// setHasSelection and handleMouseClick dereference these actions, so they rely on this
		// hook having run first.
		detailsAction = new ShowSourceAction(getOwner(), this);
		expandAction = new ShowBytecodeAction(getOwner(), this);
	}

	@Override
	protected void addToolbar(MenuBuilder builder) {
		super.addToolbar(builder);

		builder.prependSpacer(MenuBuilder.PRIORITY_MEDIUM);
		builder.addAction(detailsAction, MenuBuilder.PRIORITY_MEDIUM);
		builder.addAction(expandAction, MenuBuilder.PRIORITY_MEDIUM);
		builder.addSpacer(MenuBuilder.PRIORITY_MEDIUM);
	}

	@Override
	public boolean handleMouseClick(JTable table, MouseEvent e) {
		// A double-click opens details directly and reports the click as handled, skipping the
		// parent's handling.
		if (e.getClickCount() == 2) {
			detailsAction.actionPerformed(new ActionEvent(this, 0, null));
			return true;
		}
		return super.handleMouseClick(table, e);
	}

	@Override
	protected void setHasSelection(boolean hasSelection) {
		// At PACKAGE aggregation both actions stay disabled even when a row is selected.
		boolean hasMethodSelection = getAggregationLevel() != AggregationLevel.PACKAGE;
		detailsAction.setEnabled(hasSelection && hasMethodSelection);
		expandAction.setEnabled(hasSelection && hasMethodSelection);
	}

	@Override
	protected ContextMenu createContextMenu() {
		return new ResultsTableActions(this);
	}

	@Override
	protected boolean isSelectRowOnPopup() {
		return true;
	}

	@Override
	protected void attachMouseListeners(JTable table, JScrollPane scroller) {
		super.attachMouseListeners(table, scroller);
		// Listening on the selection model reports every selection change, including keyboard
		// ones, not only mouse clicks.
		table.getSelectionModel().addListSelectionListener(createRowSelectionListener(table));
	}

	@Override
	protected void initTable() {
		super.initTable();

		filterPanel = createFilterPanel();
		((ComparisonFrame) getOwner()).addExecutable((Executable) this);
	}

	public ViewFilterPanel<?> getFilterPanel() {
		return filterPanel;
	}

	protected ViewFilterPanel<?> createFilterPanel() {
		return new FilterTask((ComparisonFrame) getOwner());
	}

	@Override
	protected void initLayout() {
		super.initLayout();

		// filterPanel must already exist here, so this relies on initTable running before
		// initLayout.
		getContentPanel().add(filterPanel, BorderLayout.SOUTH);
	}

	@Override
	protected void addCliOptions(List<CliOption> options) {
		super.addCliOptions(options);
		filterPanel.addCliOptions(options);
	}

	@Override
	public boolean applyCliProperties(Properties cliProperties, ExportFormat format) {
		// Stops at the first rejection; the filter panel is not consulted when the parent already
		// returned false.
		if (!super.applyCliProperties(cliProperties, format)) {
			return false;
		}
		if (!filterPanel.applyCliProperties(cliProperties)) {
			return false;
		}
		return true;
	}

	private void updateRows() {
		getTableModel().setRows(getRows());
	}

	@Override
	public void onClose() {
		super.onClose();
		filterPanel.refreshFilter();
	}

	@Override
	protected ViewPanel getDockedParent() {
		return getComparisonView();
	}

}
