/*
 * Action on a LockingHistoryGraph labelled "Mark Nodes of Interest". Its 16- and 24-pixel icons
 * are loaded once as static fields, it offers two-part toolbar text, and it is enabled from the
 * start.
 */
package com.zendeno.frontend.view.monitor.history.actions;

import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.locking.LockingHistoryGraph;
import com.zendeno.frontend.view.graph.BackgroundGraphAction;

import javax.swing.Action;
import javax.swing.Icon;

public class MarkNodesAction extends BackgroundGraphAction {
    private static final Icon MARK_ICON = FrontendUtil.loadImage("mark_16.png");
    private static final Icon LARGE_MARK_ICON = FrontendUtil.loadImage("mark_24.png");

    public MarkNodesAction(LockingHistoryGraph bar) {
        super(bar);
        putValue(Action.NAME, "Mark Nodes of Interest");
        putValue(Action.SHORT_DESCRIPTION, "Mark the currently selected nodes as nodes of interest");
        putValue(Action.SMALL_ICON, MARK_ICON);
        putValue("largeIcon", LARGE_MARK_ICON);
        // The toolbar text is given as two strings, "Mark Nodes" and "Of Interest".
        putValue("toolbarText", new String[] { "Mark Nodes", "Of Interest" });
        setEnabled(true);
    }

}
