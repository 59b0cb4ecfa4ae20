/*
 * Shows probe hot spots for the rows selected in the owning probe selection view's event table.
 */
package com.zendeno.frontend.hotspot.view;

import com.zendeno.frontend.ui.common.calltree.CallTreeHelper;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.ui.probe.hotspot.HotspotContext;
import com.zendeno.frontend.k.h.hotspot.HotspotOption;
import com.zendeno.frontend.k.h.hotspot.ProbeSelectionView;

public class ProbeHotSpotEventsView extends AbstractProbeHotSpotsView {
    public ProbeHotSpotEventsView(ProbeSelectionView owner) {
        super(owner);
    }

    @Override
    protected String getTitle() {
        return ProbeMessages.getString("probe.hot.spots.events.title");
    }

    @Override
    protected void bind(boolean refresh, HotspotOption hotspotOption) {
        HotspotContext eventSource = getOwner().getEventSource();
        // Row indices are read at bind time and paired with the same table in a batch rows request
        // built with the selected option's accessor. The result goes to showHotSpots with the
        // refresh flag.
        int[] selectedRows = eventSource.getEventTable().getSelectedRows();
        showHotSpots(eventSource.getRequestFactory().createRowsBatchRequest(new CallTreeHelper.SelectedRows(selectedRows, eventSource.getEventTable()),
                HotspotOption.accessorOf(hotspotOption)), refresh);
    }
}
