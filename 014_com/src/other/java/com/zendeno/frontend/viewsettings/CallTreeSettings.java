/*
 * Tree-view settings dialog bound to the session's call tree settings and titled after the
 * inherited layout is built; it reports true for both the call-tree flag and the threshold flag.
 */
package com.zendeno.frontend.viewsettings;

import com.zendeno.config.views.TreeViewSettings;
import com.zendeno.frontend.SessionFrame;

public class CallTreeSettings extends AbstractTreeViewSettings {
    public CallTreeSettings(SessionFrame f) {
        super(f);
    }

    @Override
    protected void buildLayout() {
        super.buildLayout();
        setTitle("Call Tree View Settings");
    }

    @Override
    protected TreeViewSettings getTreeViewSettings() {
        return getSessionFrame().getSessionConf().getCallTreeSettings();
    }

    @Override
    protected boolean hasCallTree() {
        return true;
    }

    @Override
    protected boolean hasThreshold() {
        return true;
    }
}
