/*
 * Filter panel for the probe time line that offers the three ProbeStateFilter choices. Choosing an
 * item makes the view refresh its rows, and the panel's history lives in a preference model kept
 * separately for each probe.
 */
package com.zendeno.frontend.views.probes.timeline;

import com.sylanex.widgets.PreferredHistoryModel;
import com.zendeno.frontend.probes.ProbeItem;
import com.zendeno.frontend.filter.FilterPanel;

public class ProbeFilterModel extends FilterPanel<ProbeStateFilter>
{
    private PreferredHistoryModel probeTimeLine;


    public ProbeFilterModel(ProbeTimeLineView timeLine)
    {
        super( timeLine );
    }


    @Override
    protected void onItemChanged()
    {
        // Reapplies the new filter choice to the rows at once.
        getView().refreshRows();
    }


    protected ProbeItem getProbe()
    {
        return getView().getHost().getProbeItem();
    }


    private ProbeTimeLineView getView()
    {
        // The source passed to the constructor is the time line view, hence the cast.
        return (ProbeTimeLineView) getSource();
    }


    @Override
    protected PreferredHistoryModel getFilterModel()
    {
        // Created on first use with the key "probe_timeLine_" plus the probe key, so each probe
        // keeps its own history; later calls reuse the same model.
        if ( probeTimeLine == null )
            probeTimeLine = new PreferredHistoryModel( "probe_timeLine_" + getProbe().getKey() );
        return probeTimeLine;
    }


    @Override
    public String getItemName()
    {
        return getProbe().getCategoryLabel();
    }


    @Override
    protected ProbeStateFilter[] getItems()
    {
        return ProbeStateFilter.values();
    }
}
