/*
 * Call tree settings dialog built on the shared call tree settings base. It points that base at
 * the store's call tree settings and turns on the call tree and time scale options. The
 * constructor calls init after the base constructor, and layout adds a call-tree title.
 */
package com.zendeno.frontend.ui.settings;

import com.zendeno.config.settings.CallTreeSettings;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendMessages;

public class CallTreeSettingsView extends AbstractCallTreeSettingsView
{
    public CallTreeSettingsView(FrontendFrame frontend)
    {
        super(frontend);
        init();
    }

    @Override
    protected void layoutComponents()
    {
        super.layoutComponents();
        setTitle(FrontendMessages.getMessage("call.tree.view.settings.title"));
    }

    @Override
    protected CallTreeSettings getCallTreeSettings()
    {
        return getConfig().getCallTreeSettings();
    }
    
    @Override
    protected boolean isCallTree()
    {
        return true;
    }
    
    @Override
    protected boolean hasTimeScaleOption()
    {
        return true;
    }
}
