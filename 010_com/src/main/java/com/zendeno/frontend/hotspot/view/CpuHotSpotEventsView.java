/*
 * Shows CPU hot spots for the rows currently selected in the event table of the owning probe
 * selection view.
 */
package com.zendeno.frontend.hotspot.view;

import com.zendeno.frontend.Frontend;
import com.zendeno.frontend.table.rows.ExpandableTable;
import com.zendeno.frontend.ui.RequestFactory;
import com.zendeno.frontend.ui.common.calltree.CallTreeHelper;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.ui.probe.hotspot.HotspotContext;
import com.zendeno.frontend.k.h.hotspot.HotspotOption;
import com.zendeno.frontend.k.h.hotspot.ProbeSelectionView;

public class CpuHotSpotEventsView extends AbstractHotSpotView {
    public CpuHotSpotEventsView(ProbeSelectionView owner) {
        super(owner);
    }

    @Override
    protected String getTitle() {
        return ProbeMessages.getString("cpu.hot.spots.events.title");
    }

    @Override
    protected void bind(boolean refresh, HotspotOption hotspotOption) {
        // The untimed flag from the probe spec is passed into the rows request built below.
        boolean untimed = isUntimed();
        HotspotContext eventSource = getOwner().getEventSource();
        RequestFactory factory = eventSource.getRequestFactory();
        ExpandableTable table = eventSource.getEventTable();
        // Row indices are read from the table when bind runs and are paired with that same table
        // for the request.
        int[] selectedRows = table.getSelectedRows();
        // The request goes straight to the call-tree helper together with the refresh flag and the
        // selected option's accessor; no selection binder is involved.
        CallTreeHelper.showResult(this, refresh, true,
                            null, factory.createRowsRequest(new CallTreeHelper.SelectedRows(selectedRows, table), untimed, false,
                HotspotOption.accessorOf(hotspotOption)), (Frontend) getContext());
    }
}
