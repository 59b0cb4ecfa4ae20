/*
 * Shows a call tree for the rows currently selected in the owning probe selection view's event
 * table.
 */
package com.zendeno.frontend.hotspot.view;

import com.zendeno.frontend.ui.common.calltree.CallTreeHelper;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.ui.probe.hotspot.HotspotContext;
import com.zendeno.frontend.k.h.hotspot.HotspotOption;
import com.zendeno.frontend.k.h.hotspot.ProbeSelectionView;

public class ProbeCallTreeEventsView extends AbstractCallTreeView {
    public ProbeCallTreeEventsView(ProbeSelectionView owner) {
        super(owner);
        // The constructor sets the view title key, while getTitle returns a separate events title
        // key.
        setTitle(ProbeMessages.getString("probe.call.tree.view.title"));
    }

    @Override
    protected String getTitle() {
        return ProbeMessages.getString("probe.call.tree.events.title");
    }

    @Override
    protected void bind(boolean refresh, HotspotOption hotspotOption) {
        HotspotContext eventSource = getOwner().getEventSource();
        // Row indices are read at bind time and paired with the same table. The request uses flags
        // false and true and the selected option's accessor, and the result goes to showCallTree
        // with the refresh flag.
        int[] selectedRows = eventSource.getEventTable().getSelectedRows();
        showCallTree(eventSource.getRequestFactory().createRowsRequest(new CallTreeHelper.SelectedRows(selectedRows, eventSource.getEventTable()),
                false, true, HotspotOption.accessorOf(hotspotOption)), refresh, null);
    }
}
