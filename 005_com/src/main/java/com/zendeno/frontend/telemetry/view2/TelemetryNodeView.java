/*
 * Value view for telemetry nodes that passes activation and refresh on to the controller's
 * telemetry view and turns the selected item into a telemetry path.
 */
package com.zendeno.frontend.telemetry.view2;

import com.zendeno.frontend.sections.views.MBeanView;
import com.zendeno.frontend.sections.views.panels.items.ValueView;
import com.zendeno.frontend.sections.views.panels.items.ViewItem;
import com.zendeno.telemetry2.TelemetryPaths;

public class TelemetryNodeView extends ValueView {
    public TelemetryNodeView(TelemetryController controller) {
        super(controller);
    }

    public TelemetryController getController() {
        // The cast holds because the constructor passes a TelemetryController to the base class.
        return (TelemetryController) super.getView();
    }

    @Override
    protected void setActive(boolean select) {
        super.setActive(select);
        // Forwarding keeps the controller's telemetry view active or inactive together with this
        // view.
        getController().getTelemetryView().setActive(select);
    }

    public String getTelemetryName() {
        ViewItem item = getSelectedItem();
        // With nothing selected there is no path; otherwise TelemetryPaths builds one from the
        // item and this view.
        if (item == null) {
            return null;
        } else {
            return TelemetryPaths.toPath(item, this);
        }
    }

    @Override
    protected boolean refresh() {
        getController().getTelemetryView().refresh();
        // Always reports success once the telemetry view has been refreshed.
        return true;
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public MBeanView getView() {
        return getController();
    }
}
