/*
 * Provides the text filter bar of a filter table. Its popup menu lets the user pick either all
 * columns or one filter column for the pattern to apply to. The popup holds one radio item per
 * column, mapped to that column, and an all-columns item mapped to null. The chosen item sets the
 * hint text, whether the matching controls are enabled and whether matching is exact.
 * FilterTableBase.refreshData calls refreshColumns after the model rebuilds its columns, and
 * refreshResults recomputes results by refreshing the owning table.
 */
package com.zendeno.frontend.table.filter;

import com.welneria.framework.gui.FilterTextField;
import com.welneria.framework.gui.HistoryComboBoxModel;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.d.display.FilterPanel;
import com.zendeno.frontend.d.display.RowType;
import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.frontend.d.b.grid.ColumnBase;

import java.awt.event.KeyEvent;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

public abstract class ColumnFilterMenu<S extends RowType, T> extends FilterPanel<S> implements FilterBar {

    private FilterTableBase<?, T, ?, ?> table;
    private FilterPopupMenu popup;

    protected ColumnFilterMenu(FilterTableBase<?, T, ?, ?> table) {
        super(table);
        this.table = table;
        // createMenu builds a FilterPopupMenu whose constructor reads getFilters, and getFilters
        // dereferences table, so the field is assigned before buildUi runs.
        buildUi();
    }

    @Override
    protected boolean shouldBuildUi() {
        return false;
    }

    @Override
    protected FilterTextField createFilterModel() {
        return createMenu();
    }

    public ColumnBase<T> getSelectedFilter() {
        // Null means the all-columns item is chosen, or that no item is selected.
        ColumnBase<T> selectedFilter = popup.getSelected();
        if (selectedFilter != null)
            return selectedFilter;
        return null;
    }

    protected FilterTableBase<?, T, ?, ?> getFilterOwner() {
        return table;
    }

    @Override
    protected ViewPanel getContext() {
        return getFilterOwner();
    }

    protected List<ColumnBase<T>> getFilters() {
        return table.getModel().hasTotalLine();
    }

    @Override
    public void refreshColumns() {
        // Rebuilds the menu items from the current columns and keeps the previous column choice
        // wherever a column of the same class and name still exists.
        popup.getTrimmedText();
    }

    public void select(ColumnBase<T> column, String text) {
        popup.select(column);
        getFilter().setText(text);
    }

    @Override
    protected void refreshResults() {
        table.refreshTable();
    }

    @Override
    protected PatternFilter createFilter(HistoryComboBoxModel model) {
        return new FilterMenuItem(createMenu(), model, this::refreshAndFocus);
    }

    protected FilterPopupMenu createMenu() {
        // Stores the new menu in popup as well as returning it; getSelectedFilter, select and
        // refreshColumns all act on the stored one.
        return popup = new FilterPopupMenu();
    }

    @Override
    public JComponent asComponent() {
        return this;
    }

    private class FilterPopupMenu extends FilterTextField {
        private ButtonGroup group;
        private Map<JRadioButtonMenuItem, ColumnBase<T>> items = new LinkedHashMap<>();
        private ColumnBase<T> selectedFilter;

        public FilterPopupMenu() {
            getTrimmedText();
        }

        public void getTrimmedText() {
            // A fresh ButtonGroup keeps the new items mutually exclusive without grouping them
            // with the discarded ones. The LinkedHashMap keeps the all-columns item first and the
            // columns in list order.
            items.clear();
            group = new ButtonGroup();
            addItem(FrontendMessages.getMessage("all.columns.menu"), null, selectedFilter == null);
            ColumnBase<T> selected = findMatchingFilter(selectedFilter);
            for (ColumnBase<T> filter : ColumnFilterMenu.this.getFilters()) {
                // If the previous choice has no match among the new columns, no item starts
                // selected, while selectedFilter still holds the old column.
                addItem(filter.toString(), filter, filter == selected);
            }
        }

        /**
         * Looks up the column in the current list of filter columns that has the same
         * class and the same name as the given one.
         */
        private ColumnBase<T> findMatchingFilter(ColumnBase<T> filter) {
            if (filter == null)
                return null;
            for (ColumnBase<T> other : ColumnFilterMenu.this.getFilters()) {
                if (other.getClass() == filter.getClass() && other.getName().equals(filter.getName())) {
                    return other;
                }
            }
            return null;
        }

        public ColumnBase<T> getSelected() {
            for (Map.Entry<JRadioButtonMenuItem, ColumnBase<T>> entry : items.entrySet()) {
                if (entry.getKey().isSelected()) {
                    return entry.getValue();
                }
            }
            return null;
        }

        public void select(ColumnBase<T> filter) {
            for (Map.Entry<JRadioButtonMenuItem, ColumnBase<T>> entry : items.entrySet()) {
                // Matches by identity, so the column must come from the current filter list.
                if (entry.getValue() == filter) {
                    entry.getKey().setSelected(true);
                    applySelection(filter);
                }
            }
        }

        @Override
        protected void onArrowKey(KeyEvent e) {
        }

        @Override
        protected void onFilterChanged() {
        }

        @Override
        protected void populateMenu(JPopupMenu popup) {
            // With zero or one filter column, the column choice is left out and only the base menu
            // entries appear.
            if (ColumnFilterMenu.this.getFilters().size() > 1) {
                for (Map.Entry<JRadioButtonMenuItem, ColumnBase<T>> entry : items.entrySet()) {
                    JRadioButtonMenuItem item = entry.getKey();
                    popup.add(item);
                    item.addActionListener(e -> {
                        ColumnBase<T> filter = entry.getValue();
                        if (filter == null) {
                            setHintText(FILTER_HINT);
                            setControlsEnabled(true);
                            selectedFilter = null;
                        }
                        else
                            applySelection(filter);
                        // Fires after the choice is updated, so the filter runs again against the
                        // newly chosen column.
                        ColumnFilterMenu.this.getFilter().fireFilterChanged();
                    });
                }
                popup.addSeparator();
            }
            super.populateMenu(popup);
        }

        private void applySelection(ColumnBase<T> filter) {
            setHintText(filter.toString());
            // Columns that require an exact match disable the matching controls.
            setControlsEnabled(!filter.requiresExactMatch());
            selectedFilter = filter;
        }

        private void addItem(String text, ColumnBase<T> value, boolean selected) {
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(text, selected);
            item.setName(text);
            group.add(item);
            items.put(item, value);
        }
    }

    protected class FilterMenuItem extends PatternFilter {

        public FilterMenuItem(FilterPopupMenu model, HistoryComboBoxModel historyModel, Runnable valueTesterChangedCallback) {
            super(model, historyModel, valueTesterChangedCallback);
        }

        @Override
        protected boolean isExactMatch() {
            // With all columns chosen, the base setting decides; otherwise the selected column
            // does.
            ColumnBase<T> filter = getSelectedFilter();
            if (filter == null)
                return super.isExactMatch();
            return filter.requiresExactMatch();
        }
    }
}
