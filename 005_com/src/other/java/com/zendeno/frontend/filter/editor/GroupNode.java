/*
 * Builds a group row that has one GroupRow child for each filter of a FilterGroup, added in list
 * order. Removing a child row also removes its configuration from the group's filter list. The
 * NAME column uses a group-name editor and its own empty-name alert.
 */
package com.zendeno.frontend.filter.editor;

import com.jidesoft.grid.EditorContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.filter.FilterConfig;
import com.zendeno.filter.FilterGroup;

public class GroupNode extends GroupRow {

    public GroupNode(FilterGroup group, FilterPanel parent) {
        super(group, parent);
        for (FilterConfig filter : group.getFilters()) {
            addChild(new GroupRow(filter, parent));
        }
    }

    public FilterGroup getFilterGroup() {
        return (FilterGroup) getGroup();
    }

    @Override
    public boolean removeChild(Object obj) {
        // The configuration is taken out of the group first, then the row is removed; obj is
        // assumed to be a GroupRow.
        getFilterGroup().getFilters().remove(((GroupRow) obj).getGroup());
        return super.removeChild(obj);
    }

    @Override
    protected String getAlertMessage() {
        return FrontendMessages.getMessage("enter.non.empty.group.alert");
    }

    @Override
    protected EditorContext getEditorContext(FilterColumn column) {
        // Only NAME gets an editor context here; every other column gets null.
        if (column == FilterColumn.NAME) {
            return GroupNameEditor.GROUP_NAME_CONTEXT;
        }
        return null;
    }
}
