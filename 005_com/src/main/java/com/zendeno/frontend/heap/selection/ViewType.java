/*
 * Lists the six views a new object set can open in, each with a localized title and the view
 * action class that implements it. forView maps a live view action back to its constant, and
 * toString returns the title, so anything that renders these constants through toString shows the
 * localized text.
 */
package com.zendeno.frontend.heap.selection;

import com.zendeno.frontend.k.c.b.views.AllocationsViewAction;
import com.zendeno.frontend.k.c.b.views.BiggestObjectsViewAction;
import com.zendeno.frontend.k.c.b.views.ChronoViewAction;
import com.zendeno.frontend.k.c.b.views.ClassesViewAction;
import com.zendeno.frontend.k.c.b.views.InspectionsViewAction;
import com.zendeno.frontend.k.c.b.views.ReferencesViewAction;
import com.zendeno.frontend.k.c.b.views.ViewAction;

public enum ViewType {
    CLASSES(HeapWalkerMessages.getString("heap.walker.view.type.classes"), ClassesViewAction.class), //$NON-NLS-1$
    ALLOCATIONS(HeapWalkerMessages.getString("heap.walker.view.type.allocations"), AllocationsViewAction.class), //$NON-NLS-1$
    BIGGEST_OBJECTS(HeapWalkerMessages.getString("heap.walker.view.type.biggest.objects"), BiggestObjectsViewAction.class), //$NON-NLS-1$
    REFERENCES(HeapWalkerMessages.getString("heap.walker.view.type.references"), ReferencesViewAction.class), //$NON-NLS-1$
    TIME(HeapWalkerMessages.getString("heap.walker.view.type.time"), ChronoViewAction.class), //$NON-NLS-1$
    INSPECTIONS(HeapWalkerMessages.getString("heap.walker.view.type.inspections"), InspectionsViewAction.class); //$NON-NLS-1$

    private final String title;
    private final Class<? extends ViewAction> viewClass;

    /**
     * Checks the constants in declaration order and returns the first whose class accepts the
     * view, so a ChronoViewAction yields TIME. A null view or one that no class accepts falls back
     * to CLASSES.
     */
    public static ViewType forView(ViewAction view) {
        if (view != null) {
            for (ViewType type : values()) {
                if (type.viewClass.isInstance(view)) {
                    return type;
                }
            }
        }
        return CLASSES;
    }

    private ViewType(String title, Class<? extends ViewAction> viewClass) {
        this.title = title;
        this.viewClass = viewClass;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return title;
    }

}
