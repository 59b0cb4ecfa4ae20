/*
 * Toolbar action that marks the current values of a ViewControls view so that differences are
 * shown from then on, by switching the view out of live mode. RemoveMarkAction does the opposite
 * by switching live mode back on. The action starts disabled, and the view's owner enables it.
 */
package com.zendeno.frontend.memory.controls;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.tree2.ViewControls;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

/**
 * An action that marks the current values so that differences are shown.
 */
public class MarkCurrentValuesAction extends ToolbarAction {
    private static final Icon MARK_ICON_16 = FrontendUtil.loadImage("mark_16.png"),
            MARK_ICON_24 = FrontendUtil.loadImage("mark_24.png");

    private ViewControls view;

    public MarkCurrentValuesAction(ViewControls view) {
        this.view = view;
        putValue(Action.NAME, "Mark Current Values");
        putValue(Action.SHORT_DESCRIPTION, "Mark current values and show differences");
        putValue(Action.SMALL_ICON, MARK_ICON_16);
        putValue("largeIcon", MARK_ICON_24);
        // The toolbar label is split over two lines, one string per line.
        putValue("toolbarText", new String[]{"Mark", "Current"});
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // false means "stop live mode", which is how the view takes the current values as the
        // mark.
        view.setLiveMode(false);
    }
}
