/*
 * Inspection page for the classes panel. It hides rows that fail the panel's class filter, shows
 * no total row and uses its own name column. It adds a retained size column only while the owning
 * panel has a tree structure. The owner is reached by casting the base class's table view to
 * ClassesView.ClassesPanel. refreshColumns rebuilds the columns when the retained size column's
 * presence no longer matches that structure.
 */
package com.zendeno.frontend.inspection.view;

import com.zendeno.core.calltree.ClassRef;
import com.zendeno.core.calltree.ClassSelection;
import com.zendeno.core.calltree.ObjectStats;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.table.ColumnDefinition;
import com.zendeno.frontend.table.TableView;
import com.zendeno.frontend.views.heapwalker.inspection.ClassesView;
import com.zendeno.frontend.views4.InspectionPage;
import com.zendeno.frontend.inspection.view.table.RetainedSizeColumn;
import com.zendeno.frontend.j.allocationdiff.NameColumn;

import java.util.List;

public class FilteredInspectionPage extends InspectionPage {
    private boolean enabled;

    public FilteredInspectionPage(ClassesView.ClassesPanel owner, boolean enabled) {
        super(owner);
        this.enabled = enabled;
        initialize();
    }

    @Override
    protected boolean showsTotalRow() {
        return false;
    }

    public ClassesView.ClassesPanel getOwner() {
        return (ClassesView.ClassesPanel) super.getTableView();
    }

    @Override
    protected ColumnDefinition<ObjectStats> createNameColumn() {
        return new NameColumn(this);
    }

    @Override
    protected void addColumns(List<ColumnDefinition<ObjectStats>> list) {
        super.addColumns(list);

        if (getOwner().hasTreeStructure()) {
            list.add(new RetainedSizeColumn(this));
        }
    }

    @Override
    public boolean isFilterEnabled() {
        return enabled;
    }

    @Override
    protected boolean isExcluded(ObjectStats stats) {
        // Every row is cast to ClassRef, so any other ObjectStats here would throw
        // ClassCastException.
        ClassRef classRef = (ClassRef) stats;
        ClassSelection selection = getOwner().getFilterPanel().getFilter();

        // With no patterns nothing is hidden. With any pattern, a row is hidden if its display
        // name (in the session's name format) starts with <unknown, even if a pattern would match
        // that name, or if the selection does not match it.
        if (!selection.getPatterns().isEmpty()) {
            String name = classRef.getDisplayName(((SessionFrame) getOwner().getFrame()).getDisplaySettings().getNameFormat());
            return name.startsWith("<unknown") || !selection.matches(name);
        }

        return false;
    }

    public void refreshColumns() {
        // Rebuild the columns if the presence of the retained size column no longer matches the tree structure
        boolean present = getColumn(RetainedSizeColumn.class) != null;

        // XOR is true only when exactly one side holds. For example, a tree structure without the
        // column gives true ^ false = true and triggers a rebuild, while both present gives false
        // and nothing changes.
        if (getOwner().hasTreeStructure() ^ present) {
            rebuildColumns();
        }
    }

    @Override
    public TableView getTableView() {
        return getOwner();
    }
}
