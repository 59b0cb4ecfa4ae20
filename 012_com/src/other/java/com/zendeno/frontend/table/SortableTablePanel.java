/*
 * Base panel that shows a SortableTableModel in a GridTable, inside a scroll pane on a card
 * layout, and connects it to sorting, quick search, popup menus and HTML export. initModel builds
 * the model, its sort actions and the sort options before createComponents uses them to set up the
 * table and the sort menu helper. buildMenus then adds the sort radio items. Header clicks and
 * sort menu choices go through the model's sortBy, which calls back resetSortState so both the
 * panel's group and the helper's group show the current sort column.
 */
package com.zendeno.frontend.table;

import com.zendeno.frontend.FrontendUtil;

import com.app.core.PlatformInfo;
import com.app.ui.LookAndFeelUtils;
import com.app.ui.ShortcutMenu;
import com.app.ui.cells.SearchController;
import com.app.ui.cells.SearchHost;
import com.app.ui.cells.SearchMode;
import com.app.ui.cells.SearchStoppable;
import com.gallemex.GridTable;
import com.zendeno.frontend.GraphModel;
import com.zendeno.frontend.classpath.NamedEvent;
import com.zendeno.model.ConfigNode;
import com.zendeno.frontend.view.AbstractTabbedView;
import com.zendeno.frontend.view.BaseGraphPanel;
import com.zendeno.frontend.view.ViewContext;
import com.zendeno.frontend.detail.MenuEntry;
import com.zendeno.frontend.view.detail.options.SortOptionsMenu;
import com.zendeno.frontend.view.detail.popup.ImportContext;
import com.zendeno.frontend.view.detail.table.sort.SortAction;
import com.zendeno.frontend.view.CsvFormat;
import com.zendeno.frontend.view.ExportFormat;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public abstract class SortableTablePanel<Graph extends GraphModel, Table extends SortableTableModel> extends BaseGraphPanel<Graph> implements SearchHost, SearchStoppable
{
    private Table model;

    private JTable table;
    private JScrollPane scrollPane;
    private JPanel cardPanel;
    private CardLayout cardLayout;
    /**
     * Name of the card on show; it is kept here because CardLayout does not report it.
     */
    private String currentCard;
    private SortMenuBuilder sortMenuHelper;
    private SortOptionsMenu sortOptions;
    private SortAction sortActions[];
    /**
     * Radio group of this panel's own sort menu; the sort menu helper keeps its own group for the
     * popup.
     */
    private ButtonGroup sortGroup;
    private SearchController controller;

    private JMenu sortMenu;

    /**
     * Card name under which the table's scroll pane is registered.
     */
    public static final String TABLE_CARD = "table";

    public SortableTablePanel(AbstractTabbedView<Graph> view)
    {
        super(view);
    }

    public SortableTablePanel(AbstractTabbedView<Graph> view, ViewContext<Graph> context)
    {
        super(view, context);
    }

    public void endSearch()
    {
        controller.attach(table);
    }

    public void activate()
    {
    }

    /**
     * For NEXT and PREVIOUS the model returns the current selection even without a new match, so
     * this reports true and reselects that row whenever a row was selected. Only a failed NORMAL
     * search, or no selection, gives false.
     */
    public boolean find(String find, SearchMode mode)
    {
        int row = model.search(find, mode);
        if (row > -1)
        {
            selectRow(row);
            return true;
        }

        return false;
    }

    /**
     * Clears the model's search match; the JTable selection is left as it is.
     */
    public void deactivate()
    {
        model.clearSelection();
    }

    public void selectRow(int row)
    {
        // The row's cell in column 0 is scrolled into view before the row is selected; a negative
        // row clears the controller's match instead.
        if (row > -1)
        {
            Rectangle rect = table.getCellRect(row, 0, true);
            table.scrollRectToVisible(rect);
            table.getSelectionModel().setSelectionInterval(row, row);
        }
        else
            controller.clearMatch();
    }

    public void refreshActions()
    {
        controller.refresh();
    }

    public synchronized void onSelectionChanged(NamedEvent event)
    {
        // Reacts only when the event's name equals the selected item's class name, and ignores the
        // event when nothing is selected. Rows are refiltered first only if needsReload, which is
        // false by default.
        ConfigNode item = getSelectedItem();
        if (item != null)
        {
            if (event.getName().equals(item.getClassName()))
            {
                if (needsReload())
                    getDataModel().refreshRows();

                onItemChanged();
            }
        }
    }

    public void setPanelEnabled(boolean state)
    {
        super.setPanelEnabled(state);
        // sortMenu is created in buildMenus, so menus must be built before this is called.
        sortMenu.setEnabled(state);
        sortOptions.setEnabled(state);
    }

    public void clearData()
    {
        super.clearData();
        // The rows are cleared on the model before the header names are read from it again.
        model.clearRows();
        updateColumnHeaders();
    }

    public void onDataChanged()
    {
        super.onDataChanged();
        updateColumnHeaders();
    }

    public void onRefresh()
    {
        super.onRefresh();
        refreshToolbar(getToolbar());
    }

    public abstract ConfigNode getSelectedItem();

    protected abstract String getItemTypeName();
    protected abstract void onItemChanged();

    public SortOptionsMenu getSortOptions() { return sortOptions; }
    public SortAction[] getSortActions() { return sortActions; }

    public void sortByColumn(int column)
    {
        model.sortBy(column);
        // Repaints the header so its renderer draws the new sort state.
        table.getTableHeader().repaint();
    }

    /**
     * Resets every action, checks the radio item for the model's sort column, gives that action
     * the model's direction, then has the helper check its own group. The model calls this after
     * each sortBy.
     */
    public void resetSortState()
    {
        for (SortAction action : sortActions)
            action.reset();

        SortAction selectedButton = selectSortButton(sortGroup);
        selectedButton.setDescending(model.isSortDescending());
        sortMenuHelper.syncSortButton();
    }

    /**
     * Walks the group's items, each of which holds a SortAction, and checks the one whose column
     * equals the model's sort column. If none matches, nothing is checked and the last action
     * visited is returned; an empty group gives null.
     */
    public SortAction selectSortButton(ButtonGroup group)
    {
        int column = model.getSortColumn();

        SortAction selectedButton = null;

        Enumeration e = group.getElements();

        while (e.hasMoreElements())
        {
            JRadioButtonMenuItem menuItem = (JRadioButtonMenuItem)e.nextElement();
            SortAction action = (SortAction)menuItem.getAction();
            selectedButton = action;
            if (action.getColumn() == column)
            {
                group.setSelected(menuItem.getModel(), true);
                break;
            }
        }

        return selectedButton;
    }

    protected SearchController getController()
    {
        return controller;
    }

    protected boolean hasKeyboardSupport()
    {
        return true;
    }

    protected boolean needsReload()
    {
        return false;
    }

    public void reloadLater()
    {
        // Runs later on the event dispatch thread. setRows(null) re-sorts and refilters the
        // current source rows and keeps the search match.
        SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
                updateColumnHeaders();
                getDataModel().setRows(null);
            }
        });
    }

    public void updateColumnHeaders()
    {
        updateHeaderNames(table, model);
    }

    protected void updateHeaderNames(JTable table, SortableTableModel model)
    {
        // Each column is named by its model index, so headers stay correct after columns are
        // reordered.
        Enumeration e = table.getColumnModel().getColumns();
        while (e.hasMoreElements())
        {
            TableColumn column = (TableColumn)e.nextElement();
            int modelIndex = column.getModelIndex();
            column.setHeaderValue(model.getColumnName(modelIndex));
        }
        
        table.getTableHeader().repaint();
    }

    /**
     * Tells the table that all data changed while keeping the same row objects selected and the
     * view in place. Selected indices are turned into row objects first, because the data-changed
     * event clears the table's selection, and each object is then found again by equality.
     * Example: [A, B, C] with B selected, re-sorted to [C, A, B], selects index 2. If no object is
     * found, onSelectionEmpty(false) is called instead of scrolling.
     */
    protected void restoreSelection()
    {
        Rectangle rects = getScrollPane().getViewport().getViewRect();
        JTable table = getTable();
        int selections[] = table.getSelectedRows();
        Object selectedRows[] = new Object[selections.length];
        for (int i = 0; i < selections.length; i++)
            selectedRows[i] = model.getRow(selections[i]);

        model.fireTableDataChanged();

        ListSelectionModel selectionModel = table.getSelectionModel();
        selectionModel.clearSelection();
        boolean itemSelected = false;

        for (Object o : selectedRows)
        {
            int index = model.indexOf(o);
            if (index > -1)
            {
                selectionModel.addSelectionInterval(index, index);
                itemSelected = true;
            }
        }

        if (itemSelected)
            getScrollPane().scrollRectToVisible(rects);
        else
            onSelectionEmpty(false);
    }

    protected void onSelectionEmpty(boolean isNamed)
    {
    }

    protected boolean acceptsCondition(ExportFormat format)
    {
        // Adds CSV to the export formats the superclass accepts.
        return (super.acceptsCondition(format) || (format instanceof CsvFormat));
    }

    protected void applyColumnNames(List<String> columns)
    {
        HeaderUtil.applyNames(table, 0, columns);
    }

    protected boolean tryApplyColumns(int modelColumn, List<String> columns)
    {
        return HeaderUtil.tryApply(modelColumn, getTableModel(), table, 0, columns);
    }

    protected Table getTableModel()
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

    protected void showCard(String cardName)
    {
        cardLayout.show(cardPanel, cardName);
        currentCard = cardName;
    }

    protected String getCurrentCard()
    {
        return currentCard;
    }

    protected Table getDataModel()
    {
        return model;
    }

    protected abstract Table createModel();

    @Override
    protected void initModel()
    {
        super.initModel();
        // The model and its sort actions must exist before createComponents and buildMenus use
        // them.
        model = createModel();
        sortActions = model.createSortActions(table);
        sortOptions = new SortOptionsMenu(this);
    }

    @Override
    protected void buildMenus(ImportContext d)
    {
        super.buildMenus(d);

        // One radio item per sort action, grouped so only one is checked.
        sortMenu = new ShortcutMenu("Sort " + getItemTypeName());
        sortMenu.setIcon(FrontendUtil.spacerIcon);
        sortGroup = new ButtonGroup();
        for (SortAction action : sortActions)
        {
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(action);
            sortMenu.add(item);
            sortGroup.add(item);
        }

        d.addMenu(sortMenu, ImportContext.SECTION_SORT);
        d.addComponent(sortOptions, ImportContext.SECTION_SORT);
        d.addSeparator(ImportContext.SECTION_SORT);
        d.addComponent(getToolbar(), ImportContext.SECTION_SORT);
    }

    @Override
    protected void createComponents()
    {
        super.createComponents();

        controller = new SearchController(this);
        table = new GridTable();

        // The Aqua look keeps full-height rows; other looks get one pixel of row spacing.
        if (PlatformInfo.isAquaLookAndFeel())
            ((GridTable)table).setCompactRows(false);
        else
            ((GridTable)table).setRowSpacing(1);

        table.setModel(model);
        // configureColumns replaces the column model built by setModel, applying the model's
        // widths and renderers.
        model.configureColumns(table);

        if (isMultiSelect())
            table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        else
            table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        JTableHeader header = table.getTableHeader();
        header.setDefaultRenderer(new HeaderRenderer(table));


        scrollPane = new JScrollPane(table);
        scrollPane.setBorder(null);
        LookAndFeelUtils.whitenViewport(scrollPane);

        cardLayout = new CardLayout();
        cardPanel = new JPanel(cardLayout);
        cardPanel.add(scrollPane, TABLE_CARD);
        currentCard = TABLE_CARD;

        // The helper is created first because resetSortState syncs it.
        sortMenuHelper = createSortMenuHelper();
        resetSortState();
    }

    protected void buildLayout()
    {
        super.buildLayout();

        JPanel panel = getContentPanel();
        panel.setLayout(new BorderLayout());
        panel.add(cardPanel, BorderLayout.CENTER);
    }

    protected void buildBody()
    {
        super.buildBody();
        addListeners(table, scrollPane);
    }

    /** returns true if the mouse click was consumed */
    public boolean handleHeaderMouse(JTable table, MouseEvent event)
    {
        return false;
    }

    protected void addListeners(JTable table, JScrollPane scrollPane)
    {
        JTableHeader header = table.getTableHeader();
        // The header listener sorts on click. The popup listener is also added to the viewport, so
        // a click in the empty area below the rows opens the menu too.
        header.addMouseListener(createHeaderListener(table));

        MouseListener popupListener = createPopupListener(table);
        table.addMouseListener(popupListener);
        scrollPane.getViewport().addMouseListener(popupListener);

        if (hasKeyboardSupport())
            table.addKeyListener(controller.getKeyListener());
    }

    protected MouseListener createHeaderListener(final JTable table)
    {
        return new MouseAdapter() {
            public void mouseClicked(MouseEvent evt)
            {
                JTableHeader header = table.getTableHeader();
                // columnAtPoint gives a view index, -1 outside any column. It is converted to the
                // model index so that sorting follows columns after they are moved.
                int modelColumn = header.columnAtPoint(evt.getPoint());
                if (modelColumn > -1)
                    sortByColumn(table.convertColumnIndexToModel(modelColumn));
            }
        };
    }

    protected MouseListener createPopupListener(final JTable table)
    {
        return new MouseAdapter()
        {
            // Popup triggers are checked on press, release and click because platforms report the
            // trigger on different events.
            public void mousePressed(MouseEvent event)
            {
                handlePopup(event);
            }

            public void mouseReleased(MouseEvent event)
            {
                handlePopup(event);
            }

            public void mouseClicked(MouseEvent event)
            {
                // A subclass can claim the click through handleHeaderMouse, which consumes nothing
                // by default.
                if (handleHeaderMouse(table, event))
                    return;

                handlePopup(event);
            }

            private void handlePopup(MouseEvent event)
            {
                if (!event.isPopupTrigger())
                    return;

                int x = event.getX();
                int y = event.getY();

                if (table.isShowing())
                {
                    // rowAtPoint gives -1 below the last row, which leaves the selection
                    // unchanged. Otherwise the row is selected only when isSelectOnPopup returns
                    // true, which it does not by default.
                    int row = table.rowAtPoint(new Point(x, y));

                    if (row > -1)
                    {
                        if (isSelectOnPopup())
                        {
                            table.clearSelection();
                            table.getSelectionModel().setSelectionInterval(row, row);
                        }
                    }

                    // The popup is shown through the sort menu helper at the click point.
                    sortHelperOf(SortableTablePanel.this).show(table, x, y);
                }
            }
        };
    }

    protected boolean isMultiSelect()
    {
        return false;
    }

    protected SortMenuBuilder createSortMenuHelper()
    {
        return new DefaultSortMenuHelper(this);
    }

    protected SortMenuBuilder getSortMenuHelper()
    {
        return sortMenuHelper;
    }

    protected boolean isSelectOnPopup()
    {
        return false;
    }

    protected void addSummary(List<MenuEntry> contrasts)
    {
        super.addSummary(contrasts);
        // The summary names the current sort column.
        contrasts.add(new MenuEntry("Sorted by", model.getColumnName(model.getSortColumn())));
    }

    /**
     * Writes a bordered table, a header row followed by one row per model row, both in the table's
     * current column order.
     */
    protected synchronized boolean writeHtml(PrintWriter writer, File directory)
    {
        writer.print("<style>th {border-color: #BBBBBB;}\ntd {border-color: #BBBBBB;whitespace:nowrap;}</style>");
        writer.print("<table class=\"monitor\" border=\"1\" cellpadding=\"3\" style=\"border-collapse:collapse;border-color:#BBBBBB;\">\n");

        writeHeaderRow(writer);
        writeRows(writer, directory);

        writer.print("</table>\n");

        return true;
    }

    private void writeHeaderRow(PrintWriter writer)
    {
        TableColumnModel columnModel = table.getColumnModel();
        int columnCount = columnModel.getColumnCount();

        writer.print("<tr>");

        for (int i = 0; i < columnCount; i++)
        {
            writer.print("<th>");
            TableColumn tableColumn = columnModel.getColumn(i);
            int modelColumn = tableColumn.getModelIndex();
            // The header text is the model's column name, not the column's header value.
            writer.print(model.getColumnName(modelColumn));
            writer.print("</th>");
        }

        writer.print("</tr>\n");
    }

    protected void writeRows(PrintWriter writer, File directory)
    {
        TableColumnModel columnModel = table.getColumnModel();
        int columnCount = columnModel.getColumnCount();
        int rowCount = model.getRowCount();

        HtmlTableCellWriter cellWriter = new HtmlTableCellWriter(columnCount);

        for (int i = 0; i < rowCount; i++)
        {
            writer.print("<tr>");

            for (int vn = 0; vn < columnCount; vn++)
            {
                TableColumn tableColumn = columnModel.getColumn(vn);
                int modelColumn = tableColumn.getModelIndex();
                // Each cell is rendered with the model's renderer as unselected and unfocused, so
                // the export shows plain values. Labels and panels become cells through
                // HtmlTableCellWriter; any other component becomes a blank cell.
                TableCellRenderer renderer = model.getCellRenderer(modelColumn);
                Object value = model.getValueAt(i, modelColumn);
                JComponent component = (JComponent)renderer.getTableCellRendererComponent(table, value, false, false, i, modelColumn);

                if (component instanceof JLabel)
                    cellWriter.writeLabel((JLabel)component, writer, directory);
                else if (component instanceof JPanel)
                    cellWriter.writePanel((JPanel)component, writer, directory);
                else
                    writer.print("<td>&nbsp;</td>");
            }

            writer.print("</tr>\n");
        }
    }

    public void attachModel()
    {
        // Rebuilds the table's columns from the model, discarding the current column model.
        model.configureColumns(table);
    }

    /**
     * Static access to a panel's helper, used by the popup listener.
     */
    static SortMenuBuilder sortHelperOf(SortableTablePanel panel)
    {
        return panel.sortMenuHelper;
    }
}
