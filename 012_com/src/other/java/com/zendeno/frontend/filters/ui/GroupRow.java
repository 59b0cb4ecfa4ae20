/*
 * Table row for a filter group that builds one child row per filter in the group, in sorted order,
 * and keeps the group's filter list in step when a child row is removed.
 */
package com.zendeno.frontend.filters.ui;

import com.jidesoft.grid.EditorContext;
import com.zendeno.frontend.filters.model.Filter;
import com.zendeno.frontend.filters.model.FilterGroup;

import java.util.Collections;
import java.util.List;

public class GroupRow extends FilterItemRow {
    public GroupRow(FilterGroup group, FilterTreePanel editor) {
        super(group, editor);

        List<Filter> filters = group.getFilters();
        // Sorts the list from getFilters in place by Filter's natural order, so the child rows
        // appear sorted.
        Collections.sort(filters);

        for(Filter filter : filters) {
            addChild(new FilterItemRow(filter, editor));
        }
    }

    public FilterGroup getGroup() {
        return (FilterGroup)getItem();
    }

    public boolean removeChild(Object child) {
        FilterItemRow childRow = (FilterItemRow)child;
        // The filter leaves the group's list before its row is removed from the table.
        getGroup().getFilters().remove(childRow.getItem());
        return super.removeChild(child);
    }

    protected EditorContext getEditorContext(ColumnType type) {
        if(type == ColumnType.NAME) {
            return GroupNameEditor.GROUP_NAME;
        }
        return null;
    }

    protected String getItemName() {
        return "group name";
    }
}
