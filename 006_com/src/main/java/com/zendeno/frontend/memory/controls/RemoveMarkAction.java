/*
 * Toolbar action that removes the mark set by MarkCurrentValuesAction by turning the view's live
 * mode back on. It starts disabled, has a blank spacer icon and a two-line toolbar label.
 */
package com.zendeno.frontend.memory.controls;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.tree2.ViewControls;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class RemoveMarkAction extends ToolbarAction {

    private ViewControls view;

    public RemoveMarkAction(ViewControls view) {
        this.view = view;

        putValue(Action.NAME, "Remove Mark");
        putValue(Action.SHORT_DESCRIPTION, "Remove mark");
        putValue(Action.SMALL_ICON, FrontendUtil.spacerIcon);
        putValue("toolbarText", new String[] {"Remove", "Mark"});
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // true reverses MarkCurrentValuesAction, which passes false.
        view.setLiveMode(true);
    }
}
