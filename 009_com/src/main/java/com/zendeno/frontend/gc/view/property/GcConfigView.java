/*
 * Shows the GC configuration: the view builds a GcConfigModel as its table model and hands each
 * incoming GcReport's GC configuration to that model. findRootView casts the model stored by the
 * base view, so it depends on createModel having returned a GcConfigModel.
 */
package com.zendeno.frontend.gc.view.property;

import com.zendeno.core.comm.data.GcReport;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.probe.ProbePanel;

public class GcConfigView extends GcPropertyView {

    public GcConfigView(ProbePanel probePanel) {
        super(ProbeMessages.getString("gc.config.view.title"), probePanel);
    }

    protected GcConfigModel createColorFilter() {
        return new GcConfigModel();
    }

    protected GcConfigModel findRootView() {
        // Must call super.getModel to reach the stored field, because getModel below is overridden
        // to call this method and would recurse.
        return (GcConfigModel) super.getModel();
    }

    @Override
    protected void refreshFrom(GcReport objectStatsAdded) {
        findRootView().refreshFrom(objectStatsAdded.getGcConfig());
    }

    @Override
    protected PropertyModel getModel() {
        return findRootView();
    }

    @Override
    protected PropertyModel createModel() {
        return createColorFilter();
    }
}
