/*
 * Filter table whose model is a ColumnFilter and whose bar is a ColumnFilterMenu. It lists the
 * current filter state as item descriptors after the base ones: first the row types, then the
 * text, matching options and chosen column, but only when filter text is entered.
 */
package com.zendeno.frontend.table.filter;

import com.welneria.framework.listener.FilterOptions;
import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.d.display.DetailColumn;
import com.zendeno.frontend.d.display.FilterSectionPanel;
import com.zendeno.frontend.d.display.ItemDescriptor;
import com.zendeno.frontend.d.display.RowTypeComboBox;
import com.zendeno.frontend.d.b.grid.ColumnBase;

import java.util.List;
import java.util.StringJoiner;

public abstract class FilterTable <F extends ActiveViewHolder, T, M extends ColumnFilter<T>, S extends ColumnFilterMenu> extends FilterTableBase<F, T, M, S> {
    public FilterTable(FilterSectionPanel<F> table) {
        super(table);
    }

    public FilterTable(FilterSectionPanel<F> table, DetailColumn<F> combo) {
        super(table, combo);
    }

    @Override
    protected void addDescriptions(List<ItemDescriptor> items) {
        super.addDescriptions(items);
        // The cast holds by the bound on S.
        ColumnFilterMenu<?, ?> menu = (ColumnFilterMenu<?, ?>)getMenu();
        RowTypeComboBox combo = menu.getResults();
        // The types entry appears only when the menu has a type combo box.
        if (combo != null) {
            items.add(new ItemDescriptor(FrontendMessages.getMessage("types.label"), "types", describeTypes(combo)));
        }
        String text = menu.getFilter().getText();
        if (!text.isBlank()) {
            items.add(new ItemDescriptor(FrontendMessages.getMessage("filter.text"), "filterText", text));
            ColumnBase<?> column = menu.getSelectedFilter();
            FilterOptions options = menu.getFilter().getOptions();
            items.add(new ItemDescriptor(FrontendMessages.getMessage("matching.options"), "matchingOptions", describeFilter(options)));
            // Null means all columns are searched, so no column entry is added.
            if (column != null)
                items.add(new ItemDescriptor(FrontendMessages.getMessage("filter.column"), "filterColumn", column.toString()));
        }
    }

    private String describeTypes(RowTypeComboBox combo) {
        // Example: two chosen types A and B yield "A, B"; with every type chosen, the combo's
        // all-types label is used instead.
        if (combo.isAllSelected())
            return combo.allTypesLabel();

        StringJoiner joiner = new StringJoiner(", ");
        for (Object type : combo.clearSelectionCache()) {
            joiner.add(type.toString());
        }
        return joiner.toString();
    }
}
