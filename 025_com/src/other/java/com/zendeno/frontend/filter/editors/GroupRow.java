/*
 * Row for a filter group. It builds one child FilterRow per member rule when constructed, keeps
 * the group's rule list in step when a child row is removed, and gives the name cell the
 * group-name editor and its own empty-name message.
 */
package com.zendeno.frontend.filter.editors;

import com.jidesoft.grid.EditorContext;
import com.zendeno.config.filter.FilterGroup;
import com.zendeno.config.filter.FilterRule;
import com.zendeno.frontend.FrontendMessages;

public class GroupRow extends FilterRow {
    public GroupRow(FilterGroup filter, FilterPanel panel) {
        super(filter, panel);
        for (FilterRule f : filter.getRules()) {
            addChild(new FilterRow(f, panel));
        }
    }

    public FilterGroup getGroup() { return (FilterGroup) getFilter(); }

    @Override public boolean removeChild(Object child) {
        // The member rule is removed from the group before the tree row is removed, so the rules
        // that are saved match what the table shows.
        getGroup().getRules().remove(((FilterRow) child).getFilter());
        return super.removeChild(child);
    }

    protected EditorContext editorFor(FilterColumn column) {
        // Only the name cell gets a special context; null leaves the type column with its default
        // editor lookup.
        if (column == FilterColumn.NAME) return GroupNameEditor.groupNameContext;
        return null;
    }

    @Override protected String emptyMessage() {
        return FrontendMessages.getMessage("enter.non.empty.group.alert");
    }

    @Override protected EditorContext createEditorContext(FilterColumn column) {
        return editorFor((FilterColumn) column);
    }
}
