/*
 * Declares a toolbar action that edits the value of the selected MBean attribute. It sets its
 * label, tooltip, icons and two-word toolbar caption, and hands a click to the attributes panel.
 */
package com.zendeno.frontend.mbean.attribute.action;

import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.mbean.attributes.MBeanAttributesPanel;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class EditAttributeAction extends MBeanAction {
    private static final Icon smallIcon = IconLoader.load("mbean_edit_16.png");
    private static final Icon largeIcon = IconLoader.load("mbean_edit_24.png");

    public EditAttributeAction(MBeanAttributesPanel panel) {
        super(panel);

        putValue(NAME, "Edit Attribute Value");
        putValue(SHORT_DESCRIPTION, "Edit the value of the currently selected MBean attribute");
        putValue(SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue("toolbarText", new String[]{"Edit", "Value"});
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        // The panel's onActionPerformed() runs through the base call before editSelected(),
        // keeping the same order as the other attribute actions.
        super.actionPerformed(actionEvent);

        getHandler().editSelected();
    }
}
