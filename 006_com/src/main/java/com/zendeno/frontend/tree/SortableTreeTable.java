/*
 * JTree-based tree table whose column model, tree cell renderer and row renderer all come from an
 * AbstractSortableTreeTable config. Header clicks pass through config.setThreshold and then
 * config.setDelay, and a SortHeaderRenderer shows the resulting order. A BarCellRenderer for the
 * value column is built in setupIndentColumn from the TimeRangeTreeModel's mode and rescaled from
 * the model's range on each setModel. Tooltips are delegated to the row renderer.
 */
package com.zendeno.frontend.tree;

import com.welneria.framework.gui.quicksearch.AbstractSearchableTree;
import com.welneria.framework.gui.treetable.AbstractTreeTable;
import com.welneria.framework.gui.treetable.TreeTableRowRenderer;
import com.zendeno.chart.options.UnitFamily;
import com.zendeno.frontend.i.a.table.BarCellRenderer;
import com.zendeno.frontend.tree.action.NodeLabelProvider;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class SortableTreeTable extends AbstractSearchableTree implements NodeLabelProvider
{
    /**
     * Computed once, when the class loads, from a default JTable's row height minus 5; it sets the
     * bar renderer's height.
     */
    private static final int rowHeight = new JTable().getRowHeight() - 5;
    private BarCellRenderer renderer3;
    private AbstractSortableTreeTable config;

    public SortableTreeTable(AbstractSortableTreeTable config, TreeModel model)
    {
        super(model, false);
        // config is set before initialize() because the create and setup overrides below
        // dereference it.
        this.config = config;
        initialize();
    }

    public String describeSelection(TreePath[] paths)
    {
        // Null gives an empty string, more than one path a fixed message, and one path that path's
        // label.
        if (paths == null)
        {
            return ""; //$NON-NLS-1$
        }
        else if (paths.length > 1)
        {
            return "multiple nodes selected";
        }
        else
        {
            return getLabel(paths[0]);
        }
    }

    public BarCellRenderer getTitle()
    {
        // Null until setupIndentColumn runs; buildColumnModel installs it as the value column's
        // renderer.
        return renderer3;
    }

    @Override
    public void setModel(TreeModel model)
    {
        // Once the bar renderer exists, model must be a TimeRangeTreeModel. All three values are
        // divided by the divisor, and the total is at least 1, so with divisor 1 and rangeStart 0
        // it becomes 1 rather than 0.
        if (renderer3 != null)
        {
            TimeRangeTreeModel model2 = (TimeRangeTreeModel) model;
            int divisor = model2.getDivisor();
            renderer3.setTotal(Math.max(1L, model2.getRangeStart() / divisor));
            renderer3.setValues(model2.getRangeEnd() / divisor,
                    model2.getGranularity() / divisor);
        }
        super.setModel(model);
    }

    public AbstractSortableTreeTable getOpenFileCheckBox()
    {
        return config;
    }

    @Override
    protected void setupIndentColumn()
    {
        // The model must already be a TimeRangeTreeModel, and the renderer is built before
        // super.setupIndentColumn runs.
        TimeRangeTreeModel model = (TimeRangeTreeModel) getModel();
        renderer3 = new BarCellRenderer(null, rowHeight, model.getMode());

        super.setupIndentColumn();

        setLargeModel(true);
    }

    @Override
    protected void setupTable()
    {
        super.setupTable();
        JTable table = getTable();
        table.getTableHeader().setDefaultRenderer(new SortHeaderRenderer(this));
    }

    @Override
    protected void onColumnClicked(int col)
    {
        super.onColumnClicked(col);

        // -1 means no column was hit; otherwise config may veto the click before the sort changes.
        if (col > -1
                && config.setThreshold(col))
        {
            config.setDelay(col);
        }
    }

    @Override
    protected TableColumnModel createColumnModel()
    {
        return config.createColumnModel(this);
    }

    @Override
    protected TreeCellRenderer createTreeCellRenderer()
    {
        return config.createCellRenderer();
    }

    @Override
    protected TreeTableRowRenderer createRenderer(AbstractTreeTable table, TreeCellRenderer treeCellRenderer)
    {
        return config.createRenderer(table, treeCellRenderer);
    }

    /**
     * Collapses every expanded node, deepest rows first; a visible root stays expanded so its
     * children remain listed.
     */
    public void collapseAll()
    {
        int firstRow = isRootVisible() ? 1 : 0;
        // Going from the last row upward keeps the indexes of rows not yet visited valid, since
        // collapsing a row only removes rows below it.
        for (int row = getRowCount() - 1; row >= firstRow; row--)
        {
            collapseRow(row);
        }
    }

    public void applyData(UnitFamily unitFamily)
    {
        // The row renderer must be an AbstractWarningTreeTable; the new unit family is applied and
        // the bar text is refreshed.
        AbstractWarningTreeTable cellRenderer = (AbstractWarningTreeTable) getRenderer();
        BarCellRenderer valueRenderer = cellRenderer.getValueRenderer();
        valueRenderer.setMetric(unitFamily);
        valueRenderer.updateText();
    }

    /*
     * Display tool tip text for the tree node at the mouse location.
     */
    @Override
    public String getToolTipText(MouseEvent event)
    {
        /*
         * Find the treepath at the mouse location.
         */
        String text = null;
        TreePath path = getPathForLocation(event.getX(), event.getY());
        if (path != null)
        {
            TreeTableRowRenderer tcr = getRenderer();
            Rectangle r = getPathBounds(path);
            // The row renderer gets the path's bounds too; for example, AbstractWarningTreeTable
            // asks the rendered component.
            text = tcr.getTipText(path, r, event);
        }
        else
        {
            text = super.getToolTipText(event);
        }
        return text;
    }

    @Override
    protected boolean hasIconColumn()
    {
        return config.isTreeEnabled();
    }
}
