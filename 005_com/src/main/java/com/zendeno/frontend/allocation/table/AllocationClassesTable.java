/*
 * Builds the class table model for allocation views on NestedTableModel, taking its settings,
 * quick search and host view from one ClassesView.ClassesTableController plus a fixed grouped
 * flag. isAutoInit returns false and the constructor calls initialize itself once grouped is
 * stored. Whether a retained size column is present follows the controller's isLoadingSelection
 * flag, both when columns are first added and when updateGroupAction brings them back in step
 * later. Rows are filtered through the controller's totals panel.
 */
package com.zendeno.frontend.allocation.table;

import com.zendeno.core.model.ClassData;
import com.zendeno.core.model.InstanceStats;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.d.b.grid.BaseTablePanel;
import com.zendeno.frontend.d.b.grid.ColumnBase;
import com.zendeno.frontend.d.b.grid.NestedTableHost;
import com.zendeno.frontend.difference.NameColumn;
import com.zendeno.frontend.heapwalker.views.ClassesView;
import com.zendeno.frontend.heapwalker.views.NestedTableModel;
import com.zendeno.frontend.inspection.retainedsize.RetainedSizeColumn;

import java.util.List;

public class AllocationClassesTable extends NestedTableModel
{
    private boolean grouped;

    public AllocationClassesTable(ClassesView.ClassesTableController settings, boolean grouped)
    {
        super(settings);
        this.grouped = grouped;
        initialize();
    }

    @Override
    protected boolean isAutoInit()
    {
        return false;
    }

    public ClassesView.ClassesTableController getSettings()
    {
        return (ClassesView.ClassesTableController) super.refreshQuickSearch();
    }

    @Override
    protected ColumnBase<InstanceStats> getTotalRowLabel()
    {
        return new NameColumn(this);
    }

    @Override
    protected void addCustomActions(List<ColumnBase<InstanceStats>> columns)
    {
        super.addCustomActions(columns);
        // The retained size column is appended only while the controller reports
        // isLoadingSelection; updateGroupAction uses the same test to decide whether to rebuild.
        if (getSettings().isLoadingSelection())
        {
            columns.add(new RetainedSizeColumn(this));
        }
    }

    @Override
    public boolean isGrouped()
    {
        return grouped;
    }

    @Override
    protected boolean isFiltered(InstanceStats item)
    {
        // The cast assumes every row handed to this table is a ClassData.
        ClassData data = (ClassData) item;
        return getSettings().getTotalsPanel().matches(data);
    }

    public void updateGroupAction()
    {
        boolean hasRetained = getColumnOfType(RetainedSizeColumn.class) != null;
        // rebuild the columns only if the retained size column is out of step with the settings
        if (getSettings().isLoadingSelection() ^ hasRetained)
        {
            // Reinstalling runs the column setup again, which adds or leaves out the retained size
            // column by the current setting; e.g. setting false with the column present gives
            // false ^ true = true, so a rebuild drops it.
            reinstallColumns();
        }
    }

    @Override
    public String getClassColumnTitle()
    {
        return FrontendMessages.getMessage("classes.column");
    }

    @Override
    public BaseTablePanel refreshQuickSearch()
    {
        return getSettings();
    }

    @Override
    public NestedTableHost getView()
    {
        return getSettings();
    }
}
