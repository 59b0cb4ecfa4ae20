/*
 * Menu action that lets the user pick an MBean-based telemetry and hands it to addTelemetry for
 * grouping, saving and selection.
 */
package com.zendeno.frontend.telemetry.actions;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUi;
import com.zendeno.frontend.views.TelemetriesView;
import com.zendeno.frontend.views.telemetry.custom.ValueKind;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class AddMBeanTelemetryAction extends TelemetryAction {

    public AddMBeanTelemetryAction(TelemetriesView owner) {
        super(owner);
        putValue(Action.NAME, FrontendMessages.getMessage("add.mbean.telemetry.action"));
        putValue(Action.SHORT_DESCRIPTION, FrontendMessages.getMessage("add.mbean.telemetry.description"));
        putValue(Action.SMALL_ICON, FrontendUi.blankIcon);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // The owner view is passed as both arguments. addTelemetry ignores a null result, and a
        // key that is already present only selects its group.
        addTelemetry(ValueKind.selectTelemetry(getOwner(), getOwner()));
    }
}
