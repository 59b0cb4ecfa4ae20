/*
 * View that lists the classes allocated at one selected call stack, with a summary panel above the
 * table and a class filter panel below it. ShowClassesAction creates the view and feeds it through
 * showAllocation, which clears the filter, loads the class list into the AllocationClassTable
 * model and fills the summary. The superclass init hooks build it in stages: actions in
 * initActions, the two panels in initTable, their placement in initCliOptions and listeners in
 * initListeners, each later stage using fields set by an earlier one. Filter changes come back
 * through notifyUpdate, and the table reads the current selection from the filter panel through
 * createRootElement.
 */
package com.zendeno.frontend.j.allocationview;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.snapshot.ObjectListData;
import com.zendeno.core.calltree.ClassItem;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.UpdateListener;
import com.zendeno.frontend.table.AbstractTreeTableView;
import com.zendeno.frontend.table.ContextMenuBuilder;
import com.zendeno.frontend.table.SortableTableModel;
import com.zendeno.frontend.table.TableItemInfo;
import com.zendeno.frontend.actions2.ShowBytecodeAction;
import com.zendeno.frontend.actions2.ShowSourceAction;
import com.zendeno.frontend.views2.CpuViewBase;
import com.zendeno.frontend.analysis.actions.AbstractAnalysis;
import com.zendeno.frontend.analysis.actions.AllocationsView;
import com.zendeno.frontend.analysis.actions.AnalysisAction;
import com.zendeno.settings.SessionConfig;
import com.zendeno.view.ViewSettingsBase;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.JTable;

public class AllocationClassesView extends AbstractTreeTableView implements UpdateListener, TableItemInfo
{
	/**
	 * Source and bytecode actions for the selected class, created in initActions and enabled once
	 * a row is selected.
	 */
	private ShowSourceAction detailAction;
	private ShowBytecodeAction inspectAction;
	/**
	 * The action that opened this view; AllocationPanel hands it out as its analysis action.
	 */
	private AnalysisAction showClassesAction;
	private ClassFilterPanel filterPanel;
	private AllocationPanel summaryPanel;
	
	public AllocationClassesView(CpuViewBase parent, AnalysisAction showClasses)
	{
		super(parent);
		showClassesAction = showClasses;
		setViewTitle("Allocation Classes");
	}

	@Override
	public SessionConfig getValue()
	{
		return ((SessionFrame) getFrame()).getSessionConf();
	}

	@Override
	public String getLabel()
	{
		// The label is the selected class name in the session's current name format, or null when
		// no row is selected.
		ClassItem item = getSelectedItem();
		if (item == null)
			return null;
		else
			return item.getName(((SessionFrame) getFrame()).getDisplaySettings().getNameFormat());
	}
	
	public ClassFilterPanel createRootElement()
	{
		return filterPanel;
	}

	@Override
	public String getDescription2()
	{
		return null;
	}

	@Override
	public String getTooltip()
	{
		return null;
	}

	@Override
	protected boolean isFilterable()
	{
		return true;
	}

	public ShowSourceAction showExportDialog()
	{
		return detailAction;
	}

	public ShowBytecodeAction getInspectAction()
	{
		return inspectAction;
	}

	@Override
	protected void addContextActions(MenuBuilder builder)
	{
		super.addContextActions(builder);

		// The context menu gets the superclass entries first, then the source and bytecode actions
		// followed by a separator.
		builder.add(detailAction, MenuBuilder.PRIORITY_NORMAL);
		builder.add(inspectAction, MenuBuilder.PRIORITY_NORMAL);
		builder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
	}

	protected AllocationClassTable createTable2()
	{
		return new AllocationClassTable(this);
	}

	protected AllocationClassTable createAltTable()
	{
		// No alternative model is supplied, so createModel2 returns null.
		return null;
	}

	@Override
	public ViewSettingsBase getViewSettings()
	{
		return ((SessionFrame) getFrame()).getSessionConf().getClassesViewSettings();
	}

	@Override
	public String getShortTitle()
	{
		return "Classes";
	}

	@Override
	protected ContextMenuBuilder createContextMenuBuilder()
	{
		return new AllocationToolbar(this);
	}

	@Override
	protected void initActions()
	{
		super.initActions();

		detailAction = new ShowSourceAction(getFrame(), this);
		inspectAction = new ShowBytecodeAction(getFrame(), this);
	}

	@Override
	protected void initTable()
	{
		super.initTable();

		filterPanel = new ClassFilterPanel((SessionFrame) getFrame());
		summaryPanel = new AllocationPanel(this);
	}

	@Override
	protected void initCliOptions()
	{
		super.initCliOptions();
		
		// summaryPanel and filterPanel are created in initTable, so this placement depends on that
		// hook having run first. updateLayout is called only after both panels are added.
		JPanel listPanel = getContentPanel();
		listPanel.add(summaryPanel, BorderLayout.NORTH);
		listPanel.add(filterPanel, BorderLayout.SOUTH);
		updateLayout();
	}

	@Override
	protected void initListeners()
	{
		super.initListeners();

		final JTable table = getTable();
		table.getSelectionModel().addListSelectionListener(event ->
			{
				// The actions stay disabled until the first row selection. Checking only
				// detailAction enables both actions together, and nothing here disables them again
				// when the selection is cleared.
				if (!detailAction.isEnabled() && table.getSelectedRow() > -1)
				{
					detailAction.setEnabled(true);
					inspectAction.setEnabled(true);
				}
			});
		
		// Registers this view so that filter changes reach notifyUpdate.
		filterPanel.addUpdateListener(this);
	}

	@Override
	protected void applyDefaultSelection()
	{
		// intentionally empty
	}

	/**
	 * Called when the filter panel reports a change; it passes null to the table model's setData
	 * instead of a new list.
	 */
	@Override
	public void notifyUpdate()
	{
		((AllocationClassTable) getTableModel()).setData((ArrayList) null);
	}

	private ClassItem getSelectedItem()
	{
		// getSelectedRow returns -1 when nothing is selected, which maps to null here.
		int selected = getTable().getSelectedRow();
		if (selected >= 0)
			return (ClassItem) ((AllocationClassTable) getTableModel()).getItemAt(selected);
		else
			return null;
	}
	
	public void showAllocation(AbstractAnalysis selectedStack, ObjectListData classData)
	{
		// The filter text is cleared before the new rows are set, then the summary panel is filled
		// and the title refreshed. stack must be an AllocationsView, because it is cast for the
		// summary panel.
		filterPanel.setFilterText("");
		((AllocationClassTable) getTableModel()).setData(classData.getObjects());
		summaryPanel.show((AllocationsView) selectedStack, classData);
		setViewTitle(getViewTitle());
	}

	public AnalysisAction getShowClassesAction()
	{
		return showClassesAction;
	}

	@Override
	protected SortableTableModel createModel2()
	{
		return createAltTable();
	}

	@Override
	protected SortableTableModel createModel()
	{
		return createTable2();
	}
}
