/*
 * Table-tree variant of the tree view, with a tree column at model index 0 and, when
 * `hasSecondaryColumn` allows it, a second column at model index 1. It keeps the sort state
 * (column and direction) itself. `setSortColumn` updates that state, asks the subclass to
 * `applySort`, then refreshes the sort actions' icons and repaints the header. Sort actions exist
 * only after `initSortActions` has run with an action context, so every use of them checks for
 * null. `columnInfo` is built in `initComponents` and drives the CSV header and row export.
 */
package com.zendeno.frontend.tree.node;

import com.welneria.framework.gui.RendererFactory;
import com.welneria.framework.gui.sort.SortHeaderValue;
import com.welneria.framework.gui.sort.SortModel;
import com.welneria.framework.gui.tabletree.TableTree;
import com.welneria.framework.gui.tabletree.TableTreeHeader;
import com.welneria.framework.gui.treetable.CellLabelRenderer;
import com.welneria.framework.gui.treetable.RefreshableTree;
import com.welneria.framework.gui.treetable.TreeTableKeys;
import com.welneria.framework.util.StringUtil;
import com.zendeno.config.export.ExportFormat;
import com.zendeno.frontend.view.profiling.statistics.ColumnRenderer;
import com.zendeno.frontend.windows.FrontendWindow;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.export.ViewContext;
import com.zendeno.frontend.export.ViewModel;
import com.zendeno.frontend.export.action.FormatAction;
import com.zendeno.frontend.grid.HeaderSpan;
import com.zendeno.frontend.windows.export.grid.TableExportUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JTree;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

public abstract class AbstractTableTreeView<F extends FrontendWindow>
	extends TreeViewBase<F>
	implements SortModel
{
	public static final int SORT_NONE = 0;
	public static final int SORT_ASCENDING = 1;

	/**
	 * Created in `initComponents` and disposed together with the view in `dispose`.
	 */
	private NodeMenuBuilder columnSorter;
	private List<FormatAction> sortActions;
	
	/**
	 * Model index of the sorted column; `restoreDefaultSort` resets it to `getDefaultSortColumn`,
	 * which is 1 here.
	 */
	private int sortColumn;
	private boolean sortDescending = false;

	/**
	 * Set in `initComponents`; `addSortHeaders` and `addExportRow` read it, so export needs
	 * `initComponents` to have run.
	 */
	private ExportColumnInfo columnInfo;
    /**
     * Reassigned on every `buildColumnModel` call, so it always refers to the secondary column of
     * the most recently built model, or null.
     */
    private TableColumn optionalColumn;

	public AbstractTableTreeView(ViewContext<F> viewContext)
	{
		this(viewContext, viewContext.getDefaultModel());
	}
	
	public AbstractTableTreeView(ViewContext<F> viewContext, ViewModel<F> viewModel)
	{
		super(viewContext, viewModel);
	}
	
	@Override
	public void refreshTree()
	{
		JTree tree = getTree();
		// Trees that cannot refresh themselves are left untouched.
		if (tree instanceof RefreshableTree)
		{
			((RefreshableTree)tree).refresh();
		}
	}

	/**
	 * Called by `setSortColumn` after the sort state has changed; implementations read
	 * `getSortColumn` and `isSortDescending` to order the rows.
	 */
	public abstract void applySort();

	public abstract DefaultTableColumnModel createColumnModel(TreeColumnSettings settings);

	@Override
	public abstract TreeCellRenderer getCellRenderer();
	
	protected abstract String getSecondaryHeader();
	
	protected abstract String getPrimaryHeader();

	protected abstract int getSecondaryWidth();
	
	protected abstract int getPrimaryWidth();

	protected String getSecondaryHeaderTooltip()
	{
		return null;
	}

	public boolean isSortEnabled()
	{
		return true;
	}

	public TableTreeHeader createTableHeader(TableTree table, TreeCellRenderer treeRenderer)
	{
		return null;
	}

	@Override
	public List<FormatAction> getSortActions()
	{
		return sortActions;
	}
	
	@Override
	public void restoreSortState()
	{
		super.restoreSortState();
		// Only the column is restored and the current direction is kept; `changeSortColumn`
		// refreshes actions and header but does not call `applySort`.
		changeSortColumn(getSavedSortColumn());
	}
	
	@Override
	public synchronized boolean setSortColumn(int columnIndex, boolean clicked)
	{
		// Example: clicking column 2 while column 1 is sorted sets column 2 ascending; clicking
		// column 2 again flips it to descending; a non-click call with column 2 resets it to
		// ascending.
		if (clicked && sortColumn == columnIndex)
		{
			sortDescending = !sortDescending;
		}
		else
		{
			sortColumn = columnIndex;
			sortDescending = false;
		}

		// The rows are re-sorted first, then icons and header are updated to show the new state;
		// the method always reports success.
		applySort();
		updateSortActions();

		return true;
	}

	@Override
	public int getSortColumn()
	{
		return sortColumn;
	}

	@Override
	public boolean isSortDescending()
	{
		return sortDescending;
	}

	public void updateSortActions()
	{
		// Before sort actions exist, or when there is no action context, neither icons nor header
		// are touched.
		if (sortActions == null) return;
		
		// Update the icons of all sort actions
		for (FormatAction action : sortActions)
		{
			// Every icon is reset first, so only the action whose format index equals `sortColumn`
			// shows a direction icon.
			action.resetIcon();
			if (action.getFormatIndex() == sortColumn)
			{
				action.setStatusIcon(sortDescending);
			}
		}
		
		repaintHeader();
	}

	protected void repaintHeader()
	{
		if (isSortEnabled())
		{
		    // With sorting enabled the tree is expected to be a `TableTree`; a null tree just
		    // skips the repaint.
		    TableTree table = (TableTree)getTree();
		    if (table != null)
		    {
		        table.getTable().getTableHeader().repaint();
		    }
		}
	}
	
	/**
	 * Changes the state and the visible indicators without re-sorting the rows.
	 */
	protected void setSortState(int sortColumn, boolean sortDescending)
	{
		this.sortColumn = sortColumn;
		this.sortDescending = sortDescending;
		
		updateSortActions();
	}
	
	protected void changeSortColumn(int newSortColumn)
	{
		setSortState(newSortColumn, sortDescending);
	}
	
	@Override
	protected boolean supportsExportType(ExportFormat exportType)
	{
		// CSV export is only offered in table-tree mode, on top of what the superclass and XML
		// support allow.
		return super.supportsExportType(exportType) 
			|| exportType == ExportFormat.XML
			|| (isSortEnabled() && exportType == ExportFormat.CSV);
	}
	
	@Override
	public String getTypeName()
	{
		return isSortEnabled() ? "tableTree" : super.getTypeName();
	}
	
	@Override
	protected void addSortHeaders(List<String> headers)
	{
		TableExportUtil.addHeaderValues(columnInfo.getColumns(), 1, headers);
	}
	
	@Override
	protected boolean addExportRow(int row, List<String> values)
	{
		TreePath path = getTree().getPathForRow(row);
		// A row with no path, or whose node `includeNodeInExport` rejects, passes null instead of
		// the value list to `addRowValues`.
		boolean include = (path != null) && includeNodeInExport((DefaultMutableTreeNode)path.getLastPathComponent());
		return TableExportUtil.addRowValues(row, columnInfo, columnInfo.getColumns(), 1, include ? values : null);
	}
	
	/**
	 * Check if a node should be included in an export. Subclasses override this method
	 * if only a subset of the nodes in the tree should be included.
	 * 
	 * @param node the node that is used to create a row in the export.
	 * @return <code>true</code> if the row for this node should be included in the export, <code>false</code> else.
	 */
	protected boolean includeNodeInExport(DefaultMutableTreeNode node)
	{
		return true;
	}

	@Override
	protected void initSortActions()
	{
		super.initSortActions();

        // Without an action context `sortActions` stays null, which `updateSortActions` and the
        // header listener allow for.
        if (getActionContext() != null)
        {
            sortActions = createSortActions();
        }
	}

	private List<FormatAction> createSortActions()
	{
		List<TableColumn> cols = getSortableColumns();
		List<FormatAction> actions = new ArrayList<FormatAction>();
		
		for (TableColumn col : cols)
		{
			// Each action is keyed by the column's model index, the same value `updateSortActions`
			// compares against `sortColumn`.
			actions.add(new FormatAction(this, getSortActionName(col), col.getModelIndex()));
		}
		return actions;
	}

	private String getSortActionName(TableColumn col)
	{
		// Header values may carry markup, so they are reduced to plain text before being put into
		// the action name.
		return FrontendMessages.getMessage("sort.by.0.action", new Object[]{StringUtil.toPlainText(col.getHeaderValue().toString())});
	}

	protected List<TableColumn> getSortableColumns()
	{
		List<TableColumn> sortableColumns = new ArrayList<TableColumn>();
        // A separate model built with null settings is used only to list the columns;
        // `isColumnExportable` filters them by their position in that model.
        TableColumnModel exportColumnModel = createColumnModel((TreeColumnSettings)null);
        int columnCount = exportColumnModel.getColumnCount();
		for (int columnIndex = 0; columnIndex < columnCount; columnIndex++)
		{
			if (!isColumnExportable(columnIndex)) continue;

            sortableColumns.add(exportColumnModel.getColumn(columnIndex));
        }
		return sortableColumns;
	}
	
	@Override
	protected void initComponents()
	{
		super.initComponents();

		columnSorter = createColumnSorter();
		columnInfo = new ExportColumnInfo(this);
	}
	
	@Override
	protected void restoreDefaultSort()
	{
		super.restoreDefaultSort();
		// Only the column is reset here; the direction stays as it was, and the actions are
		// refreshed only if they already exist.
		sortColumn = getDefaultSortColumn();
		if (sortActions != null) updateSortActions();
	}
	
	@Override
	public void dispose()
	{
		super.dispose();
		columnSorter.dispose();
	}

	@Override
	public int getDefaultSortColumn()
	{
		return 1;
	}

	protected NodeMenuBuilder createColumnSorter()
	{
		return new NodeMenuBuilder(this);
	}

	public NodeMenuBuilder getColumnSorter()
	{
		return columnSorter;
	}

    protected TableColumn getSecondaryColumn()
    {
        return optionalColumn;
    }

    @Override
    protected HeaderSpan writeHeaderRow(JTree tree, PrintWriter out)
    {
        // In table-tree mode an HTML header row is written with one cell per visible column; the
        // first gets a fixed width of 40 and a null header becomes a non-breaking space. The
        // returned span carries the column count that `writeHtml` uses for `colspan` on
        // single-cell rows; null means no header and no spanning.
        if (isSortEnabled())
        {
            TableTree headerTable = (TableTree)tree;
            TableColumnModel columnModel = headerTable.getTable().getColumnModel();
            int columnCount = columnModel.getColumnCount();
            out.print("<tr>");
            for (int i = 0; i < columnCount; i++)
            {
                out.print("<th");
                if (i == 0) out.print(" width=\"40\"");
                out.print(">");
                Object headerValue = columnModel.getColumn(i).getHeaderValue();
                out.print(headerValue == null ? "&nbsp;" : headerValue);
                out.print("</th>");
            }
            
            out.print("</tr>");
            
            return new HeaderSpan(columnCount);
        }
        
        return null;
    }

    protected DefaultTableColumnModel buildColumnModel(TreeColumnSettings settings)
    {
        DefaultTableColumnModel resultModel = new DefaultTableColumnModel();

        // Model index 0 is the tree column; its renderer is marked with the `TREE_COLUMN` client
        // property and gets a minimum width of 100.
        TableColumn serviceColumn = new TableColumn(0);
        serviceColumn.setHeaderValue(getPrimaryHeader());
        serviceColumn.setPreferredWidth(getPrimaryWidth());
        serviceColumn.setMinWidth(100);

        CellLabelRenderer renderer = createHeaderRenderer();
        renderer.putClientProperty(TreeTableKeys.TREE_COLUMN, Boolean.TRUE);
        serviceColumn.setCellRenderer(renderer);

        resultModel.addColumn(serviceColumn);

        if (hasSecondaryColumn())
        {
        	optionalColumn = new TableColumn(1);
        	// Whenever the header value changes, the action at list position 1 is renamed from the
        	// new header. This relies on that action belonging to this column, which holds when
        	// columns 0 and 1 are both exportable, since actions follow column order.
        	optionalColumn.addPropertyChangeListener((evt) ->
        	{
        		if (evt.getPropertyName().equals("headerValue"))
        		{
        			if (sortActions != null)
        			{
        				sortActions.get(1).putValue(Action.NAME, getSortActionName(optionalColumn));
        			}
        		}
        	});
        	// The listener is registered before this first header assignment, so this assignment
        	// already triggers it whenever the sort actions exist.
        	optionalColumn.setHeaderValue(new SortHeaderValue(StringUtil.toPlainText(getSecondaryHeader()), getSecondaryHeaderTooltip()));
            optionalColumn.setPreferredWidth(getSecondaryWidth());
            optionalColumn.setMinWidth(160);
            
            // With null settings, as in `getSortableColumns`, the column keeps its default
            // renderer.
            if (settings != null)
            {
                setColumnRenderer(settings, optionalColumn);
            }
            
            resultModel.addColumn(optionalColumn);
        }
        else
        {
            // Cleared so `getSecondaryColumn` returns null when this view has no secondary column.
            optionalColumn = null;
        }
        
        return resultModel;
    }

    protected void setColumnRenderer(TreeColumnSettings settings, TableColumn col)
    {
        ColumnRenderer columnRenderer = settings.getColumnRenderer();
        
        // The shared renderer from the settings is switched into table-tree mode and told which
        // column it draws.
        columnRenderer.setTableTreeMode(true);
        col.setCellRenderer(columnRenderer);
        columnRenderer.setColumn(col);
    }

    public boolean hasSecondaryColumn()
    {
        return true;
    }

	public boolean showsSecondaryColumn()
	{
		return hasSecondaryColumn();
	}

	protected CellLabelRenderer createHeaderRenderer()
	{
	    RendererFactory.LabelRenderer result = new RendererFactory.LabelRenderer(2, false, false);
	    result.setTreeMode(true);
	    return result;
	}

	public boolean isColumnExportable(int columnIndex)
	{
		return true;
	}
	
	public boolean allowsReorder()
	{
		return true;
	}
}
