/*
 * Saves the current recording profile through the frame's recording profile manager.
 */
package com.zendeno.frontend.recordings;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class SaveRecordingProfileAction extends ToolbarAction {
    /**
     * Declared as Object, which is enough because putValue accepts any value.
     */
    private static final Object saveIcon = DialogUtil.loadIcon("save_16.png");

    private FrontendContext frame;

    public SaveRecordingProfileAction(FrontendContext frame) {
        this.frame = frame;
        setName(FrontendMessages.getMessage("save.recording.profile.action"));
        putValue(Action.SMALL_ICON, saveIcon);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The manager decides how and where the profile is saved.
        frame.getRecordingProfileManager().saveProfile();
    }
}
