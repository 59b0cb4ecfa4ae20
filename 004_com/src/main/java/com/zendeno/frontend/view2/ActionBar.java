/*
 * Selector bar with exactly two choices in a fixed order: the panel's action toolbar first, then a
 * DetailView. MbeanPanel selects the first choice when it is built.
 */
package com.zendeno.frontend.view2;

import com.zendeno.frontend.views.mbeans.panel.detail.DetailView;
import com.zendeno.frontend.views.toolbar.ViewSelectorBar;

import java.util.Arrays;
import java.util.List;

public class ActionBar extends ViewSelectorBar<PanelAction<?>> {
    private List<PanelAction<?>> actions;

    public ActionBar(MbeanPanel panel) {
        this.actions = Arrays.asList(panel.createActionToolbar(), new DetailView(panel));
        this.build();
    }

    @Override
    protected List<PanelAction<?>> getActions() {
        return actions;
    }
}
