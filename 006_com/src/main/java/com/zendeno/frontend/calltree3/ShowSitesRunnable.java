/*
 * Runnable given to the target window's sendPing by showSites. It selects the InvocationTreeView
 * in that window's navigator, shows the given call sites there and brings the window to the front.
 * The cast assumes that the navigator holds an InvocationTreeView item.
 */
package com.zendeno.frontend.calltree3;

import com.welneria.framework.gui.navtree.ViewSelector;
import com.zendeno.frontend.FrontendFrame;

import java.util.List;

class ShowSitesRunnable implements Runnable
{
    final FrontendFrame window;
    final List sites;
    final InvocationTreeView owner;


    ShowSitesRunnable(InvocationTreeView owner, FrontendFrame window, List sites)
    {
        this.owner = owner;
        this.window = window;
        this.sites = sites;
        
    }

    @Override
    public void run()
    {
        ViewSelector selector = window.getSessionView().getNavigator();
		InvocationTreeView view = (InvocationTreeView) selector.getItemByClass(InvocationTreeView.class);
        selector.selectItem(view);
        view.showCallSites(sites);
        window.bringToFront();
    }
}
