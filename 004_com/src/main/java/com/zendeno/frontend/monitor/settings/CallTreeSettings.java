/*
 * Call tree view settings for the shared tree settings dialog. It works on the session's call tree
 * config, with call tree mode and root nodes both switched on, unlike the hot spot settings.
 */
package com.zendeno.frontend.monitor.settings;

import com.zendeno.backend.config.TreeViewConfig;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;

public class CallTreeSettings extends TreeSettingsDialog
{
    public CallTreeSettings(MainWindow owner)
    {
        super(owner);
    }

    @Override
    protected void initUi()
    {
        super.initUi();
        setTitle(FrontendMessages.getMessage("call.tree.view.settings.title"));
    }

    @Override
    protected TreeViewConfig getModel()
    {
        return getSession().getCallTreeConfig();
    }
    
    @Override
    protected boolean usesCallTreeMode()
    {
        return true;
    }
    
    @Override
    protected boolean showsRootNodes()
    {
        return true;
    }
}
