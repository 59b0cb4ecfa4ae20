/*
 * Toolbar action that clears the selection on an IntervalGraphBase graph. Its name and tooltip use
 * the plural when the graph allows multiple intervals.
 */
package com.zendeno.frontend.timeline.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.platform.StringUtils;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.d.b.charts.IntervalGraphBase;
import com.zendeno.frontend.d.b.charts.SelectionMode;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class ClearSelectionAction extends ToolbarAction {

    private static final Icon clearIcon = FrontendUtil.loadImage("clear_selection_16.png");

    private IntervalGraphBase handler;

    public ClearSelectionAction(IntervalGraphBase handler) {
        this.handler = handler;
        // MULTIPLE_INTERVALS gives "selections", so the tooltip reads "Clear all selections";
        // other modes give "selection".
        String type = "selection" + (handler.getSelectionMode() == SelectionMode.MULTIPLE_INTERVALS ? "s" : "");

        putValue(SMALL_ICON, clearIcon);
        putValue(NAME, "Clear " + StringUtils.capitalize(type));
        putValue(SHORT_DESCRIPTION, "Clear all " + type);
        // The action starts out disabled.
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        handler.resetSelection();
    }
}
