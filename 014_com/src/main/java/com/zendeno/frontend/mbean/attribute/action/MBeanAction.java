/*
 * Holds the shared base of the attribute toolbar actions: it keeps the owning attributes panel,
 * and on every click it first notifies that panel before the subclass does its own work.
 */
package com.zendeno.frontend.mbean.attribute.action;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.mbean.attributes.MBeanAttributesPanel;

import java.awt.event.ActionEvent;

public abstract class MBeanAction extends ToolbarAction {
    private MBeanAttributesPanel panel;

    protected MBeanAction(MBeanAttributesPanel panel) {
        this.panel = panel;

        // The action starts disabled, and nothing here enables it, so it does nothing until some
        // caller calls setEnabled(true).
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        panel.onActionPerformed();
    }

    protected MBeanAttributesPanel getHandler() {
        return panel;
    }
}
