/*
 * JIDE HierarchicalTable set up to show one column of items, where selecting a row expands an
 * editor beneath it. Only one row can be selected and only one expanded at a time. Each time a row
 * expands, the component factory asks the controller for a new editor and keeps it in childEditor;
 * when the row collapses it commits and empties that editor. Tab, Shift+Tab and the start-editing
 * key are rebound so keyboard focus moves between the grid and the open editor. commitSelectedRow
 * lets callers flush pending edits before reading items.
 */
package com.A.A.B.hierarchy;

import com.jidesoft.grid.HierarchicalTable;
import com.jidesoft.grid.HierarchicalTableComponentFactory;

import java.awt.Component;
import java.awt.DefaultFocusTraversalPolicy;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.FocusManager;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class HierarchicalGrid<E> extends HierarchicalTable
{
    private AbstractTableController<E> controller;
    private ItemTableModel<E> model;

    /**
     * Holds the editor of the most recently expanded row. It is replaced on each expansion and is
     * not set to null on collapse.
     */
    private CellPanel<E> childEditor;

    private DefaultFocusTraversalPolicy focusPolicy;

    public HierarchicalGrid(AbstractTableController<E> controller,
                            ItemTableModel<E> model)
    {
        this.controller = controller;
        this.model = model;

        setModel(model);

        initialize();
    }

    public void commitSelectedRow()
    {
        // Commits only when a row is selected and some editor has been created.
        if (getSelectedRow() > -1 && childEditor != null)
        {
            childEditor.commit();
        }
    }

    public AbstractTableController<E> getController()
    {
        return controller;
    }

    private void initialize()
    {
        focusPolicy = new DefaultFocusTraversalPolicy();

        setExpandableColumn(-1);
        setSingleExpansion(true);
        setShowGrid(false);
        // A zero preferred size hides the header row.
        getTableHeader().setPreferredSize(new Dimension());

        setRowAutoResizes(true);

        // Column 0 is the model's only column, so every row is drawn by the controller's renderer.
        getColumnModel().getColumn(0).setCellRenderer(controller.createCellRenderer());

        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        setComponentFactory(new HierarchicalTableComponentFactory()
        {
            public Component createChildComponent(HierarchicalTable table,
                                                  Object value,
                                                  int row)
            {
                Object item = value;

                // A new editor is built for each expansion, chosen by the runtime class of the row
                // value. That value is the item itself, from ItemTableModel.getChildValueAt.
                childEditor = controllerOf(HierarchicalGrid.this).createEditor(item.getClass());
                getChildEditor(HierarchicalGrid.this).setValue(item);

                return getChildEditor(HierarchicalGrid.this);
            }

            public void destroyChildComponent(HierarchicalTable table,
                                              Component component,
                                              int row)
            {
                // If focus is inside the editor being removed, it is moved to the table first so
                // it does not stay on a component that is leaving the hierarchy.
                Component focusOwner = FocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
                if (focusOwner != null && SwingUtilities.isDescendingFrom(focusOwner, getChildEditor(HierarchicalGrid.this)))
                {
                    table.requestFocus();
                }

                // Commit runs before clearing so that edits to the collapsing item reach the
                // controller. setValue(null) then lets ChildEditor detach from its bean.
                getChildEditor(HierarchicalGrid.this).commit();
                getChildEditor(HierarchicalGrid.this).setValue(null);
            }
        });

        getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                int i = HierarchicalGrid.this.getSelectedRow();
                // A cleared selection gives -1, and nothing is expanded.
                if (i != -1)
                {
                    // An update is fired for the row below before expanding. For example,
                    // selecting row 3 updates row 4, and nothing is fired if row 3 is the last
                    // row.
                    modelOf(HierarchicalGrid.this).updateNextRow(i);
                    HierarchicalGrid.this.expandRow(i);
                }
            }
        });

        getActionMap().put("selectNextColumnCell", new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Tab moves focus to the first component of the open editor under the default
                // traversal policy. If there is no editor, or it has no focusable component, focus
                // moves on as usual.
                if (getChildEditor(HierarchicalGrid.this) != null)
                {
                    Component next = focusPolicyOf(HierarchicalGrid.this).getFirstComponent(getChildEditor(HierarchicalGrid.this));
                    if (next != null)
                    {
                        next.requestFocus();
                        return;
                    }
                }
                KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
            }
        });

        getActionMap().put("selectPreviousColumnCell", new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().focusPreviousComponent();
            }
        });

        getActionMap().put("startEditing", new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                // expandRow calls the factory, so childEditor is set by the time it is asked to
                // take focus.
                int row = HierarchicalGrid.this.getSelectedRow();
                if (!HierarchicalGrid.this.isExpanded(row))
                {
                    HierarchicalGrid.this.expandRow(row);
                }
                getChildEditor(HierarchicalGrid.this).requestFocus();
            }
        });
    }

    public boolean getScrollableTracksViewportHeight()
    {
        // The table stretches to fill a taller viewport, which keeps the area below the last row
        // part of the table. When the viewport is shorter than the table, the normal scrolling
        // height is kept.
        if (getParent() instanceof JViewport)
        {
            return (getParent().getHeight() > getPreferredSize().height);
        }
        return false;
    }

    static CellPanel setChildEditor(HierarchicalGrid a, CellPanel e)
    {
        return a.childEditor = e;
    }

    static AbstractTableController controllerOf(HierarchicalGrid a)
    {
        return a.controller;
    }

    static CellPanel getChildEditor(HierarchicalGrid a)
    {
        return a.childEditor;
    }

    static ItemTableModel modelOf(HierarchicalGrid a)
    {
        return a.model;
    }

    static DefaultFocusTraversalPolicy focusPolicyOf(HierarchicalGrid a)
    {
        return a.focusPolicy;
    }
}
