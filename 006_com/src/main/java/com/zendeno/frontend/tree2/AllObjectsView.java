/*
 * A live-memory view of all objects. It supplies a flat ComparisonTableModel as its main model and
 * a grouped one as its row model, an AllObjectsColumns popup menu and an AllObjectsSettings filter
 * model. Its row and saved objects both come from the parent view's class names. Reloading
 * requests total heap usage from the session controller only while the session runs, and requests
 * use the ALL_OBJECTS source with no liveness mode.
 */
package com.zendeno.frontend.tree2;

import com.zendeno.frontend.viewsettings.AbstractDifferenceSettings;
import com.zendeno.core.comm.command.LivenessMode;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.ProfilingSessionController;
import com.zendeno.frontend.viewsettings.AllObjectsSettings;
import com.zendeno.frontend.history.table.BaseTableView;
import com.zendeno.frontend.history.table.MonitorTableModel;
import com.zendeno.frontend.views.LiveMemoryView;
import com.zendeno.chart.options.ObjectSource;

import java.util.Set;

public class AllObjectsView extends AggregationView
{
    private static final String VIEW_ID = "zendeno.views.memory.allObjects";

    /**
     * Counts above 10 are returned unchanged. Otherwise the count is multiplied by the record
     * scale and capped at 10. For example, a count of 3 with scale 5 gives min(10, 15) = 10, and
     * with scale 2 it gives 6.
     */
    public static int countVisible(FrontendFrame frontendFrame)
    {
        int count = frontendFrame.getProfiledMethodCount();
        if (count > 10)
        {
            return count;
        }
        return Math.min(10, count * frontendFrame.getSessionControl().getRecordScale());
    }

    public AllObjectsView(LiveMemoryView parent)
    {
        super(parent);
        setPanelName("All Objects");
    }

    @Override
    public String getPanelTitle()
    {
        return VIEW_ID;
    }

    @Override
    public boolean isViewEnabled(String action)
    {
        // All three conditions must hold: the data action is disabled, the action id is exactly
        // "allObjects", and the view is showing. A null action would throw here.
        return !getDataAction().isEnabled() &&
            action.equals("allObjects") &&
            isShowing();        
    }

    @Override
    public void onSelected()
    {
        super.onSelected();
        // This runs after the base selection handling so the action states reflect the newly
        // selected view.
        updateActionStates(true);
    }

    @Override
    protected AbstractDifferenceSettings createFilterModel()
    {
        return new AllObjectsSettings((FrontendFrame)getSession());
    }

    public int getItemCount()
    {
        // The visible count from countVisible is passed through the data action's filterRow. The
        // session must be a FrontendFrame or the cast fails.
        return getDataAction().filterRow(countVisible((FrontendFrame)getSession()));
    }

    @Override
    protected BaseTableView createPopupMenu()
    {
        return new AllObjectsColumns(this);
    }

    @Override
    public boolean hasContent()
    {
        return false;
    }

    @Override
    protected Set getRowObjects()
    {
        // Rows and saved objects are the same set of class names from the parent view.
        return getViewParent().getClassNames();
    }

    @Override
    protected Set getSavedObjects()
    {
        return getViewParent().getClassNames();
    }

    @Override
    protected MonitorTableModel createModel()
    {
        // The main model is ungrouped, while createRowModel below returns a grouped model; each
        // call builds a new instance.
        return createFlatTable();
    }

    @Override
    protected MonitorTableModel createRowModel()
    {
        return getTableModel();
    }

    protected ComparisonTableModel createFlatTable()
    {
        return new ComparisonTableModel(this, false);
    }

    protected ComparisonTableModel getTableModel()
    {
        // Each call builds a new grouped model rather than returning a stored one.
        return new ComparisonTableModel(this, true);
    }

    @Override
    public String getName()
    {
        return "AllObjects";
    }

    /**
     * Totals are only requested while the session runs. The busy cursor is set before the
     * request goes out.
     */
    @Override
    protected void reloadData()
    {
        ProfilingSessionController sessionController =
            ((FrontendFrame)getSession()).getSessionControl();
        if (sessionController.isRunning())
        {
            setBusyCursor();
            sessionController.requestTotalHeapUsage();
        }
    }

    @Override
    protected ObjectSource getRequestSettings()
    {
        return ObjectSource.ALL_OBJECTS;
    }

    @Override
    protected LivenessMode getMode()
    {
        // No liveness mode is given for this view, so callers of getMode receive null.
        return null;
    }
}
