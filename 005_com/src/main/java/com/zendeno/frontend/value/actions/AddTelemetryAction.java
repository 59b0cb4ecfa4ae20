/*
 * Toolbar action that asks the value view to add telemetry for its value. It is set up with a
 * localized name, tooltip and toolbar text, plus small and large icons.
 */
package com.zendeno.frontend.value.actions;

import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.sections.mbean.views.value.ValueView;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class AddTelemetryAction extends BaseValueAction {
    private static final Icon smallIcon = DialogUtil.getIcon("add_telemetry_16.png");
    private static final Icon largeIcon = DialogUtil.getIcon("add_telemetry_24.png");

    public AddTelemetryAction(ValueView valueView) {
        super(valueView);

        setName4(FrontendMessages.getMessage("add.telemetry.for.value.action"));
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("add.telemetry.for.value.description"));
        putValue(SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        setToolbarText(FrontendMessages.getMessage("add.telemetry.toolbar"));
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // The base call runs view.prepareAction() first, so addTelemetry works on a prepared view.
        // The action starts disabled in the base constructor until other code enables it.
        super.actionPerformed(event);
        getView().addTelemetry();
    }
}
