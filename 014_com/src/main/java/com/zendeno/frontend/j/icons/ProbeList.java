/*
 * Backs the probe's view selector with the view actions held by the container's probe context.
 * findEntry walks those actions and returns the first one whose view name equals the given name,
 * or null if none does.
 */
package com.zendeno.frontend.j.icons;

import com.zendeno.frontend.stacktrace.ViewSelectorBar;
import com.zendeno.frontend.view.action.ViewAction;

import java.util.List;

public class ProbeList extends ViewSelectorBar<ViewAction> {
    private ProbeContainer container;

    public ProbeList(ProbeContainer container) {
        // The container is assigned before buildUi runs, so anything buildUi calls that reads it
        // through getActions already sees it.
        this.container = container;
        buildUi();
    }

    public ViewAction findEntry(String entryName) {
        for (ViewAction action : getActions()) {
            if (action.getViewName().equals(entryName))
                return action;
        }
        return null;
    }

    @Override
    protected List<ViewAction> getActions() {
        return container.getProbeContext().getEntries();
    }

    @Override
    protected boolean isBarVisible() {
        return true;
    }
}
