package com.zendeno.frontend.tree2;

import com.zendeno.frontend.views.tree2.actions.ExpandAction;
import com.zendeno.frontend.views.tree2.actions.FilterAction;

/**
 * Live mode switching plus the expand and filter actions a view exposes.
 */
public interface ViewControls
{
    void setLiveMode(boolean active);
    ExpandAction getExpandAction();
    FilterAction getFilterAction();
}
