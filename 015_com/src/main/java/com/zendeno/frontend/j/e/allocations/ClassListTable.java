/*
 * Table model for the allocation classes view, with a single name column. setItems hands the base
 * a new list copied from the given one, so the table does not hold the caller's list. isExcluded
 * filters rows through the stack filter of the view's call stack selector.
 */
package com.zendeno.frontend.j.e.allocations;

import com.zendeno.core.model.ClassInstanceInfo;
import com.zendeno.core.model.ProfileFilter;
import com.zendeno.core.model.ProfileItem;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.gui.base.table.ColumnBase;
import com.zendeno.frontend.gui.base.table.TableOwner;
import com.zendeno.frontend.views.common.table.ModelProvider;
import com.zendeno.frontend.j.e.columns.NameColumn;

import java.util.ArrayList;

public class ClassListTable extends ModelProvider {

    public ClassListTable(AllocationClassesView view) {
        super(view);
    }

    public AllocationClassesView getView() {
        return (AllocationClassesView) super.getTableOwner();
    }

    @Override
    public TableOwner getTableOwner() {
        return getView();
    }

    @Override
    public long sizeOf(Object row) {
        return 0;
    }

    @Override
    public int getDefaultWidth() {
        return 400;
    }

    @Override
    public int getDefaultHeight() {
        return 200;
    }

    @Override
    protected ArrayList<?> setItems(ArrayList<?> result) {
        return super.setItems(new ArrayList(result));
    }

    @Override
    protected ColumnBase<ProfileItem> createColumn() {
        return new NameColumn(this);
    }

    @Override
    protected boolean isExcluded(ProfileItem row) {
        ClassInstanceInfo cis = (ClassInstanceInfo) row;
        AllocationClassesView view = getView();
        ProfileFilter filter = view.getSpotSelector().getStack();
        // With no filter rules every row is shown. Otherwise names starting with "<unknown" are
        // always hidden and the rest must be accepted by the filter, so a row named "<unknown>" is
        // excluded even when a rule would accept it.
        if (filter.getRules().isEmpty()) {
            return false;
        } else {
            String name = cis.getDisplayName(((FrontendContext) getView().getContext()).getFormatSettings().getNameFormat());
            return name.startsWith("<unknown") || !filter.accepts(name);
        }
    }
}
