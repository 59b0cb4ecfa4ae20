/*
 * A toolbar action tied to one telemetry view; firing it calls openSelected, which opens the lead
 * selected row or does nothing when no row is selected. Its name and tooltip come from the
 * telemetry messages, and its icon is the shared goto icon.
 */
package com.zendeno.frontend.telemetry.view;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.probeview.TelemetryMessages;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

/**
 * Action that navigates the UI to the full telemetry.
 */
public class GotoFullTelemetryAction extends ToolbarAction {
    public static final Icon GOTO_ICON = DialogUtil.getIcon("goto_16.png");

    private AbstractTelemetryView view;

    public GotoFullTelemetryAction(AbstractTelemetryView view) {
        this.view = view;
        setActionName(TelemetryMessages.getString("show.full.telemetry.action"));
        putValue(SHORT_DESCRIPTION, TelemetryMessages.getString("show.full.telemetry.description"));
        putValue(SMALL_ICON, GOTO_ICON);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        view.openSelected();
    }
}
