/*
 * Selector bar listing a probe's view actions, read from the container panel's configuration on
 * each call, with a lookup of an action by view name.
 */
package com.zendeno.frontend.probe.ui;

import com.zendeno.frontend.views.toolbar.ViewSelectorBar;
import com.zendeno.frontend.view.action.ProbeAction;

import java.util.List;

public class ProbeItemList extends ViewSelectorBar<ProbeAction> {

    private ProbeContainerPanel view;


    public ProbeItemList(ProbeContainerPanel view) {
        this.view = view;
        build();
    }

    /**
     * Linear search returning the first action with a matching view name, or null when none
     * matches; ProbeDescriptor.selectItem relies on the null to fall back to the active view.
     */
    public ProbeAction findByName(String viewName) {
        for (ProbeAction i: getActions()) {
            if (i.getViewName().equals(viewName))
                return i;
        }
        return null;
    }

    @Override
    protected List<ProbeAction> getActions() {
        return view.getConfig().getItems();
    }

}
