package com.zendeno.frontend.heapwalker;

import com.zendeno.frontend.heap.views.actions.AllocationsAction;
import com.zendeno.frontend.heap.views.actions.BiggestObjectsAction;
import com.zendeno.frontend.heap.views.actions.ChronoAction;
import com.zendeno.frontend.heap.views.actions.ClassesAction;
import com.zendeno.frontend.heap.views.actions.InspectionsAction;
import com.zendeno.frontend.heap.views.actions.ReferencesAction;
import com.zendeno.frontend.heap.views.actions.ViewModel;

/**
 * The initial view choices, each tied to the ViewModel class that implements it. The order here
 * sets the radio button order, and the first value gives the button that anchors the arrow.
 */
public enum ViewType
{
    CLASSES("Classes", ClassesAction.class), ALLOCATIONS("Allocations", AllocationsAction.class), BIGGEST_OBJECTS("Biggest objects",
            BiggestObjectsAction.class), REFERENCES("References", ReferencesAction.class), TIME("Time", ChronoAction.class), INSPECTIONS(
            "Inspections", InspectionsAction.class);

    /**
     * Returns the first type whose action class matches the view, so with overlapping classes the
     * declaration order decides. A null or unknown view gives CLASSES.
     */
    public static ViewType fromView(ViewModel view)
    {
        if (view != null) {
            for (ViewType value : values()) {
                if (value.viewClass.isInstance(view)) {
                    return value;
                }
            }
        }
        return CLASSES;
    }

    private String displayName;

    private Class<? extends ViewModel> viewClass;

    private ViewType(String name, Class<? extends ViewModel> viewClass)
    {
        this.displayName = name;
        this.viewClass = viewClass;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    /**
     * The display name is returned so that lists and buttons showing the value display readable
     * text.
     */
    public String toString()
    {
        return displayName;
    }
}
