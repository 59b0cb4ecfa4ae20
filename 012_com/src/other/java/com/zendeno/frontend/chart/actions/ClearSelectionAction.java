/*
 * Toolbar action that asks the chart panel to refresh its data. It starts disabled, so other code
 * must enable it before it can fire.
 */
package com.zendeno.frontend.chart.actions;

import com.zendeno.frontend.FrontendUtil;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.chart.TypedChart;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class ClearSelectionAction extends ToolbarAction {
    /**
     * Loaded once and shared by every instance.
     */
    private static final Icon clearIcon = FrontendUtil.loadImage("clear_selection_16.png");
    private TypedChart panel;

    public ClearSelectionAction(TypedChart panel) {
        this.panel = panel;
        putValue(Action.SMALL_ICON, clearIcon);
        putValue(Action.NAME, "Clear Selections");
        putValue(Action.SHORT_DESCRIPTION, "Clear all selections");
        setEnabled(false);
    }

    public void actionPerformed(ActionEvent e) {
        panel.refreshData();
    }

}
