/*
 * Toolbar action that opens the detail view for the row currently selected in the telemetry view
 * it was built with. The constructor sets its name, tooltip and icon, and a click only forwards to
 * that view's showFullView.
 */
package com.zendeno.frontend.telemetry.view;

import com.welneria.framework.gui.ActionIcon;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.probeview.TelemetryMessages;

import java.awt.event.ActionEvent;

public class ShowFullViewAction extends ToolbarAction {
    public static final ActionIcon SHOW_FULL_ICON = Dialogs.loadActionIcon("show_full_view.svg");

    private AbstractTelemetryView view;

    public ShowFullViewAction(AbstractTelemetryView view) {
        this.view = view;
        setActionName(TelemetryMessages.getString("show.full.telemetry.action"));
        putValue(SHORT_DESCRIPTION, TelemetryMessages.getString("show.full.telemetry.description"));
        
        SHOW_FULL_ICON.applyTo(this);
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        // Does nothing visible when no row is selected, because showFullView checks for a
        // selection first.
        view.showFullView();
    }
}
