package com.zendeno.frontend.b.j.config;

import com.zendeno.frontend.settings.common.editor.ComponentEditorBase;
import com.zendeno.frontend.trigger.TriggerEditor;

import java.awt.Component;

/**
 * A component that is disabled while the owner has an active session.
 */
public class EditableStatePanel extends ComponentEditorBase {
    public EditableStatePanel(TriggerEditor editor, Component content) {
        // Wraps content whose enabled state follows isEditable.
        super(editor, content, true, false, null);
    }

    @Override
    public boolean isEditable() {
        // Editing is blocked while the editor's session is active.
        return !((TriggerEditor)getEditor()).getSession().isActive();
    }
}
