/*
 * Live MBean browser that polls the session: on each tick it either reloads the MBean list or
 * fetches fresh data for the selected MBean. List replies are applied on the event dispatch
 * thread, and only while the view is showing. How often the list reloads depends on whether the
 * last list result reported a change.
 */
package com.zendeno.frontend.k.mbeannode;

import com.welneria.framework.gui.EdtRunner;
import com.zendeno.core.source.CommandType;
import com.zendeno.core.source.mbean.MBeanDataRequest;
import com.zendeno.core.source.mbean.MBeanDataResult;
import com.zendeno.core.source.mbean.MBeanListRequest;
import com.zendeno.core.source.mbean.MBeanListResult;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.sections.BaseView;
import com.zendeno.frontend.sections.TelemetryKeys;
import com.zendeno.frontend.sections.TopLevelViewType;
import com.zendeno.frontend.sections.ViewAvailability;
import com.zendeno.frontend.k.e.editactions.TakeMBeanSnapshotAction;
import com.zendeno.frontend.views.mbean.nodes.MBeanObjectNode;

public class MBeansView extends MBeanBrowserBase implements TelemetryKeys 
{
    private static final int REFRESH_PERIOD = 5;

    private static ViewAvailability createOptions()
    {
        ViewAvailability options = new ViewAvailability();
        options.setLiveFlag(false);
        return options;
    }

    private int refreshInterval = REFRESH_PERIOD;
    /**
     * Starting the counter at the interval makes the first tick reload the list.
     */
    private int tickCounter = refreshInterval;

    public MBeansView(BaseView mainFrame, TakeMBeanSnapshotAction action, boolean fromSamplers)
    {
        super(mainFrame, action, createOptions(), fromSamplers);
    }

    @Override
    public int getUpdateRate()
    {
        return ((FrontendFrame) getContainer()).getRefreshRate();
    }

    @Override
    protected void attachListeners()
    {
        super.attachListeners();
        getDataSession().addListener(this);
    }

    @Override
    protected void onNodeLoaded(MBeanListResult listResult)
    {
        super.onNodeLoaded(listResult);
        // A changed list spaces list reloads to every 5 ticks; an unchanged one makes every tick
        // reload the list.
        if (listResult.isChanged()) {
            refreshInterval = REFRESH_PERIOD;
        } else {
            refreshInterval = 1;
        }
    }

    @Override
    public boolean supportsKey(String key)
    {
        // Only the "mbeanData" key is supported, and only while the view is visible.
        return key.equals("mbeanData") && isShowing();
    }

    @Override
    protected void onSelected()
    {
        fetchMBeanData(false);
    }

    @Override
    protected boolean isDataAvailable()
    {
        return true;
    }

    @Override
    protected void onActivated()
    {
        // Visibility is checked before the request is sent and again when the reply is handled, so
        // a view that was hidden in the meantime does not rebuild its tree.
        if (isShowing()) {
            ((FrontendFrame) getContainer()).getProfileSource().execute(
                CommandType.MBEAN_LIST, new MBeanListRequest(true),
                TopLevelViewType.MBEANS, MBeanListResult.class, result ->
                    EdtRunner.invokeLater(() -> {
                        if (isShowing()) {
                            loadNodes(result);
                        }
                }));
        }
    }

    // Reloads the MBean list every refreshInterval ticks, otherwise only the data of the selected MBean
    public void tick()
    {
        // With interval 5: a reload sets the counter to 1, the next four ticks fetch data while
        // the counter climbs to 5, and the sixth tick reloads again. With interval 1, every tick
        // reloads.
        if (tickCounter >= refreshInterval) {
            onActivated();
            tickCounter = 1;
        } else {
            fetchMBeanData(true);
            tickCounter++;
        }
    }

    private void fetchMBeanData(boolean fromTicker)
    {
        MBeanObjectNode node = getSelectedNode();
        if (node != null) {
            // Fetches driven by the tick are tagged with the MBEANS view type; fetches driven by
            // selection pass null.
            TopLevelViewType viewType = fromTicker ? TopLevelViewType.MBEANS : null;
            getInvoker().execute(CommandType.MBEAN_DATA,
                new MBeanDataRequest(node.getObjectName(), true, true),
                viewType, MBeanDataResult.class, data -> EdtRunner.invokeLater(() ->
                    getDataStore().propagateSnapshot(data)));
        }
    }
}
