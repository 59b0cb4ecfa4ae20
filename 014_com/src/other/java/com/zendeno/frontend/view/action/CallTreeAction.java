/*
 * Toolbar action for a probe's call tree view. It passes "callTreeView" as the view name, shows
 * the label "Call Tree" with a loaded icon, and builds a ProbeCallTreeView for a container. It
 * keeps the base defaults, so it is not session bound.
 */
package com.zendeno.frontend.view.action;

import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.j.icons.Probe2;
import com.zendeno.frontend.j.icons.ProbeContainer;
import com.zendeno.frontend.j.icons.ProbeView;
import com.zendeno.frontend.probecalltree.ProbeCallTreeView;

import javax.swing.Icon;

public class CallTreeAction extends ViewAction {
    /**
     * Loaded once when the class is initialized and shared by every instance.
     */
    private static final Icon callTreeIcon = IconLoader.load("call_tree_16.png");
    private static final String viewId = "callTreeView";

    public CallTreeAction(Probe2 d) {
        super(d, "callTreeView");
        putValue(NAME, "Call Tree");
        putValue(SMALL_ICON, callTreeIcon);
    }

    @Override
    public ProbeView createView(ProbeContainer container) {
        return new ProbeCallTreeView(container);
    }
}
