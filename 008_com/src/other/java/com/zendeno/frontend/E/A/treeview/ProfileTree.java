/*
 * A tree table for profile nodes that hands most of its setup to the owning SortableTreeBase: the
 * column model, the cell and row renderers, which header clicks sort, and whether the header is
 * clickable. configureTable creates a ValueBar from the model's scale. setModel then rescales that
 * bar from the new model's total, offset and span, each divided by the model's unit size. Tooltips
 * come from the tooltip provider for the path under the mouse.
 */
package com.zendeno.frontend.E.A.treeview;

import com.zendeno.frontend.views.common.treeview.support.TooltipProvider;
import com.zendeno.chart.options.UnitFamily;
import com.sylanex.ui.widgets.table.TreeTableCellRenderer;
import com.sylanex.ui.widgets.table.TreeTableComponent;
import com.sylanex.ui.widgets.treetable.TreeTableBase;

import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class ProfileTree extends TreeTableBase implements TooltipProvider {

	/**
	 * Computed once when the class loads, as the default row height of a fresh JTable minus five
	 * pixels.
	 */
	private static final int ROW_HEIGHT = new JTable().getRowHeight() - 5;
	
	private SortableTreeBase owner;
	private com.zendeno.frontend.filter.table.renderer.ValueBar valueBar;
	
	public ProfileTree(SortableTreeBase owner, TreeModel model) {
		super(model, false);
		this.owner = owner;
		
		initialize();
	}
	
	public String getSelectionLabel(TreePath[] paths) {
		if (paths == null)
			return "";
		// Any selection of more than one path gets a fixed text. A single path is labelled by
		// getNodeLabel.
		if (paths.length > 1)
			return "multiple nodes selected";
		
		return getNodeLabel(paths[0]);
	}
	
	public com.zendeno.frontend.filter.table.renderer.ValueBar getValueBar() {
		return valueBar;
	}

	@Override
	public void setModel(TreeModel newModel) {
		// valueBar stays null until configureTable has run, so a model set before then skips
		// rescaling. The cast requires a ProfileTreeModel.
		if (valueBar != null) {
			ProfileTreeModel model = (ProfileTreeModel) newModel;
			int unitSize = model.getUnitSize();
			
			// Uses integer division. For example, a total of 5000 with unit size 1000 gives a
			// maximum of 5. A total below one unit gives 0, which Math.max raises to 1.
			valueBar.setMaximum(Math.max(1L, model.getTotal() / unitSize));
			valueBar.setRange(model.getOffset() / unitSize, model.getSpan() / unitSize);
		}
		
		super.setModel(newModel);
	}

	public SortableTreeBase getTableView() {
		return owner;
	}

	@Override
	protected void configureTable() {
		ProfileTreeModel model = (ProfileTreeModel) getModel();
		// Created before super.configureTable runs, so anything that asks getValueBar during that
		// call already gets a bar.
		valueBar = new com.zendeno.frontend.filter.table.renderer.ValueBar(null, ROW_HEIGHT, model.getScale());
		
		super.configureTable();

		setLargeModel(true);
	}

	@Override
	protected void configureHeader() {
		super.configureHeader();
		getTable().getTableHeader().setDefaultRenderer(new TreeStateAdapter(this));
	}

	@Override
	protected void onColumnHeaderClicked(int column) {
		super.onColumnHeaderClicked(column);
		// Column -1 means the click hit no column. Otherwise the owner toggles or switches the
		// sort.
		if (column > -1 && owner.isSortableColumn(column)) {
			owner.sortByColumn(column);			
		}
	}

	@Override
	protected TableColumnModel createColumnModel() {
		return owner.createColumnModel(this);
	}

	@Override
	protected TreeCellRenderer createTreeCellRenderer() {
		return owner.createTreeCellRenderer();
	}

	@Override
	protected TreeTableCellRenderer createRowRenderer(TreeTableComponent tree, TreeCellRenderer cellRenderer) {
		return owner.createRowRenderer(tree, cellRenderer);
	}

	public void updateValueBar(UnitFamily scale) {
		// Updates the bar held by the tooltip provider, not this tree's valueBar field. The cast
		// requires a ProfileTooltipProvider.
		com.zendeno.frontend.filter.table.renderer.ValueBar valueBar = ((ProfileTooltipProvider) getTooltipProvider()).getValueBar();
		valueBar.setUnitScale(scale);
		valueBar.update();
	}

	@Override
	public String getToolTipText(MouseEvent event) {
		TreePath path = getPathForLocation(event.getX(), event.getY());
		// Outside any node the default Swing tooltip is used.
		if (path != null) {
			return getTooltipProvider().getTooltip(path, getPathBounds(path), event);
		}
		return super.getToolTipText(event);
	}
	
	@Override
	protected boolean isHeaderClickable() {
		return owner.isHeaderClickable();
	}
}
