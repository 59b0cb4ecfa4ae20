/*
 * Selector bar that shows the seven view actions of its owning card in a fixed order: classes,
 * allocations, biggest objects, references, chrono, inspections, graph. The bar hides itself while
 * the owner's current view is waiting.
 */
package com.zendeno.frontend.objectset.panel;

import com.zendeno.frontend.stacktrace.ViewSelectorBar;
import com.zendeno.frontend.heap.actions2.ViewAction;

import java.util.ArrayList;
import java.util.List;

public class HeapWalkerActionList extends ViewSelectorBar<ViewAction> {

    private HeapWalkerViewCard owner;

    public HeapWalkerActionList(HeapWalkerViewCard owner) {
        this.owner = owner;
        // owner is assigned before buildUi runs, so the overridden methods below can already read
        // it.
        buildUi();
    }

    @Override
    protected List<ViewAction> getActions() {
        // A new list is built on every call from the owner's getters.
        List<ViewAction> list = new ArrayList<>();
        list.add(owner.getClassesAction());
        list.add(owner.getAllocationsAction());
        list.add(owner.getBiggestObjectsAction());
        list.add(owner.getReferencesAction());
        list.add(owner.getChronoAction());
        list.add(owner.getInspectionsAction());
        list.add(owner.getGraphAction());
        return list;
    }

    @Override
    protected boolean isBarVisible() {
        // When there is no current view, the owner reports false, so the bar stays visible.
        return !owner.isCurrentViewLoaded();
    }
}
