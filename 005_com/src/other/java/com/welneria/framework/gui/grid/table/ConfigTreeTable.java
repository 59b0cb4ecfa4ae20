/*
 * Tree table bound to an AbstractGridPanel, which supplies its options, per-column renderers and
 * editors, quick-search columns, and callbacks around selection and editing. The constructor
 * chooses a selection model by sortability, cancels edits on expand or collapse, and binds F2 to
 * editing. When editing, editCellAt lets the panel consume mouse-started edits, editingStopped
 * moves on to the panel's next pending cell, removeEditor ends the row edit, and
 * setCellEditor(null) reports the row that was being edited. handleMouseEvent consumes some
 * presses and releases on expand handles and expandable rows before the base handling runs.
 */
package com.welneria.framework.gui.grid.table;

import com.welneria.framework.gui.TableUtils;
import com.welneria.framework.gui.quicksearch.QuickSearchTreeTable;
import com.jidesoft.grid.EditingNotStoppedException;
import com.jidesoft.grid.Expandable;
import com.jidesoft.grid.Row;
import com.jidesoft.grid.TextFieldCellEditor;
import com.jidesoft.grid.TreeExpandablePanel;
import com.jidesoft.grid.TreeTable;
import com.jidesoft.grid.TreeTableCellRenderer;
import com.jidesoft.grid.TreeTableModel;
import com.jidesoft.utils.HtmlUtils;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JToolTip;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public class ConfigTreeTable
    extends QuickSearchTreeTable
{
    private static final String EDIT_CELL_ACTION = "editCell";

    private AbstractGridPanel config;

    public ConfigTreeTable(final AbstractGridPanel panel)
    {
        super(panel.isReorderable());
        this.config = panel;
        if (panel.isSortable()) {
            // Both selection models ignore added intervals while clearSearchHighlights returns
            // true.
            setSelectionModel(new GuardedTreeSelectionModel(this));
        } else {
            setSelectionModel(new GuardedSelectionModel(this));
        }
        // With the Swing client property JTable.autoStartsEdit off, typing does not start an edit;
        // editing begins through F2, the mouse or editCellLater.
        putClientProperty("JTable.autoStartsEdit", Boolean.valueOf(false));
        setDoubleClickEnabled(panel.isHeaderHidden());

        addTreeExpansionListener(new TreeExpansionListener()
        {
            @Override
            public void treeExpanded(TreeExpansionEvent event)
            {
                // Any open edit is cancelled whenever rows are expanded or collapsed.
                panel.cancelCellEdit2();
            }

            @Override
            public void treeCollapsed(TreeExpansionEvent event)
            {
                panel.cancelCellEdit2();
            }
        });
        if (!(panel.canAddRow())) {
            setExpandableColumn(-1);
        }

        setShowsRootHandles(panel.canAddRow());

        ActionMap actionMap = getActionMap();
        InputMap inputMap = getInputMap();

        if (panel.isHeaderHidden())
        {
            // A headerless grid gets the navigation key bindings and selects the row when it
            // toggles it.
            TableUtils.installNavigationKeys(this);
            setSelectRowWhenToggling(true);
        }

        actionMap.put("editCell", new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // With no selection, both indices are -1.
                ConfigTreeTable.this.editCellAt(ConfigTreeTable.this.getSelectedRow(), ConfigTreeTable.this.getSelectedColumn());
            }
        });
        // F2 starts editing the selected cell
        inputMap.put(KeyStroke.getKeyStroke(113, 0), "editCell");

        // Ensures the editor component receives focus once an edit starts.
        setAlwaysRequestFocusForEditor(true);
    }

    @Override
    public JToolTip createToolTip()
    {
        // Matches the tooltip background to the table and gives it a line border in the foreground
        // colour, with 4 pixels of horizontal padding.
        JToolTip tip = super.createToolTip();
        tip.setBackground(getBackground());
        Border lineBorder = BorderFactory.createLineBorder(getForeground());
        Border emptyBorder = BorderFactory.createEmptyBorder(0, 4, 0, 4);
        Border border = BorderFactory.createCompoundBorder(lineBorder, emptyBorder);

        tip.setBorder(border);
        return tip;
    }

    @Override
    public String getToolTipText(MouseEvent e)
    {
        Point p = e.getPoint();

        int row = rowAtPoint(p);
        int column = columnAtPoint(p);

        // Points outside any cell get the default tooltip.
        if ((row == -1) || (column == -1)) {
            return super.getToolTipText(e);
        }

        // Every row is expected to be an EnumRow.
        EnumRow enumRow = (EnumRow)getRowAt(row);
        String text = enumRow.getDisplayText(column);

        // Multi-line texts are shown as HTML tooltips
        if ((text != null) &&
            (text.contains("\n"))) {
            return "<html>" + HtmlUtils.formatHtmlSubString(text) + "</html>";
        }

        // Null or single-line texts use the default tooltip.
        return super.getToolTipText(e);
    }

    @Override
    protected QuickSearchTreeTable.SearchColumn[] getSearchColumns()
    {
        // The quick-search columns are the panel's editor filters.
        return this.config.getEditorFilters();
    }

    protected TableCellRenderer createCellRenderer()
    {
        return new TreeTableCellRenderer()
        {
            protected TreeExpandablePanel createTreeExpandablePanel(TreeTable table)
            {
                // Supplies the indentation rule of IndentedTreePanel for tree cells.
                TreeExpandablePanel panel = new IndentedTreePanel(ConfigTreeTable.this);

                return panel;
            }
        };
    }

    @Override
    public void changeSelection(int row, int column, boolean toggle, boolean extend)
    {
        // In a headerless grid, a drag with Shift or Ctrl leaves the selection unchanged, and a
        // drag without them replaces the selection instead of extending it.
        if ((this.config.isHeaderHidden()) &&
            (isDragging()))
        {
            boolean canDrag = (isShiftDown()) || (isCtrlDown());
            if (canDrag) {
                return;
            }
            extend = false;
        }

        // The panel is notified before every selection change that gets through.
        this.config.onLoaded();
        super.changeSelection(row, column, toggle, extend);
    }

    public AbstractGridPanel getPanel()
    {
        return this.config;
    }

    @Override
    public void setCellEditor(TableCellEditor cellEditor)
    {
        // The editing row is read before super clears the editor, because afterwards it is -1.
        int i = -1;
        if (cellEditor == null) {
            i = getEditingRow();
        }

        super.setCellEditor(cellEditor);

        // config is null until the constructor assigns it after super(), so any earlier call skips
        // the callback.
        if ((cellEditor == null) && (this.config != null)) {
            this.config.onRowChanged(i);
        }
    }

    @Override
    public TableCellEditor getCellEditor(int row, int column)
    {
        // The panel's editor for the column takes precedence over the table's own; for example, a
        // text field editor needs two clicks to start when the header is visible.
        TableCellEditor editor = this.config.getCellEditor2(column);
        if (editor == null) {
            editor = super.getCellEditor(row, column);
        }
        if ((editor instanceof TextFieldCellEditor)
            && (this.config.isHeaderVisible())) {
            ((TextFieldCellEditor)editor).setClickCountToStart(2);
        }
        return editor;
    }

    @Override
    public TableCellRenderer getCellRenderer(int row, int column)
    {
        TableCellRenderer renderer = this.config.getCellRenderer(column);
        if (renderer != null) {
            return renderer;
        }
        return super.getCellRenderer(row, column);
    }

    @Override
    public void editingStopped(ChangeEvent e)
    {
        try
        {
            super.editingStopped(e);
            // The next pending cell is edited only after a successful stop; if stopping throws
            // EditingNotStoppedException, the current edit stays open.
            this.config.editNextPendingCell();
        }
        catch (EditingNotStoppedException ex) {}
    }

    @Override
    public void removeEditor()
    {
        super.removeEditor();
        // JTable calls removeEditor both when an edit is committed and when it is cancelled, so
        // the panel finishes the row edit in both cases.
        this.config.finishRowEdit();
    }

    @Override
    public boolean editCellAt(int row, int column, EventObject e)
    {
        // Returns success without starting a new edit when the target shares the current editing
        // row or column.
        if ((getEditingRow() == row) || (getEditingColumn() == column)) {
            return true;
        }
        // The panel's validity flag is reset before each edit attempt.
        this.config.setLastValid(true);

        if (e instanceof MouseEvent)
        {
            MouseEvent me = (MouseEvent)e;
            Rectangle cellRect = getEditorCellRect(row, column);
            // If the panel consumes the mouse event, no editor is opened and false is returned.
            boolean handled = this.config.handleMouseEvent(row, column, me, cellRect);
            if (handled) {
                return false;
            }
        }
        return super.editCellAt(row, column, e);
    }

    public void selectRow(Row row, boolean reset)
    {
        if (row == null)
        {
            clearSelection();
            return;
        }
        TableModel model = getTreeTableModel();
        if ((model instanceof TreeTableModel))
        {
            // Expand all collapsed ancestors so the row becomes visible
            boolean expanded = false;
            // Walks up all ancestors and refreshes the model only if one was expanded, so
            // getRowIndex can find the newly visible row.
            for (Expandable parent = row.getParent(); parent != null; parent = parent.getParent()) {
                if (!(parent.isExpanded()))
                {
                    parent.setExpanded(true);
                    expanded = true;
                }
            }
            if (expanded) {
                ((TreeTableModel)model).refresh();
            }
            int i = getRowIndex(row);
            int column = getSelectedColumn();
            // Without a selected column, the first column is used.
            if (column == -1) {
                column = 0;
            }
            // reset replaces the selection; otherwise the row is added to it.
            changeSelection(i, column, false, !(reset));
        }
    }

    @Override
    protected void handleMouseEvent(MouseEvent e)
    {
        if (isOnExpandHandle(e.getPoint()))
        {
            // MOUSE_RELEASED events on the expand handle are consumed so the base handler never
            // sees them.
            if (e.getID() == 502)
            {
                e.consume();
            }
            else if ((e.getClickCount() > 2) &&
                (e.getID() == 501))
            {
                Point point = e.getPoint();
                int row = rowAtPoint(point);
                int column = columnAtPoint(point);
                Row row2 = getRowAt(row);

                if ((row != -1)
                    && (!(isCellEditable(row, column)))
                    && (toggleRow(row2))) {
                    e.consume();
                }
            }
        }
        else if ((e.getClickCount() == 2) &&
            (e.getID() == 501))
        {
            Point point = e.getPoint();
            int row = rowAtPoint(point);
            int column = columnAtPoint(point);
            Row row2 = getRowAt(row);

            if ((row2 instanceof Expandable)
                && (this.config.canEditCell(row, column))) {
                e.consume();
            }
        }
        if (!(e.isConsumed())) {
            super.handleMouseEvent(e);
        }
    }

    /**
     * True while the header is hidden and a Ctrl-drag is in progress; the selection models use it
     * to drop added intervals.
     */
    public boolean clearSearchHighlights()
    {
        return (this.config.isHeaderHidden()) && (isDragging()) && (isCtrlDown());
    }
}
