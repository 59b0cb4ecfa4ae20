/*
 * Tree table that ties cell editing, rendering and tooltips to a TreeTableOwner and the column
 * model of its TreeTableModel. A left double-click picks a column (the details editor's column, a
 * queued reopen column, or a wrapped column under the pointer) and asks the owner to show details.
 * Expansion popups on counting columns are replaced by opening the cell editor inside
 * runWithProgrammaticEdit, which makes isCellEditable return true while it runs. When editing
 * stops with the pointer still over the edited cell, the editor is reopened later, unless
 * expansionPopupWillBeHidden has set isSuppressEdit. Locked rows get the owner's renderer and
 * cannot be selected.
 */
package com.zendeno.frontend.table.rows;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.selector.table.SelectorTreeExpandablePanel;
import com.welneria.framework.gui.treetable.FrameworkTreeTable;
import com.welneria.framework.gui.zoom.PointToolTipProvider;
import com.jidesoft.grid.Row;
import com.jidesoft.grid.TreeExpandablePanel;
import com.jidesoft.grid.TreeTable;
import com.jidesoft.grid.TreeTableCellRenderer;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public class ExpandableTable extends FrameworkTreeTable
{
    private TreeTableOwner<?, ?, ?> owner;
    /**
     * True only while runWithProgrammaticEdit runs its task, letting isCellEditable accept cells
     * the superclass would refuse.
     */
    private boolean programmaticEdit;
    /**
     * Set only while expansionPopupWillBeHidden stops the editor, so editingStopped does not queue
     * a reopen of the same cell.
     */
    private boolean isSuppressEdit;
    /**
     * Column of an edit queued by editingStopped, or -1 when none is queued; getActiveColumn falls
     * back to it when no details editor is active.
     */
    private int pendingEditColumn = - 1;
    /**
     * True only for the duration of toggleRow; callers read it through isTogglingRow.
     */
    private boolean togglingRow = false;
    
    public ExpandableTable(TreeTableOwner<?, ?, ?> owner)
    {
        this.owner = owner;
        addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // Only a left double-click counts; the column comes first from the details editor
                // or from a queued reopen.
                if(e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1)
                {
                    int col = getActiveColumn();
                    int row = getEditingRow();

                    // With no active column or no editing row, the row is always taken from the
                    // pointer, but the pointer's column is accepted only if it is wrapped.
                    if(col == -1 || row == -1)
                    {
                        Point loc = MouseInfo.getPointerInfo().getLocation();

                        if(loc != null)
                        {
                            // The pointer is read in screen coordinates and converted into the
                            // clicked component's space before hit-testing.
                            SwingUtilities.convertPointFromScreen(loc, (Component) e.getSource());
                            row = rowAtPoint(loc);
                            int c  = columnAtPoint(loc);

                            if(c != -1)
                            {
                                ColumnModel model = owner.getTreeTableModel().getColumnModel();
                                ColumnDefinition cd = model.getColumn(c);

                                if(cd.isWrapped())
                                {
                                    col = c;
                                }
                            }
                        }
                    }

                    if(col > -1)
                    {
                        owner.showDetails(row, col);
                        // Once the owner has shown details, any open editor is stopped so the cell
                        // does not stay in edit mode.
                        TableCellEditor editor = getCellEditor();
                        if(editor != null)
                        {
                            editor.stopCellEditing();
                        }
                    }
                }
            }
        });
    }

    public boolean getScrollableTracksViewportWidth()
    {
        // The table fills the viewport width while TableColumnResizer reports free space;
        // otherwise the default rule applies.
        if(TableColumnResizer.hasFreeSpace(this))
        {
            return true;
        }
        else
        {
            return super.getScrollableTracksViewportWidth();
        }
    }

    @Override
    public void setModel(TableModel model)
    {
        super.setModel(model);

        // Only tree models get a back reference to this table in their column model.
        if(model instanceof TreeTableModel)
        {
            TreeTableModel treeModel = (TreeTableModel) model;
            treeModel.getColumnModel().setTable(this);
        }
    }

    @Override
    protected ColumnSpec[] getColumnSpecs()
    {
        // The current model must be a TreeTableModel, or this cast throws.
        return ((TreeTableModel) getModel()).getColumnModel().getColumnSpecs();
    }

    protected TableCellRenderer createCellRenderer()
    {
        return new TreeTableCellRenderer()
        {
            // The tree column's expand panel is a SelectorTreeExpandablePanel bound to this table.
            protected TreeExpandablePanel createTreeExpandablePanel(TreeTable treeTable)
            {
                return new SelectorTreeExpandablePanel(ExpandableTable.this);
            }
            
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
            {
                // The focus flag is always passed as false, so cells never draw focus state.
                return super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
            }
        };
    }

    @Override
    protected String getCellText(Row row, ColumnSpec columnSpec)
    {
        TreeTableModel model = (TreeTableModel) getModel();
        
        // Placeholder rows render with no text.
        if(model.isPlaceholderRow(row))
        {
            return null;
        }
        else
        {
            return super.getCellText(row, columnSpec);
        }
    }

    @Override
    protected boolean isFreeSpaceAllowed()
    {
        return true;
    }
    
    @Override
    protected void handleMouseEvent(MouseEvent e)
    {
        if(GuiUtils.isDoubleLeftClick(e))
        {
            // Double-click handling is switched on or off from the owner before the superclass
            // sees the event.
            setDoubleClickEnabled(owner.isDoubleClickEnabled());
        }
        super.handleMouseEvent(e);
    }

    @Override
    public TableCellRenderer getCellRenderer(int row, int column)
    {
        // Locked rows all use the owner's renderer, whatever the column.
        if(isRowLocked(row))
        {
            return owner.getLockedRowRenderer();
        }
        return super.getCellRenderer(row, column);
    }

    @Override
    public boolean isCellSelectable(int row, int col)
    {
        if(isRowLocked(row))
        {
            return false;
        }
        return true;
    }


    @Override
    public boolean expansionPopupWillBeShown(int row, int column, Insets insets)
    {
        // Parsed as (right inset and counting column) or forced expansion; in either case the
        // editor opens instead, and returning false keeps the popup from showing.
        if(insets.right > 0 && isExpandableColumn(column) || isForceExpansion(row, column))
        {
            runWithProgrammaticEdit(() -> editCellAt(row, column));
            return false;
        }
        return super.expansionPopupWillBeShown(row, column, insets);
    }

    @Override
    public void editingStopped(ChangeEvent e)
    {
        // The pointer and the editing cell are read before super.editingStopped, which clears the
        // editing row and column that the comparison below needs.
        final Point loc = MouseInfo.getPointerInfo().getLocation();
        if (loc != null)
        {
            SwingUtilities.convertPointFromScreen(loc, this);
            final int row = rowAtPoint(loc);
            final int col = columnAtPoint(loc);
            // re-open the editor later if the mouse is still over the cell that was being edited
            if (!isSuppressEdit && row == getEditingRow() && col == getEditingColumn())
            {
                pendingEditColumn = col;
                EventQueue.invokeLater(() ->
                {
                    runWithProgrammaticEdit(() -> editCellAt(row, col));
                    // Reset only after the queued edit has run, so getActiveColumn reports this
                    // column until then.
                    pendingEditColumn = -1;
                });
            }
        }
        super.editingStopped(e);
    }

    public void runWithProgrammaticEdit(Runnable runnable)
    {
        this.programmaticEdit = true;
        try
        {
            runnable.run();
        }
        finally
        {
            // Cleared in finally, so an exception from the task cannot leave every cell editable.
            this.programmaticEdit = false;
        }
    }
    

    @Override
    public boolean isCellEditable(int row, int col)
    {
        // During a programmatic edit every cell is editable.
        return programmaticEdit || super.isCellEditable(row, col);
    }

    @Override
    public String getToolTipText(MouseEvent e)
    {
        Point loc = e.getPoint();
        int col = columnAtPoint(loc);
        int row = rowAtPoint(loc);
        
        if(row != -1 && col != -1)
        {
            TableCellRenderer renderer = resolveRenderer(row, col);
            
            if(renderer instanceof PointToolTipProvider)
            {
                Object value = getValueAt(row, col);
                // The renderer is configured with this cell's value first so the provider answers
                // for this cell; the point is made cell-relative, e.g. pointer (130, 45) in a cell
                // at (100, 40) gives (30, 5).
                renderer.getTableCellRendererComponent(this, value, false, false, row, col);
                
                PointToolTipProvider provider = (PointToolTipProvider) renderer;
                Rectangle rcCell = getCellRect(row, col, false);
                String tooltipText = provider.getToolTipText(new Point(loc.x - rcCell.x, loc.y - rcCell.y));
                if(tooltipText != null)
                {
                    return tooltipText;
                }
            }
        }
        
        // Non-provider renderers, or a provider returning null, fall back to the default tooltip.
        return super.getToolTipText(e);
    }


    @Override
    public void expansionPopupWillBeHidden(int row, int column)
    {
        super.expansionPopupWillBeHidden(row, column);

        // Closing a counting column's popup stops its editor with isSuppressEdit set, so
        // editingStopped will not queue a reopen.
        if (isExpandableColumn(column) && isEditing())
        {
            isSuppressEdit = true;
            try
            {
                getCellEditor().stopCellEditing();
            }
            finally
            {
                isSuppressEdit = false;
            }
        }
    }


    @Override
    public boolean isForceExpansion(int row, int column)
    {
        // A negative column, such as -1 from columnAtPoint outside the table, is never forced.
        if (column >= 0)
        {
            ColumnModel model = owner.getTreeTableModel().getColumnModel();
            ColumnDefinition cd = model.getColumn(column);
            return cd.isCounting() && cd.isHierarchical();
        }
        return false;
    }

    private boolean isExpandableColumn(int column)
    {
        if (column >= 0)
        {
            ColumnModel model = owner.getTreeTableModel().getColumnModel();
            ColumnDefinition cd = model.getColumn(column);
            return cd.isCounting();
        }
        return false;
    }

    private boolean isRowLocked(int row)
    {
        ColumnModel model = owner.getTreeTableModel().getColumnModel();
        return model.isLockedRow(row);
    }
    
    public TableCellRenderer resolveRenderer(int row, int col)
    {
        TableCellRenderer renderer = null;
        // Rows that are TreeTableRow take the renderer from their own column model, other rows
        // from the owner's model; a RendererWrapper2 is unwrapped so getToolTipText can test the
        // inner renderer's type.
        Row r = getRowAt(row);
        if(r instanceof TreeTableRow)
        {
            TreeTableRow trow = (TreeTableRow) r;
            renderer = trow.getColumnModel().getRenderer(col);
        }
        else
        {
            ColumnModel model = owner.getTreeTableModel().getColumnModel();
            renderer = model.getRenderer(col);
        }
        if(renderer instanceof RendererWrapper2)
        {
            return ((RendererWrapper2) renderer).getWrappedRenderer();
        }
        
        return renderer;
    }

    public int getActiveColumn()
    {
        int col = - 1;

        // The editing column counts only for a DetailsCellEditor; otherwise the queued reopen
        // column is used, -1 if none.
        if(isEditing() && getCellEditor() instanceof DetailsCellEditor)
        {
            col = getEditingColumn();
        }
        else
        {
            col = pendingEditColumn;
        }

        return col;
    }

    @Override
    protected boolean toggleRow(Row row)
    {
        // Cleared in finally so the flag never stays set after an exception.
        togglingRow = true;
        try
        {
            return super.toggleRow(row);
        }
        finally
        {
            togglingRow = false;
        }
    }

    public boolean isTogglingRow()
    {
        return togglingRow;
    }
}
