/*
 * Settings dialog for the call tree view, whose time view settings come from the probe
 * configuration's invocation view and which shows both the advanced and time option groups.
 */
package com.zendeno.frontend.settings3;

import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.view.settings.TimeViewSettings;

public class CallTreeSettingsDialog extends BaseSettingsPanel {
    public CallTreeSettingsDialog(FrontendContext frontend) {
        super(frontend);
        // initialize runs after super(frontend), so the overrides below are used while the panel
        // is built.
        initialize();
    }

    @Override
    protected void initUI() {
        super.initUI();
        setTitle(FrontendMessages.getMessage("call.tree.view.settings.title"));
    }

    @Override
    protected TimeViewSettings getTimeViewSettings() {
        // The settings are read from the configuration on each call, never stored in the dialog.
        return getSession().getInvocationView();
    }

    @Override
    protected boolean showAdvancedOptions() {
        return true;
    }

    @Override
    protected boolean showTimeOptions() {
        return true;
    }
}
