/*
 * Shows the all-objects aggregation in a panel that accepts "allObjects" data only while the panel
 * is showing and its data source is not frozen. The left model is the package-level ObjectListView
 * and the right model is the other ObjectListView; both are owned by this panel, and table rows
 * get an AllocationsPanelRenderer menu. Showing the panel marks it stale. Each refresh that
 * happens while it is showing passes the panel back to the context's refresh scheduler. Detaching
 * clears the view and the action host's recorded data together.
 */
package com.zendeno.frontend.aggregation;

import com.zendeno.settings.option.ObjectSource;
import com.zendeno.core.model.ClassInstanceInfo;
import com.zendeno.core.session.event.AllObjectsEvent;
import com.zendeno.core.session.event.ClientState;
import com.zendeno.core.comm.command.LivenessMode;
import com.zendeno.frontend.ActionHost;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.data.provider.AllObjectsDataProvider;
import com.zendeno.frontend.data.provider.DataProvider;
import com.zendeno.frontend.ui.view.table.ViewModel;
import com.zendeno.frontend.ui.view.table.ViewPopupMenu;
import com.zendeno.frontend.views.MonitorPageListener;
import com.zendeno.frontend.views.ViewHost;
import com.zendeno.frontend.views.ViewType;

import java.util.Set;

public class AllObjectsView extends AggregationPanel implements MonitorPageListener {

    /**
     * Public entry point; subclasses pass their own view type through the protected constructor.
     */
    public AllObjectsView(ViewHost host)
    {
        this(host, ViewType.ALL_OBJECTS);
    }

    protected AllObjectsView(ViewHost host, ViewType viewType)
    {
        super(host);
        setViewType(viewType);
    }

    @Override
    public boolean accepts(String dataTypeId)
    {
        // The frozen check comes first, so a frozen source rejects every id. Otherwise the id is
        // tested with dataTypeId.equals, so a null id throws.
        return !getDataSource().isFrozen()
            && dataTypeId.equals("allObjects")
            && isShowing();
    }

    @Override
    public void onShow()
    {
        super.onShow();
        // Marks the content as out of date, because data rejected by accepts while hidden never
        // reached the view.
        setStale(true);
    }

    @Override
    protected void onViewRefreshed()
    {
        if (isShowing()) {
            FrontendContext ctx = (FrontendContext) getContext();
            // Refreshing only re-schedules while the panel is showing, so a hidden panel stops the
            // cycle.
            ctx.getRefreshScheduler().schedule(this);
        }
    }

    @Override
    protected void onDetach()
    {
        ActionHost host = ((FrontendContext) getContext()).getActionHost();
        // The view and the host's recorded data are cleared only when the host holds any, and
        // always together.
        if (host.hasRecordedData()) {
            clearView();
            host.clearRecordedData();
        }
    }

    @Override
    public int getObjectCount()
    {
        // The one-element class array limits the lookup to the latest AllObjectsEvent, which the
        // data source then counts.
        return getDataSource().countObjects(
            ((FrontendContext) getContext()).getActionHost().getLatestEvent(new Class[]{AllObjectsEvent.class}));
    }

    @Override
    public boolean hasSelection()
    {
        // Reports no selection, although getSelectedObjects below returns every class info, the
        // same set as getAllObjects.
        return false;
    }

    @Override
    protected Set<ClassInstanceInfo> getSelectedObjects()
    {
        return getClassView().getClassInfos();
    }

    @Override
    protected Set<ClassInstanceInfo> getAllObjects()
    {
        return getClassView().getClassInfos();
    }

    @Override
    protected DataProvider createDataProvider()
    {
        return new AllObjectsDataProvider((FrontendContext) getContext());
    }

    protected AggregateModel createLayoutPanel()
    {
        return new ObjectListView(this, false);
    }

    protected AggregateModel isPackageLevel()
    {
        // Builds the ObjectListView with the package-level flag set; createLeftModel uses it, and
        // createLayoutPanel builds the unflagged one for the right.
        return new ObjectListView(this, true);
    }

    @Override
    protected ViewPopupMenu createRowRenderer()
    {
        return new AllocationsPanelRenderer(this);
    }

    @Override
    protected ObjectSource getObjectFilter()
    {
        return ObjectSource.ALL_OBJECTS;
    }

    @Override
    protected LivenessMode getRecorder()
    {
        // No liveness mode is supplied, so callers get null.
        return null;
    }

    @Override
    public boolean isVisibleFor(ClientState.Capabilities capabilities)
    {
        // Hidden for clients whose capabilities are restricted.
        return !capabilities.isRestricted();
    }

    @Override
    protected ViewModel createLeftModel()
    {
        return isPackageLevel();
    }

    @Override
    protected ViewModel createRightModel()
    {
        return createLayoutPanel();
    }
}
