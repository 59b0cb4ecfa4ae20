/*
 * Base table view for summary data: the data source supplies the default model, the title and
 * extra header actions, while the selection state feeds the context menu built by
 * SelectionMenuBuilder. New items are applied on the event thread by clearing the table selection
 * and replacing the model's rows between the beforeSetItems and afterSetItems hooks.
 */
package com.zendeno.frontend.summaryview;

import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.ActionDescriptor;
import com.zendeno.frontend.ui.widgets.data.DataSource;
import com.zendeno.frontend.ui.widgets.data.selection.SelectionState;
import com.zendeno.frontend.table.ContextMenuBuilder;
import com.zendeno.frontend.table.SortableTableModel;
import com.zendeno.frontend.table.TableView;
import com.zendeno.view.ViewSettingsBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class SummaryViewBase<M extends SortableTableModel<?>> extends TableView<SessionFrame, M> {
	public static final String SELECTED_PROPERTY = "selected";
	
	/**
	 * Properties and actions
	 */
	private DataSource dataSource;
	private SelectionState selection;


	public SummaryViewBase(DataSource<SessionFrame> dataSource, SelectionState selection) {
		super(dataSource.getDefaultModel());
		this.dataSource = dataSource;
		this.selection = selection;
	}
	
	@Override
	protected String getTitle() {
		return dataSource.getName();
	}
	
	public void reload() {
		// Only the rows are cleared; new data arrives through setItems.
		getDataModel().clearRows();
	}

	protected DataSource getModel() {
		return dataSource;
	}
	
	/**
	 * Event handling
	 */
	@Override
	public void onLayoutChanged() {
		updateLayout();
		// Old value false and new value true always differ, so listeners of the selected property
		// are notified on every layout change.
		firePropertyChange(SELECTED_PROPERTY, false, true);
	}

	public SelectionState getSelection() {
		return selection;
	}
	
	public void setItems(ArrayList<?> objects) {
		final ArrayList<?> objects2 = objects;
		IconLoader.runOnEventThread(new Runnable() {
			@Override
			public void run() {
				// beforeSetItems runs first, then the selection is cleared before the rows are
				// replaced, and afterSetItems runs last.
				beforeSetItems();
				getTable().clearSelection();
				getDataModel().setRows(objects2);
				afterSetItems();
			}
		});
	}
	
	
	/**
	 * UI creation
	 */
	@Override
	protected void collectHeaders(List<ActionDescriptor> actions) {
		// The Statistics descriptor goes before the inherited headers, and the data source's
		// actions after them.
		actions.add(new ActionDescriptor("Statistics", getName()));
		super.collectHeaders(actions);
		if (dataSource != null) {
			actions.addAll(Arrays.asList(dataSource.getActions()));
		}
	}

	/**
	 * Template methods
	 */
	protected void beforeSetItems() {
	}

	protected void afterSetItems() {
	}
	
	@Override
	public ViewSettingsBase getSelectedObject() {
		return null;
	}

	@Override
	protected void refreshSelection() {
	}

	@Override
	protected ContextMenuBuilder createPopupMenu() {
		return new SelectionMenuBuilder(this);
	}

	
}
