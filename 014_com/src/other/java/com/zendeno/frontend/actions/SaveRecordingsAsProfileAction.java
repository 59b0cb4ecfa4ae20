/*
 * A menu action that passes saving the current recordings as a profile on to the frame's details
 * panel.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;

import java.awt.event.ActionEvent;

public class SaveRecordingsAsProfileAction extends ToolbarAction {
    private static final Object smallIcon = IconLoader.loadIcon("save_16.png");

    private SessionFrame frame;

    public SaveRecordingsAsProfileAction(SessionFrame frame) {
        this.frame = frame;
        putValue(NAME, "Save Current Recordings As Profile");
        putValue(SMALL_ICON, smallIcon);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        frame.getDetailsPanel().saveRecordingsAsProfile();
    }

}
