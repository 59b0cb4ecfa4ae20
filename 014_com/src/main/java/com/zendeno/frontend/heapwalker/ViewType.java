package com.zendeno.frontend.heapwalker;

import com.zendeno.frontend.heap.actions2.AllocationsAction;
import com.zendeno.frontend.heap.actions2.BiggestObjectsAction;
import com.zendeno.frontend.heap.actions2.ChronoAction;
import com.zendeno.frontend.heap.actions2.ClassesAction;
import com.zendeno.frontend.heap.actions2.InspectionsAction;
import com.zendeno.frontend.heap.actions2.ReferencesAction;
import com.zendeno.frontend.heap.actions2.ViewAction;

/**
 * The initial view choices, each tied to the ViewAction class that implements it. The order here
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
    public static ViewType fromView(ViewAction view)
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

    private Class<? extends ViewAction> viewClass;

    private ViewType(String name, Class<? extends ViewAction> viewClass)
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
