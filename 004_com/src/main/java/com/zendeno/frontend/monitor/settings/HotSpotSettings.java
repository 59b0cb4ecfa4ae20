/*
 * Hot spot view settings for the shared tree settings dialog. It edits the session's hot spot
 * config and switches off both call tree mode and root nodes. The class is abstract, so only
 * subclasses can be created.
 */
package com.zendeno.frontend.monitor.settings;

import com.zendeno.backend.config.TreeViewConfig;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;

public abstract class HotSpotSettings extends TreeSettingsDialog
{
    public HotSpotSettings(MainWindow owner)
    {
        super(owner);
    }

    @Override
    protected TreeViewConfig getModel()
    {
        return getSession().getHotSpotConfig();
    }

    @Override
    protected void initUi()
    {
        super.initUi();
        setTitle(FrontendMessages.getMessage("hot.spot.view.settings.title"));
    }

    @Override
    protected boolean usesCallTreeMode()
    {
        return false;
    }
    
    @Override
    protected boolean showsRootNodes()
    {
        return false;
    }
}
