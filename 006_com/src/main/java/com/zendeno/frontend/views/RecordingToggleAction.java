/*
 * Base for toolbar actions that change one recording setting of the current session after asking
 * the user. actionPerformed returns at once if the frame is gone, and only warns if a snapshot is
 * shown. Otherwise it asks a yes/no question built from getPromptText. On yes it calls
 * applySetting, sets the recording profile id to an empty string and reapplies the profiling
 * settings. Subclasses supply only applySetting and getPromptText.
 */
package com.zendeno.frontend.views;

import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.YesNo;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.session.Session;

import java.awt.event.ActionEvent;
import java.lang.ref.WeakReference;

import javax.swing.JOptionPane;

abstract class RecordingToggleAction extends ToolbarAction {
    /**
     * Held weakly, so this field does not keep the frame reachable. ViewAvailability caches these
     * actions as values in a WeakHashMap keyed by that frame, where a strong reference from a
     * value would keep its key from being collected.
     */
    private WeakReference sessionRef;
    
    public RecordingToggleAction(FrontendFrame session) {
        sessionRef = new WeakReference(session);
    }

    protected abstract void applySetting(Session session);
    protected abstract String getPromptText();

    @Override
    public void actionPerformed(ActionEvent e) {
        FrontendFrame frame = (FrontendFrame) sessionRef.get();
        // The frame has already been collected, so the action does nothing.
        if (frame == null) {
            return;
        }
        
        // getDefaultAction() true is the snapshot case: no setting is changed and only a warning
        // is shown.
        if (frame.getSessionControl().getDefaultAction()) {
            FrontendUtil.showMessage(
                frame.getWindowHandle(), 
                "You are viewing a snapshot. Please change the session settings\n" + 
                "of the session that is used to generate this snapshot.", 
                JOptionPane.WARNING_MESSAGE
            );
            return;
        }
        
        // For example, EnableCallRecordingAction asks "Would you like to enable method call
        // recording for this session?".
        boolean b = FrontendUtil.askEnumOption(
            frame.getWindowHandle(), "Would you like to " + getPromptText() + " for this session?", YesNo.YES, YesNo.NO, JOptionPane.QUESTION_MESSAGE
        ).isYes();
        if (b) {
            Session session = frame.getSession2();
            applySetting(session);
            // After the subclass has applied its setting, the profile id is set to an empty string
            // and the settings are reapplied for the frame's window.
            session.setRecordingProfileId("");
            frame.applyProfilingSettings(frame.getWindowHandle(), true);
        }
    }
}
