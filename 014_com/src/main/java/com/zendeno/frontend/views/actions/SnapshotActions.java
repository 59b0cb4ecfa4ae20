/*
 * Toolbar action that marks the quickstart message flag as shown, saves the settings with
 * saveAsync and then calls showQuickStart on the window.
 */
package com.zendeno.frontend.views.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.views.ProfilerWindow;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.settings3.Feature;

import java.awt.event.ActionEvent;

public class SnapshotActions extends ToolbarAction {
    private ProfilerWindow frontend;

    public SnapshotActions(ProfilerWindow frontend) {
        this.frontend = frontend;
        putValue(NAME, "Show Quickstart Dialog");
        putValue(SMALL_ICON, IconLoader.emptyIcon);
        putValue(SHORT_DESCRIPTION, "Show the quickstart dialog");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The flag is set before saveAsync so that the save that follows includes it.
        ProfilerConfig.getInstance().getSettingsStore().getMessageFlag(Feature.QUICKSTART).setShown(true);
        ProfilerConfig.getInstance().saveAsync();
        frontend.showQuickStart();
    }
}
