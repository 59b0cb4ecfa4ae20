/*
 * Abstract tree-view settings dialog bound to the session's hot spot settings and titled after the
 * inherited layout is built. It reports false for both the call-tree flag and the threshold flag,
 * where CallTreeSettings reports true.
 */
package com.zendeno.frontend.viewsettings;

import com.zendeno.config.views.TreeViewSettings;
import com.zendeno.frontend.SessionFrame;

public abstract class HotSpotSettingsBase extends AbstractTreeViewSettings {
    public HotSpotSettingsBase(SessionFrame f) {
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

    @Override
    protected boolean hasCallTree() {
        return false;
    }

    @Override
    protected boolean hasThreshold() {
        return false;
    }
}
