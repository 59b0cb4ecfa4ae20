package com.lordelix.view;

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

/**
 * A table that renders list items using the row renderer, and renders the detail
 * panel when a row is selected.  It has a single column and no visible column header.
 *
 *
 * @param <E> the element type displayed by the table
 */
@SuppressWarnings("serial")
public class HierarchyTable<E> extends
        HierarchicalTable {

    private AbstractItemList<E> owner;
    private ItemTableModel<E> itemModel;
    private RowDetailPanel<E> detailPanel;
    private DefaultFocusTraversalPolicy focusTraversalPolicy;

    /**
     * Create a HierarchyTable for the specified table model and owner.
     *
     * @param owner the owning list
     * @param model the table model
     */
    public HierarchyTable(AbstractItemList<E> owner, ItemTableModel<E> model) {
        this.owner = owner;
        itemModel = model;
        // setModel must precede initTable, which reads column 0 of the column model built from
        // this model's single column.
        setModel(model);

        initTable();
    }

    public void resetDetail() {
        if (getSelectedRow() > -1 && detailPanel != null) {
            detailPanel.reset();
        }
    }

    public AbstractItemList<E> getOwner() {
        return owner;
    }

    private void initTable() {
        focusTraversalPolicy = new DefaultFocusTraversalPolicy();

        // A hierarchical column of -1 means no cell gets an expand icon; rows expand only through
        // selection or the startEditing action.
        setHierarchicalColumn(-1);
        // With single expansion only one detail panel exists at a time, which is why the one
        // detailPanel field can stand for the open panel.
        setSingleExpansion(true);
        setShowGrid(false);
        // A zero-size preferred header hides the column header while keeping the header object in
        // place.
        getTableHeader().setPreferredSize(new Dimension(0, 0));
        setRowAutoResizes(true);
        getColumnModel().getColumn(0).setCellRenderer(owner.createRenderer());

        // ensure only one row selected at all times - it makes no sense to
        // be able to select multiple items for purpose of displaying details
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        setComponentFactory(new HierarchicalTableComponentFactory() {
            @Override public Component createChildComponent(HierarchicalTable table,
                    Object value, int row) {
                E item = (E) value;
                // Each expansion replaces detailPanel, so it always refers to the most recently
                // created panel.
                detailPanel = owner.createDetail(item);
                detailPanel.setItem(item);

                return detailPanel;
            }

            @Override public void destroyChildComponent(HierarchicalTable table,
                    Component component, int row) {
                // if the detail panel is collapsing while it has the focus,
                // keyboard focus should go back to the list
                Component currentFocus =
                    FocusManager.getCurrentKeyboardFocusManager()
                    .getFocusOwner();
                // Focus is moved out before the panel is reset and removed; otherwise focus would
                // be left on a component that is leaving the hierarchy.
                if ((currentFocus != null) &&
                        SwingUtilities.isDescendingFrom(currentFocus, detailPanel)) {
                    table.requestFocus();
                }

                // clear the panel before it is removed
                detailPanel.reset();
                // Setting a null item detaches the panel from its item; in ChildPanel this also
                // removes the property listener.
                detailPanel.setItem(null);
            }
        });

        getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                int selectedRow = getSelectedRow();
                if (selectedRow != -1) {
                    // The row below the selection is marked updated so it repaints and resizes as
                    // the detail panel opens or closes above it.
                    itemModel.refreshNextRow(selectedRow);
                    expandRow(selectedRow);
                }
            }
        });

        // action to traverse to the first component of the detail panel
        getActionMap().put("selectNextColumnCell", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                boolean selectFirst = true;
                if (detailPanel != null) {
                    // Tab moves into the first focusable component of the open detail panel, and
                    // falls back to ordinary focus traversal when there is no panel or nothing in
                    // it can take focus.
                    Component firstComp =
                        focusTraversalPolicy.getFirstComponent(detailPanel);
                    if (firstComp != null) {
                        selectFirst = false;
                        firstComp.requestFocus();
                    }
                }

                if (selectFirst) {
                    KeyboardFocusManager.getCurrentKeyboardFocusManager()
                        .focusNextComponent();
                }
            }
        });

        // action to move focus back to the previous component on shift-tab
        getActionMap().put("selectPreviousColumnCell", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                KeyboardFocusManager.getCurrentKeyboardFocusManager()
                    .focusPreviousComponent();
            }
        });

        // action to ensure that the detail panel is displayed and to move focus
        // to it
        getActionMap().put("startEditing", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                int row = getSelectedRow();
                // getSelectedRow returns -1 when nothing is selected, and that value is passed on
                // to isExpanded and expandRow as is.
                if (!isExpanded(row)) {
                    expandRow(row);
                }
                // detailPanel is null until a row has been expanded once.
                detailPanel.requestFocus();
            }
        });
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
        // The table stretches to the viewport height only when the viewport is taller than its
        // rows, so the background is filled without hiding the scroll bar.
        if (getParent() instanceof JViewport) {
            return (((JViewport) getParent()).getHeight() > getPreferredSize()
                   .height);
        }
        return false;
    }
}
