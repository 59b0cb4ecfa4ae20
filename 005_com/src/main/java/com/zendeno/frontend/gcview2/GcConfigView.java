/*
 * Shows the GC configuration table: GcConfigModel supplies the rows, and each live update replaces
 * their whole value map with the update's configuration.
 */
package com.zendeno.frontend.gcview2;

import com.zendeno.core.snapshot.GcUpdateData;
import com.zendeno.frontend.probes2.GcTabContainer;
import com.zendeno.frontend.probes2.ProbeMessages;

public class GcConfigView extends BaseConfigView {

    public GcConfigView(GcTabContainer container) {
        super(ProbeMessages.getString("gc.config.view.action"), container);
    }

    protected GcConfigModel createConfigModel() {
        return new GcConfigModel();
    }

    protected GcConfigModel getConfigModel() {
        return (GcConfigModel)super.getModel();
    }

    @Override
    protected void applyData(GcUpdateData data) {
        // Replaces rather than merges, so a key absent from the newest configuration shows as
        // empty.
        getConfigModel().setValues(data.getConfiguration());
    }

    @Override
    protected PropertyModel getModel() {
        return getConfigModel();
    }

    @Override
    protected PropertyModel createModel() {
        return createConfigModel();
    }

}
