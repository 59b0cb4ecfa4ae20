/*
 * Concrete hot spot settings dialog; it keeps HotSpotSettingsBase's false call-tree and threshold
 * flags and returns the same settings object and title as its base.
 */
package com.zendeno.frontend.viewsettings;

import com.zendeno.config.views.TreeViewSettings;
import com.zendeno.frontend.SessionFrame;

/**
 * The settings dialog for the hot spot view.
 */
public class HotSpotSettings extends HotSpotSettingsBase {
    public HotSpotSettings(SessionFrame f) {
        super(f);
    }

    @Override
    protected TreeViewSettings getTreeViewSettings() {
        return getSessionFrame().getSessionConf().getHotSpotSettings();
    }

    @Override
    protected void buildLayout() {
        super.buildLayout();
        setTitle("Hot Spot View Settings");
    }
}
