/*
 * Declares a toolbar action that lets the user add a telemetry for the selected numeric MBean
 * attribute. It sets its label, tooltip, icons and two-word toolbar caption, and forwards a click
 * to the attributes panel it was built with.
 */
package com.zendeno.frontend.mbean.attribute.action;

import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.mbean.attributes.MBeanAttributesPanel;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class AddTelemetryAction extends MBeanAction {
    private static final Icon smallIcon = IconLoader.load("add_telemetry_16.png");
    private static final Icon largeIcon = IconLoader.load("add_telemetry_24.png");

    public AddTelemetryAction(MBeanAttributesPanel panel) {
        super(panel);

        putValue(Action.NAME, "Add Telemetry For Value");
        putValue(Action.SHORT_DESCRIPTION, "Add a telemetry for the selected numeric MBean attribute");
        putValue(Action.SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue("toolbarText", new String[]{"Add", "Telemetry"});
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        // The base call runs panel.onActionPerformed() first, and only then is the selected
        // attribute handed to invokeSelected().
        super.actionPerformed(actionEvent);

        getHandler().invokeSelected();
    }
}
