/*
 * Base class for a table cell that both renders and edits through components made by a subclass,
 * and that keeps its own list of CellEditorListener objects. When a rendered cell has focus, it
 * queues an EditCellRunnable on the event thread, which starts editing that cell, so the focused
 * cell becomes its editor. A Boolean cell value sets the component's enabled state, and a disabled
 * cell can be drawn by a fallback renderer instead. Stopping or cancelling notifies a copy of the
 * listener list, and no edited value is reported back.
 */
package com.welneria.framework.gui;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public abstract class ComboBoxRenderer implements TableCellEditor, TableCellRenderer
{
    private List listeners = new ArrayList();
    private TableCellRenderer fallbackRenderer = null;
    
    public void setFallbackRenderer(TableCellRenderer fallbackRenderer)
    {
        this.fallbackRenderer = fallbackRenderer;
    }
    
    public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean hasFocus, int row, int column)
    {
        boolean enabled = true;
        // A Boolean value is read as an enabled flag. For example, Boolean.FALSE with a fallback
        // set renders an empty string through the fallback, while without a fallback the subclass
        // component is built and then disabled. Any value that is not a Boolean leaves the cell
        // enabled.
        if(value != null && value instanceof Boolean)
        {
            enabled = ((Boolean)value).booleanValue();
            if(fallbackRenderer != null && !enabled) return fallbackRenderer.getTableCellRendererComponent(table, "", selected, hasFocus, row, column);
        }
        if (hasFocus) 
        {
            // Editing is deferred to the event queue, so editCellAt runs after this render call
            // returns rather than inside it.
            SwingUtilities.invokeLater(new EditCellRunnable(this, table, row, column));
        }
        Component result = createRendererComponent(value, selected, hasFocus);
        result.setEnabled(enabled);
        return result;
    }
    
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
    {
        return createEditorComponent(value, isSelected);
    }

    protected abstract Component createRendererComponent(Object value, boolean selected, boolean hasFocus);

    protected abstract Component createEditorComponent(Object value, boolean selected);

    public void reset()
    {
    }

    public synchronized void addCellEditorListener(CellEditorListener listener)
    {
        listeners.add(listener);
    }
    
    public synchronized void cancelCellEditing()
    {
        ChangeEvent event = new ChangeEvent(this);
        // The loop iterates over a snapshot, so a listener that removes itself during its callback
        // does not disturb the iteration.
        for(Iterator i = new ArrayList(listeners).iterator(); i.hasNext();)
        {
            CellEditorListener listener = (CellEditorListener)i.next();

            listener.editingCanceled(event);
        }
    }
    
    public boolean isCellEditable(EventObject event)
    {
        return true;
    }
    
    public synchronized void removeCellEditorListener(CellEditorListener listener)
    {
        listeners.remove(listener);
    }
    
    public Object getCellEditorValue()
    {
        //not supported
        return null;
    }
    
    public synchronized boolean stopCellEditing()
    {
        ChangeEvent event = new ChangeEvent(this);
        for(Iterator i = new ArrayList(listeners).iterator(); i.hasNext();)
        {
            CellEditorListener listener = (CellEditorListener)i.next();

            listener.editingStopped(event);
        }

        return true;
    }
    
    public boolean shouldSelectCell(EventObject event)
    {
        //mouse drag events do not select the cell
        if(event instanceof MouseEvent)
        {
            MouseEvent mouseEvent = (MouseEvent)event;
            return mouseEvent.getID() != MouseEvent.MOUSE_DRAGGED;
        }
        else return true;
    }
}
