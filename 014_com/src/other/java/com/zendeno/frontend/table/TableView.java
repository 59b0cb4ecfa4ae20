/*
 * A base view that puts a sortable table model and its JTable inside a scroll pane on a card
 * panel, and wires up quick search, sort actions, a context menu, an optional footer table and the
 * detail dialog. Setup is spread over superclass hooks that rely on one another. addMenus and
 * initCliOptions use the model and actions created in initExportButton. initListeners needs the
 * cardPanel built in initCliOptions. initExportButton2 needs the table and the quick-search
 * controller. Export writes the table as HTML or as text, and selection changes update the detail
 * dialog unless runWithoutSelectionEvents is suppressing them.
 */
package com.zendeno.frontend.table;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.quicksearch.QuickSearchAction;
import com.welneria.framework.gui.quicksearch.QuickSearchController;
import com.welneria.framework.gui.quicksearch.QuickSearchHandler;
import com.welneria.framework.gui.quicksearch.QuickSearchMode;
import com.welneria.framework.gui.quicksearch.SearchCriteria;
import com.welneria.framework.gui.quicksearch.SearchDelegate;
import com.welneria.framework.gui.table.EnhancedTable;
import com.welneria.framework.gui.table.SearchableComponent;
import com.jidesoft.grid.TreeExpandablePanel;
import com.jidesoft.swing.JideScrollPane;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.settings.FilterEvent;
import com.zendeno.export.ExportFormat;
import com.zendeno.view.ViewSettingsBase;
import com.zendeno.frontend.views.ProfilerWindow;
import com.zendeno.frontend.widgets.ActionDescriptor;
import com.zendeno.frontend.widgets.DetailDialog;
import com.zendeno.frontend.widgets.ExportableView;
import com.zendeno.frontend.widgets.SectionPanel;
import com.zendeno.frontend.widgets.SortMenu;
import com.zendeno.frontend.widgets.SortSource;
import com.zendeno.frontend.widgets.ViewColumn;
import com.zendeno.frontend.view.detail.action.MoveItemAction;
import com.zendeno.frontend.actions2.ShowRowDetailsAction;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public abstract class TableView<F extends ProfilerWindow, M extends SortableTableModel<?>>
        extends ExportableView<F> implements QuickSearchHandler, SearchDelegate, SortSource
{
    /**
     * The card name under which the scroll pane is registered. stripMarkers switches cards by this
     * kind of name.
     */
    public static final String TABLE_CARD = "table";
    public static final String MAIN_TABLE = "mainTable";

    private M model;
    private JTable table;
    private JideScrollPane scrollPane;
    private JPanel cardPanel;
    private CardLayout cardLayout;
    private String currentCard;
    private ContextMenuBuilder popupMenu;
    private ShowRowDetailsAction chooser;
    private QuickSearchAction headerMenu;
    /**
     * Sort actions built by the model. refreshColumns rebuilds them, and updateFilters gives the
     * icon for the current sort to the one action that matches the sort column.
     */
    private List<MoveItemAction> filters;
    private QuickSearchController tableActions;
    private JMenu menu;
    /**
     * Only created when hasFooterView() is true and otherwise null, which is why every use first
     * checks hasFooterView().
     */
    private SpanTable footer;
    /**
     * Set only while runWithoutSelectionEvents is running. During that time the selection listener
     * skips detail updates.
     */
    private boolean suppressSelection;

    public TableView( SectionPanel<F> parent )
    {
        super( parent );
    }

    public TableView( SectionPanel<F> parent, ViewColumn<F> display )
    {
        super( parent, display );
    }

    @Override
    public void startSearch()
    {
        tableActions.showPopup( table );
    }

    @Override
    public void onDisplayClosed()
    {
    }

    @Override
    public boolean selectMatchingRow( SearchCriteria search, QuickSearchMode mode )
    {
        // quickSearch returns a row index, or a negative value when nothing matches. A match
        // selects the row and scrolls to it.
        int index = model.quickSearch( search, mode );
        if ( index > -1 )
        {
            selectRow( index );
            return true;
        }
        return false;
    }

    @Override
    public void onDataChanged()
    {
        model.clearSearchHighlight();
    }

    public void selectRow( int row )
    {
        // A negative row clears the controller's current match instead of changing the selection.
        if ( row > -1 )
        {
            Rectangle rect = table.getCellRect( row, 0, true );
            table.scrollRectToVisible( rect );
            table.getSelectionModel().setSelectionInterval( row, row );
        }
        else
        {
            tableActions.resetMatch();
        }
    }

    public void resetTableState()
    {
        tableActions.refreshSearch();
    }

    /**
     * Reacts only when the event value equals the class name of the selected object. Reloading the
     * table data happens only if isRefreshOnChange() allows it (false here), but the selection is
     * refreshed in either case.
     */
    @Override
    public synchronized void onRecordChanged( FilterEvent event )
    {
        super.onRecordChanged( event );
        ViewSettingsBase selected = getSelectedObject();
        if ( selected == null )
        {
            return;
        }
        if ( event.getValue().equals( selected.getClassName() ) )
        {
            if ( isRefreshOnChange() )
            {
                getDataModel().updateTable();
            }
            refreshSelection();
        }
    }

    /**
     * menu, headerMenu and chooser must already exist when this is called, so it must not run
     * before initExportButton and addMenus have completed.
     */
    @Override
    public void setEnabled2( boolean enabled )
    {
        super.setEnabled2( enabled );
        menu.setEnabled( enabled );
        headerMenu.setEnabled( enabled );
        chooser.setEnabled( enabled );
    }

    @Override
    public void onTableOpen()
    {
        super.onTableOpen();
        // Old rows are dropped before header names and sort action names are recomputed.
        model.clearRows();
        refreshTable();
    }

    @Override
    public void onRefreshed()
    {
        super.onRefreshed();
        refreshTable();
    }

    @Override
    public void onLayoutChanged()
    {
        super.onLayoutChanged();
        applyAction( getMenuAction() );
    }

    public QuickSearchAction getHeaderMenu()
    {
        return headerMenu;
    }

    public ShowRowDetailsAction getChooser()
    {
        return chooser;
    }

    @Override
    public List<MoveItemAction> getSortOptions()
    {
        return filters;
    }

    /**
     * The header is repainted so that its sort indicator shows the new sort.
     */
    @Override
    public void applySort( int index, boolean sort )
    {
        model.sortByColumn( index, sort );
        table.getTableHeader().repaint();
    }

    @Override
    public int getSelectedIndex()
    {
        return model.getSortColumn();
    }

    @Override
    public int getDefaultIndex()
    {
        return model.getInitialSortColumn();
    }

    /**
     * For example, if column 2 is sorted ascending, the action with index 2 gets the ascending
     * icon and every other action has its icon reset.
     */
    public void updateFilters()
    {
        int column = getSelectedIndex();
        for ( MoveItemAction filter : filters )
        {
            if ( filter.getIndex() == column )
            {
                filter.updateIcon( model.isSortAscending() );
            }
            else
            {
                filter.resetIcon();
            }
        }
    }

    protected QuickSearchController getTableActions()
    {
        return tableActions;
    }

    protected boolean isKeyboardEnabled()
    {
        return true;
    }

    protected boolean isRefreshOnChange()
    {
        return false;
    }

    /**
     * Deferred to the Swing event thread. Header names are refreshed first, then setRows is called
     * with null.
     */
    public void refreshLater()
    {
        SwingUtilities.invokeLater( () -> {
            refreshTable();
            getDataModel().setRows( (ArrayList<?>) null );
        } );
    }

    public void refreshTable()
    {
        updateHeaderNames( table, model );
        getDataModel().updateSortActionNames();
    }

    /**
     * The model is notified first. Each header then takes its name from the column's model index,
     * so reordered columns keep the right names.
     */
    protected void updateHeaderNames( JTable table, SortableTableModel tableModel )
    {
        tableModel.onDataChanged();
        Enumeration<TableColumn> columns = table.getColumnModel().getColumns();
        while ( columns.hasMoreElements() )
        {
            TableColumn column = columns.nextElement();
            int modelIndex = column.getModelIndex();
            column.setHeaderValue( tableModel.getColumnName( modelIndex ) );
        }
        table.getTableHeader().repaint();
    }

    protected void restoreSelection()
    {
        // The viewport position and the row objects are captured before fireTableDataChanged,
        // because view indexes can shift afterwards.
        Rectangle view = getScrollPane().getViewport().getViewRect();
        JTable table = getTable();
        int[] rows = table.getSelectedRows();
        Object[] selected = new Object[rows.length];
        for ( int i = 0; i < rows.length; i++ )
        {
            selected[i] = model.getRow( rows[i] );
        }
        model.fireTableDataChanged();
        ListSelectionModel selection = table.getSelectionModel();
        selection.clearSelection();
        boolean changed = false;
        // Rows are selected again by object. For example, if A and B were in rows 3 and 5 and
        // afterwards A is at row 1 and B is gone, only row 1 is selected. If no object survives,
        // the scroll position is not restored and onSelectionChanged(false) is called instead.
        for ( Object o : selected )
        {
            int index = model.indexOfRow( o );
            if ( index > -1 )
            {
                selection.addSelectionInterval( index, index );
                changed = true;
            }
        }
        if ( changed )
        {
            getScrollPane().scrollRectToVisible( view );
        }
        else
        {
            onSelectionChanged( false );
        }
    }

    protected void onSelectionChanged( boolean anySelected )
    {
    }

    @Override
    protected boolean isFormatSupported( ExportFormat format )
    {
        // Adds CSV to whatever formats the superclass supports.
        return super.isFormatSupported( format ) || format == ExportFormat.CSV;
    }

    public abstract ViewSettingsBase getSelectedObject();

    protected abstract void refreshSelection();

    @Override
    public JComponent getTableComponent()
    {
        return table;
    }

    @Override
    protected void collectRows( List<String> result )
    {
        // Text export writes the header texts first. hasMoreRows then adds one row at a time and
        // reports whether that row existed.
        TableTextExtractor.addHeaderTexts( table, 0, result );
    }

    @Override
    protected boolean hasMoreRows( int row, List<String> result )
    {
        return TableTextExtractor.addRowTexts( row, getModel2(), table, 0, result );
    }

    protected M getModel2()
    {
        return model;
    }

    protected JTable getTable()
    {
        return table;
    }

    protected JScrollPane getScrollPane()
    {
        return scrollPane;
    }

    protected JPanel getCardPanel()
    {
        return cardPanel;
    }

    /**
     * Shows the named card and records it so that getCurrentCard can report it.
     */
    protected void stripMarkers( String card )
    {
        cardLayout.show( cardPanel, card );
        currentCard = card;
    }

    protected String getCurrentCard()
    {
        return currentCard;
    }

    public M getDataModel()
    {
        return model;
    }

    protected abstract M createModel();

    @Override
    protected void initExportButton()
    {
        super.initExportButton();
        // The model must be created first because the sort actions come from it. headerMenu and
        // chooser are later used by addMenus and setEnabled2.
        model = createModel();
        filters = model.createSortActions();
        headerMenu = new QuickSearchAction( this );
        chooser = new ShowRowDetailsAction( this );
    }

    @Override
    protected void addMenus( MenuBuilder menu )
    {
        super.addMenus( menu );
        // The SortMenu is always created, even when hasMenu() keeps it off the menu, because
        // setEnabled2 calls it unconditionally.
        this.menu = new SortMenu( this );
        if ( hasMenu() )
        {
            menu.add( this.menu, MenuBuilder.PRIORITY_NORMAL + 50 );
        }
        menu.add( headerMenu, MenuBuilder.PRIORITY_NORMAL + 50 );
        if ( hasDetailPanel() )
        {
            menu.add( chooser, MenuBuilder.PRIORITY_NORMAL + 50 );
        }
        menu.addSeparator( MenuBuilder.PRIORITY_NORMAL + 50 );
        menu.add( getMenuAction(), MenuBuilder.PRIORITY_NORMAL + 50 );
    }

    protected boolean hasMenu()
    {
        return true;
    }

    @Override
    protected void initCliOptions()
    {
        super.initCliOptions();
        // The controller is created before the table because the key handler and startSearch use
        // it.
        tableActions = new QuickSearchController( this );
        table = createTable();
        if ( table instanceof SearchableComponent )
        {
            SearchableComponent dTable = (SearchableComponent) table;
            dTable.setMode( 1 );
        }
        table.setName( MAIN_TABLE );
        table.setModel( model );
        // installTable runs after setModel so the model sees the table with itself already
        // attached.
        model.installTable( table );
        ListSelectionModel selectionModel = table.getSelectionModel();
        if ( isSingleSelection() )
        {
            table.setSelectionMode( ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );
        } else
        {
            table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        }
        table.getTableHeader().setDefaultRenderer( new SortableHeaderRenderer2( table ) );
        scrollPane = new JideScrollPane( table );
        scrollPane.setBorder( null );
        SwingLafUtils.whiteScrollViewport( scrollPane );
        cardLayout = new CardLayout();
        cardPanel = new JPanel( cardLayout );
        cardPanel.add( scrollPane, TABLE_CARD );
        currentCard = TABLE_CARD;
        // The footer table shares the main table and sits in the scroll pane's column footer.
        if ( hasFooterView() )
        {
            footer = new SpanTable( this, table );
            scrollPane.setColumnFooterView( footer.createPanel() );
        }
        popupMenu = createPopupMenu();
        selectionModel.addListSelectionListener( createSelectionListener() );
        // Runs last so the sort icons match the model's initial sort.
        updateFilters();
    }

    protected ListSelectionListener createSelectionListener()
    {
        return event -> {
            // The detail dialog is updated on each selection change, except while
            // suppressSelection is set.
            if ( !suppressSelection )
            {
                updateSelectionInfo();
            }
        };
    }

    protected void updateSelectionInfo()
    {
        DetailDialog details = getOwnerPanel().getDetailDialog();
        // Text is pushed only when the view has a detail panel, the dialog exists and is open, and
        // this view is showing.
        boolean show = hasDetailPanel() && ( details != null && details.isOpen() );
        if ( show && isShowing() )
        {
            details.showText( getSelectionSummary() );
        }
    }

    protected JTable createTable()
    {
        return new EnhancedTable();
    }

    @Override
    protected void initListeners()
    {
        super.initListeners();
        JPanel panel = getContentPanel();
        panel.setLayout( new BorderLayout() );
        panel.add( cardPanel, BorderLayout.CENTER );
    }

    protected boolean hasFooterView()
    {
        return false;
    }

    @Override
    protected void initExportButton2()
    {
        super.initExportButton2();
        addMouseListeners( table, scrollPane );
        // The quick-search key handler is attached only when isKeyboardEnabled() is true, which is
        // the default.
        if ( isKeyboardEnabled() )
        {
            table.addKeyListener( tableActions.getKeyHandler() );
        }
    }

    /**
     * Returning true consumes the click, so the popup check is skipped for it.
     */
    public boolean handleMouseClick( JTable table, MouseEvent event )
    {
        return false;
    }

    protected void addMouseListeners( JTable table, JScrollPane scrollPane )
    {
        // The popup listener is added to the viewport as well, so clicks in the empty area below
        // the rows also open the menu.
        table.getTableHeader().addMouseListener( createHeaderClickListener( table ) );
        MouseListener listener = createPopupListener( table );
        table.addMouseListener( listener );
        scrollPane.getViewport().addMouseListener( listener );
    }

    protected ListSelectionListener createButtonStateListener( final JTable table )
    {
        // Reports whether any row is selected. It is not registered anywhere in this class.
        return event -> onSelectionChanged( table.getSelectedRow() > -1 );
    }

    protected MouseListener createHeaderClickListener( final JTable table )
    {
        return new MouseAdapter()
        {
            @Override
            public void mouseClicked( MouseEvent e )
            {
                JTableHeader header = table.getTableHeader();
                // The clicked view column is converted to a model index before sorting. Clicks
                // outside every column (-1) are ignored.
                int column = header.columnAtPoint( e.getPoint() );
                if ( column > -1 )
                {
                    int modelIndex = table.convertColumnIndexToModel( column );
                    applySort( modelIndex, true );
                }
            }
        };
    }

    protected MouseListener createPopupListener( final JTable table )
    {
        return new MouseAdapter()
        {
            @Override
            public void mousePressed( MouseEvent event )
            {
                showPopupIfTriggered( event );
            }

            @Override
            public void mouseReleased( MouseEvent event )
            {
                showPopupIfTriggered( event );
            }

            @Override
            public void mouseClicked( MouseEvent event )
            {
                if ( handleMouseClick( table, event ) )
                {
                    return;
                }
                showPopupIfTriggered( event );
            }

            private void showPopupIfTriggered( MouseEvent event )
            {
                // The popup trigger is checked on press, release and click because Swing platforms
                // differ on which mouse event is the trigger.
                if ( !event.isPopupTrigger() )
                {
                    return;
                }
                int x = event.getX();
                int y = event.getY();
                if ( table.isShowing() && !isPopupSuppressed() )
                {
                    Point p = new Point( x, y );
                    int row = table.rowAtPoint( p );
                    // When isSelectOnPopup() is true, right-clicking an unselected row replaces
                    // the selection with that row. Right-clicking a row that is already selected
                    // keeps a multi-row selection intact.
                    if ( row > -1 && isSelectOnPopup() && !table.isRowSelected( row ) )
                    {
                        table.clearSelection();
                        table.getSelectionModel().setSelectionInterval( row, row );
                    }
                    popupMenu.show( table, x, y );
                }
            }
        };
    }

    protected boolean isPopupSuppressed()
    {
        return false;
    }

    /**
     * When true, the table allows multiple interval selection, otherwise single selection.
     */
    protected boolean isSingleSelection()
    {
        return false;
    }

    protected ContextMenuBuilder createPopupMenu()
    {
        return new DefaultContextMenuBuilder( this );
    }

    protected ContextMenuBuilder getPopupMenu()
    {
        return popupMenu;
    }

    protected boolean isSelectOnPopup()
    {
        return false;
    }

    @Override
    protected void collectHeaders( List<ActionDescriptor> result )
    {
        super.collectHeaders( result );
        int column = getSelectedIndex();
        // A negative sort column means nothing is sorted, and no "Sorted by" entry is added.
        if ( column > -1 )
        {
            result.add( new ActionDescriptor( "Sorted by", model.getColumnName( column ) ) );
        }
    }

    @Override
    protected synchronized boolean writeBody( PrintWriter writer, File rootDir )
    {
        writer.print( "<style>th {border-color: #BBBBBB;}\n" +
                "td {border-color: #BBBBBB;whitespace:nowrap;}</style>" );
        writer.print( "<table class=\"monitor\" border=\"1\" cellpadding=\"3\" " +
                "style=\"border-collapse:collapse;border-color:#BBBBBB;\">\n" );
        // The header row comes first, then the body rows and the optional footer rows, and finally
        // the table tag is closed. The method always returns true.
        writeHtml( writer );
        writeHtmlHeader( writer, rootDir );
        writer.print( "</table>\n" );
        return true;
    }

    private void writeHtml( PrintWriter writer )
    {
        TableColumnModel columnModel = table.getColumnModel();
        int columnCount = columnModel.getColumnCount();
        writer.print( "<tr>" );
        // Headers are written in view order, and each name is taken from the column's model index.
        for ( int i = 0; i < columnCount; i++ )
        {
            writer.print( "<th>" );
            int modelIndex = columnModel.getColumn( i ).getModelIndex();
            writer.print( model.getColumnName( modelIndex ) );
            writer.print( "</th>" );
        }
        writer.print( "</tr>\n" );
    }

    protected void writeHtmlHeader( PrintWriter writer, File rootDir )
    {
        writeTableRows( table, writer, rootDir, false );
        if ( hasFooterView() )
        {
            writeTableRows( footer, writer, rootDir, true );
        }
    }

    protected void writeTableRows( JTable table, PrintWriter writer, File rootDir, boolean bold )
    {
        TableColumnModel columnModel = table.getColumnModel();
        TableModel model = table.getModel();
        int columnCount = columnModel.getColumnCount();
        int rowCount = model.getRowCount();
        // A new cell writer is made for each table so that bold and colspan state never carries
        // over. Footer rows are written with bold set.
        HtmlCellWriter cellwriter = new HtmlCellWriter( columnCount );
        if ( bold )
        {
            cellwriter.setBold( true );
        }
        for ( int row = 0; row < rowCount; row++ )
        {
            writer.print( "<tr>" );
            for ( int i = 0; i < columnCount; i++ )
            {
                int modelIndex = columnModel.getColumn( i ).getModelIndex();
                TableCellRenderer renderer = table.getCellRenderer( row, i );
                Object value = model.getValueAt( row, modelIndex );
                Component component = renderer.getTableCellRendererComponent( table, value,
                        false, false, row, modelIndex );
                // An expandable tree panel is unwrapped so its actual renderer is exported.
                // JLabels and JPanels become cells, and any other component becomes an empty
                // non-breaking-space cell.
                if ( (Object) component instanceof TreeExpandablePanel )
                {
                    TreeExpandablePanel panel = (TreeExpandablePanel) (Object) component;
                    component = panel.getActualRenderer();
                }
                if ( component instanceof JLabel )
                {
                    JLabel label = (JLabel) component;
                    cellwriter.writeLabelCell( label, writer, rootDir );
                }
                else if ( component instanceof JPanel )
                {
                    JPanel panel = (JPanel) component;
                    cellwriter.writePanelCell( panel, writer, rootDir );
                }
                else
                {
                    writer.print( "<td>&nbsp;</td>" );
                }
            }
            writer.print( "</tr>\n" );
        }
    }

    public void refreshColumns()
    {
        // The model is installed again and the sort actions rebuilt, and then the icons are
        // updated for the current sort.
        model.installTable( table );
        filters = model.createSortActions();
        updateFilters();
    }

    protected void repaintFooter()
    {
        if ( hasFooterView() )
        {
            footer.repaint();
        }
    }

    public void updateFooter()
    {
        // Only an EnhancedTable gets its layout refreshed; any other table type is left unchanged.
        if ( table instanceof EnhancedTable )
        {
            EnhancedTable enhanced = (EnhancedTable) table;
            enhanced.refreshLayout();
        }
    }

    public String getSelectionSummary()
    {
        // More than one selected row gives a fixed phrase and no selection gives an empty string.
        // Exactly one row is formatted by the model.
        int selected = table.getSelectedRowCount();
        if ( selected > 1 )
        {
            return "multiple rows selected";
        }
        else if ( selected == 0 )
        {
            return "";
        }
        int row = table.getSelectedRow();
        Object value = model.getRow( row );
        return model.formatRow( value );
    }

    public boolean hasDetailPanel()
    {
        return false;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        updateFooter();
    }

    protected void runWithoutSelectionEvents( Runnable function )
    {
        suppressSelection = true;
        try
        {
            // The flag is cleared in the finally block even if the function throws. The single
            // updateSelectionInfo call afterwards runs only when the function completes normally.
            function.run();
        }
        finally
        {
            suppressSelection = false;
        }
        updateSelectionInfo();
    }

    @Override
    public void onDispose()
    {
        super.onDispose();
        updateFooter();
    }

}
