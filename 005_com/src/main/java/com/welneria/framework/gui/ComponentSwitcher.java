/*
 * Serves one object as both renderer and editor for JTable cells, with components built by two
 * abstract factory methods. A Boolean cell value decides whether the built component is enabled,
 * and a false value with a fallback renderer set shows an empty fallback cell instead. Rendering a
 * focused, enabled cell schedules an edit of that cell, so keyboard focus moves into the editor
 * component. Editor listeners are kept in a list and notified on stop and cancel, and the editor
 * value is always null.
 */
package com.welneria.framework.gui;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public abstract class ComponentSwitcher implements TableCellEditor, TableCellRenderer
{
    private List<CellEditorListener> listeners = new ArrayList<CellEditorListener>();
    /**
     * Consulted only for cells whose value is Boolean false; while null, such cells still get the
     * created component, shown disabled.
     */
    private TableCellRenderer fallbackRenderer = null;
    
    public void setFallbackRenderer(TableCellRenderer fallbackRenderer)
    {
        this.fallbackRenderer = fallbackRenderer;
    }

    @Override
    public Component getTableCellRendererComponent(final JTable table, Object value, boolean isSelected, final boolean hasFocus, final int row, final int column)
    {
        boolean enabled = true;
        if (value instanceof Boolean)
        {
            enabled = ((Boolean)value).booleanValue();
            if ((fallbackRenderer != null) && !enabled)
                return fallbackRenderer.getTableCellRendererComponent(table, "", isSelected, hasFocus, row, column);
        }
        if (hasFocus && enabled)
        {
            // Deferred with invokeLater so the edit starts after the current rendering pass rather
            // than from inside it.
            SwingUtilities.invokeLater(()->
            {
                table.editCellAt(row, column);
                table.getEditorComponent().requestFocus();
            });
        }
        Component result = createEditorComponent(value, isSelected, hasFocus);
        result.setEnabled(enabled);
        return result;
    }

    @Override
    public Component getTableCellEditorComponent(final JTable table, Object value, boolean isSelected, final int row, final int column)
    {
        return createRendererComponent(value, isSelected);
    }

    /**
     * Hook for subclasses; the base class leaves it empty.
     */
    public void refresh()
    {
      // do nothing by default
    }
    
    @Override
    public synchronized void addCellEditorListener(CellEditorListener l)
    {
        listeners.add(l);
    }

    @Override
    public synchronized void cancelCellEditing()
    {
        ChangeEvent source = new ChangeEvent(this);
        // Iterates a copy so a listener may remove itself during the callback without breaking the
        // loop.
        for (CellEditorListener l : new ArrayList<CellEditorListener>(listeners))
            l.editingCanceled(source);
    }

    @Override
    public boolean isCellEditable(EventObject anEvent)
    {
        return true;
    }

    @Override
    public synchronized void removeCellEditorListener(CellEditorListener l)
    {
        listeners.remove(l);
    }

    @Override
    public Object getCellEditorValue()
    {
        return null;
    }

    @Override
    public synchronized boolean stopCellEditing()
    {
        ChangeEvent source = new ChangeEvent(this);
        // Editing always stops: every listener is told, then true is returned.
        for (CellEditorListener l : new ArrayList<CellEditorListener>(listeners))
            l.editingStopped(source);
        return true;
    }

    @Override
    public boolean shouldSelectCell(EventObject anEvent)
    {
        // Drag events do not select the cell; presses, clicks and non-mouse events do.
        if (anEvent instanceof MouseEvent)
            return ((MouseEvent)anEvent).getID() != MouseEvent.MOUSE_DRAGGED;
        return true;
    }

    protected abstract Component createEditorComponent(Object value, boolean isSelected, boolean hasFocus);
    protected abstract Component createRendererComponent(Object value, boolean isSelected);
}
