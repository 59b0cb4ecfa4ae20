/*
 * Action behind one item of LivenessModeMenu, bound to a single LivenessMode. When triggered, it
 * tells the owning menu to fire a mode change from the menu's current mode to this one, and then
 * records the new mode on the menu.
 */
package com.zendeno.frontend.memory.controls;

import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.platform.StringUtils;
import com.zendeno.core.comm.command.LivenessMode;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

class LivenessModeItemAction extends ToolbarAction {
    LivenessMode mode;
    final LivenessModeMenu owner;

    LivenessModeItemAction(LivenessModeMenu owner, LivenessMode mode,
                           Icon icon16, Icon icon24, String[] toolbarText) {
        this.owner = owner;

        // The item text is the mode's label with capitalized words;
        // LivenessModeMenu.getSelectedModeName later returns this text.
        putValue(Action.NAME, StringUtils.capitalizeWords(mode.getLabel()));
        putValue(Action.SMALL_ICON, icon16);
        putValue("largeIcon", icon24);
        putValue("toolbarText", toolbarText);
        this.mode = mode;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Fires first, with the menu's old mode as the old value, and only then overwrites it.
        // Reversing the two lines would send equal old and new values, and a property change with
        // equal non-null values is not delivered.
        owner.fireModeChange(owner.mode, mode);
        owner.mode = mode;
    }
}
