/*
 * Heap walker settings page that edits the classes view. isComplete copies the measure panel and
 * the chosen memory unit into the session's heap walker classes view, and onReset loads them back.
 * Both look the view up afresh through the settings host, which must be a FrontendFrame for the
 * cast to succeed.
 */
package com.zendeno.frontend.viewsettings;

import com.zendeno.chart.options.MemoryUnit;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.session.view.HeapClassesView;

class AllocationSettingsPage extends ExtraPanelSettingsBase {
    final HeapWalkerSettings parent3;

    AllocationSettingsPage(HeapWalkerSettings parent) {
        super(parent);
        this.parent3 = parent;
    }

    @Override
    public boolean isComplete() {
        HeapClassesView hcv = ((FrontendFrame) parent3.getSettingsHost()).getSession2().getHeapWalkerClassesView();
        getPanel().saveSettings(hcv);
        hcv.setUnit((MemoryUnit) getScaleModel().getSelectedValue());
        return true;
    }

    @Override
    protected void onReset() {
        HeapClassesView hcv = ((FrontendFrame) parent3.getSettingsHost()).getSession2().getHeapWalkerClassesView();
        getPanel().loadSettings(hcv);
        getScaleModel().setSelectedValue(hcv.getUnit());
    }
}
