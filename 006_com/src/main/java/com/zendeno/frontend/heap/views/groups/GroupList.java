/*
 * Table panel that lists the groups of a heap dump object set for a HeapWalkerView host.
 * setDataSet fills the GroupTableModel rows and column titles and records the source name that
 * controls the popup's select action. Selecting a row asks the host for that group's set info. A
 * double click or Enter opens the selected entry as a new selection through the host. onInit must
 * run before setDataSet, because setDataSet uses the select action that onInit creates. runAction
 * and selectCurrent drive the table selection from outside.
 */
package com.zendeno.frontend.heap.views.groups;

import com.welneria.framework.platform.StringUtils;
import com.zendeno.core.comm.c.request.IdentifierType;
import com.zendeno.core.comm.c.request.ItemsRequest;
import com.zendeno.core.comm.response.HeapDumpSetCollection;
import com.zendeno.core.comm.response.HeapDumpSetData;
import com.zendeno.core.comm.response.HeapDumpSetEntry;
import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.zendeno.frontend.i.c.details.GroupSelectionReport;
import com.zendeno.frontend.heap.views.actions.ViewModel;
import com.zendeno.frontend.i.c.b.b.actions.RefreshAction;
import com.zendeno.frontend.history.table.BaseTableView;
import com.zendeno.frontend.history.table.MonitorTableModel;
import com.zendeno.frontend.history.table.TableMonitorPanel;
import com.zendeno.session.view.ViewBase;

import java.awt.event.ActionEvent;
import java.util.Collections;

import javax.swing.Action;

public class GroupList extends TableMonitorPanel
{
	private HeapWalkerView host;
	private RefreshAction selectAction;
	/**
	 * True while the last data set named a source; GroupListView reads it to decide whether to add
	 * the select action to the popup.
	 */
	private boolean hasSelection;
	/**
	 * Source name from the last data set; openSelected does nothing while it is null.
	 */
	private String selectedName;
	
	public GroupList(HeapWalkerView host)
	{
		super(host.getParentContainer());
		this.host = host;
		this.setPanelName("Inspection Groups");
	}
	
	public RefreshAction getSelectAction()
	{
		return selectAction;
	}
	
	protected void onInit()
	{
		super.onInit();
		// Created here rather than in the constructor; setDataSet and onSelectionLost both
		// dereference it.
		this.selectAction = new RefreshAction((GroupList) this);
	}

	protected void createCards()
	{
		super.createCards();
		this.getTable().setName("groupTable");
	}
	
	public ViewBase getActiveNode()
	{
		return null;
	}
	
	protected String getSortLabel()
	{
		return "Groups";
	}
	
	protected void onActiveNodeChanged()
	{
	}
	
	protected GroupTableModel createGroupTableModel()
	{
		return new GroupTableModel(this);
	}
	
	protected void onLayoutDone()
	{
		super.onLayoutDone();
		// Selection changes, double clicks and Enter all route back to this panel: selection
		// changes go to onRowSelected, and the other two go to openSelected.
		this.getTable().getSelectionModel().addListSelectionListener(new GroupSelectionListener((GroupList) this));
		this.getTable().addMouseListener(new GroupDoubleClickListener((GroupList) this));
		this.getTable().addKeyListener(new GroupEnterKeyListener((GroupList) this));
	}
	
	final void onRowSelected()
	{
		int index = this.getTable().getSelectedRow();
		// -1 means no row is selected, so clearing the selection sends no request.
		if (index > -1)
		{
			// The casts assume every row is a HeapDumpSetEntry.
			host.requestSetInfo(((HeapDumpSetEntry) ((GroupTableModel) this.getDataModel()).getRowValue(index)).getData());
		}
	}
	
	public void setDataSet(HeapDumpSetCollection collection)
	{
		GroupTableModel model = (GroupTableModel) this.getDataModel();
		model.setRows(collection.getEntries());
		model.setFilter(collection.getGroupsTitle(), collection.getSizeTitle(), collection.getSizeVisible());
		this.bindTable();;
		this.selectedName = collection.getSourceName();
		// A null source name keeps the old select-action label, but sets hasSelection to false,
		// which keeps the action out of the popup.
		this.hasSelection = this.selectedName != null;
		if (selectedName != null)
		{
			this.selectAction.putValue(Action.NAME, "Select " + StringUtils.capitalizeWords(this.selectedName));
		}
		// Rebuilt so GroupListView reads hasSelectedName again for the new data set.
		this.getPopupMenu().rebuild();
	}
	
	public void runAction(ViewModel model)
	{
		// Shows the action's view as a new data set, then selects the first row, which leads to
		// onRowSelected for row 0.
		model.actionPerformed(new ActionEvent(this, 0, ViewModel.NEW_DATA_SET_COMMAND));
		this.getTable().getSelectionModel().setSelectionInterval(0, 0);
	}
	
	public void selectCurrent()
	{
		// Selects again the row whose entry data is the host's current object set, if there is
		// one.
		int index = this.findCurrentRow();
		if (index > -1)
		{
			this.getTable().getSelectionModel().setSelectionInterval(index, index);
		}
	}
	
	private int findCurrentRow()
	{
		HeapDumpSetData data = host.getCurrentObjectSet();
		int count = ((GroupTableModel) this.getDataModel()).getRowCount();
		
		for (int index = 0; index < count; ++index)
		{
			// Matches by reference identity, not equals, and the first match wins.
			if (((GroupTableModel) this.getDataModel()).toRow(((GroupTableModel) this.getDataModel()).getRow(index)).getData() == data)
			{
				return index;
			}
		}
		return -1;
	}
	
	protected void onSelectionLost(boolean newSelection)
	{
		super.onSelectionLost(newSelection);
		HeapDumpSetEntry entry = this.getSelectedObject();
		// The select action is enabled only for a new selection of an entry whose limit is not -1.
		this.selectAction.setEnabled(newSelection && (entry != null) && (entry.getLimit() != -1));
	}
	
	protected BaseTableView createPopupMenu()
	{
		return new GroupListView((GroupList) this);
	}
	
	protected boolean shouldSelectOnPopup()
	{
		return true;
	}
	
	public boolean hasSelectedName()
	{
		return this.hasSelection;
	}
	
	public void openSelected()
	{
		if (selectedName == null)
		{
			return;
		}
		HeapDumpSetEntry entry = this.getSelectedObject();
		if (entry == null)
		{
			return;
		}
		// The entry's limit is sent as the single item id, requested against the number of the
		// current object set.
		long time = entry.getLimit();
		ItemsRequest request = new ItemsRequest(host.getCurrentObjectSet().getSetNumber(),
			Collections.singleton(Long.valueOf(time)), IdentifierType.ITEM_ID);
		host.showSelectionFromSet(request, new GroupSelectionReport(host, this.selectedName));
	}
	
	private HeapDumpSetEntry getSelectedObject()
	{
		int index = this.getTable().getSelectedRow();
		// A -1 from getSelectedRow gives null, which both openSelected and onSelectionLost check
		// for.
		return index >= 0 ? ((GroupTableModel) this.getDataModel()).getRowAt(index) : null;
	}
	
	protected MonitorTableModel createModel()
	{
		return this.createGroupTableModel();
	}
}
