/*
 * Tree cell renderer for the hot spots view that supplies the texts shown while backtraces are
 * computed or unavailable.
 */
package com.zendeno.frontend.hotspots;

import com.zendeno.frontend.detail.tree.TreeNodeCellRenderer;

public class HotSpotLoadingMessage extends TreeNodeCellRenderer {
    public HotSpotLoadingMessage(HotSpotsView view) {
        super( view );
    }

    protected String getRunningText() {
        return "Calculating backtraces";
    }

    protected String getDetachedText() {
        return "Hotspot backtraces unavailable";
    }
}
