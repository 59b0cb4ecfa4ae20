/*
 * Trigger editor panel whose recording option is available only while the editor's settings view
 * exists and is modifiable.
 */
package com.zendeno.frontend.trigger.editor;

import com.zendeno.frontend.panels.SettingsView;
import com.zendeno.frontend.methodselect.SimpleExceptionalPanel;
import com.zendeno.frontend.triggers.TriggerEditor;

import java.awt.Component;

public class ProfileTriggerPanel extends SimpleExceptionalPanel {

    public ProfileTriggerPanel(TriggerEditor editor, Component parent) {
        super(editor, parent, true, false, null);
    }

    @Override
    public boolean isRecordingAvailable() {
        // getEditor is cast to TriggerEditor, the editor type the constructor receives. A null
        // settings view counts as unavailable.
        SettingsView settingsView = ((TriggerEditor)getEditor()).getSettingsView();
        return settingsView != null && settingsView.isModifiable();
    }
    
}
