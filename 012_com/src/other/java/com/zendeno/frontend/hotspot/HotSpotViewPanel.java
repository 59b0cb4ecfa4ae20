/*
 * Hot spot panel tied to a list view: the session comes from the view, and the root settings model
 * serves as the selected item that BarTableModel reads its display settings from.
 */
package com.zendeno.frontend.hotspot;

import com.zendeno.core.comm.options.AggregationSettings;
import com.zendeno.model.ConfigNode;
import com.zendeno.frontend.settings.NodeSettings;

public abstract class HotSpotViewPanel extends HotSpotBasePanel {
    private HotSpotListView view;

    public HotSpotViewPanel(HotSpotListView view) {
        super(view);
        this.view = view;
    }

    public HotSpotListView getView() {
        return view;
    }

    protected AggregationSettings getSession() {
        return view.getSession();
    }

    public abstract NodeSettings getRootModel();

    protected String getItemTypeName() {
        return "Hot Spots";
    }

    public ConfigNode getSelectedItem() {
        return getRootModel();
    }

}
