/*
 * Shows a call tree as a tree table and keeps a StackTraceRenderer summary in step with the
 * current CallTreeModel. The SortableTreeView supplies the column model, cell renderer, header
 * renderers, extra sorting and the export flag. setupTree builds the summary from the model's
 * display mode and normalization flag. Each later setModel call pushes the new model's total and
 * its max/min range into that summary, after dividing them by the model's divisor. Selection text
 * and format come from the last path component when it is a TreeTextSource, with fixed fallbacks
 * for null or multi-path selections.
 */
package com.zendeno.frontend.calltree;

import com.welneria.framework.gui.columns.ColumnModel;
import com.welneria.framework.gui.columns.ColumnSpec;
import com.welneria.framework.gui.quicksearch.SearchableTreeTable;
import com.zendeno.view.config.option.UnitScale;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.ui.table.stacktrace.StackTraceRenderer;
import com.zendeno.frontend.tree.action.TreeTextSource;

import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.Enumeration;

import javax.swing.table.TableColumnModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class CallTree extends SearchableTreeTable implements TreeTextSource
{
	/**
	 * Stays null until setupTree runs, and setModel skips the summary update while it is null.
	 */
	private StackTraceRenderer summaryModel;
	private SortableTreeView viewFactory;

	/**
	 * viewFactory has to be assigned before initialize(), because createColumnModel,
	 * createCellRenderer, createHeaderRenderer and supportsExport all dereference it.
	 */
	public CallTree(SortableTreeView view, TreeModel model)
	{
		super(model, false);
		this.viewFactory = view;

		initialize();
	}

	@Override
	public Enumeration<TreePath> getExpandedDescendants(TreePath treePath)
	{
		// In headless mode no expansion state is reported, so callers get an empty enumeration
		// instead of one read from the tree.
		if (FrontendApplication.getInstance().isHeadless())
		{
			return Collections.emptyEnumeration();
		}
		
		return super.getExpandedDescendants(treePath);
	}

	public String getSelectionText(TreePath[] treePaths)
	{
		// A null array gives an empty string and two or more paths give a fixed message, so only a
		// single selected path yields real node text.
		if (treePaths == null)
			return "";
		if (treePaths.length > 1)
			return "multiple nodes selected";
		return getText(treePaths[0]);
	}

	public TreeTextSource.Format2 getSelectionKind(TreePath[] treePaths)
	{
		// Follows the same rules as getSelectionText: a null array or several paths give PLAIN,
		// and one path asks getFormat.
		if (treePaths == null || treePaths.length > 1)
			return TreeTextSource.Format2.PLAIN;
		
		return getFormat(treePaths[0]);
	}

	public StackTraceRenderer getSummaryModel()
	{
		return summaryModel;
	}

	@Override
	public void setModel(TreeModel model)
	{
		if (summaryModel != null)
		{
			// Once the summary exists, every model passed in here has to be a CallTreeModel, or
			// this cast throws.
			CallTreeModel treeModel = (CallTreeModel) model;
			
			int divisor = treeModel.getDivisor();
			
			// The total is clamped to at least 1. For example, a total of 3 with divisor 4 gives 0
			// by integer division, so 1 is stored.
			summaryModel.setTotal(Math.max(1, treeModel.getTotalValue()/divisor));
			// Max is passed first and min second, and both are scaled by the same divisor as the
			// total.
			summaryModel.setRange(treeModel.getMaxValue()/divisor, treeModel.getMinValue()/divisor);
		}
		super.setModel(model);
	}

	public SortableTreeView getViewFactory()
	{
		return viewFactory;
	}

	@Override
	protected void setupTree()
	{
		CallTreeModel model = (CallTreeModel) getModel();
		
		// The summary takes its display mode and normalization from the model that is installed
		// when setup runs.
		summaryModel = new StackTraceRenderer(model.getDisplayMode());
		summaryModel.setNormalized(model.isNormalized());
		
		super.setupTree();
		
		setLargeModel(true);
	}

	@Override
	protected void setupHeader()
	{
		super.setupHeader();
		// Runs after the superclass header setup and then replaces the table header's default
		// renderer with one bound to this tree.
		getTable().getTableHeader().setDefaultRenderer(new TreeHeaderRenderer(this));
	}

	@Override
	protected void sortByColumn(int column)
	{
		super.sortByColumn(column);
		
		// The superclass sort always runs. The view's own sort runs as well, but only for a
		// non-negative column that the view reports as sortable.
		if (column > -1 && viewFactory.isColumnSortable(column))
			viewFactory.applySort(column, true);
	}

	@Override
	protected TableColumnModel createColumnModel()
	{
		return viewFactory.buildColumnModel(this);
	}

	@Override
	protected TreeCellRenderer createCellRenderer()
	{
		return viewFactory.createCellRenderer();
	}
	
	@Override
	protected ColumnModel createHeaderRenderer(ColumnSpec columnSpec, TreeCellRenderer delegate)
	{
		return viewFactory.createHeaderRenderer(columnSpec, delegate);
	}

	public void applyScale(UnitScale scale)
	{
		// Assumes the tree renderer is a CallTreeCellRenderer2. The new scale goes to the renderer
		// of its value column, and refresh applies it.
		StackTraceRenderer renderer = ((CallTreeCellRenderer2) getTreeRenderer()).getHeaderRenderer();
		renderer.setScale(scale);
		renderer.refresh();
	}

	@Override
	public String getToolTipText(MouseEvent event)
	{
		TreePath pathForLocation = getPathForLocation(event.getX(), event.getY());
		if (pathForLocation != null)
		{
			// Over a row, the tree renderer builds the tooltip from the path, its bounds and the
			// mouse event. Anywhere else the superclass tooltip is used.
			return getTreeRenderer().getToolTip(pathForLocation, getPathBounds(pathForLocation), event);
		}
		return super.getToolTipText(event);
	}

	@Override
	protected boolean supportsExport()
	{
		return viewFactory.supportsExport();
	}

	@Override
	public Format2 getFormat(TreePath treePath)
	{
		// Nodes that do not implement TreeTextSource are always treated as PLAIN.
		Object object = treePath.getLastPathComponent();
		if (object instanceof TreeTextSource)
			return ((TreeTextSource) object).getFormat(treePath);
		return TreeTextSource.Format2.PLAIN;
	}

	@Override
	public String getText(TreePath forPath)
	{
		Object last = forPath.getLastPathComponent();
		if (last instanceof TreeTextSource)
		{
			String ret = ((TreeTextSource)last).getText(forPath);
			// A node that gives null text falls back to the superclass text for the path.
			if (ret != null)
				return ret;
		}
		return super.getText(forPath);
	}
}
