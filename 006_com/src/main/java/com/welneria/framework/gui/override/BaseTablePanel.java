package com.welneria.framework.gui.override;

import com.welneria.framework.gui.hover.HoverTable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.CellEditor;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;

/**
 * This class manages a four column table for the purpose of creating
 * overrides for details within the class using the framework.  Operations on
 * the selected row are offered by a popup menu.
 */
public abstract class BaseTablePanel extends JPanel
    implements ActionListener
{
    /**
     * Package-visible so the listener classes in this package can reach the table.
     */
    HoverTable table;
    private OverrideTableModel model;
    private JScrollPane scrollPane;
    private JPopupMenu popupMenu;
    private JMenuItem editItem;
    private JMenuItem resetItem;
    private JMenuItem  resetAllItem;

    /**
     * A template method that subclasses should call at the end of creating
     * their panel to ensure that all components are added in the correct
     * order and that listeners are hooked up
     */
    protected void setup()
    {
        // Order matters: layout and listeners use the table, scroll pane and menu items that
        // initTable creates.
        initTable();
        layoutComponents();
        addListeners();
        // Runs last so subclasses see a fully wired table.
        afterInit();
    }

    /**
     * Overriden by subclass to disallow reset all
     *
     * @return true if the reset all option should be enabled
     */
    protected abstract boolean canResetAll();

    /**
     * Called by initTable() in order to create the overrideable table model.
     *
     * @return The override table model for this panel.
     */
    protected abstract OverrideTableModel createModel();

    /**
     * Dispatches menu selections.
     *
     * @param e The ActionEvent that indicated something happened
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        Object source = e.getSource();

        if (source == editItem)
        {
            model.editSelected();
        }
        else if (source == resetItem)
        {
            model.resetSelected();
        }
        else if (source == resetAllItem)
        {
            // The menu item's enabled state ignores canResetAll, so this is the only place it is
            // checked.
            if (canResetAll())
            {
                model.resetAll();
            }
        }
    }

    /**
     * Returns the concrete table model that extends OverrideTableModel
     *
     * @return The override table model
     */
    public OverrideTableModel getModel()
    {
        // Null until setup has run initTable.
        return model;
    }

    /**
     * Stops editing if it is occurring on the table
     */
    public void stopEditing()
    {
        // Null when no cell is being edited.
        CellEditor cellEditor = table.getCellEditor();
        if (cellEditor != null)
        {
            cellEditor.stopCellEditing();
        }
    }

    /**
     * Create the concrete table model and initializes the table and
     * popup menu
     */
    protected void initTable()
    {
        // Use the override table model
        model = createModel();

        // Create a custom hover table
        table = new HoverTable();
        table.setModel(model);
        // Must follow setModel: setModel creates default columns, which attachTable then replaces
        // with its own column model.
        model.attachTable(table);

        // Allow only a single row to be selected
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // Make sure the column headers cannot be moved
        table.getTableHeader().setReorderingAllowed(false);

        // Add some height to each row to make them a bit more readable
        table.setRowHeight(table.getRowHeight() + 4);

        // Create a scoll pane for the table and freshen its background color
        scrollPane = new JScrollPane(table);
        // Paints the area below the last row in the table color instead of the viewport's default.
        scrollPane.getViewport().setBackground(UIManager.getColor(
            "Table.background"));

        editItem = new JMenuItem("Edit");
        resetItem = new JMenuItem("Reset To Default");
        resetAllItem = new JMenuItem("Reset All To Default");

        // Use a popup menu to call out available choices
        popupMenu = new JPopupMenu();
        popupMenu.add(editItem);
        popupMenu.add(resetItem);
        popupMenu.addSeparator();
        popupMenu.add(resetAllItem);
    }

    /**
     * Adds the scroll pane to this panel
     */
    protected void layoutComponents()
    {
        setLayout(new BorderLayout());
        add(scrollPane, BorderLayout.CENTER);
    }

    /**
     * Adds listeners and uses one custom KeyListener instance to listen
     * for return that puts the current cell into edit mode.
     */
    protected void addListeners()
    {
        ColumnSelectionListener selectionListener =
            new ColumnSelectionListener(this);
        // Keeps the value column selected whenever an earlier column is chosen.
        table.getColumnModel().getSelectionModel().addListSelectionListener(
            selectionListener);

        editItem.addActionListener(this);
        resetItem.addActionListener(this);
        resetAllItem.addActionListener(this);

        PopupMouseListener listener = new PopupMouseListener(this);
        table.addMouseListener(listener);

        // Add a KeyListener that puts the table into edit cell mode
        table.addKeyListener(new EditKeyListener(this));
    }

    /**
     * Empty method allowing subclasses do something after the table is
     * added to the panel and all listeners are added
     */
    protected void afterInit()
    {
        // Do nothing
    }

    /**
     * Shows a context sensitive popup menu (contextual to the selected row).
     *
     * @param e The supplied MouseEvent
     */
    final void showPopup(MouseEvent e)
    {
        // Only handle popup trigger events
        if (e.isPopupTrigger())
        {
            // Check if a row was clicked on
            Point point = e.getPoint();
            int row = table.rowAtPoint(point);
            // rowAtPoint gives -1 outside any row, so clicks below the rows show no menu.
            if (row != -1)
            {
                // Set the selection to this row
                table.getSelectionModel().setSelectionInterval(row, row);

                int x = e.getX();
                int y = e.getY();

                // Reset is enabled only for an overridden row and reset all only when any override
                // exists.
                resetItem.setEnabled(model.isOverridden(row));
                resetAllItem.setEnabled(model.hasOverrides());

                // Coordinates are relative to the event source, so the menu appears at the click.
                popupMenu.show((Component)e.getSource(), x, y);
            }
        }
    }
}
