/*
 * ProbeContext that adds the view's selected stack to the left of the detail action bar before the
 * base class fills it.
 */
package com.zendeno.frontend.j.f.monitors;

import com.welneria.framework.gui.actionbar.ActionBarLayout;

public class MonitorStackTreeView extends ProbeContext {

    public MonitorStackTreeView(HistoryEntry view) {
        super(view);
    }

    @Override
    protected void configureDetail(ActionBarLayout layout) {
        layout.add(((HistoryEntry)getView()).getSelectedStack(), ActionBarLayout.LEFT);
        super.configureDetail(layout);
    }




}
