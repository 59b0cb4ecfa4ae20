/*
 * Filter panel for a TableView that adds a combo box choosing which column the filter text applies
 * to. Its entries are an "All text fields" string followed by the columns of the view's
 * ColumnarTableModel. The superclass is told not to initialize itself, and this constructor calls
 * initialize only after the view is stored, because building the selector reads the columns
 * through that field. Changing the column re-applies the filter only when text has been entered,
 * and clearing the filters returns the selector to its first entry.
 */
package com.zendeno.frontend.history.table;

import com.welneria.framework.gui.SwingUtils;
import com.zendeno.frontend.ui.FilterPanel;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;

@SuppressWarnings("serial")
public abstract class FilterBar extends FilterPanel {
    private JComboBox columnSelector;
    private TableView view;

    protected FilterBar(TableView view) {
        super(view);
        this.view = view;

        initialize();
    }

    @Override
    protected boolean shouldInitialize() {
        return false;
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        columnSelector.addActionListener(this);
    }

    public void actionPerformed(ActionEvent event) {
        // Events that arrive while isUpdating reports true are dropped.
        if (isUpdating()) {
            return;
        }

        Object source = event.getSource();
        if (source == columnSelector) {
            String input = getFilterInput();
            // With empty input there is nothing to filter by, so switching the column alone does
            // not refilter.
            if ((input != null) && !input.isEmpty()) {
                applyFilter();
            }
        } else {
            super.actionPerformed(event);
        }
    }

    public Column getSelectedColumn() {
        Object selectedItem = columnSelector.getSelectedItem();
        // The "All text fields" entry is a String, not a Column, so choosing it yields null,
        // meaning no single column.
        if (selectedItem instanceof Column) {
            Column retVal = (Column)selectedItem;

            // The column that has been set as the current filter column might
            // not be the same object as the one it is equivalent to, so map
            // it to the column of the element in the list

            List columns = getColumns();
            return (Column) columns.get(columns.indexOf(retVal));
        }

        return null;
    }

    @Override
    protected void clearFilters() {
        super.clearFilters();
        columnSelector.setSelectedIndex(0);
    }

    protected void createComponents() {
        super.createComponents();
        columnSelector = SwingUtils.setMacPopDown(new JComboBox(createColumnModel()));
    }

    @Override
    protected void addFilterLabel() {
        // With no columns the selector would offer only the all-fields entry, so the superclass's
        // plain label is shown instead.
        if (getColumns().size() == 0) {
            super.addFilterLabel();
        } else {
            add(new JLabel("Filter by"), "gapleft unrel");
            add(columnSelector, "wmin 20");
        }
    }

    private DefaultComboBoxModel createColumnModel() {
        DefaultComboBoxModel retVal = new DefaultComboBoxModel();

        String allLabel = "All text fields";
        retVal.addElement(allLabel);

        List<Column> columns = getColumns();
        for (Column column : columns) {
            retVal.addElement(column);
        }

        return retVal;
    }

    protected List getColumns() {
        return ((ColumnarTableModel) view.getDataModel()).getColumns();
    }

    /**
     * The new model starts with its first added entry, the all-fields label, selected, so the
     * earlier choice is not carried over.
     */
    public void refreshColumns() {
        columnSelector.setModel(createColumnModel());
    }

    public void setFilter(Column column, String text) {
        columnSelector.setSelectedItem(column);
        setFilterText(text);
    }

    @Override
    protected boolean isExactMatchAllowed() {
        Column selectedColumn = getSelectedColumn();
        // Exact matching follows the selected column's isFilterable; with all fields selected the
        // superclass decides.
        return (selectedColumn == null) ? super.isExactMatchAllowed() : selectedColumn.isFilterable();
    }
}
