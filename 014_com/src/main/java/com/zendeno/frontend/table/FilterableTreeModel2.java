/*
 * Filters a sortable table's rows against the search settings of its owning SettingsTreeTableView.
 * filterRows passes each row through applyFilters, which reads the owner's settings and calls
 * applyFilter. A tree row is filtered recursively and kept as an expanded copy when any child
 * survives. Any other row is matched by the display text of the registered filter columns. The
 * filter column list is created by updateColumns, so addFilter needs that call to have run first.
 */
package com.zendeno.frontend.table;

import com.welneria.framework.util.WildcardMatcher;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public abstract class FilterableTreeModel2<T> extends SortableTableModel<T> {

    /**
     * Columns whose display text applyFilter tests; null until updateColumns runs.
     */
    private List<ColumnDefinition<T>> filters;

    protected FilterableTreeModel2(SettingsTreeTableView owner) {
        super(owner);
    }

    @Override
    public void updateColumns() {
        // Replaced before super.updateColumns runs, so columns added with addFilter from within
        // that update land in the new list.
        filters = new ArrayList<>();

        super.updateColumns();
    }

    @SuppressWarnings("rawtypes")
    protected T applyFilter(T item, SearchSettings searchSettings) {
        Matcher[] filter = searchSettings.getMatchers();

        // No matchers means no filtering: the item passes unchanged.
        if (filter == null) {
            return item;
        }

        if (item instanceof TreeRow) {
            TreeRow row = (TreeRow)item;
            // A parent survives if any descendant survives: it is copied without children,
            // expanded, and given only the surviving children. If no child survives, the row falls
            // through to the column test below like a leaf.
            if (row.hasChildren()) {
                List<Object> newChildren = null;
                List<?> children = row.getChildren();

                for (Object child : children) {
                    T filteredChild = applyFilter(toItem(child), searchSettings);
                    if (filteredChild != null) {
                        if (newChildren == null) {
                            newChildren = Lists.newArrayList();
                        }
                        newChildren.add(filteredChild);
                    }
                }

                if (newChildren != null) {
                    TreeRow newRow = row.copyWithoutChildren();
                    newRow.setExpanded(true);
                    for (Object newChild : newChildren) {
                        newRow.addChild(newChild);
                    }
                    return toItem(newRow);
                }
            }
        }

        // With inversion on, a match drops the item and a non-match keeps it.
        boolean inverted = getTreeTable().showExportDialog().getOptions().isInverted();
        ColumnDefinition<T> activeFilter = searchSettings.getFilter();

        // Example: with two filter columns and no active filter, an item whose second column text
        // matches gives back the item, or null when inverted. If neither column matches, the
        // result is null, or the item when inverted.
        for (ColumnDefinition<T> filterColumn : filters) {
            String displayText = filterColumn.getDisplayText(item, getTreeTable().getTable());

            if (activeFilter != null && (activeFilter != filterColumn)) {
                // Only the active filter column is checked if one is set
                continue;
            }

            if (WildcardMatcher.matchesAny(displayText, filter)) {
                return inverted ? null : item;
            }
        }

        return inverted ? item : null;
    }

    public List<ColumnDefinition<T>> getFilters() {
        return filters;
    }

    protected ColumnDefinition<T> addFilter(ColumnDefinition<T> column) {
        filters.add(column);
        return column;
    }

    public SettingsTreeTableView getTreeTable() {
        return (SettingsTreeTableView)super.getOwner();
    }

    @Override
    protected final ArrayList<?> filterRows(ArrayList<?> rows) {
        ArrayList<Object> filteredRows = new ArrayList<>();

        // Rows for which applyFilters returns null are dropped; the others are replaced by the
        // possibly copied filtered row.
        for (Object row : rows) {
            T filtered = applyFilters(toItem(row));
            if (filtered != null) {
                filteredRows.add(filtered);
            }
        }

        return filteredRows;
    }

    protected T applyFilters(T item) {
        return applyFilter(item, getTreeTable().showExportDialog());
    }

    @Override
    protected boolean shouldFireUpdates() {
        // Update events are only fired while the tree table is not in use.
        return !usesTreeTable();
    }

    @Override
    public TableView getOwner() {
        return getTreeTable();
    }
}
