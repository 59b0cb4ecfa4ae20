/*
 * Toolbar action that starts editing the value in a ValueView. It has a localized name, tooltip
 * and toolbar text, plus small and large edit icons.
 */
package com.zendeno.frontend.value.actions;

import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.sections.mbean.views.value.ValueView;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class EditAttributeValueAction extends BaseValueAction {
    private static final Icon smallIcon = DialogUtil.getIcon("mbean_edit_16.png");
    private static final Icon largeIcon = DialogUtil.getIcon("mbean_edit_24.png");

    public EditAttributeValueAction(ValueView valueView) {
        super(valueView);

        setName4(FrontendMessages.getMessage("edit.attribute.value.action"));
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("edit.attribute.value.description"));
        putValue(SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        setToolbarText(FrontendMessages.getMessage("edit.attribute.value.toolbar"));
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Calling super first runs prepareAction on the view before editValue. Enabling is left to
        // other code, since the base constructor disables the action.
        super.actionPerformed(event);
        getView().editValue();
    }
}
