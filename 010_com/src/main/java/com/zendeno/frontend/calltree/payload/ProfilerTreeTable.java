/*
 * Searchable tree table for profiler call trees. Its columns, renderers, header decoration and
 * option state come from a TreeTableConfig. The model must be a ProfilerTreeModel, because
 * initRenderers and setModel cast it. initRenderers creates detailRenderer from the model's unit
 * and cumulative flag, and later setModel calls push the new model's scale and range into it
 * before installing. Selection and path labels and styles are taken from the last path node when
 * it provides them.
 */
package com.zendeno.frontend.calltree.payload;

import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.TooltipProvider;
import com.welneria.framework.gui.header.ColumnHeaderDecorator;
import com.welneria.framework.gui.search.SearchableTree;
import com.welneria.framework.gui.treetable.TreeTable2;
import com.welneria.framework.gui.treetable.TreeTableRenderer;
import com.jidesoft.grid.CellStyleTableHeader;
import com.zendeno.common.view.display.ViewMode;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.ui.table.renderer.ValueBarRenderer;
import com.zendeno.frontend.views.calltree.payload.label.PathLabelProvider;
import com.zendeno.frontend.views.calltree.payload.label.SelectionLabels;
import com.zendeno.frontend.statistics.view.StatisticsUnit;

import java.util.Collections;
import java.util.Enumeration;

import javax.swing.table.TableColumnModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class ProfilerTreeTable extends SearchableTree implements PathLabelProvider {
	private ValueBarRenderer detailRenderer;
	private TreeTableConfig settings;

	public ProfilerTreeTable(TreeTableConfig settings, TreeModel model) {
		super(model, false);
		// settings is stored before init() runs, so the overrides below that read it have it
		// available.
		this.settings = settings;

		init();
	}

	@Override
	public Enumeration<TreePath> getExpandedDescendants(TreePath parent) {
		// While the application reports busy, no expanded descendants are returned, so expansion
		// state is not walked during busy phases.
		return FrontendApplication.getInstance().isBusy()
		  ? Collections.emptyEnumeration()
		  : super.getExpandedDescendants(parent);
	}

	public String getSelectionLabel(TreePath[] selection) {
		// A null selection gives an empty label, more than one path gives the shared
		// multi-selection label, and a single path goes through getPathLabel.
		if (selection == null) {
			return "";
		}

		if (selection.length > 1) {
			return SelectionLabels.MULTIPLE_SELECTION;
		}

		return getPathLabel(selection[0]);
	}

  public PathLabelProvider.LabelStyle getSelectionKind(TreePath[] selection) {
    // A null or multiple selection gives PLAIN; a single path takes its own style.
    if ((selection == null) || (selection.length > 1)) {
      return PathLabelProvider.LabelStyle.PLAIN;
    }

    return getPathStyle(selection[0]);
  }

  public ValueBarRenderer onScaleChange() {
    // Returns the renderer created in initRenderers; it is null before that runs.
    return detailRenderer;
  }

	@Override
	public void setModel(TreeModel newModel) {
		// Skipped while detailRenderer is still null. Scale is divided by the divisor and floored
		// at 1: for example, scale 0 becomes 1, and scale 5000 with divisor 1000 gives 5. Start
		// and end use integer division.
		if (detailRenderer != null) {
			ProfilerTreeModel treeModel = (ProfilerTreeModel)newModel;
			int divisor = treeModel.getDivisor();
			detailRenderer.setScale(Math.max(1L, treeModel.getScale() / divisor));
			detailRenderer.setRange(treeModel.getStart() / divisor, treeModel.getEnd() / divisor);
		}

		super.setModel(newModel);
	}

	public TreeTableConfig getIndentWidth() {
		// Returns the settings object, which is also passed to the header decorator.
		return settings;
	}

	@Override
	protected void initRenderers() {
		ProfilerTreeModel treeModel = (ProfilerTreeModel)getModel();
		StatisticsUnit unit = treeModel.getDefaultUnit();
		detailRenderer = new ValueBarRenderer(unit);
		detailRenderer.setCumulative(treeModel.isCumulative());

		super.initRenderers();
	}

	@Override
	protected void initTableHeader() {
		super.initTableHeader();

		// The header must be a CellStyleTableHeader. It gets a column decorator and this table's
		// ColumnHeaderRenderer as its default renderer.
		CellStyleTableHeader table = (CellStyleTableHeader)getTable().getTableHeader();
		table.addCellDecorator(new ColumnHeaderDecorator(getIndentWidth()));
		table.setDefaultRenderer(new ColumnHeaderRenderer(this));
	}

	@Override
	protected void updateColumn(int column) {
		super.updateColumn(column);
		if ((column > -1) && (settings.isColumnMarked(column)))
			settings.setColumnMarked(column, true);
	}

	@Override
	protected TableColumnModel createColumnModel() {
		return settings.createColumnModel(this);
	}

	@Override
	protected TreeCellRenderer createTreeCellRenderer() {
		return settings.createTreeCellRenderer();
	}

	@Override
	protected TreeTableRenderer createTreeTableRenderer(TreeTable2 treeTable, TreeCellRenderer cellRenderer) {
		return settings.createTreeTableRenderer(treeTable, cellRenderer);
	}

  public void setViewMode(ViewMode viewId) {
    // The installed tree table renderer must be a BaseTreeTable. refresh applies the new mode to
    // the value bars.
    ValueBarRenderer renderer = ((BaseTreeTable)getTreeTableRenderer()).getValueRenderer();
    renderer.setViewMode(viewId);
    renderer.refresh();
  }

	@Override
	protected TooltipProvider getTooltipProvider() {
		return getTreeTableRenderer();
	}

	@Override
	protected boolean isOptionEnabled() {
		return settings.isOptionEnabled();
	}

	@Override
	public PathLabelProvider.LabelStyle getPathStyle(TreePath path) {
		Object value = path.getLastPathComponent();
		// A node that is itself a PathLabelProvider chooses its own style; otherwise the style is
		// PLAIN.
		if ((value instanceof PathLabelProvider)) {
			return ((PathLabelProvider)value).getPathStyle(path);
		}

		return PathLabelProvider.LabelStyle.PLAIN;
	}

	@Override
	public String getPathLabel(TreePath path) {
		Object value = path.getLastPathComponent();
		// A node's own label is used only when it is non-null; otherwise the superclass label is
		// used.
		if ((value instanceof PathLabelProvider)) {
			String s = ((PathLabelProvider)value).getPathLabel(path);
			if (s != null) {
				return s;
			}
		}

		return super.getPathLabel(path);
	}

	@Override
	public String convertValueToText(Object value, boolean selected, boolean expanded, boolean leaf, int row,
			boolean hasFocus) {
		// Strips styling markup from the superclass text so callers get plain text.
		return StyledLabelUtil.stripMarkup(super.convertValueToText(value, selected, expanded, leaf, row, hasFocus));
	}
}
