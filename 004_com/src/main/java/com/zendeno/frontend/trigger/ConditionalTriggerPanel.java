/*
 * Method selection page of the trigger wizard that counts as available only when the wizard has a
 * settings panel and that panel allows saving.
 */
package com.zendeno.frontend.trigger;

import com.zendeno.frontend.settings.SettingsPanel;
import com.zendeno.frontend.methodselection.ToggleMethodSelector;
import com.zendeno.frontend.settings.trigger.TriggerWizard;

import java.awt.Component;

public class ConditionalTriggerPanel extends ToggleMethodSelector {
    public ConditionalTriggerPanel(TriggerWizard settings, Component messageParent) {
        super(settings, messageParent, true, false, null);
    }

    @Override
    public boolean isAvailable() {
        // getOwner is cast to TriggerWizard, so this page must be owned by one; a missing settings
        // panel makes the page unavailable rather than failing.
        SettingsPanel settingsPanel = ((TriggerWizard) getOwner()).getSettingsPanel();
        return settingsPanel != null && settingsPanel.isSaveAllowed();
    }
}
