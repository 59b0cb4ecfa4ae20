/*
 * Table popup menu that offers quick filters built from the selected rows. Each time it is shown,
 * it captures the selection and rebuilds its items. It adds equals, greater-than, less-than and
 * between submenus, each holding a FilterApplyAction for every filter column whose type supports
 * that comparison. Submenus that stay empty are left out, and a spacer follows when at least one
 * is added.
 */
package com.zendeno.frontend.table.filter;

import com.welneria.framework.gui.ShortcutMenu;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.framework.listener.RangeComparisonMode;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.d.b.grid.BaseTablePanel;
import com.zendeno.frontend.d.b.grid.ColumnBase;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.menu.display.grid.TablePopupMenu;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class SelectionFilterMenu<T> extends TablePopupMenu {
    /**
     * Null when the last showing had no selection or 100 or more selected rows, which leaves out
     * all filter submenus.
     */
    private List<T> selectedRows;

    public SelectionFilterMenu(ValueFilterTable<?, T, ? extends ColumnValueFilter<T>, ? extends ValueFilterPanel<T>> table) {
        super(table);
    }

    protected ValueFilterTable<?, T, ? extends ColumnValueFilter<T>, ? extends ValueFilterPanel<T>> getNestedTable() {
        return (ValueFilterTable<?, T, ? extends ColumnValueFilter<T>, ? extends ValueFilterPanel<T>>)super.getTablePanel();
    }

    @Override
    protected void addMenuItems(MenuBuilder builder) {
        super.addMenuItems(builder);
        if (selectedRows != null) {
            ShortcutMenu equals = new ShortcutMenu(FrontendMessages.getMessage("filter.equals.this.menu"));
            ShortcutMenu greaterThan = new ShortcutMenu(FrontendMessages.getMessage("filter.greater.than.this.menu"));
            ShortcutMenu lessThan = new ShortcutMenu(FrontendMessages.getMessage("filter.less.than.this.menu"));
            ShortcutMenu between = new ShortcutMenu(FrontendMessages.getMessage("filter.between.this.menu"));
            ValueFilterTable<?, T, ?, ? extends ValueFilterPanel<T>> table = (ValueFilterTable<?, T, ?, ? extends ValueFilterPanel<T>>)getNestedTable();
            for (ColumnBase<T> self : table.getMenu().getFilterColumns()) {
                // Example: two selected rows on a column supporting multi-value equals and ranges
                // give one equals entry and one between entry.
                int numValues = selectedRows.size();
                ColumnType dataType = self.getType();
                // && binds tighter than ||, so one row needs equals support and several rows need
                // multi-value equals support.
                if (numValues == 1 && dataType.supportsEquals() || numValues > 1 && dataType.supportsMultiEquals()) {
                    equals.add(new FilterApplyAction<>(table, RangeComparisonMode.EQUALS, self, selectedRows));
                }
                if (dataType.supportsRange()) {
                    // Range filters need exactly one row for a bound, or exactly two for between;
                    // three or more rows give no range entry.
                    if (numValues == 1) {
                        greaterThan.add(new FilterApplyAction<>(table, RangeComparisonMode.GREATER_THAN_OR_EQUAL, self, selectedRows));
                        lessThan.add(new FilterApplyAction<>(table, RangeComparisonMode.LESS_THAN_OR_EQUAL, self, selectedRows));
                    }
                    else if (numValues == 2) {
                        between.add(new FilterApplyAction<>(table, RangeComparisonMode.BETWEEN, self, selectedRows));
                    }
                }
            }
            boolean needSpacer = addMenuIfNotEmpty(equals, builder);
            // |= still calls addMenuIfNotEmpty for every submenu, even after one has returned
            // true.
            needSpacer |= addMenuIfNotEmpty(greaterThan, builder);
            needSpacer |= addMenuIfNotEmpty(lessThan, builder);
            needSpacer |= addMenuIfNotEmpty(between, builder);
            if (needSpacer) {
                builder.addSpacer(MenuBuilder.PRIORITY_LOW);
            }
        }
    }

    private boolean addMenuIfNotEmpty(ShortcutMenu menu, MenuBuilder builder) {
        // Returns whether the submenu was added, which feeds the spacer decision.
        if (menu.getMenuComponents().length > 0) {
            builder.addItem(menu, MenuBuilder.PRIORITY_LOW);
            return true;
        }
        return false;
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            int[] selectedRowIndices = getSelectedRowIndices();
            // The selection is captured before updateMenu runs, because addMenuItems reads
            // selectedRows.
            if (selectedRowIndices.length > 0 && selectedRowIndices.length < 100) {
                ValueFilterTable<?, T, ?, ? extends ValueFilterPanel<T>> table = (ValueFilterTable<?, T, ?, ? extends ValueFilterPanel<T>>)getNestedTable();
                selectedRows = Arrays.stream(selectedRowIndices).mapToObj(table.getRowModel()::getRowAt).collect(Collectors.toList());
            }
            else
                selectedRows = null;
            updateMenu();
        }
        super.setVisible(visible);
    }

    private int[] getSelectedRowIndices() {
        ValueFilterTable<?, T, ?, ? extends ValueFilterPanel<T>> table = (ValueFilterTable<?, T, ?, ? extends ValueFilterPanel<T>>)getNestedTable();
        // Reads the selection from whichever table is showing, flat or nested.
        if (table.isFlatView()) {
            return table.getFlatTable().getSelectedRows();
        }
        else {
            return table.getTable().getSelectedRows();
        }
    }

    @Override
    protected BaseTablePanel getTablePanel() {
        return getNestedTable();
    }
}
