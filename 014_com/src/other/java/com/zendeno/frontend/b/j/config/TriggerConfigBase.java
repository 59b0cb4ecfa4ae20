/*
 * Base for wizard pages that edit a trigger. The TriggerEditor given to the constructor is handed
 * to WizardPanel as the owner editor, and subclasses call getProgram to get it back and reach the
 * trigger through getTrigger.
 */
package com.zendeno.frontend.b.j.config;

import com.zendeno.frontend.settings.common.configwizard.WizardPanel;
import com.zendeno.frontend.trigger.TriggerEditor;

/**
 * Base class for config pages that configure trigger settings.
 */
public abstract class TriggerConfigBase extends WizardPanel {
    protected TriggerConfigBase(TriggerEditor ownerEditor, String id) {
        super(ownerEditor, id);
    }

    public TriggerEditor getProgram() {
        // The constructor takes only a TriggerEditor, so the owner editor is cast back to that
        // type.
        return (TriggerEditor)getOwnerEditor();
    }
}
