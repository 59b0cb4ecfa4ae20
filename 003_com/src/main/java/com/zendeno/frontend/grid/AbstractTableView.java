package com.zendeno.frontend.grid;

import com.welneria.framework.gui.GuiHelper;
import com.welneria.framework.gui.OptionListeners;
import com.welneria.framework.gui.TableHelper;
import com.welneria.framework.gui.TaskMonitor;
import com.welneria.framework.gui.UiMetrics;
import com.welneria.framework.gui.ViewScrollPane;
import com.welneria.framework.gui.clipboard.TextTransferable;
import com.welneria.framework.gui.dnd.DragEvent;
import com.welneria.framework.gui.dnd.DragSupport;
import com.welneria.framework.gui.header.HeaderRenderer;
import com.welneria.framework.gui.header.SortHeaderDecorator;
import com.welneria.framework.gui.quicksearch.QuickSearchAction;
import com.welneria.framework.gui.quicksearch.QuickSearchManager;
import com.welneria.framework.gui.quicksearch.QuickSearchable;
import com.welneria.framework.gui.quicksearch.SearchKey;
import com.welneria.framework.gui.quicksearch.SearchMode;
import com.welneria.framework.gui.quicksearch.SortOrderListener;
import com.welneria.framework.gui.table.EditingTable;
import com.welneria.framework.gui.table.ViewTable;
import com.jidesoft.grid.CellStyleTableHeader;
import com.jidesoft.grid.TreeExpandablePanel;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.zendeno.config.ConfigChange;
import com.zendeno.config.data.SourceData;
import com.zendeno.config.formats.ExportFormat;
import com.zendeno.frontend.windows.FrontendWindow;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.export.ColumnSpec;
import com.zendeno.frontend.windows.export.ColumnsMenu;
import com.zendeno.frontend.windows.export.DetailQuery;
import com.zendeno.frontend.windows.export.DetailView;
import com.zendeno.frontend.export.ExportContext;
import com.zendeno.frontend.export.ViewContext;
import com.zendeno.frontend.export.ViewModel;
import com.zendeno.frontend.windows.export.detail.Tooltip;
import com.zendeno.frontend.windows.export.grid.actions.ActionBar;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public abstract class AbstractTableView<F extends FrontendWindow, T, M extends ColumnTableModel<T>>
	extends ExportContext<F>
	implements QuickSearchable, SortOrderListener, ModelOwner {

	public static final String TABLE_VIEW_KEY = "table";
	public static final String MAIN_TABLE_NAME = "mainTable";
	public static final String SORTED_BY_KEY = "sortedBy";
	
	private static final Tooltip MULTIPLE_ROWS_SELECTED = new Tooltip("multiple rows selected");
	
	private M model;
	private JTable table;
	private ViewScrollPane tableScrollPane;

	private JPanel cardPanel;
	private CardLayout cardLayout;
	private String currentCard;
	
	private ContextMenu contextMenu;
	private ActionBar decorator;
	private QuickSearchAction searchBar;
	private QuickSearchManager quickSearchManager;
	private JMenu menu;
	private TotalLineTable totalLineTable;
	
	private boolean selectionSuppressed;
	private boolean dragged;
	private CellRenderer renderer;
	
	public AbstractTableView(ViewContext<F> context, ViewModel<F> viewModel) {
		super(context, viewModel);
		
	}

	public AbstractTableView(ViewContext<F> context) {
		super(context);
	}

	@Override
	public void initQuickSearch() {
		quickSearchManager.attach(table);
	}

	@Override
	public void onHide() {
	}

	@Override
	public boolean matchesSearch(SearchKey key, SearchMode type) {
		return model.quickSearch(key, type) > -1;
	}

	@Override
	public void resetData() {
		model.clearSearchHighlight();
	}
	
	@Override
	public synchronized void onMessage(ConfigChange e) {
		super.onMessage(e);
		
		SourceData sd = getSourceData();
		// Only changes whose target id matches this view's source data are handled; a view without
		// source data ignores all changes.
		if ( (sd != null) && (e.getTargetId().equals(sd.getId())) ) {
			if (shouldResetOnChange()) {
				getTableModel().updateVisibleRows();
			}
			
			onSourceChanged();
		}
	}
	
	/**
	 * Enables or disables the controls of this view.
	 * @param enabled true to enable the controls
	 */
	@Override
	public void setControlsEnabled(boolean enabled) {
		super.setControlsEnabled(enabled);
		
		menu.setEnabled(enabled);
		searchBar.setEnabled(enabled);
		decorator.setEnabled(enabled);
	}

	@Override
	public void onActivate() {
		super.onActivate();
		
		// With auto refresh the rows are cleared before the headers are refreshed, so stale rows
		// are not shown when the view is activated again.
		if (isAutoRefresh()) {
			model.clearRows();
		}
		
		refreshTable();
	}

	/**
	 * @return The default value is <code>true</code>
	 */
	protected boolean isAutoRefresh() {
		return true;
	}

	@Override
	public void onRefresh() {
		super.onRefresh();
		refreshTable();
	}

	@Override
	public void applyLayout() {
		super.applyLayout();
		
		refreshToolbarComponent(getExtraToolbarComponent());
	}
	
	public QuickSearchAction getSearchBar() {
		return searchBar;
	}

	public ActionBar getDecorator() {
		return decorator;
	}

	@Override
	public QuickSearchManager getQuickSearchManager() {
		return quickSearchManager;
	}

	/**
	 * @return true, if keyboard input results in quick search
	 */
	protected boolean isKeyListenerEnabled() {
		return true;
	}
	
	protected boolean shouldResetOnChange() {
		return false;
	}

	public void refreshLater() {
		SwingUtilities.invokeLater(() -> {
			refreshTable();
			
			// The source rows are reset to null after the refresh, inside the same event-thread
			// task.
			getTableModel().setSourceRows((List)null);
		});
	}

	/**
	 * Refreshes the information in the columns. 
	 */
	public void refreshTable() {
		updateColumnHeaders(table, model);
		
		getTableModel().updateActionNames();
	}

	/**
	 * Updates the header values of all columns.
	 */
	protected void updateColumnHeaders(JTable table, ColumnTableModel tableModel) {
		tableModel.onTableReset();

	    // refresh table header values
        Enumeration cols = table.getColumnModel().getColumns();
        while (cols.hasMoreElements()) {
            TableColumn tc = (TableColumn) cols.nextElement();
            tc.setHeaderValue(tableModel.getColumnName(tc.getModelIndex()));
        }
        table.getTableHeader().repaint();
	}
	
	protected void reloadPreservingSelection() {

		// save position
		Rectangle visibleRect = getScrollPane().getViewport().getViewRect();
		
		JTable table = getMainTable();
		// Selected rows are captured as row objects before the data change, because
		// fireTableDataChanged clears the selection and may move rows to new indices.
		int indices[] = table.getSelectedRows();
		List rows = new ArrayList();
		for (int i : indices) {
			rows.add(model.getRow(i));
		}

		model.fireTableDataChanged();
			
		// restore selection
		ListSelectionModel selectionModel = table.getSelectionModel();
		selectionModel.clearSelection();
		boolean modified = false;
		// Rows that no longer exist are skipped; if none can be found, the scroll position is left
		// alone and onSelectionEmpty(false) is called instead.
		for (Object row : rows) {
			int index = model.indexOfRow(row);
			if (index > -1) {
				selectionModel.addSelectionInterval(index, index);
				modified = true;
			}
		}
		
		if (modified) {
			// restore position
			getScrollPane().scrollRectToVisible(visibleRect);
		} else {
			onSelectionEmpty(false);
		}
	}
	
	protected void onSelectionEmpty(boolean empty) {
	}

	/**
	 * Returns whether the given export format is supported by this view.
	 * @return true, if the export format is supported
	 */
	@Override
	protected boolean supportsFormat(ExportFormat context) {
		return super.supportsFormat(context) || (context == ExportFormat.CSV);
	}

	@Override
	public String getViewKey() {
		return TABLE_VIEW_KEY;
	}

	/**
	 * Returns the source data of this view.
	 * @return the source data of this view
	 */
	public abstract SourceData getSourceData();
	
	/**
	 * Called if the source data of this view has changed.
	 */
	protected void onSourceChanged() {
	}

	/**
	 * Returns the component of this view.
	 */
	@Override
	public JComponent getViewComponent() {
		return table;
	}
	
	/**
	 * Returns a textual representation of all selected rows.
	 * @return a textual representation of all selected rows
	 */
	public String getSelectedRowsAsText() {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		
		int selectedIndices[] = getTable().getSelectedRows();
		for (int index : selectedIndices) {
			List rowData = new ArrayList();
			fillRowValues(index, rowData);
			if (!rowData.isEmpty()) {
				writeTextRow(rowData, pw);
			}
		}
		
		return sw.toString();
	}
	
	@Override
	protected void writeHeaders(List<String> row) {
		TableExport.fillHeaderCells(table, 0, row);
	}
	
	/**
	 * Fills a row with data from the model.
	 * @return true, if there are values to be exported
	 */
	@Override
	protected boolean fillRowValues(int rowIdx, List<String> row) {
		return TableExport.fillRowCells(rowIdx, getDataModel(), table, 0, row);
	}
	
	protected M getDataModel() {
		return model;
	}
	
	protected JTable getTable() {
		return table;
	}
	
	@Override
	public JTable getMainTable() {
		return table;
	}
	
	protected ViewScrollPane getScrollPane() {
		return tableScrollPane;
	}

	protected JPanel getCardPanel() {
		return cardPanel;
	}
	
	protected void showCard(String key) {
		cardLayout.show(cardPanel, key);
		currentCard = key;
	}
	
	protected String getCurrentCard() {
		return currentCard;
	}

	public M getTableModel() {
		return model;
	}
	
	/**
	 * Creates a table model.
	 * @return a table model
	 */
	protected abstract M createModel();
	
	@Override
	protected void createActions() {
		super.createActions();

		// The model is created here only if it is still missing, since the toolbar and components
		// built later depend on it.
		if (model == null) {
			initModel();
		}
		
		searchBar = new QuickSearchAction(this);
		decorator = new ActionBar(this);
	}

	protected void initModel() {
		model = createModel();
	}
	
	@Override
	protected void addToolbarItems(ToolBarBuilder toolbar) {
		super.addToolbarItems(toolbar);

		// The columns menu is always created because setControlsEnabled uses it, but it is added
		// to the toolbar only for sortable models.
		menu = new ColumnsMenu(model, false);
		if (model.isSortable()) {
			toolbar.add(menu, ToolBarBuilder.PRIORITY_NORMAL);
		}
		
		toolbar.addAction(searchBar, ToolBarBuilder.PRIORITY_NORMAL);
		
		if (hasDetailPanel()) {
			toolbar.add(decorator, ToolBarBuilder.PRIORITY_NORMAL);
		}

		toolbar.addSeparator(ToolBarBuilder.PRIORITY_NORMAL);
		toolbar.add(getExtraToolbarComponent(), ToolBarBuilder.PRIORITY_NORMAL);
    }
	
	/**
	 * Initializes the component of this view.
	 */
	@Override
	protected void initComponents() {
		super.initComponents();

		quickSearchManager = new QuickSearchManager(this);

        // Selection intervals are accepted only when both ends are selectable rows, so keyboard
        // and mouse selection can never land on a total row; an interval that touches one is
        // dropped entirely rather than trimmed.
        table = createTable(new DefaultListSelectionModel() {
        	@Override
        	public void setSelectionInterval(int firstIndex, int lastIndex) {
        		if (isSelectableRow(firstIndex) && isSelectableRow(lastIndex)) {
    				super.setSelectionInterval(firstIndex, lastIndex); 								
        		}
        	}
        });
        
        if (table instanceof EditingTable) {
        	((EditingTable)table).setEditClickCount(1);
        }

        table.setName(MAIN_TABLE_NAME);
        
        // The model is set before the header and column model are built, because both read columns
        // from it.
        table.setModel(model);
        
	    TableHelper.configureTable(table);
	    
        setupHeader(table, model);
		
        model.rebuildColumnModel(table);
		
        if (isMultiSelect()) {
        	table.setSelectionMode(javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        } else {
        	table.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        }

        // put the table in a scroll pane
		tableScrollPane = new ViewScrollPane(table);
		if (isFitToWidth()) {
			tableScrollPane.setFitToWidth(true);
		} else {
			// Without fit-to-width, automatic resizing is turned off and the columns are sized
			// once to their content.
			table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			ColumnWidths.fit(table, tableScrollPane);
		}
		GuiHelper.configureScrollPane(tableScrollPane);

		// card panel holding the scroll pane
		cardLayout = new CardLayout();
		cardPanel = new JPanel(cardLayout);
		cardPanel.setOpaque(false);

		cardPanel.add(tableScrollPane, TABLE_VIEW_KEY);
		currentCard = TABLE_VIEW_KEY;
		
		renderer = new CellRenderer(this);
		
		if (hasTotalLineTable()) {
			totalLineTable = new TotalLineTable(this, table);
			tableScrollPane.setColumnFooterView(totalLineTable.createPanel());
		}
		
		contextMenu = createPopupMenu();
		
		table.getSelectionModel().addListSelectionListener(createSelectionListener());
		
		// Sort action states are initialised once here, after the table and model exist.
		sortOrderChanged(false);
	}
	
	public CellRenderer getRenderer() {
		return renderer;
	}

	/**
	 * Returns if the row may be selected.
	 * By default, total rows cannot be selected.
	 * @param row the row index
	 * @return true, if the row may be selected
	 */
	protected boolean isSelectableRow(int row) {
		return !model.isTotalRow(row);
	}
	
	/**
	 * Applies the row height and the current settings to the main table.
	 */
	protected void resetLayout() {
		table.setRowHeight(getRowHeight());
		model.applyToCurrentTable();
	}

	@Override
	public void sortOrderChanged(boolean firstOrEverySort) {
		model.updateSortActionStates();
	}

	protected boolean isFitToWidth() {
		return true;
	}

	protected void onColumnResize(ColumnDefinition<T> column, int newWidth) {
	}

	/**
	 * @return The row height for view components.
	 */
	protected int getRowHeight() {
		return UiMetrics.getRowHeight();
	}

	/**
	 * Sets the table header with its renderers and listeners.
	 */
	protected void setupHeader(JTable table, ColumnTableModel model) {
		final CellStyleTableHeader header = new CellStyleTableHeader(table);
		header.addCellDecorator(new SortHeaderDecorator(model));
		header.setDefaultRenderer(new HeaderRenderer(table));
		header.setReorderingAllowed(false);
		table.setTableHeader(header);

		// listen to column resizing
		header.addPropertyChangeListener(e -> {
			// Only the end of a resize is reported: the header sets resizingColumn to null when
			// dragging stops, and the old value is the column that was resized.
			if ( (e.getPropertyName().equals("resizingColumn")) && (e.getNewValue() == null) && (e.getOldValue() != null) ) {
				TableColumn tc = (TableColumn)e.getOldValue();
				onColumnResize(getTableModel().getColumnDefinition(tc.getModelIndex()), tc.getWidth());
			}
		});

		// transfers the selected rows as text
		table.setTransferHandler(new TableTransferHandler());
	}
	
	protected ListSelectionListener createSelectionListener() {
		return e -> {
			// Detail updates are skipped while runSilently is active or the view is not showing.
			if (!selectionSuppressed && isShowing()) {
				updateDetail();
			} 
		};
	}
	
	public boolean isSelectionSuppressed() {
		return selectionSuppressed;
	}
	
	protected void updateDetail() {
		DetailView dp = getWindow().getDetailView();
		if ( hasDetailPanel() && (dp != null) && dp.isDetailVisible() && isShowing() ) {
			dp.update(getActiveSelection(), createDetailQuery());
		}
	}
	
	protected JTable createTable(DefaultListSelectionModel model) {
		ViewTable table = new ViewTable() {

			@Override
			public boolean isCellSelectable(int row, int column) {
				return !AbstractTableView.this.model.isTotalRow(row);
			}
			
			/** 
			 * Returns the total row renderer for total rows, the default renderer otherwise.
			 */
			@Override
			public TableCellRenderer getCellRenderer(int row, int column) {
				if (AbstractTableView.this.model.isTotalRow(row)) {
					return renderer;
				}
				
				return super.getCellRenderer(row, column);
			}
			
			@Override
			public void setRowSelectionInterval(int index0, int index1) {
				// The upper bound is clamped so a range never reaches the last row when the model
				// has a total line, which sits at getRowCount() - 1; with 10 rows and a total line
				// the selection ends at row 8 at most.
				super.setRowSelectionInterval(index0, Math.min(index1, AbstractTableView.this.model.hasTotalLine() ? getRowCount() - 2 : getRowCount() - 1));
			}
			
		};
		
		table.setSelectionModel(model);
		table.getColumnModel().setSelectionModel(model);
		
		return table;
	}
	
	/**
	 * Initializes the panel that holds this view.
	 */
	@Override
	protected void initPanel() {
		super.initPanel();
		
		JPanel panel = getPanel();
		panel.setLayout(new BorderLayout());
		panel.add(cardPanel, BorderLayout.CENTER);
	}
	
	@Override
	protected void installListeners() {
		super.installListeners();
		
		OptionListeners.register(this, AbstractTableView::resetLayout);
		
		installMouseListeners(table, tableScrollPane);
		
		TableHelper.installTableActions(table);
		
		DragSupport.install(table, this::onDragEvent);
		
		if (isKeyListenerEnabled()) {
			// change selection on key press
			table.addKeyListener(quickSearchManager.createKeyListener());
		}
	}

	protected void onDragEvent(DragEvent e) {
		Object payload = e.getPayload();
		if (payload instanceof CellRenderer.DragPayload) {
			renderer.setActive(true);
			// A renderer drag payload activates the total-row renderer and then always throws;
			// dataReplaced switches the renderer off again later on the event thread.
			throwUnsupported();
		}
	}
	
	/**
	 * Deactivates the cell renderer for total rows again.
	 */
	@Override
	public void dataReplaced() {
		EventQueue.invokeLater(() -> {
			renderer.setActive(false);
		});
	}

	protected void throwUnsupported() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Stops editing and releases the popup menu when the view is detached.
	 */
	@Override
	public void onDetach() {
		finishEditing();
		
		if (contextMenu != null) {
			contextMenu.dispose();
		}
		
		super.onDetach();
	}
	
	public boolean handleRowClick(JTable table, MouseEvent e) {
		return false;
	}
	
	/**
	 * Installs mouse listeners on the table and the header
	 * @param table the table
	 * @param viewport The scroll pane that encloses the table.
	 */
	protected void installMouseListeners(JTable table, JScrollPane viewport) {
		table.getTableHeader().addMouseListener(createHeaderListener(table));

		MouseListener listener = createRowMouseListener(table);
		table.addMouseListener(listener);
		table.addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseDragged(MouseEvent e) {
				dragged = true;
			}
		});
		
		viewport.getViewport().addMouseListener(listener);
	}
	
	/**
	 * Returns if an action is available based on its ID.
	 * The default implementation returns false while the selection is locked.
	 * @param id the action ID
	 * @return true, if the action is available
	 */
	public boolean isAvailable(String id) {
		return !isSelectionLocked();
	}
	
	protected boolean isSelectionLocked() {
		ContextMenu cm = getPopupMenu();
		
		// Selection counts as locked while the view is hidden, while the popup is open, or during
		// a drag in a multi-select table; the drag flag is set on mouse drag and cleared on mouse
		// release.
		return !isShowing() || ( (cm != null) && cm.isShowing() ) || (isMultiSelect() && dragged);
	}

	protected ListSelectionListener createSelectionChangeListener(JTable table) {
		return e -> {
			if (!getPopupMenu().isShowing()) {
				onSelectionEmpty(table.getSelectedRow() > -1);
			}
		};
	}

	protected MouseListener createHeaderListener(JTable table) {
		return new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				int headerCol = table.getTableHeader().columnAtPoint(e.getPoint());
				if (headerCol > -1) {
					// The header column is converted to the model index before toggling the sort,
					// so the right column is sorted even when view and model order differ.
					model.toggleSort(table.convertColumnIndexToModel(headerCol), true);
				}
			}
		};
	}

	protected MouseListener createRowMouseListener(JTable table) {
		return new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				showPopup(e);
			}
			@Override
			public void mouseReleased(MouseEvent e) {
				dragged = false;
				showPopup(e);
			}
			@Override
			public void mouseClicked(MouseEvent e) {
				int row = table.rowAtPoint(e.getPoint());
				// Clicks on total rows are ignored; a row that handleRowClick consumes does not
				// open the popup.
				if (isSelectableRow(row)) {
					if (handleRowClick(table, e)) {
						return;
					}
					
					showPopup(e);
				}
			}

			/**
			 * Shows the popup menu of the table if the event is a popup trigger.
			 * 
			 * @param e the mouse event
			 */
			private void showPopup(MouseEvent e) {
				// The popup trigger is checked on press, release and click, because which of these
				// events carries it differs by platform.
				if (!e.isPopupTrigger()) {
					return;
				}
				
				if (!table.isShowing()) {
					return;
				}
				
				if (isPopupDisabled()) {
					return;
				}
				
				int row = table.rowAtPoint(e.getPoint());

				// When isSelectRowOnPopup is enabled and the clicked row is not already selected,
				// it replaces the selection so the menu acts on the row under the pointer; an
				// existing multi-row selection is kept when the click is inside it.
				if ( (row > -1) && (isSelectRowOnPopup()) && (!table.isRowSelected(row)) ) {
					table.clearSelection();
					table.getSelectionModel().setSelectionInterval(row, row);
				}
				
				contextMenu.show(table, e.getX(), e.getY());
			}
		};
	}

	protected boolean isPopupDisabled() {
		return false;
	}
	
	public boolean isMultiSelect() {
		return false;
	}
	
	/**
	 * Creates a pop-up menu for the main table.
	 * @return a pop-up menu for the main table
	 */
	protected ContextMenu createPopupMenu() {
		return new TableContextMenu(this);
	}
	
	protected ContextMenu getPopupMenu() {
		return contextMenu;
	}

	protected boolean isSelectRowOnPopup() {
		return false;
	}

	/**
	 * Adds properties to the export.
	 * @param properties the export properties
	 */
	@Override
	protected void addExportProperties(List<ColumnSpec> properties) {
		super.addExportProperties(properties);
		
		// A sorted-by property is exported only when a sort column is set.
		int sortedIdx = getTableModel().getSortColumnIndex();
		if (sortedIdx > -1) {
			properties.add(new ColumnSpec(FrontendMessages.getMessage("sorted.by.parameter.label"), SORTED_BY_KEY, model.getColumnName(sortedIdx)));
		}
	}
	
	@Override
	protected synchronized boolean writeContent(final PrintWriter out, File f, TaskMonitor monitor) {
		writeTableStart(out);
		writeHeaderRow(out);
		
		writeTable(out, monitor, f);
		
		writeTableEnd(out);
		
		return true;
	}

    public static void writeTableEnd(PrintWriter out) {
		out.print("</table>\n");
    }

    public static void writeTableStart(PrintWriter out) {
		out.print(
				"<style>th {border-color: #BBBBBB;}\n" +
				"td {border-color: #BBBBBB;whitespace:nowrap;}</style>"
				);
        out.print(
        		"<table class=\"monitor\" border=\"1\" cellpadding=\"3\" style=\"border-collapse:collapse;border-color:#BBBBBB;\">\n"
				);
    }
    
    private void writeHeaderRow(final PrintWriter out) {
		TableColumnModel columnModel = table.getColumnModel();
		int cols = columnModel.getColumnCount();

		out.print("<tr>");
		for (int i = 0; i < cols; i++) {
			out.print("<th>");
			int col = columnModel.getColumn(i).getModelIndex();
			out.print(model.getColumnName(col));
			out.print("</th>");
		}
		out.print("</tr>\n");
    }

	protected void writeTable(PrintWriter out, TaskMonitor monitor, File zipFile) {
		writeRows(table, out, monitor, zipFile, false);
		
		if (hasTotalLineTable()) {
			writeRows(totalLineTable, out, monitor, zipFile, true);
		}
	}
	
	protected void writeRows(JTable table, PrintWriter out, TaskMonitor monitor, File zipFile, boolean totalLine) {

		TableColumnModel columnModel = table.getColumnModel();
		TableModel model = table.getModel();

		int cols = columnModel.getColumnCount();
		int rows = model.getRowCount();
		
		HeaderSpan headerSpan = new HeaderSpan(cols);

		if (totalLine) {
			headerSpan.setTotalLine(true);
		}
		
		// Rows are written in batches of 100, each run on the event thread, so renderers are used
		// on the thread that owns them while cancellation is checked between batches rather than
		// only at the end.
		int batchSize = 100;

		for (int start = 0; start < rows; start += batchSize) {
			
			int from = start;
			int to = Math.min(start + batchSize, rows);

			GuiHelper.runAndWait(() -> {

				for (int i = from; i < to; i++) {
					writeRow(table, out, zipFile, cols, columnModel, i, model, headerSpan);
				}

			});
			
			// Cancelling stops after the current batch, leaving the rows written so far in the
			// output and the table still open for writeTableEnd.
			if ( (monitor != null) && (monitor.isCanceled()) ) {
				break;
			}
		}
	}

	private void writeRow(JTable table, PrintWriter out, File zipFile, int cols, TableColumnModel columnModel,
			int row, TableModel tableModel, HeaderSpan headerSpan) {
		// write out rows
		out.print("<tr>");
		for (int j = 0; j < cols; j++) {
			int col = columnModel.getColumn(j).getModelIndex();

			// Cells are written through the table's renderers so the export shows the same text as
			// the screen; the renderer is looked up by view column while the value comes from the
			// model column.
			Component c = table.getCellRenderer(row, j).getTableCellRendererComponent(
					table,
					tableModel.getValueAt(row, col),
					false,
					false,
					row,
					col);
			
			// Tree cells wrap the real renderer in a panel, so it is unwrapped first or it would
			// be exported as a plain panel.
			if (c instanceof TreeExpandablePanel) {
				c = ((TreeExpandablePanel)c).getActualRenderer();
			}

			if (c instanceof JLabel) {
				headerSpan.writeLabelCell((JLabel)c, out, zipFile);
			} else if (c instanceof JPanel) {
				headerSpan.writePanelCell((JPanel)c, out, zipFile);
			} else {
				// Renderers that are neither labels nor panels produce an empty cell so every row
				// keeps the same number of columns.
				out.print("<td>&nbsp;</td>");
			}
		}

		out.print("</tr>\n");
	}
	
	/**
	 * Updates the totals of the model.
	 */
	@Override
	public void refreshTotals() {
	    model.updateTotals();
	}

	/**
	 * Repaints total line if it exists.
	 */
	@Override
	public void repaintTotalLine() {
		if (hasTotalLineTable()) {
			totalLineTable.repaint();
		}
	}
	
	public void finishEditing() {
		if (table instanceof EditingTable) {
			((EditingTable)table).stopEditing();
		}
	}
	
	/**
	 * Returns the selected tooltip.
	 * @return the selected tooltip
	 */
	public Tooltip getActiveSelection() {
		if (table instanceof NestedTable) {
			Tooltip item = ((NestedTable)table).getSelectedItem();
			
			if (item != null) {
				return item;
			}
		}
		
		Tooltip special = getSelectionKind(table);
		if (special != null) {
			return special;
		}
		
		// not handled, so infer from data
		Object row = model.getRow(table.getSelectedRow());
		return model.getRowDetails(row);
	}
	
	/**
	 * Determines a special kind of tooltip if not exactly one row is selected.
	 * @param table the table
	 * @return a special kind of tooltip if not exactly one row is selected
	 */
	protected Tooltip getSelectionKind(JTable table) {
		int count = table.getSelectedRowCount();
		if (count > 1) {
			return MULTIPLE_ROWS_SELECTED;
		} else if (count == 0) {
			return Tooltip.EMPTY;
		}
		
		return null;
	}

	public boolean hasDetailPanel() {
		// detail view not supported by default
		return false;
	}

	@Override
	public void onHidden() {
		super.onHidden();
		
		finishEditing();
	}

	/**
	 * Runs the specified code without sending any selection events directly but fires a new one when finished.
	 * @param r the code to run
	 */
	protected void runSilently(Runnable r) {
		// The flag is reset in finally so an exception from the runnable cannot leave detail
		// updates switched off; one update is sent after the run in place of the suppressed
		// events.
		selectionSuppressed = true;
		try { 
			r.run();
		} finally {
			selectionSuppressed = false;
		}
		
		updateDetail();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// stop editing in case we are editing now
		finishEditing();
	}

	protected List<T> getSelectedItems() {
		return Arrays.stream(getMainTable().getSelectedRows())
		.mapToObj(getTableModel()::getRow)
		.collect(Collectors.toList());
	}
	
	public String getAddMoreRowsLabel() {
		return FrontendMessages.getMessage("add.more.rows.label");
	}
	
	public String getRowCountText(int rows, Long total) {
		return FrontendMessages.getMessage("showing.0.of.1.rows", rows, total);
	}
	
	public String getCalculatingLabel() {
		return FrontendMessages.getMessage("calculating.more.rows.label");
	}

	public int countSelectedRows() {
		return getMainTable().getSelectedRowCount();
	}
	
	public void updateLastRow() {
		// With an empty model this is -1.
		int last = model.getRowCount() - 1;
		model.fireTableCellUpdated(last, 0);
	}

	public void setAutoscroll(boolean newValue) {
		table.setAutoscrolls(newValue);
	}
	
	public boolean isPaged() {
		return false;
	}
	
	/**
	 * Returns a message to be shown if there is no data.
	 * @return a message to be shown if there is no data
	 */
	public String getEmptyMessage() {
		return "";
	}

	/**
	 * Replaces the current data with the specified items.
	 * 
	 * @param items the new items
	 * @return true, if the last selection could be restored  
	 */
	protected boolean replaceData(List<? extends T> items) {
		// remember position of the selected row relative to the viewport, so that the row
		// remains at the same vertical position in the viewport
		
		int index = table.getSelectedRow();
		M model = getTableModel();
		
		T row;
		if (index > -1) {
			// The row object, not its index, is remembered so it can be found again by indexOfRow
			// after the data is replaced.
			row = model.getRow(index);
		} else {
			row = null;
		}
		
		// The offset has to be captured before setSourceRows replaces the rows, because afterwards
		// the selected index points at different data.
		int offset = computeScrollOffset(tableScrollPane, table);
		model.setSourceRows(items);
		
		if (row != null) {
			// try to select the same row again, then restore old scrolling position
			int newIndex = model.indexOfRow(row);
			if (newIndex > -1) {
				table.getSelectionModel().setSelectionInterval(newIndex, newIndex);

				restoreScroll(offset, tableScrollPane, table);

				return true;
			} else {
				onSelectionEmpty(false);
			}
		}
		
		return false;
	}
	
	protected void restoreScroll(int offset, ViewScrollPane scrollPane, JTable table) {
		if (offset >= 0) {
			// Validation comes first so the row rectangles reflect the new data before the offset
			// is measured again.
			scrollPane.validate();
			int newOffset = computeScrollOffset(scrollPane, table);
			if (newOffset >= 0) {
				JScrollBar vsb = scrollPane.getVerticalScrollBar();
				// The scroll bar is shifted by the change in offset so the reselected row keeps
				// its vertical position; if the row moved from offset 120 to 180, the bar moves
				// down by 60.
				vsb.setValue(vsb.getValue() + (newOffset - offset));
			}
		}
	}

	protected int computeScrollOffset(ViewScrollPane scrollPane, JTable table) {
		Rectangle rect = getSelectedRowRect(table);
		if (rect != null) {
			int viewY = scrollPane.getVerticalScrollBar().getValue();
			// Offset is the distance from the top of the viewport to the bottom edge of the
			// selected row; a row with y=400 and height 20 under a scroll value of 300 gives 120.
			// Returns -1 when nothing is selected.
			return rect.y + rect.height - viewY;
		}
		
		return -1;
	}

	private Rectangle getSelectedRowRect(JTable table) {
		int selectedRow = table.getSelectedRow();
		
		if (selectedRow > -1) {
			return table.getCellRect(selectedRow, 0, false);
		}
		
		return null;
	}

	/**
	 * Selects the row and displays the details at the specified location.
	 * If the detail view is not visible, it is shown with the details of the row first.
	 * 
	 * @param row the row index
	 * @param tooltipLocation the location of the details
	 */
	public void onRowSelected(int row, int tooltipLocation) {
		if (!hasDetailPanel()) {
			return;
		}

		selectRow(row);
		DetailView dp = getWindow().getDetailView();
		if ( (dp == null) || (!dp.isDetailVisible()) ) {		// detail view not shown => we must update it
			stopTableEditing();
			// If the detail view is hidden, editing is stopped and the view is opened with this
			// row's details before it is positioned.
			getWindow().showDetail(model.getRowDetails(model.getRow(row)));
		}
		
		// Positioning is deferred so it runs after the detail view has been shown.
		EventQueue.invokeLater(() -> getWindow().getDetailView().showAt(tooltipLocation));
	}

	protected void selectRow(int row) {
		table.getSelectionModel().setSelectionInterval(row, row);
	}

	protected void stopTableEditing() {
		if (table.isEditing()) {
			table.getCellEditor().stopCellEditing();
		}
	}

	/**
	 * Creates a detail query for the calculated columns if multiple rows are selected.
	 * 
	 * @return a detail query, or <code>null</code> if not more than one row is selected
	 */
	public DetailQuery createDetailQuery() {
		List calculateColumns = model.getColumns().stream().filter(c -> c.getAggregation() == ColumnDefinition.SummaryMode.CALCULATE).toList();
		
		// A query is built only for more than one selected row; with zero or one the result is
		// null.
		if (countSelectedRows() > 1) {
			return new ListDetailQuery<>(calculateColumns, getSelectedItems());
		}
		
		return null;
	}
	
	/**
	 * Transfers a descriptive text of the selected rows.
	 */
	private class TableTransferHandler extends TransferHandler {
		final AbstractTableView owner;

		private TableTransferHandler() {
			this.owner = AbstractTableView.this;
		}

		@Override
		protected Transferable createTransferable(JComponent c) {
			return new TextTransferable(owner.getSelectedRowsAsText(), DataFlavor.stringFlavor);
		}
		@Override
		public int getSourceActions(JComponent c) {
			return TransferHandler.COPY;
		}
	}
}
