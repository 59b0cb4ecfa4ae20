/*
 * Enumerates the heap walker's object-set views, pairing each constant's localized description
 * with the view class it stands for. forView maps a view instance back to its constant by testing
 * the classes in declaration order. toString returns the description, so wherever Swing renders
 * the constants by toString they show that text.
 */
package com.zendeno.frontend.heapwalker;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.gui.heapwalker.objectset.views.ClassesView;
import com.zendeno.frontend.gui.heapwalker.objectset.views.AllocationsView;
import com.zendeno.frontend.gui.heapwalker.objectset.views.BiggestObjectsView;
import com.zendeno.frontend.gui.heapwalker.objectset.views.ReferencesView;
import com.zendeno.frontend.gui.heapwalker.objectset.views.TimeView;
import com.zendeno.frontend.gui.heapwalker.objectset.views.InspectionsView;
import com.zendeno.frontend.gui.heapwalker.objectset.views.ObjectSetView;

public enum HeapWalkerViewType
{
    
    
    CLASSES(FrontendMessages.getMessage("heap.walker.view.type.classes"), ClassesView.class),
    ALLOCATIONS(FrontendMessages.getMessage("heap.walker.view.type.allocations"), AllocationsView.class),
    BIGGEST_OBJECTS(FrontendMessages.getMessage("heap.walker.view.type.biggest.objects"), BiggestObjectsView.class),
    REFERENCES(FrontendMessages.getMessage("heap.walker.view.type.references"), ReferencesView.class),
    TIME(FrontendMessages.getMessage("heap.walker.view.type.time"), TimeView.class),
    INSPECTIONS(FrontendMessages.getMessage("heap.walker.view.type.inspections"), InspectionsView.class),

    ;


    /**
     * Returns the first constant, in declaration order, whose class the view is an instance of;
     * for example a TimeView yields TIME. A null view, or one that matches none of the classes,
     * falls back to CLASSES.
     */
    public static HeapWalkerViewType forView(ObjectSetView view)
    {
        if (view != null) {
            for (HeapWalkerViewType viewType: values()) {
                if (viewType.viewClass.isInstance(view))
                    return viewType;
            }
        }
        return CLASSES;
    }


    private String description;
    private Class<? extends ObjectSetView> viewClass;


    HeapWalkerViewType(String description, Class<? extends ObjectSetView> viewClass)
    {
        this.description = description;
        this.viewClass = viewClass;
    }


    public String getDescription()
    {
        return description;
    }
    

    @Override public String toString()
    {
        return description;
    }


}
