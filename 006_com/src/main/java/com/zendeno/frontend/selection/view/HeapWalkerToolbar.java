/*
 * Supplies the view selector base with the seven view-switching actions of a ViewHost, in a fixed
 * order, and turns compact mode on whenever the host reports that its current view is not visible.
 */
package com.zendeno.frontend.selection.view;

import com.zendeno.frontend.ui.ViewSelectorBase;

import java.util.ArrayList;
import java.util.List;

public class HeapWalkerToolbar extends ViewSelectorBase {

    private ViewHost view;

    public HeapWalkerToolbar(ViewHost view) {
        this.view = view;
        // The host is stored before initBar runs because getItems and isCompact both dereference
        // it.
        initBar();
    }

    @Override
    protected List getItems() {
        List list = new ArrayList();
        list.add(view.getClassesAction());
        list.add(view.getAllocationsAction());
        list.add(view.getBiggestObjectsAction());
        list.add(view.getReferencesAction());
        list.add(view.getChronoAction());
        list.add(view.getInspectionsAction());
        list.add(view.getGraphAction());
        return list;
    }

    @Override
    protected boolean isCompact() {
        // isCurrentViewVisible is false on the home view, where no panel is registered, so the bar
        // is compact there.
        return !view.isCurrentViewVisible();
    }

}
