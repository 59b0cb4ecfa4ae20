/*
 * Base for a tree-table view whose columns can be sorted by clicking a header or by choosing a
 * radio item in a popup menu. Sort state is a column index plus a descending flag. setDelay
 * changes it, asks the subclass to refreshTable, and then calls updateSortState, which resyncs the
 * menu's selected radio item, the action icons and the table header. createCards builds the popup
 * menu and the TreeTableModel2 that export uses, and onInit creates one CommandAction per column
 * only when getSortLabel is non-null. buildColumnModel gives subclasses a two-column layout: a
 * highlight-rendered label column and a bar-rendered value column.
 */
package com.zendeno.frontend.tree;

import com.welneria.framework.platform.StringUtils;
import com.welneria.framework.gui.quicksearch.HighlightLabel;
import com.welneria.framework.gui.quicksearch.HighlightTableCellRenderer;
import com.welneria.framework.gui.quicksearch.SearchStarter;
import com.welneria.framework.gui.treetable.AbstractTreeTable;
import com.welneria.framework.gui.treetable.TreeTableRowRenderer;
import com.zendeno.frontend.export.CsvFormat;
import com.zendeno.frontend.export.IconResources;
import com.zendeno.frontend.export.ReportFormat;
import com.zendeno.frontend.export.SectionContainer;
import com.zendeno.frontend.export.XmlFormat;
import com.zendeno.frontend.table.TooltipValue;
import com.zendeno.frontend.history.table.HtmlCellWriter;
import com.zendeno.frontend.history.table.TableRowHelper;
import com.zendeno.frontend.i.a.table.BarCellRenderer;
import com.zendeno.frontend.tree.action.CommandAction;
import com.zendeno.frontend.view.actions.SortOrderAction;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

public abstract class AbstractSortableTreeTable extends AbstractTreeView
{
    /**
     * Model indexes of the two columns made by buildColumnModel;
     * AbstractWarningTreeTable.getColumnAt reads them one position later in the table's column
     * model.
     */
    public static final int LABEL_COLUMN = 0;
    public static final int VALUE_COLUMN = 1;

    /**
     * Created in createCards; until then it is null, which updateSortState checks before using it.
     */
    private SortMenuBuilder popupMenu;
    /**
     * One action per sortable column, or null when getSortLabel returned null in onInit; in that
     * case the popup has no sort submenu and sort-state syncing is skipped.
     */
    private CommandAction[] sortActions;

    // Current sort state
    private int sortColumn = VALUE_COLUMN;
    /**
     * With sortColumn, the view starts ascending on the value column; setDelay is the only method
     * here that changes either field.
     */
    private boolean descending = false;

    // Model related to current tree table
    private TreeTableModel2 tableModel;

    public AbstractSortableTreeTable(SectionContainer section)
    {
        // The section's data source doubles as the icon resources.
        this(section, section.getDataSource());
    }

    public AbstractSortableTreeTable(SectionContainer section, IconResources resources)
    {
        super(section, resources);
    }

    @Override
    public void startQuickSearch()
    {
        // Does nothing unless the tree component supports quick search.
        JTree jTree = getTree();
        if (jTree instanceof SearchStarter)
        {
            SearchStarter starter = (SearchStarter) jTree;
            starter.startQuickSearch();
        }
    }

    /**
     * Called by setDelay after the sort fields change and before updateSortState.
     */
    abstract public void refreshTable();

    /**
     * Called with null by getSortableColumns, which only lists columns, and with the live tree by
     * SortableTreeTable.createColumnModel; buildColumnModel handles both cases.
     */
    abstract public DefaultTableColumnModel createColumnModel(SortableTreeTable tree);

    abstract public TreeCellRenderer createCellRenderer();

    abstract protected String getHeaderText();

    abstract protected String getTitle3();

    abstract protected int getValueWidth();

    abstract protected int getLabelWidth();

    /**
     * Second part of the value column's TooltipValue header; null by default.
     */
    protected String getSecondaryHeader()
    {
        return null;
    }

    /**
     * When false, CSV export is not offered, getColumnInfo writes no header row and
     * updateSortState skips the header repaint.
     */
    public boolean isSortable()
    {
        return true;
    }

    /**
     * Used by SortableTreeTable.createRenderer; this default supplies no row renderer.
     */
    public TreeTableRowRenderer createRenderer(AbstractTreeTable tree2, TreeCellRenderer rend3)
    {
        return null;
    }

    public CommandAction[] getSortActions2()
    {
        return sortActions;
    }

    @Override
    public void onSelected()
    {
        super.onSelected();
        addAction(getSession().getExtraAction());
    }

    /**
     * Choosing the current column flips the direction; any other column becomes the sort column in
     * ascending order. For example, with column 1 ascending, clicking 1 makes it descending, and
     * clicking 0 then sorts column 0 ascending. Synchronized so both fields change together, and
     * refreshTable runs before updateSortState.
     */
    public synchronized void setDelay(int col)
    {
        if (sortColumn == col)
        {
            descending = !descending;
        }
        else
        {
            sortColumn = col;
            descending = false;
        }

        refreshTable();
        updateSortState();
    }

    public int getSortColumn()
    {
        return sortColumn;
    }

    public boolean isDescending()
    {
        return descending;
    }

    /**
     * Clears every action's icon, then marks the action for the current column, selects its radio
     * item and hands it the descending flag. The popup menu reselects through findSortOrderAction,
     * and the header is repainted so SortHeaderRenderer draws the new indicator.
     */
    public void updateSortState()
    {
        // Before the menu is built (onInit) there is no sort group yet; onLayoutDone updates it.
        if (sortActions == null || getSortGroup() == null)
            return;

        for (CommandAction action : sortActions)
        {
            action.resetIcon();
        }

        CommandAction sortAction = selectSortAction(getSortGroup());
        sortAction.setAscending(descending);
        if (popupMenu != null)
            popupMenu.updateSortSelection();

        if (isSortable())
        {
            AbstractTreeTable tree = (AbstractTreeTable) getTree();
            if (tree != null)
            {
                tree.getTable().getTableHeader().repaint();
            }
        }
    }

    // Without a matching action, the last visited action is returned
    public CommandAction selectSortAction(ButtonGroup group)
    {
        // Walks the group's radio items, compares each action's level with sortColumn and selects
        // the first match in the group; every item must be a JRadioButtonMenuItem whose action is
        // a CommandAction.
        Enumeration elements = group.getElements();
        CommandAction selectedAction = null;
        while (elements.hasMoreElements())
        {
            JRadioButtonMenuItem radioButtonMenuItem = (JRadioButtonMenuItem) elements.nextElement();
            selectedAction = (CommandAction) radioButtonMenuItem.getAction();
            if (selectedAction.getLevel() == sortColumn)
            {
                group.setSelected(radioButtonMenuItem.getModel(), true);
                break;
            }
        }
        return selectedAction;
    }

    @Override
    protected boolean isSupported(ReportFormat format)
    {
        // XML export is always added; CSV only while the view is sortable.
        return super.isSupported(format) ||
                format instanceof XmlFormat ||
                (isSortable() && format instanceof CsvFormat);
    }

    @Override
    protected void addHeaders(List data)
    {
        // Reads headers from tableModel's table, so createCards must have run first.
        TreeTableModel2 model = tableModel;
        TableRowHelper.collectHeaders(model.getTable(), VALUE_COLUMN, data);
    }

    @Override
    protected boolean fillRow(int row, List data)
    {
        // A row with no tree path, or whose node isNodeIncluded rejects, passes null instead of
        // the list; the helper's boolean is returned either way.
        TreePath path = getTree().getPathForRow(row);
        boolean included = path != null && isNodeIncluded((DefaultMutableTreeNode) path.getLastPathComponent());
        TreeTableModel2 model = tableModel;
        return TableRowHelper.collectRowValues(row, model, model.getTable(), VALUE_COLUMN, included ? data : null);
    }

    /**
     * Filter hook for exported rows; it includes every node by default.
     */
    protected boolean isNodeIncluded(DefaultMutableTreeNode node)
    {
        return true;
    }

    @Override
    protected void onInit()
    {
        super.onInit();

        // Install column-specific sort actions
        String text = getSortLabel();
        if (text != null)
        {
            // Sort actions are created only when a sort label exists.
            sortActions = createSortActions();
        }
    }

    /**
     * Makes one CommandAction per column from getSortableColumns, in column order. Each is titled
     * "Sort by" plus the header value's toString run through StringUtils.capitalizeWords, and is
     * keyed by the column's model index.
     */
    public CommandAction[] createSortActions()
    {
        List list = getSortableColumns();

        int count = list.size();
        CommandAction[] menuItems = new CommandAction[count];
        for (int i = 0; i < count; i++)
        {
            TableColumn column = (TableColumn) list.get(i);
            String label = column.getHeaderValue().toString();
            menuItems[i] = new CommandAction(this, "Sort by " + StringUtils.capitalizeWords(label), column.getModelIndex());
        }

        return menuItems;
    }

    protected List getSortableColumns()
    {
        List list = new ArrayList();
        // A throwaway model built with a null tree, so no bar renderer is attached; override this
        // method to offer fewer columns.
        TableColumnModel model = createColumnModel(null);
        int max = model.getColumnCount();
        for (int i = 0; i < max; i++)
        {
            list.add(model.getColumn(i));
        }

        return list;
    }

    @Override
    protected void createCards()
    {
        // From here on, tableModel serves export and popupMenu serves updateSortState.
        super.createCards();

        popupMenu = createMenuBuilder();
        tableModel = new TreeTableModel2(this);
    }

    @Override
    protected void onLayoutDone()
    {
        super.onLayoutDone();

        // First real sort sync; earlier updateSortState calls return early.
        if (sortActions != null)
            updateSortState();
    }

    protected SortMenuBuilder createMenuBuilder()
    {
        return new SortMenuBuilder(this);
    }

    public SortMenuBuilder getPopupMenu()
    {
        return popupMenu;
    }

    @Override
    protected HtmlCellWriter getColumnInfo(JTree tree, PrintWriter print)
    {
        // Writes one table row of header cells from the live table's column headers. The first
        // cell is fixed at width 40, and a null header becomes a non-breaking space entity.
        // Returns a writer sized to the column count, so two columns give new HtmlCellWriter(2).
        // Non-sortable views write nothing and return null, and the tree must be an
        // AbstractTreeTable.
        if (isSortable())
        {
            JTable table = ((AbstractTreeTable) tree).getTable();
            TableColumnModel model = table.getColumnModel();
            int max = model.getColumnCount();
            print.print("<tr>"); //$NON-NLS-1$
            for (int i = 0; i < max; i++)
            {
                print.print("<th"); //$NON-NLS-1$
                if (i == 0)
                {
                    print.print(" width=\"40\""); //$NON-NLS-1$
                }
                print.print(">"); //$NON-NLS-1$

                Object value = model.getColumn(i).getHeaderValue();
                print.print(value == null ? "&nbsp;" : value);
                print.print("</th>"); //$NON-NLS-1$
            }
            print.print("</tr>"); //$NON-NLS-1$

            return new HtmlCellWriter(max);
        }
        return null;
    }

    protected DefaultTableColumnModel buildColumnModel(SortableTreeTable tree)
    {
        // Label column (model index 0) gets getTitle3, getLabelWidth, min width 100 and an opaque
        // highlight renderer. Value column (index 1) gets a TooltipValue header and getValueWidth.
        // Only when a tree is given is the tree's BarCellRenderer set to show percentages and
        // linked to the column both ways; with null, the value column keeps the default renderer.
        DefaultTableColumnModel model = new DefaultTableColumnModel();
        TableColumn column = new TableColumn(LABEL_COLUMN);
        column.setHeaderValue(getTitle3());
        column.setPreferredWidth(getLabelWidth());
        column.setMinWidth(100);

        HighlightTableCellRenderer renderer = createLabelRenderer();
        renderer.putClientProperty(HighlightLabel.OPAQUE_KEY, Boolean.TRUE);

        column.setCellRenderer(renderer);
        model.addColumn(column);

        column = new TableColumn(VALUE_COLUMN);
        column.setHeaderValue(new TooltipValue(getHeaderText(), getSecondaryHeader()));
        column.setPreferredWidth(getValueWidth());
        column.setMinWidth(100);
        if (tree != null)
        {
            BarCellRenderer titleRenderer = tree.getTitle();
            titleRenderer.setPercentVisible(true);

            column.setCellRenderer(titleRenderer);
            titleRenderer.setColumn(column);
        }
        model.addColumn(column);

        return model;
    }

    protected HighlightTableCellRenderer createLabelRenderer()
    {
        // HeaderLabelRenderer consults isPlainHeader on every render.
        return new HeaderLabelRenderer(this);
    }

    protected boolean isPlainHeader()
    {
        // Returning true makes label cells plain text without highlight styling.
        return false;
    }

    /**
     * Checked by SortableTreeTable.onColumnClicked before setDelay; returning false ignores clicks
     * on that column.
     */
    public boolean setThreshold(int col)
    {
        return true;
    }

    public boolean isTreeEnabled()
    {
        // Drives SortableTreeTable.hasIconColumn.
        return true;
    }

    @Override
    public SortOrderAction[] getSortActions()
    {
        // Bridge for SortMenuBuilder, which reads sort actions through AbstractTreeView.
        return getSortActions2();
    }

    @Override
    public SortOrderAction findSortOrderAction(ButtonGroup group)
    {
        // Besides returning the action, this selects its radio item in the group.
        return selectSortAction(group);
    }
}
