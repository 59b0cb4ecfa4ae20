package com.welneria.framework.gui.chooser.list;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * A one-column table of items with a detail panel below it for the selected item. The detail
 * panel is created anew for each selection; its changes are applied to its item before the
 * selection moves on.
 */
public abstract class TableChooser<T> extends JPanel
{
    private final List<T> items = new ArrayList<>();
    private final ItemTableModel model = new ItemTableModel();
    private final JTable table = new JTable(model);
    private final DetailContainer detailContainer = new DetailContainer();

    protected TableChooser(Component owner)
    {
        super(new BorderLayout(0, 6));
        table.setTableHeader(null);
        table.setShowGrid(false);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getColumnModel().getColumn(0).setCellRenderer(createCellRenderer());
        table.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                showDetail();
            }
        });
        add(new JScrollPane(table), BorderLayout.CENTER);
        add(detailContainer, BorderLayout.SOUTH);
    }

    protected abstract TableCellRenderer createCellRenderer();

    protected abstract ChooserItemPanel<T> createItemPanel(T item);

    public void setItems(List<T> newItems)
    {
        applyChanges();
        items.clear();
        items.addAll(newItems);
        model.fireTableDataChanged();
        showDetail();
    }

    public T getSelectedChoice()
    {
        int row = table.getSelectedRow();
        return row >= 0 && row < items.size() ? items.get(row) : null;
    }

    public void select(T item)
    {
        int row = items.indexOf(item);
        if (row >= 0) {
            table.getSelectionModel().setSelectionInterval(row, row);
            table.scrollRectToVisible(table.getCellRect(row, 0, true));
        }
    }

    /**
     * Applies the changes of the current detail panel to its item.
     */
    public void applyChanges()
    {
        ChooserItemPanel<T> panel = detailContainer.getCurrentPanel();
        if (panel != null) {
            panel.apply();
        }
    }

    public DetailContainer getDetailContainer()
    {
        return detailContainer;
    }

    /**
     * Mouse listeners receive the clicks on the rows.
     */
    @Override
    public synchronized void addMouseListener(MouseListener listener)
    {
        table.addMouseListener(listener);
    }

    @Override
    public void requestFocus()
    {
        table.requestFocus();
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        table.setEnabled(enabled);
        ChooserItemPanel<T> panel = detailContainer.getCurrentPanel();
        if (panel != null) {
            panel.setComponentsEnabled(enabled);
        }
    }

    private void showDetail()
    {
        applyChanges();
        T item = getSelectedChoice();
        ChooserItemPanel<T> panel = null;
        if (item != null) {
            panel = createItemPanel(item);
            panel.build();
        }
        detailContainer.setCurrentPanel(panel);
    }

    /**
     * Holds the detail panel of the selected item.
     */
    public class DetailContainer extends JPanel
    {
        private ChooserItemPanel<T> currentPanel;

        private DetailContainer()
        {
            super(new BorderLayout());
        }

        public ChooserItemPanel<T> getCurrentPanel()
        {
            return currentPanel;
        }

        private void setCurrentPanel(ChooserItemPanel<T> panel)
        {
            removeAll();
            currentPanel = panel;
            if (panel != null) {
                add(panel, BorderLayout.CENTER);
            }
            revalidate();
            repaint();
        }
    }

    private class ItemTableModel extends AbstractTableModel
    {
        @Override
        public int getRowCount()
        {
            return items.size();
        }

        @Override
        public int getColumnCount()
        {
            return 1;
        }

        @Override
        public Object getValueAt(int row, int column)
        {
            return items.get(row);
        }
    }
}
